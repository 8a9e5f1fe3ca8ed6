/*
 * Unchecked exception the table store throws when row values or their JSON format cannot be
 * stored.
 */
package com.cylara.mobiaudit.sql;

public class DatasetValueException extends RuntimeException {
  public DatasetValueException(String message) {
    super(message);
  }

  public DatasetValueException(String message, Throwable cause) {
    super(message, cause);
  }
}
