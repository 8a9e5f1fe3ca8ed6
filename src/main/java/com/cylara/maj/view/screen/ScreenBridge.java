/*
 * Exposes screen orientation to the script layer through BridgeApi. notifyOrientationChanged
 * pushes a ScreenOrientationChange event on the main thread. The JavascriptInterface methods read,
 * lock or unlock the orientation in the background and answer by requestId. Results are small JSON
 * objects. Invalid lock arguments throw InvalidParametersException from inside the computation,
 * and that exception carries the parameter error back to the caller.
 */
package com.cylara.maj.view.screen;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.webkit.JavascriptInterface;

import com.google.gson.JsonObject;

import com.cylara.maj.view.bridge.BridgeApi;
import com.cylara.maj.view.bridge.ScriptDispatcher;
import com.cylara.maj.view.bridge.StringComputation;
import com.cylara.maj.view.error.InvalidParametersException;
import com.cylara.mobiaudit.MobiAudit;

public class ScreenBridge extends BridgeApi {
    /**
     * Host object whose configuration is read and whose requested orientation is changed.
     */
    private MobiAudit mobiAudit;

    @Override
    public String getName() {
        return "ScreenBridgeAPI";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public int getVersionCode() {
        return 10000;
    }

    /**
     * Takes a Configuration orientation constant. For example, ORIENTATION_LANDSCAPE publishes
     * {"orientation":"landscape"}. Any value other than landscape or portrait publishes nothing at
     * all.
     */
    public void notifyOrientationChanged(final int orientation) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                JsonObject message = new JsonObject();

                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    message.addProperty("orientation", "landscape");
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    message.addProperty("orientation", "portrait");
                } else {
                    // Unknown orientation, ignore.
                    return;
                }

                publishEvent("ScreenOrientationChange", message.toString());
            }
        });
    }

    /**
     * Unlike notifyOrientationChanged, every value other than landscape, including an undefined
     * orientation, is reported as portrait here.
     */
    @JavascriptInterface
    public void orientationGet(final int requestId) {
        runInBackgroundWithResult(requestId, new StringComputation() {
            @Override
            public String compute() {
                int orientation = mobiAudit.getResources().getConfiguration().orientation;
                JsonObject message = new JsonObject();
                message.addProperty("orientation", orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait" );
                return message.toString();
            }
        });
    }

    /**
     * Accepts exactly portrait or landscape, compared case-sensitively, so "Portrait" is rejected.
     * A null argument gets its own error message. On success the reply is {"status":""}.
     */
    @JavascriptInterface
    public void orientationLock(final int requestId, final String orientation) {
        runInBackgroundWithResult(requestId, new StringComputation() {
            @SuppressLint("SourceLockedOrientationActivity")
            @Override
            public String compute() {
                if ( orientation == null ) {
                    throw new InvalidParametersException( "orientation parameter required." );
                } else if ( "portrait".equals(orientation) ) {
                    mobiAudit.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                } else if ( "landscape".equals(orientation) ) {
                    mobiAudit.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
                } else {
                    throw new InvalidParametersException( "orientation must be either portrait or landscape." );
                }

                JsonObject message = new JsonObject();
                message.addProperty("status", "");
                return message.toString();
            }
        });
    }


    /**
     * Clears any lock by requesting SCREEN_ORIENTATION_UNSPECIFIED, which lets the system choose
     * again. It replies with the same empty status as orientationLock.
     */
    @JavascriptInterface
    public void orientationUnlock(final int requestId) {
        runInBackgroundWithResult(requestId, new StringComputation() {
            @Override
            public String compute() {
                mobiAudit.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );

                JsonObject message = new JsonObject();
                message.addProperty("status", "");
                return message.toString();
            }
        });
    }

    /**
     * The dispatcher goes to BridgeApi, and the host object is kept for the orientation calls.
     */
    public ScreenBridge(ScriptDispatcher dispatcher, MobiAudit mobiAudit) {
        super(dispatcher);
        this.mobiAudit = mobiAudit;
    }
}
