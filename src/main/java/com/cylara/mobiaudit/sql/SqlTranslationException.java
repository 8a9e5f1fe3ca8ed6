/*
 * Unchecked exception raised when a filter or field name cannot become SQL.
 */
package com.cylara.mobiaudit.sql;

public class SqlTranslationException extends RuntimeException{
  public SqlTranslationException(String detailMessage) {
    super(detailMessage);
  }
}
