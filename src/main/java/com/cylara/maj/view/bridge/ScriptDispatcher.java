package com.cylara.maj.view.bridge;

/**
 * Interface used by bridge APIs to call functions on the hosting web view
 */
public interface ScriptDispatcher {
    /**
     * Execute a callback function on the hosting web view with the given ID.
     * @param functionId ID of the JS callback function
     * @param args List of arguments to pass to the function on the web view side
     */
    void callFunction(int functionId, Object... args);

    /**
     * Evaluate an arbitrary script on the hosting web view.
     * Scripts with a return value will have their values discarded.
     * @param script String representing the script to evaluate
     */
    void evaluate(String script);
}
