package com.cylara.maj.view.bridge;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Base class for bridge API classes.
 */
public abstract class BridgeApi {
    /** Script dispatcher given at construction time */
    protected final ScriptDispatcher dispatcher;

    /**
     * Instantiates a BridgeAPI with the given dispatcher
     * @param dispatcher The ScriptDispatcher with the WebView to dispatch calls to.
     */
    public BridgeApi(ScriptDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Subclasses should always return the name of the JS variable they want to be declared
     * @return JS variable name
     */
    public abstract String getName();

    /**
     * Subclasses should override to return a version string.
     * @return The version as a String
     */
    public abstract String getVersion();

    /**
     * Subclasses should override to return a version code (int).
     * @return The version as an int
     */
    public abstract int getVersionCode();

    /* ******************************
     * Result and error handling
     * ****************************** */

    /**
     * Serializes a Throwable to a JSON object with the following structure:
     *
     * <pre>
     * {
     *   "name":&lt;ExceptionClassName/ShortExceptionCode&gt;,
     *   "message":&lt;ExceptionMessage&gt;,
     *   "stackTrace":&lt;StackTrace&gt;,
     *   "cause":&lt;NestedException (same structure)&gt;,
     *   &lt;ExceptionExtras&gt;
     * }
     * </pre>
     *
     * Exception extras are derived from {@link BridgeException#getExtras()}
     * @param throwable Any Throwable. If it is not a BridgeException, the exception class's name will be used as the "name" property.
     * @return A JSON representation of the exception
     */
    private JsonObject buildErrorJson(Throwable throwable) {
        // Recursive: each cause in the chain becomes a nested object of the same shape.
        JsonObject errorObject = new JsonObject();

        if (throwable instanceof BridgeException) {
            BridgeException bridgeException = (BridgeException) throwable;
            errorObject.addProperty("name", bridgeException.getErrorCode());

            // Extras are written after "name", so an extra keyed "name" replaces the error code.
            // Extras keyed "message" or "stackTrace" are overwritten below. Values of types other
            // than these four are dropped.
            for (Map.Entry<String, Object> entry : bridgeException.getExtras().entrySet()) {
                Object value = entry.getValue();
                if (value instanceof String) {
                    errorObject.addProperty(entry.getKey(), (String) entry.getValue());
                } else if (value instanceof Integer) {
                    errorObject.addProperty(entry.getKey(), (Integer) entry.getValue());
                } else if (value instanceof Long) {
                    errorObject.addProperty(entry.getKey(), (Long) entry.getValue());
                } else if (value instanceof Boolean) {
                    errorObject.addProperty(entry.getKey(), (Boolean) entry.getValue());
                }
            }
        } else {
            // Only causes get here, because reportError always wraps non-bridge exceptions first.
            // Example name: "IOException".
            errorObject.addProperty("name", throwable.getClass().getSimpleName());
        }
        // A null message is stored as JSON null.
        errorObject.addProperty("message", throwable.getMessage());
        errorObject.addProperty("stackTrace", org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(throwable));

        // Add cause if it exists
        Throwable cause = throwable.getCause();
        // This is how an UnexpectedBridgeException carries the original exception under "cause".
        if (cause != null) {
            JsonObject causeObj = buildErrorJson(cause);
            errorObject.add("cause", causeObj);
        }

        return errorObject;
    }

    private String errorToJsonString(BridgeException throwable) {
        return buildErrorJson(throwable).toString();
    }

    /**
     * Reports a BridgeException to the JS callback specified with the transmitted callbackid
     * @param callbackid The JavaScript callback ID the result should be reported to
     * @param exception The exception that occured
     */
    private void reportError(int callbackid, Exception exception) {
        // After wrapping, the JS side always receives a BridgeException shape; unknown failures
        // are named "ERROR_UNEXPECTED".
        BridgeException bridgeException = exception instanceof BridgeException?
                (BridgeException) exception :
                new UnexpectedBridgeException(exception);

        String error = errorToJsonString(bridgeException);
        // The callback arguments are (success flag, payload); false marks an error.
        dispatcher.callFunction(callbackid, false, error);
    }

    /**
     * Establishes the parameters for sendResult()
     * @param callbackid ID of the JS callback that should be called
     * @param exception Exception that occured if != null
     * @param result String representation of the result
     */
    private void dispatchResult(int callbackid, Exception exception, String result) {
        if (exception != null) {
            reportError(callbackid, exception);
        } else {
            // The result may be null if compute() returned null.
            dispatcher.callFunction(callbackid, true, result);
        }
    }

    /* ******************************
     * Thread chaining
     * ****************************** */

    /**
     * Utility method to run bridge tasks asynchronously on the AsyncTask thread pool without
     * emitting any results.
     *
     * Any Exceptions resulting from the execution of the AsyncTask will be reported to the supplied callbackid.
     */
    protected void runInBackground(final int callbackid, final StringComputation computation) {
        // The computation's return value is discarded, so only failures reach the callback.
        new AsyncTask<Void,Void,Void>(){

            private Exception exception;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    computation.compute();
                } catch (Exception e) {
                    // Only Exception is caught; an Error escapes the worker thread.
                    exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void ignored) {
                if (exception != null) {
                    // onPostExecute runs on the main thread, which is where the WebView must be
                    // called.
                    reportError(callbackid, exception);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Send back the results of an asynchronous operation to the web view.
     * Dispatching always happens on the UI thread.
     * @param callbackid ID of the JS callback that should be called
     * @param exception Exception that occured if != null
     * @param result String representation of the result or error (if returning one)
     */
    public void sendResult(final int callbackid, final Exception exception, final String result) {
        // On the main thread the result is dispatched synchronously. Otherwise it is posted and
        // runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatchResult(callbackid, exception, result);
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    dispatchResult(callbackid, exception, result);
                }
            });
        }
    }

    /**
     * Runs a task on the UI thread.
     * @param task The runnable/task to run
     */
    public void runOnMainThread(Runnable task) {
        // A new Handler is created per call. The task runs after the current main-thread message
        // finishes.
        new Handler(Looper.getMainLooper()).post(task);
    }


    /* ******************************
     * Event bus
     * ****************************** */
    /**
     * Publishes a message on the web app's event bus named 'eventBus'.
     * If no such bus exists, a message is logged to the JavaScript console instead.
     * @param name The Event Bus Entry to publish to
     * @param payload The (JSON or String) message to publish
     */
    protected void publishEvent(String name, String payload) {
        // name is spliced between single quotes, and payload is spliced as raw script. Payload
        // must already be a valid JS expression, such as JSON or a quoted string.
        dispatcher.evaluate(
                "if (typeof eventBus !== 'undefined' && eventBus) { " +
                    "eventBus.publish('" + name + "', " + payload + "); " +
                "} " +
                "else {" +
                    "console.log('No event bus exposed to native Android');" +
                "}");
    }

    /**
     * Utility method to run bridge tasks asynchronously without blocking the requesting thread.
     * The computation will be wrapped into an anonymous AsyncTask that runs on the AsyncTask thread pool.
     * The supplied callback ID identifies the JS callback that will receive and
     * handle the success or error upon completion.
     *
     * Results and error reporting will be handled by {@link #sendResult}. If an exception is thrown from the compute()
     * method, the error will be reported to the JS callback identified by the supplied callbackid.
     *
     * @param callbackid ID of the JS callback that should be called
     * @param computation A StringComputation that returns a JSON string representation
     */
    protected void runInBackgroundWithResult(final int callbackid, final StringComputation computation) {
        // doInBackground runs on the pool and onPostExecute on the main thread. AsyncTask makes
        // the worker's field writes visible to onPostExecute.
        new AsyncTask<Void,Void,Void>(){

            private String result;
            private Exception exception;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Exactly one of result or exception is set, unless compute() returns null.
                    result = computation.compute();
                } catch (Exception e) {
                    exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void ignored) {
                // This always runs on the main thread, so sendResult takes its direct branch.
                sendResult(callbackid, exception, result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
