/*
 * Adds and removes keyed listeners in the map it shares with the broadcaster that created it, so
 * changes take effect on that broadcaster's next publish.
 */
package com.cylara.mobiaudit.events;

import java.util.HashMap;

/**
 * Class for registering or un-registering listeners to the broadcaster.
 */
public class Registrar<T> {
  private final HashMap<Object, Listener<T>> listeners;

  public Registrar( HashMap<Object, Listener<T>> listeners ) {
    this.listeners = listeners;
  }

  public void unregister( Object key ) {
    listeners.remove(key);
  }

  public void register( Object key, Listener<T> listener ) {
    // A repeated key replaces the earlier listener rather than adding a second one.
    listeners.put( key, listener );
  }
}
