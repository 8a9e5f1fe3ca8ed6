/*
 * Exposes facts about the app, device, network and WebView to JavaScript through methods annotated
 * with JavascriptInterface. Each of those methods takes a callback id, builds a JSON string inside
 * a StringComputation, and hands it to runInBackgroundWithResult. That method computes the string
 * on the AsyncTask pool and delivers it to that callback on the main thread, or delivers an error
 * object if compute throws. The context supplies the package name and the connectivity service.
 * getBridgeAPIs reads the API list passed to the constructor at call time, so it reports whatever
 * that list holds when it is called.
 */
package com.cylara.maj.view.bridge.environment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.cylara.maj.view.bridge.BridgeApi;
import com.cylara.maj.view.bridge.ScriptDispatcher;
import com.cylara.maj.view.bridge.StringComputation;
import com.cylara.mobiaudit.BaseApplication;

import java.lang.reflect.Method;
import java.util.List;

public class EnvironmentBridgeApi extends BridgeApi {
    /**
     * Kept for the object's lifetime and read from background threads by getPlatformInformation
     * and isActiveNetworkWifi.
     */
    private final Context context;
    /**
     * Not copied, so changes the caller later makes to this list appear in the next getBridgeAPIs
     * result.
     */
    private final List<BridgeApi> bridgeApis;

    public EnvironmentBridgeApi(ScriptDispatcher dispatcher, Context context, List<BridgeApi> bridgeApis) {
        super(dispatcher);
        this.context = context;
        this.bridgeApis = bridgeApis;
    }

    @Override
    public String getName() {
        // Reported as "name" by getBridgeAPIs, including for this API when it is in the list.
        return "EnvironmentBridgeAPI";
    }

    @Override
    public String getVersion() {
        return "1.1.0";
    }

    @Override
    public int getVersionCode() {
        // Reported as "versionInt" by getBridgeAPIs; keep it in step with getVersion.
        return 10100;
    }

    /**
     * Finds the WebView provider package through the public API from O on, and through reflection
     * on the hidden WebViewFactory on Lollipop through N_MR1. It returns null below Lollipop or
     * when reflection fails.
     */
    @SuppressLint("PrivateApi")
    public PackageInfo getWebViewPackageInfo() {
        PackageInfo info = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            info = WebView.getCurrentWebViewPackage();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
                Method getLoadedPackageInfo = factoryClass.getMethod("getLoadedPackageInfo");
                // The method is static, so the receiver is null; any failure lands in the catch
                // below and leaves info null.
                info = (PackageInfo) getLoadedPackageInfo.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return info;
    }

    /**
     * Returns the base URL of the application, which is always empty.
     *
     * @param callbackid ID of the related callback method
     */
    @JavascriptInterface
    public void getApplicationBaseURL(final int callbackid) {
        runInBackgroundWithResult(callbackid, new StringComputation() {
            @Override
            public String compute() {
                // Serializes to a quoted empty JSON string, so the callback receives "" rather
                // than missing text.
                return new JsonPrimitive("").toString();
            }
        });
    }

    /**
     * Returns the install id of this application.
     *
     * @param callbackid ID of the related callback method
     */
    @JavascriptInterface
    public void getApplicationInstallID(final int callbackid) {
        runInBackgroundWithResult(callbackid, new StringComputation() {
            @Override
            public String compute() {
                BaseApplication application = BaseApplication.getInstance();
                String installId = application.getTempSurveyAppId();
                // Wrapped as a JSON primitive so the value reaches the callback as a quoted JSON
                // string.
                return new JsonPrimitive(installId).toString();
            }
        });
    }

    /**
     * Returns the installed bridge APIs of the app.
     *
     * @param callbackid ID of the related callback method
     */
    @JavascriptInterface
    public void getBridgeAPIs(final int callbackid) {
        runInBackgroundWithResult(callbackid, new StringComputation() {
            @Override
            public String compute() {
                // One object per API, e.g.
                // [{"name":"EnvironmentBridgeAPI","version":"1.1.0","versionInt":10100}] when only
                // this API is listed.
                JsonArray apis = new JsonArray();

                for (BridgeApi api : bridgeApis) {
                    JsonObject apiInfo = new JsonObject();
                    apiInfo.addProperty("name", api.getName());
                    apiInfo.addProperty("version", api.getVersion());
                    // Boxed so it goes through the Number overload and serializes as a JSON
                    // number, not a string.
                    apiInfo.addProperty("versionInt", Integer.valueOf(api.getVersionCode()));
                    apis.add(apiInfo);
                }

                return apis.toString();
            }
        });
    }

    /**
     * Returns information about the environment of the web applications.
     *
     * @param callbackid ID of the related callback method
     */
    @JavascriptInterface
    public void getPlatformInformation(final int callbackid) {
        runInBackgroundWithResult(callbackid, new StringComputation() {
            @Override
            public String compute() {
                // Shared by "applicationName" and the "description" text built below.
                String applicationId = "MobiAudit" + "." + "mysteryShoppers";

                JsonObject value = new JsonObject();
                value.addProperty("applicationType", "Mobile App");
                value.addProperty("applicationName", applicationId);

                // The web app reads these key strings exactly as written, so renaming one breaks
                // its callers.
                value.addProperty("mobileAppVerion", BaseApplication.getVersionName());
                value.addProperty("mobileAppVerionInt", Integer.valueOf(BaseApplication.getVersionCode()));
                value.addProperty("mobileAppPackageId", context.getPackageName());
                value.addProperty("mobileAppBasePackageId", "com.NEWmobiAudit");
                value.addProperty("version", BaseApplication.getVersionName());
                value.addProperty("manufacturer", Build.MANUFACTURER);
                // "product" carries the device model, while "productCode" below carries
                // Build.PRODUCT.
                value.addProperty("product", Build.MODEL);
                value.addProperty("productCode", Build.PRODUCT);

                // Plain "WebView" is the fallback when the provider package is unknown; otherwise
                // the value is the package name and versionName joined by a space.
                String layoutEngine = "WebView";
                PackageInfo wvInfo = getWebViewPackageInfo();
                if (wvInfo != null) {
                    layoutEngine = wvInfo.packageName + " " + wvInfo.versionName;
                }

                value.addProperty("layoutEngine", layoutEngine);

                // OS details are nested under "os" instead of being flattened into the top-level
                // object.
                JsonObject os = new JsonObject();
                os.addProperty("architecture", System.getProperty("os.arch"));
                os.addProperty("family", "Android");
                os.addProperty("version", Build.VERSION.RELEASE);
                os.addProperty("string", "Android " + Build.VERSION.RELEASE);
                value.add("os", os);

                // Yields text shaped like "<applicationName> <versionName> on <manufacturer>
                // <model> (Android <release>)".
                value.addProperty("description", applicationId + " " + BaseApplication.getVersionName() +
                        " on " + Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")");

                return value.toString();
            }
        });
    }

    /**
     * Returns the user agent of the app.
     *
     * @param callbackid ID of the related callback method
     */
    @JavascriptInterface
    public void getUserAgent(final int callbackid) {
        runInBackgroundWithResult(callbackid, new StringComputation() {
            @Override
            public String compute() {
                return new JsonPrimitive(BaseApplication.getUserAgent()).toString();
            }
        });
    }

    /**
     * Returns whether web debugging is enabled for the web view.
     *
     * @param callbackid ID of the related callback method
     */
    @JavascriptInterface
    public void getWebDebuggingEnabled(final int callbackid) {
        runInBackgroundWithResult(callbackid, new StringComputation() {
            @Override
            public String compute() {
                // The debug-build flag stands in for the web-debugging state and reaches
                // JavaScript as JSON true or false.
                return new JsonPrimitive(Boolean.valueOf(BaseApplication.isDebugBuild())).toString();
            }
        });
    }

    /**
     * Tests if Wi-Fi is the active network.
     * Returns true only if the active network is of type Wi-Fi.
     *
     * @param callbackid ID of the related callback method
     */
    @JavascriptInterface
    public void isActiveNetworkWifi(final int callbackid) {
        runInBackgroundWithResult(callbackid, new StringComputation() {
            @Override
            public String compute() {
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // With no active network this is null, which the check below turns into false.
                NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
                boolean result = false;

                // Any other network type, such as mobile or ethernet, leaves the result false.
                if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    result = true;
                }

                return new JsonPrimitive(Boolean.valueOf(result)).toString();
            }
        });
    }
}
