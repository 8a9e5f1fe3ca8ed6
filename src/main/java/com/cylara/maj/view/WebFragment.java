/*
 * Hosts a WebView screen that loads either a URL or inline HTML, in the first case usually after
 * fetching a session for a profile and planting its cookie. onCreateView reads the arguments,
 * builds and configures the WebView, and registers the JavaScript objects. It then either calls
 * loadWithProfile, where syncProfile fetches in the background and loadWithCookieStore finds a
 * cookie for applyCookieAndLoad, or it calls loadContent directly. Failures go through
 * showNoConnection or showError to an ErrorView whose retry button calls retryLoad. Page file
 * inputs pass through requestCameraPermission, launchFileChooser and onActivityResult, which hand
 * a Uri back to the stored callback; date and time pickers keep a format string that is run as
 * JavaScript with the chosen values.
 */
package com.cylara.maj.view;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.NEWmobiAudit.R;
import com.cylara.maj.view.bridge.FileNameResolver;
import com.cylara.maj.view.screen.ScreenBridge;
import com.cylara.mobiaudit.AppSettings;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.DatePickerDialogFragment;
import com.cylara.mobiaudit.common.ErrorCoded;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.common.TimePickerDialogFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.ShopperSettings;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.permissions.OnPermissionsDenied;
import com.cylara.mobiaudit.permissions.OnPermissionsGranted;
import com.cylara.mobiaudit.permissions.PermissionRequester;
import com.cylara.mobiaudit.survey.AudioAttachment;
import com.cylara.mobiaudit.survey.ImageVideoCaptureHelper;
import com.cylara.mobiaudit.sync.SyncApi;
import com.cylara.mobiaudit.files.AppFiles;
import com.cylara.mobiaudit.intent.IntentHelper;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * Implements the picker and cancel listeners itself, so picker dialogs call back into onDateSet,
 * onTimeSet and onCancel; getLabel and getCode expose the title and the ordering value read from
 * arguments.
 */
public class WebFragment extends Fragment implements Labeled, ErrorCoded, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DialogInterface.OnCancelListener {
	/**
	 * Exposed to the page as MobiAuditJobs unless disableJobsObject is set, and torn down in
	 * destroyWebView.
	 */
	private MAJWebJSStuff jsBridge;
	private boolean autoHideLoading;
	private boolean disableJobsObject;
	private boolean wideViewport;
	private boolean showLoading;
	private ProgressBar progressBar;
	private String timeFormat;
	private View loadingMask;
	private View rootView;
	private WebView webView;
	private Profile profile;
	private boolean sessionNeeded;
	/**
	 * When true, loadWithProfile, loadWithCookieStore and retryLoad show the loading mask before
	 * they start.
	 */
	private boolean initialLoading = true;
	private MenuItem closeItem;
	private String url;
	private String title;
	private String htmlContent;
	/**
	 * Output targets prepared by launchFileChooser; handleChooserResult falls back to them when
	 * the result intent carries no data Uri.
	 */
	private Uri cameraUri, audioUri;
	private PermissionRequester cameraPermission;
	/**
	 * Single-Uri callback from the openFileChooser overloads; deliverFileResult answers it only
	 * when filePathCallback is not pending.
	 */
	private ValueCallback<Uri> fileCallback;
	/**
	 * Multi-Uri callback from onShowFileChooser; deliverFileResult answers it first and then nulls
	 * it, so it is called at most once.
	 */
	private ValueCallback<Uri[]> filePathCallback;
	/**
	 * Both link flags are read by shouldOverrideUrlLoading to decide whether a clicked link leaves
	 * the WebView.
	 */
	private boolean openOtherDomainLinksInBrowser = true;
	private boolean openSameDomainLinksInBrowser = true;
	/**
	 * goBack pops from this deque and navigates to the popped entry before it falls back to the
	 * page's own back handler.
	 */
	private ArrayDeque<String> history = new ArrayDeque<>();
	private String fragmentName;
	private int fragmentOrder;
	private MobiAudit activity;
	private String dateFormat;
	private JsBridge webHelper;
	private ErrorView errorView;
	private String profileId;
	private TextView loadingMessage;
	/**
	 * Package-visible; when set, it receives the new orientation value on every configuration
	 * change.
	 */
	ScreenBridge orientationListener;

	/**
	 * Set by destroyWebView; checked by the sync callback so late results are dropped, and by
	 * applyCookieAndLoad, which tears the page down again if it loaded after destruction.
	 */
	private boolean destroyed;
	/**
	 * Time of the previous retry and the count of quick retries since then, both kept only for
	 * isRapidRetry.
	 */
	private Date lastAttempt;
	private int retryCount;

	/**
	 * Returns true on the third retry that comes within two minutes of the one before it, then
	 * resets the count. Example: attempts at 0s, 30s and 60s give false, false, true; a fourth at
	 * 90s counts 1 again and gives false. A gap of two minutes or more, or a zero or negative
	 * delta, resets the count. The first call only records the time.
	 */
	private boolean isRapidRetry() {
		if (lastAttempt == null) {
			lastAttempt = new Date();
			retryCount = 0;
			return false;
		}
		long delta = new Date().getTime() - lastAttempt.getTime();
		if (delta > 0 && delta < 120_000) { // Attempt within two minutes of the previous one
			retryCount++;
			if (retryCount > 1) {
				lastAttempt = new Date();
				retryCount = 0;
				return true;
			} else {
				lastAttempt = new Date();
				return false;
			}
		} else {
			lastAttempt = new Date();
			retryCount = 0;
			return false;
		}
	}

	/**
	 * Serves matching logo URLs from local app files and decides which link clicks are handed to
	 * another app instead of loading in place.
	 */
	private class MyWebViewClient extends WebViewClient {
		/**
		 * Only URLs under the fixed logo prefix match. The part after the first 42 characters,
		 * minus any query string, is opened through AppFiles and served as image/jpeg; returning
		 * null lets the normal network load go ahead.
		 */
		private WebResourceResponse localLogoResponse(String url) {
			if (url.startsWith(
					"https://malocationlogo.logosbucket.example/" + BaseApplication.getPathSeparator() + "inboxLogos/")) {
				String path = url.substring(42);
				// The query is cut only when '?' sits after index 0, e.g. "x/logo.jpg?v=2" becomes
				// "x/logo.jpg".
				FileInputStream stream = AppFiles.openInputStream(
						path.indexOf("?") > 0 ? path.substring(0, path.indexOf("?")) : path);
				return new WebResourceResponse("image/jpeg", null, stream);
			}
			return null;
		}

		/**
		 * Any error reported for the load replaces the page with the no-connection error view.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showNoConnection();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			super.onScaleChanged(view, oldScale, newScale);
		}

		/**
		 * Both overloads, the request-based one and the older string-based one, give a local logo
		 * priority over the default response.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			WebResourceResponse result = super.shouldInterceptRequest(view, request);
			WebResourceResponse localLogo = localLogoResponse(request.getUrl().toString());
			if (localLogo != null) {
				return localLogo;
			}
			return result;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse result = super.shouldInterceptRequest(view, url);
			WebResourceResponse localLogo = localLogoResponse(url);
			if (localLogo != null) {
				return localLogo;
			}
			return result;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!openSameDomainLinksInBrowser && org.apache.commons.lang3.StringUtils.equals(Uri.parse(webView.getUrl()).getHost(), Uri.parse(url).getHost())) {
				return false;
			}
			if ((openOtherDomainLinksInBrowser || (openSameDomainLinksInBrowser && org.apache.commons.lang3.StringUtils.equals(Uri.parse(webView.getUrl()).getHost(), Uri.parse(url).getHost()))) && (url.matches("^[a-zA-Z0-9]+://.*$") || url.startsWith("mailto:")) && !url.startsWith("file://")) {
				openExternalUrl(url);
				return true;
			}
			return false;
		}
	}

	/**
	 * Casts the host activity, so the fragment must be attached to a MobiAudit activity.
	 */
	public void setActivityMode() {
		MobiAudit mobiAuditActivity = (MobiAudit)getActivity();
		mobiAuditActivity.setActivityMode(true);
	}

	/**
	 * Lets a later loadContent or applyCookieAndLoad reload the page shown now rather than the URL
	 * from the arguments, because both reload when url equals webView.getUrl().
	 */
	public void saveCurrentUrl() {
		this.url = webView.getUrl();
	}

	/**
	 * Fades out only from VISIBLE, so repeated 100% progress callbacks do not restart the
	 * animation.
	 */
	protected void hideProgressBar() {
		if (progressBar.getVisibility() == View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
			progressBar.setAnimation(anim);
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates the layout and configures the WebView found there; onCreateView looks the same
	 * WebView up again by id. It reads wideViewport, so readArguments must run first.
	 */
	public View createWebView(LayoutInflater inflater, ViewGroup container) {
		rootView =  inflater.inflate(R.layout.maj_job_board, container, false);
		WebView view = (WebView)rootView.findViewById(R.id.webView);
		progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);

		// Starts the page at 100 percent scale.
		view.setInitialScale(100);
		view.setVerticalScrollBarEnabled(true);
		WebSettings settings = view.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		if (wideViewport && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
		}
		settings.setAllowContentAccess(true);
		if (wideViewport && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
		}
		// Pages loaded from file URLs may not read other files or other origins.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowUniversalAccessFromFileURLs(false);
			settings.setAllowFileAccessFromFileURLs(false);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			settings.setMediaPlaybackRequiresUserGesture(false);
		}
		// Remote inspection of page contents is turned on only for debug builds.
		if (BaseApplication.isDebugBuild()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}


		settings.setGeolocationEnabled(true);
		view.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Only the section's own server gets the location; pages reached through links are refused.
				String sectionUrl = getArguments() == null ? null : getArguments().getString("ARG_URL");
				// With no ARG_URL argument the answer is no; the final false keeps the decision
				// from being remembered, so every request is checked again.
				callback.invoke(origin, sectionUrl != null && org.apache.commons.lang3.StringUtils.equals(Uri.parse(origin).getHost(), Uri.parse(sectionUrl).getHost()), false);
			}

			// At 100 the progress bar is hidden, and the loading mask is hidden too only if
			// autoHideLoading is set; otherwise the mask stays until hideLoading is called, for
			// example by showError.
			@Override
			public void onProgressChanged(WebView view, int progress) {
				try {
					if (progress == 100) {
						hideProgressBar();
						if (autoHideLoading) {
							hideLoading();
						}
					}
					else {
						showProgressBar();
						progressBar.setProgress(progress);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				super.onProgressChanged(view, progress);
			}

			// Returning true tells the WebView that the callback will be answered later, through
			// deliverFileResult once the chooser returns or is cancelled.
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				WebFragment.this.filePathCallback = filePathCallback;
				requestCameraPermission();
				return true;
			}

			// Legacy file chooser callbacks
			public void openFileChooser( ValueCallback<Uri> cb ) {
				// These overloads carry no @Override; the WebView finds them by name. Each one
				// only stores the callback and starts the same permission flow.
				WebFragment.this.fileCallback = cb;
				requestCameraPermission();
			}

			public void openFileChooser(ValueCallback<Uri> cb, String acceptType) {
				WebFragment.this.fileCallback = cb;
				requestCameraPermission();
			}

			public void openFileChooser(ValueCallback<Uri> cb, String acceptType, String capture) {
				WebFragment.this.fileCallback = cb;
				requestCameraPermission();
			}
		});
		// Hands downloads to the system DownloadManager, saving into the public Downloads folder
		// and showing a notification when done.
		view.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				String fileName = FileNameResolver.guessFileName(url, contentDisposition, mimetype);
				if (fileName == null) {
					fileName = url.substring(Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\')));
				}

				String cookies = CookieManager.getInstance().getCookie(url);
				// Forwards the WebView's cookies for that URL so the download manager request
				// carries the same session as the page.
				request.addRequestHeader("cookie", cookies);
				request.setMimeType(mimetype);
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
				DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
				manager.enqueue(request);
			}
		});
		view.setWebViewClient(new MyWebViewClient());
		view.setBackgroundColor(Color.TRANSPARENT);
		// Uses a software layer only from Honeycomb through API 15.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < 16) {
			try {
				view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		view.setFocusable(true);
		return rootView;
	}

	/**
	 * A null bundle leaves the field defaults in place. Missing keys default to a session being
	 * needed, order 20, links opened in a browser, the loading mask shown and no auto-hide.
	 */
	public void readArguments(Bundle args) {
		if (args == null) {
			return;
		}
		title = args.getString("ARG_TITLE");
		url = args.getString("ARG_URL");
		sessionNeeded = args.getBoolean("ARG_SESSION_NEEDED", true);
		openOtherDomainLinksInBrowser = args.getBoolean("ARG_OPEN_SAME_DOMAIN_LINKS_IN_BROWSER", true);
		fragmentName = args.getString("ARG_FRAGMENT");
		htmlContent = args.getString("ARG_HTML_CONTENT");
		fragmentOrder = args.getInt("ARG_FRAGMENT_ORDER", 20);
		profileId = args.getString("ARG_PROFILE_ID");
		initialLoading = args.getBoolean("ARG_INITIAL_LOADING", true);
		openOtherDomainLinksInBrowser = args.getBoolean("ARG_OPEN_OTHER_DOMAIN_LINKS_IN_BROWSER", true);
		openSameDomainLinksInBrowser = args.getBoolean("ARG_OPEN_SAME_DOMAIN_LINKS_IN_BROWSER", true);
		disableJobsObject = args.getBoolean("ARG_DISABLE_MOBIAUDITJOBS_OBJECT", false);
		wideViewport = args.getBoolean("ARG_WIDE_VIEWPORT", false);
		showLoading =args.getBoolean("ARG_SHOW_LOADING", true);
		autoHideLoading = args.getBoolean("ARG_AUTOHIDE_LOADING", false);
	}

	/**
	 * Fades in only from GONE, the counterpart of hideProgressBar.
	 */
	protected void showProgressBar() {
		if (progressBar.getVisibility() == View.GONE) {
			Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
			progressBar.setAnimation(anim);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The stored format is consumed once by onTimeSet, onCancel or the extra button below, and
	 * each of them clears it. It must take two integers, e.g. "setTime(%d,%d)" with 9 and 5 gives
	 * "setTime(9,5)"; Locale.US keeps the digits ASCII.
	 */
	public void showTimePicker(String format, int hour, int minutes) {
		timeFormat = format;
		TimePickerDialogFragment picker = new TimePickerDialogFragment();
		// The extra button sends 888888 and 0 into whichever format is pending, the time format
		// first.
		picker.configure(this, this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (timeFormat != null) {
					runJavascriptIfReady(String.format(Locale.US, timeFormat, 888888, 0));
					timeFormat = null;
				}
				else if (dateFormat != null) {
					runJavascriptIfReady(String.format(Locale.US, dateFormat, 888888, 0, 0));
					dateFormat = null;
				}
			}
		},hour, minutes);
		picker.show(getFragmentManager(), "timePicker");
	}

	/**
	 * Same flow as showTimePicker, but the format takes three integers: year, the month as
	 * DatePicker reports it (zero-based), and day. The extra button sends 888888, 0, 0.
	 */
	public void showDatePicker(String format, int year, int month, int day) {
		dateFormat = format;
		DatePickerDialogFragment picker = new DatePickerDialogFragment();
		picker.configure(this, this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dateFormat != null) {
					runJavascriptIfReady(String.format(Locale.US, dateFormat, 888888, 0, 0));
					dateFormat = null;
				}
				else if (timeFormat != null) {
					runJavascriptIfReady(String.format(Locale.US, timeFormat, 888888, 0));
					timeFormat = null;
				}
			}
		},year, month, day);
		picker.show(getFragmentManager(), "datePicker");
	}

	/**
	 * Requires onCreateOptionsMenu to have run, since closeItem is assigned there.
	 */
	public void setMenuCloseVisible(boolean visible) {
		closeItem.setVisible(visible);
	}

	/**
	 * On KitKat and later the script is evaluated and its result discarded; older versions run it
	 * through a javascript: URL. Unlike runJavascriptIfReady, it requires webView to be set.
	 */
	@SuppressLint("NewApi")
	public void runJavascript(String action) {
		if (action != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				webView.evaluateJavascript(action, null);
			} 
			else {
				webView.loadUrl("javascript:" + action);
			}
		}
	}

	/**
	 * Skips silently while the view is not created yet, which suits picker results that arrive
	 * after the dialog closes.
	 */
	@SuppressLint("NewApi")
	public void runJavascriptIfReady(String action) {
		if (action != null && webView != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				webView.evaluateJavascript(action, null);
			} 
			else {
				webView.loadUrl("javascript:" + action);
			}
		}
	}

	/**
	 * Opens the URL with ACTION_VIEW; failures such as no app handling the link are only printed.
	 */
	public void openExternalUrl(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(intent);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void showLoadingMessage(String message) {
		loadingMessage.setText(message);
		loadingMask.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns an empty string rather than null when no title was given.
	 */
	@Override
	public String getLabel() {
		return title == null ? "" : title;
	}

	@Override
	public int getCode() {
		return this.fragmentOrder;
	}

	/**
	 * With history entries it pops the newest and sets window.location to it. Otherwise it asks
	 * the page's back handler, and a falsy answer calls MobiAuditJobs.backNotHandled so the native
	 * side can react.
	 */
	public void goBack() {
		if (!history.isEmpty()) {
			String goingBack = history.pop();
			com.ixravan.mobalyticsca.WebViewJsUtil.runJavascript(webView, "window.location='" + goingBack + "'");
		}
		else {
			try {
				runJavascript("if (!MAJ_DeviceWrapper._mobileAppBackBtnHandler()){MobiAuditJobs.backNotHandled();}");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void finishActivity() {
		activity.closeScreen();
	}

	/**
	 * Closing is left to the page's JavaScript handler; any error is ignored.
	 */
	public void closeWebPage() {
		try {
			runJavascript("MAJ_DeviceWrapper._mobileAppCloseBtnHandler();");
		}
		catch (Exception ex) {
		}
	}

	/**
	 * resultCode -1 is Activity.RESULT_OK. A returned data Uri wins; next comes the camera output
	 * file if it exists, then the recorded audio file. Any other outcome cancels, so the page does
	 * not stay waiting on its file input.
	 */
	private void handleChooserResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == -1) {
			if (data != null && data.getData() != null) {
				deliverFileResult(data.getData());
			}
			else {
				if (cameraUri != null) {
					try {
						String path = cameraUri.getPath();
						File file = new File(path);
						if (file.exists()) {
							deliverFileResult(cameraUri);
							return;
						}
					}
					catch (Exception ex) {
						cancelFileChooser();
						ex.printStackTrace();
						return;
					}
				}
				if (audioUri != null) {
					try {
						String path = audioUri.getPath();
						File file = new File(path);
						if (file.exists()) {
							deliverFileResult(audioUri);
							return;
						}
					}
					catch (Exception ex) {
						cancelFileChooser();
						ex.printStackTrace();
						return;
					}
				}
				cancelFileChooser();
			}
		}
		else {
			cancelFileChooser();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (this.filePathCallback != null || this.fileCallback != null) {
			handleChooserResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (dateFormat != null) {
			runJavascriptIfReady(String.format(Locale.US, dateFormat, 999999, 0, 0));
			dateFormat = null;
		}
		else if (timeFormat != null) {
			runJavascriptIfReady(String.format(Locale.US, timeFormat, 999999, 0));
			timeFormat = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (orientationListener != null) {
			orientationListener.notifyOrientationChanged(newConfig.orientation);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.web_fragment, menu );
		closeItem = menu.findItem(R.id.menu_close);
		closeItem.setVisible(false);
	}

	@SuppressLint("JavascriptInterface")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		BaseApplication.getInstance().applyLocaleSetting();
		readArguments(getArguments());
		rootView = createWebView(inflater, container);
		webView = (WebView) rootView.findViewById(R.id.webView);
		activity = (MobiAudit) getActivity();
		loadingMask = rootView.findViewById(R.id.loading_mask);
		loadingMessage = (TextView)rootView.findViewById(R.id.loading_msg);

		errorView = new ErrorView();
		errorView.bind(rootView);
		errorView.setRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retryLoad();
			}
		});
		// Hide logout button by default
		errorView.setLogoutVisible(false);
		errorView.setLogoutListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLogout();
			}
		});

		setupErrorView(rootView);
		profile = profileId == null ? ProfileManager.getInstance().getLoggedInMajProfile() : ProfileManager.getInstance().getProfileById(profileId);

		jsBridge = new MAJWebJSStuff(activity, webView, this);
		if (!disableJobsObject) {
			// MobiAuditJobs is optional, while MobiAudit is registered in every case and offers
			// only navigateToAddProfile.
			webView.addJavascriptInterface(jsBridge, "MobiAuditJobs");
		}
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void navigateToAddProfile(final String profileCode, final String profileUrl) {
				// JavaScript interface methods run off the UI thread, so the navigation is posted
				// to it.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (activity == null) {
							return;
						}
						activity.navigateToAddProfile(profileCode, profileUrl);
					}
				});
			}
		}, "MobiAudit");
		// An optional helper built by the app-wide factory; it is registered here and destroyed in
		// destroyWebView.
		BridgeFactory factory = AppSettings.viewFactory;
		if (factory != null) {
			webHelper = factory.create(activity, this, webView);
			webHelper.register();
		}
		if (initialLoading) {
			showLoading();
		}
		if (sessionNeeded) {
			loadWithProfile();
		}
		else {
			loadContent();
		}
		// Request codes 13 and 124 go to the requester; the activity holds it only through a weak
		// reference, so the fragment's field keeps it alive.
		cameraPermission = new PermissionRequester(activity, new String[]{"android.permission.CAMERA"});
		cameraPermission.setSettingsRequestCode(13);
		cameraPermission.setRequestCode(124);
		this.activity.permissionRequester = new WeakReference<>(cameraPermission);
		return rootView;
	}

	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int day) {
		if (dateFormat != null) {
			runJavascriptIfReady(String.format(Locale.US, dateFormat, year, month, day));
			dateFormat = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_close:
				closeWebPage();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTimeSet(TimePicker timePicker, int hour, int minutes) {
		if (timeFormat != null) {
			runJavascriptIfReady(String.format(Locale.US, timeFormat, hour, minutes));
			timeFormat = null;
		}
	}

	/**
	 * Sets destroyed first so a sync still running drops its result, then blanks the page and
	 * replaces and removes MobiAuditJobs before tearing down the bridge and the helper.
	 */
	@SuppressLint("JavascriptInterface")
	public void destroyWebView() {
		destroyed = true;
		webView.stopLoading();
		webView.loadUrl("about:blank");
		webView.addJavascriptInterface(new Object(), "MobiAuditJobs");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.removeJavascriptInterface("MobiAuditJobs");
		}
		jsBridge.destroy();
		if (webHelper != null) {
			webHelper.destroy();
		}
	}

	public String getFragmentName() {
		return this.fragmentName;
	}

	public Profile getProfile() {
		return this.profile;
	}

	/**
	 * Hides the activity's indicator as well as this fragment's mask.
	 */
	public void hideLoading() {
		if (this.activity != null) {
			this.activity.hideLoadingIndicator();
		}
		this.loadingMask.setVisibility(View.GONE);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		try {
			super.startActivityForResult(intent, requestCode);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void cancelFileChooser() {
		deliverFileResult((Uri) null);
	}

	/**
	 * For the array callback a Uri is wrapped in a one-element array, and null is passed through
	 * as null, which the WebView treats as a cancel. cameraUri is cleared only when a callback was
	 * answered.
	 */
	private void deliverFileResult(Uri uri) {
		if (this.filePathCallback != null) {
			if (uri != null) {
				this.filePathCallback.onReceiveValue(new Uri[]{uri});
			}
			else {
				this.filePathCallback.onReceiveValue(null);
			}
			this.filePathCallback = null;
		}
		else if (this.fileCallback != null) {
			this.fileCallback.onReceiveValue(uri);
			this.fileCallback = null;
		}
		else {
			return;
		}
		cameraUri = null;
	}

	private void hideError() {
		errorView.hide();
	}

	/**
	 * A missing profile goes straight to the no-connection error; otherwise the session is fetched
	 * in the background.
	 */
	private void loadWithProfile() {
		hideError();
		if (initialLoading) {
			showLoading();
		}
		if (profile == null) {
			showNoConnection();
			return;
		}
		syncProfile(profile);
	}

	/**
	 * url takes priority over htmlContent. When url equals the page shown, it reloads rather than
	 * loading again; when neither is set, nothing is loaded.
	 */
	private void loadContent() {
		if (url != null) {
			if (url.equals(webView.getUrl())) {
				webView.reload();
			}
			else {
				webView.loadUrl(url);
			}
		}
		else if (htmlContent != null) {
			webView.loadData(htmlContent, "text/html", null);
		}
	}

	public void onLogout() {
		this.activity.logout();
	}

	/**
	 * The callbacks are set fresh on every request. Both grant and final denial open the chooser,
	 * while an ordinary denial first shows the final error. When the European setting is on, the
	 * check is skipped and the chooser opens at once.
	 */
	private void requestCameraPermission() {
		this.cameraPermission.setGrantedCallback(new OnPermissionsGranted() {
			@Override
			public void onGranted() {
				launchFileChooser();
			}
		});
		this.cameraPermission.setFinalDenyCallback(new OnPermissionsDenied() {
			@Override
			public void onDenied() {
				launchFileChooser();
			}
		});
		this.cameraPermission.setDeniedCallback(new OnPermissionsDenied() {
			@Override
			public void onDenied() {
				cameraPermission.showFinalError(getMyString("ma_permissions_no_camera_apps"), getMyString("ma_button_dismiss"));
			}
		});
		if (ShopperSettings.getInstance().isEuropean()) {
			launchFileChooser();
		}
		else {
			this.cameraPermission.checkPermissions();
		}
	}

	/**
	 * Builds a GET_CONTENT chooser with extra initial intents. Photo and video capture are added
	 * only when camera permission is held, while image, audio pick and both audio-recording
	 * entries are always offered. The result comes back under request code 12563.
	 */
	private void launchFileChooser() {
		Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
		getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
		getContentIntent.setType("*/*");

		List<Intent> initialIntents = new ArrayList<>();
		// cameraUri is prepared even without camera permission, so handleChooserResult can still
		// check that file.
		cameraUri = Uri.fromFile(ImageVideoCaptureHelper.createOutputFile(1));
		if (cameraPermission != null && cameraPermission.hasAllPermissions()) {
			Intent reusableIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			IntentHelper.putOutputUri(reusableIntent, cameraUri);
			IntentHelper.addCameraAwareIntents(initialIntents, reusableIntent);

			// If camera permission is checked, show record video option.
			IntentHelper.addCameraAwareIntents(initialIntents, new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
		}

		Intent imageIntent = new Intent();
		imageIntent.setType("image/*");
		imageIntent.setAction(Intent.ACTION_PICK);
		IntentHelper.addCameraAwareIntents(initialIntents, imageIntent);

		Intent audioIntent = new Intent();
		audioIntent.setAction(Intent.ACTION_PICK);
		audioIntent.setType("vnd.android.cursor.dir/audio");
		IntentHelper.addCameraAwareIntents(initialIntents, audioIntent);

		Intent recordAudioIntent = new Intent();
		recordAudioIntent.putExtra(Intent.EXTRA_TITLE, "Record Audio");
		recordAudioIntent.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		audioUri = AudioAttachment.getOutputUri(9);
		IntentHelper.putOutputUri(recordAudioIntent, audioUri);
		IntentHelper.addIntentsSkippingAudio(initialIntents, recordAudioIntent);

		Intent audioActivity = new Intent();
		audioActivity.setComponent(new ComponentName(BaseApplication.getAppContext().getPackageName(), "com.cylara.mobiaudit.audio.AudioHandler"));
		audioActivity.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		audioActivity.putExtra(MediaStore.EXTRA_OUTPUT, audioUri);
		initialIntents.add(audioActivity);

		Intent chooserIntent = Intent.createChooser(getContentIntent, getMyString("R.string.title_getimage_select_source"));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Parcelable[]{ }));
		startActivityForResult(chooserIntent, 12563);
	}

	private void setupErrorView(View rootView) {
		errorView.setErrorMessage(getMyString("ma_message_no_connection"));
		errorView.setLogoutText(getMyString("ma_maj_button_logout"));
		errorView.setRetryText(getMyString("ma_maj_button_retry"));
	}

	/**
	 * Sets the cookie as name=value for the profile URL and persists it, with flush on API 21 and
	 * later and CookieSyncManager before that, before the page loads. A null url loads an empty
	 * string.
	 */
	private void applyCookieAndLoad(Profile profile, Cookie cookie) {
		CookieManager manager = CookieManager.getInstance();
		String val = cookie.getName() + "=" + cookie.getValue();
		manager.setCookie(profile.getUrl(), val);
		if (Build.VERSION.SDK_INT >= 21) {
			manager.flush();
		}
		else {
			CookieSyncManager.getInstance().sync();
		}
		if (url != null && url.equals(webView.getUrl())) {
			webView.reload();
		}
		else {
			webView.loadUrl(url == null ? "" : url);
		}
		if (destroyed) {
			destroyWebView();
		}
	}

	private void loadProfileData(boolean syncFirst) {
		loadWithCookieStore(syncFirst, null);
	}

	/**
	 * Uses the given cookie store, or the profile's own when null. A fresh matching cookie loads
	 * the page at once; without one it syncs only when the flag is set, and otherwise nothing
	 * further is started.
	 */
	private void loadWithCookieStore(boolean syncFirstIfNotInscheme, CookieStore cookieStore) {
		hideError();
		if (initialLoading) {
			showLoading();
		}
		if (profile == null) {
			showNoConnection();
			return;
		}
		Cookie cookie = findCookie(profile, cookieStore);
		if (cookie != null) {
			applyCookieAndLoad(profile, cookie);
			return;
		}
		if (syncFirstIfNotInscheme) {
			syncProfile(profile);
		}
	}

	/**
	 * Hides loading before showing the error; the logout button is hidden here and only
	 * showMajError turns it back on.
	 */
	private void showError(String txt) {
		hideLoading();
		errorView.setErrorMessage(txt);
		errorView.show();
		errorView.setLogoutVisible(false);
	}

	/**
	 * Without a session it just reloads content. With one, clearing the stored cookie store makes
	 * findCookie return null, so loadProfileData(true) goes on to syncProfile and fetches a new
	 * session.
	 */
	public void retryLoad() {
		hideError();
		if (initialLoading) {
			showLoading();
		}
		if (!sessionNeeded) {
			loadContent();
			return;
		}
		if (this.profile == null) {
			showNoConnection();
			return;
		}
		this.profile.setCookieStore(null);
		loadProfileData(true);
	}

	private String getMyString(String key) {
		return LocalizationManager.getInstance().lookup(key);
	}

	private void showMajError() {
		if (profile != null && profile.isMAJ()) {
			errorView.setLogoutVisible(true);
		}
	}

	private Cookie findCookie(Profile profile, CookieStore cookieStore) {
		String profileUrl = profile.getUrl().replace("https://", "").toLowerCase();
		if (cookieStore == null) {
			cookieStore = profile.getCookieStore();
		}
		if (cookieStore == null) {
			return null;
		}
		List<Cookie> cookies = cookieStore.getCookies();
		Date utcDate = new Date();
		for (final Cookie ck : cookies) {
			if (profileUrl.startsWith(ck.getDomain())) {
				if (!ck.isExpired(utcDate)) {
					return ck;
				}
			}
		}
		return null;
	}

	/**
	 * The third quick retry shows the error instead of reloading; other retries first save the
	 * current URL so the same page is reloaded.
	 */
	public void handleRetryClick() {
		if (isRapidRetry()) {
			showNoConnection();
		}
		else {
			saveCurrentUrl();
			retryLoad();
		}
	}

	public void showLoading() {
		// Does nothing when ARG_SHOW_LOADING was false.
		if (this.showLoading) {
			showLoadingMessage(getMyString("R.string.message_loading"));
		}
	}

	public void showNoConnection() {
		showError(getMyString("ma_message_no_connection"));
	}

	/**
	 * Fetches in the background using the profile's cookie store, then handles the result on the
	 * UI thread. A null result means no connection, and the authentication-failure response shows
	 * the wrong-password error plus logout for MAJ profiles. Otherwise the list is parsed, the
	 * alias is updated, and MAJ profiles are synced before the cookie lookup.
	 */
	private void syncProfile(Profile profile) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			private CookieStore cookieStore;

			@Override
			protected String doInBackground(Void... params) {
				// The store the fetch used is kept so that the same instance is searched for the
				// session cookie afterwards.
				cookieStore = profile.getCookieStore();
				return SyncApi.fetchMspList(profile, cookieStore);
			}

			@Override
			protected void onPostExecute(String result) {
				// Results that arrive after destroyWebView are dropped.
				if (WebFragment.this.destroyed) {
					return;
				}
				if (result == null) {
					showNoConnection();
				}
				else if (result.contains("<Response stat=\"authenticationFailure\"><Error>Authentication Failure</Error></Response>")) {
					showError(getMyString("ma_sync_wrong_password"));
					showMajError();
				}
				else {
					try {
						com.cylara.profiles.model.ProfileList data = com.cylara.profiles.model.ProfileList.parse(result);
						ArrayList<client.msp.api.model.MspEntry> urls = data.getProfiles();
						ProfileManager.getInstance().updateIdentityAlias(data.getIdentityAlias());
						if (profile.isMAJ()) {
							ProfileManager.getInstance().syncProfiles(urls);
						}
						// false keeps a missing cookie from starting another sync.
						loadWithCookieStore(false, cookieStore);
						getClass().getName();
					} catch (Exception e) {
						e.printStackTrace();
						showNoConnection();
					}
				}
				super.onPostExecute(result);
			}
		};
		// The thread pool executor lets the fetch run alongside other AsyncTasks instead of
		// queuing behind them on the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			task.execute();
		}
	}
}
