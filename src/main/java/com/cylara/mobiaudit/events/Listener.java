/*
 * Callback contract: onEvent receives each object that is published to it.
 */
package com.cylara.mobiaudit.events;

public interface Listener<T> {
  public void onEvent( T eventObject );
}
