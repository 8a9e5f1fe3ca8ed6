/*
 * Abstract task that computes a String result for the bridge's background runners.
 */
package com.cylara.maj.view.bridge;

public abstract class StringComputation {
    public abstract String compute();
}
