/*
 * Installs the script bridges into a WebView: it builds one WebViewScriptDispatcher, creates each
 * BridgeApi around it and registers each one under its own getName(). Along the way it publishes
 * two bridges to other code: the notifications bridge through a static weak reference on
 * MyFirebaseMessagingService, and the screen bridge as the fragment's orientationListener.
 */
package com.cylara.maj.view;

import android.annotation.SuppressLint;
import android.webkit.WebView;

import com.cylara.maj.view.bridge.BridgeApi;
import com.cylara.maj.view.bridge.WebViewScriptDispatcher;
import com.cylara.maj.view.bridge.environment.EnvironmentBridgeApi;
import com.cylara.maj.view.jsbridge.AppWrapperBridge;
import com.cylara.maj.view.marker.NativeMapBridge;
import com.cylara.maj.view.notification.NotificationsBridge;
import com.cylara.maj.view.screen.ScreenBridge;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.fcm.MyFirebaseMessagingService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class WebViewJsBridge implements JsBridge {

	private final MobiAudit mobiaudit;
	private final WebFragment webFragment;
	private final WebView webView;

	public WebViewJsBridge(MobiAudit mobiaudit, WebFragment webFragment, WebView webView) {
		this.mobiaudit = mobiaudit;
		this.webFragment = webFragment;
		this.webView = webView;
	}

	@SuppressLint("JavascriptInterface")
	@Override
	public void register() {
		// A single dispatcher is shared, so every bridge sends its script into the same WebView.
		WebViewScriptDispatcher scriptDispatcher = new WebViewScriptDispatcher(webView);
		List<BridgeApi> bridges = new ArrayList<>();

		bridges.add(new NativeMapBridge(scriptDispatcher, webFragment));
		// Gets the same list object that is still being filled, so it can see bridges added after
		// it.
		bridges.add(new EnvironmentBridgeApi(scriptDispatcher, mobiaudit, bridges));
		NotificationsBridge notificationsBridge = new NotificationsBridge(scriptDispatcher, mobiaudit);
		// A weak reference lets the messaging service reach this bridge without keeping it alive
		// once the WebView side is gone.
		MyFirebaseMessagingService.listenerRef = new WeakReference<>(notificationsBridge);
		bridges.add(notificationsBridge);
		bridges.add(new AppWrapperBridge(scriptDispatcher, mobiaudit));
		// Kept on the fragment and registered like the rest, so the fragment can forward
		// orientation changes to script.
		webFragment.orientationListener = new ScreenBridge(scriptDispatcher, mobiaudit);
		bridges.add(webFragment.orientationListener);

		// Registration has to finish before the page loads, since script only sees objects added
		// by then.
		for (BridgeApi bridge : bridges) {
			webView.addJavascriptInterface(bridge, bridge.getName());
		}
		
		// exposes an object under the unified name
		webView.addJavascriptInterface(new Object(), "RMAndroidNativeApp");
	}

	/**
	 * Nothing is torn down here; the objects stay attached to the WebView until it is destroyed.
	 */
	@Override
	public void destroy() {

	}
}
