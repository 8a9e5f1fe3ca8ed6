/*
 * Carries the RuntimeException it wraps as its cause, under a type callers can catch separately.
 */
package com.cylara.mobiaudit.sync.dao;

public class CorruptedViewStateException extends RuntimeException {
  public CorruptedViewStateException(RuntimeException e) {
    super(e);
  }
}
