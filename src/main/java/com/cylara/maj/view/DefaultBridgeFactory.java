/*
 * Default BridgeFactory that builds a WebViewJsBridge from the activity, fragment and WebView
 * passed in.
 */
package com.cylara.maj.view;

import android.webkit.WebView;

import com.cylara.mobiaudit.MobiAudit;

public class DefaultBridgeFactory implements BridgeFactory {

	@Override
	public JsBridge create(MobiAudit mobiaudit, WebFragment webFragment, WebView webView) {
		return new WebViewJsBridge(mobiaudit, webFragment, webView);
	}
}
