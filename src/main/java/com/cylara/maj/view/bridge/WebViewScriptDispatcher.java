package com.cylara.maj.view.bridge;

import android.annotation.SuppressLint;
import android.os.Build;
import android.webkit.WebView;

import com.cylara.mobiaudit.script.CallbackScriptBuilder;

/**
 * ScriptDispatcher used for WebViews
 * It accepts a WebView as the host to execute scripts on via evaluateJavascript
 */
public class WebViewScriptDispatcher implements ScriptDispatcher {
    private WebView webView;
    public WebViewScriptDispatcher(WebView webView) {
        this.webView = webView;
    }

    /**
     * Executes a callback JS function with the given ID
     *
     * @param id   The ID of the callback that should be executed
     * @param args JSON or String representation of a result object or exception detail.
     */
    @Override
    public void callFunction(int id, Object... args) {
        // The script is built elsewhere. Like evaluate, this must run on the WebView's UI thread.
        String script = CallbackScriptBuilder.buildCallbackScript(id, args);
        evaluate(script);
    }

    /**
     * Evaluate arbitrary JS script on a web view
     *
     * @param script JS script to evaluate
     */
    @SuppressLint("NewApi")
    @Override
    public void evaluate(String script) {
        // A null script or WebView is silently ignored.
        if (script != null && webView != null) {
            // evaluateJavascript exists only from KitKat on; older versions run the script through
            // a javascript: URL. In both paths the script's return value is discarded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(script, null);
            } else {
                webView.loadUrl("javascript:" + script);
            }
        }
    }
}
