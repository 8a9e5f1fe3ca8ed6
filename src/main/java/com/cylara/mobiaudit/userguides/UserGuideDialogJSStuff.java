/*
 * Exposes methods to the guide page's JavaScript as the "MobiAudit" object. Tour mode always reads
 * as off, takeATour asks the fragment to start the tour, and getVersion reports the app version
 * name.
 */
package com.cylara.mobiaudit.userguides;

import android.webkit.JavascriptInterface;

import com.cylara.mobiaudit.BaseApplication;

public class UserGuideDialogJSStuff {
    private final UserGuideDialogFragment fragment;

    public UserGuideDialogJSStuff(UserGuideDialogFragment fragment) {
        this.fragment = fragment;
    }

    @JavascriptInterface
    public boolean getTourModeEnabled() {
        return false;
    }

    @JavascriptInterface
    public void takeATour() {
        fragment.showTour();
    }

    @JavascriptInterface
    public String getVersion() {
        return BaseApplication.getVersionName();
    }
}
