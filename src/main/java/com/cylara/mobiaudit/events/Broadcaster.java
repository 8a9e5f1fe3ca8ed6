package com.cylara.mobiaudit.events;

import java.util.HashMap;

public class Broadcaster<T> {
  // listeners
  /**
   * Map from event stream slot to the most recently registered listener for that slot.
   */
  private HashMap<Object,Listener<T>> listeners = null;

  private final Registrar registrar;

  public Broadcaster() {
    listeners = new HashMap<Object,Listener<T>>();
    // The registrar writes into this same map, so anything registered or removed through it is
    // what publish delivers to.
    registrar = new Registrar<T>(listeners);
  }

  public Registrar getRegistrar() {
    return registrar;
  }

  public void publish( T eventObject ) {
    for (Listener<T> listener : listeners.values()) {
      listener.onEvent( eventObject );
    }
  }

}
