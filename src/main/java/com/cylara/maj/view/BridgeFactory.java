/*
 * Declares how a JsBridge is built for a given activity, fragment and WebView.
 */
package com.cylara.maj.view;

import android.webkit.WebView;

import com.cylara.mobiaudit.MobiAudit;

public interface BridgeFactory {
	JsBridge create(MobiAudit mobiaudit, WebFragment webFragment, WebView webView);
}
