/*
 * Runs a script string in a WebView, choosing evaluateJavascript or a javascript: URL by API level
 * and adjusting the prefix to suit.
 */
package com.ixravan.mobalyticsca;

import android.annotation.SuppressLint;
import android.os.Build;
import android.webkit.WebView;

public class WebViewJsUtil {

	@SuppressLint("NewApi")
	public static void runJavascript( WebView webView, String javascript ){
		// A null script is ignored.
		if( javascript == null ){ return; }
		
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ){  
			if( javascript.startsWith("javascript:") ){
        		// "javascript:" is 11 characters, so substring(11) keeps only the script body.
        		javascript = javascript.substring(11);
        	}
        	
			webView.evaluateJavascript(javascript, null);
			
		}else{
        	// Before KitKat, loadUrl only runs script given as a javascript: URL, so the prefix is
        	// added when it is missing.
        	if( !javascript.startsWith("javascript:") ){
        		javascript = "javascript:" + javascript;
        	}
        	
    		webView.loadUrl(javascript);
		}
	}
	
}
