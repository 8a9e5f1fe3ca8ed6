/*
 * Shows a user guide page in a dialog that holds a WebView. newInstance keeps the page URL and
 * title in the fragment arguments as well as in static fields, and onCreateView reads them back,
 * sizes the dialog and loads the page with JavaScript on. The page gets a UserGuideDialogJSStuff
 * under the name "MobiAudit", and through it can reach showTour and so the hosting MobiAudit
 * activity.
 */
package com.cylara.mobiaudit.userguides;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

public class UserGuideDialogFragment extends DialogFragment {
    /**
     * Set by newInstance. Each instance shows the values kept in its own arguments, and falls
     * back to these fields when it has none.
     */
    public static String url = "";
    public static String title = "";

    public static UserGuideDialogFragment newInstance(String url, String title) {
        UserGuideDialogFragment.url = url;
        UserGuideDialogFragment.title = title;

        UserGuideDialogFragment fragment = new UserGuideDialogFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    private String getMyString(String key) {
        LocalizationManager localizationManager = LocalizationManager.getInstance();
        return localizationManager.lookup(key);
    }

    private void setupLayoutStrings(View v) {
        Button b;
        b = v.findViewById(R.id.errorDialogDismiss);
        // The button text comes from LocalizationManager by the key "R.string.button_dismiss", not
        // from Android resources.
        b.setText(getMyString("R.string.button_dismiss"));
    }

    /**
     * Requires the hosting activity to be a MobiAudit, because any other host fails the cast.
     */
    protected void showTour() {
        ((MobiAudit) getActivity()).startTour();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any configuration change, such as a rotation, closes the dialog instead of resizing it
        // for the new window.
        dismiss();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BaseApplication application = BaseApplication.getInstance();
        application.applyLocaleSetting();
        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle);
        // The dialog style's own title view, if it has one, is hidden, and the inflated layout
        // shows the title instead.
        View title = dialog.findViewById(R.id.title);
        if (title != null)
            title.setVisibility(View.GONE);
        return dialog;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.userguide_dialog, container, false);
        int maxWidth = getResources().getDimensionPixelSize(R.dimen.dialog_userguide_max_width);
        int maxHeight = getResources().getDimensionPixelSize(R.dimen.dialog_userguide_max_height);

        int screenWidth = getActivity().getWindow().getDecorView().getWidth();
        int screenHeight = getActivity().getWindow().getDecorView().getHeight();
        // For example, a 1200×800 px window gives 1020×680, and each side is then cut to its
        // dimension limit if it is larger.
        int width = (int) (0.85 * (double) screenWidth);
        int height = (int) (0.85 * (double) screenHeight);

        width = (width <= maxWidth) ? width : maxWidth;
        height = (height <= maxHeight) ? height : maxHeight;

        v.findViewById(R.id.root).setLayoutParams(new LinearLayout.LayoutParams(width, height));
        int api = Build.VERSION.SDK_INT;

        setupLayoutStrings(v);

        Bundle args = getArguments();
        String guideUrl = (args != null) ? args.getString("url", url) : url;
        String guideTitle = (args != null) ? args.getString("title", title) : title;

        TextView t = (TextView) v.findViewById(R.id.dialog_title);
        t.setText(guideTitle);

        WebView webView = (WebView) v.findViewById(R.id.webView1);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Pages render in a software layer only on API 11 to 15, and the try keeps a failure there
        // from stopping the rest of the setup.
        if (api >= 11 && api < 16) {
            try {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);


        // Remote WebView debugging is turned on only in debug builds on API 19 and later.
        if (BaseApplication.isDebugBuild()) {
            if (api >= 19) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // With no cache and the cache cleared, each opening loads the page fresh.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        webView.clearCache(true);
        // Registered before loadUrl so the page's scripts can find the MobiAudit object from the
        // first load.
        webView.addJavascriptInterface(new UserGuideDialogJSStuff(this), "MobiAudit");
        webView.loadUrl(guideUrl);

        Button b = (Button) v.findViewById(R.id.errorDialogDismiss);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return v;
    }
}
