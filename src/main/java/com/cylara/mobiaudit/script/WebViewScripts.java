package com.cylara.mobiaudit.script;

import android.annotation.SuppressLint;
import android.os.Build;
import android.webkit.WebView;

/**
 * Provides static method for easier evaluation of scripts in WebViews with compatibility code.
 *
 */
public class WebViewScripts {

    @SuppressLint("NewApi")
    public static void evaluateScript(WebView webView, String scriptCode) {
        if (scriptCode != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(scriptCode, null);
            } else {
                webView.loadUrl("javascript:" + scriptCode);
            }
        }
    }
}
