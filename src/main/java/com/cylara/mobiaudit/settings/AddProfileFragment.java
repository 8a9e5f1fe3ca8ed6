/*
 * Shows the form for adding a login profile, checks and normalizes the entered server URL, and
 * confirms the credentials against the server before anything is saved. submitForm guards against
 * double submission and hands off to validateAndSubmit, which starts syncProfile. When the inbox
 * call succeeds, the shopper country, URL and language are stored, and the owning MobiAudit
 * activity is asked for permissions. Only the permissions callback creates and stores the profile.
 * The submitting flag is shared across these steps and is cleared on every exit path, and onPause
 * cancels a running request.
 */
package com.cylara.mobiaudit.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.GsonBuilder;
import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.ErrorCoded;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.common.MessageDialogFragment;
import com.cylara.mobiaudit.common.ProgressDialogFragment;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.files.HttpRequest;
import com.cylara.mobiaudit.permissions.OnPermissionsGranted;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.ShopperSettings;
import com.cylara.mobiaudit.model.UrlListRepository;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.notices.BlockNotices;
import com.cylara.mobiaudit.sync.SyncApi;
import com.cylara.mobiaudit.tracking.GeoTrackingService;

import java.util.UUID;

public class AddProfileFragment extends Fragment implements ErrorCoded, Labeled
{

    /**
     * True from the moment a submit is accepted until the background check or profile creation
     * ends, so pressing Enter or Save again in that time does nothing.
     */
    private boolean submitting;
    /**
     * When set, the next profile created is flagged as a demo, and the flag is cleared so only
     * that one profile gets it.
     */
    private boolean demoPending;
    /**
     * Bundle key whose value, if present in the fragment arguments, is written into the username
     * field in onCreateView.
     */
    public static String usernamePrefillKey = "ARG_USERNAME_PREFILL";
    /**
     * Bundle key whose value, if present, is passed to the URL spinner helper as the preselected
     * URL.
     */
    public static String urlPrefillKey = "ARG_URL_PREFILL";
    /**
     * Kept so onPause can cancel the inbox request while it is still running.
     */
    private AsyncTask<Void, Void, String> loadTask;

    View layoutView;
    private boolean tourModeEnabled;
    private View tourModeMessage;
    /**
     * Height difference in pixels, read from a dimension resource, above which the layout listener
     * hides the tour message.
     */
    private int tourThresholdPx;
    private UrlSpinnerHelper formController;

    private void updateMenuTitles(Menu menu)
    {
        menu.findItem(R.id.menu_instructions).setTitle(getMyString("R.string.button_instructions"));
        menu.findItem(R.id.menu_save).setTitle(getMyString("R.string.button_add"));
    }

    /**
     * Submits when the hardware Enter key goes down or the keyboard's Done action fires. Returning
     * false leaves the event to the default editor handling as well.
     */
    private void bindSubmitOnEnter(EditText urlField)
    {
        urlField.setOnEditorActionListener(
                new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                        if ((event != null && (event.getAction() == KeyEvent.ACTION_DOWN)
                                && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                                || (actionId == EditorInfo.IME_ACTION_DONE)) {
                            submitForm();
                        }
                        return false;
                    }
                });
    }

    private void showErrorDialog(String message, Exception error)
    {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        MessageDialogFragment dialog = MessageDialogFragment.newInstance();
        dialog.setTitle(getMyString("R.string.title_error"));
        dialog.setMessage(message);
        dialog.setError(error);
        dialog.setOkText(getMyString("R.string.button_ok"));
        dialog.show(fm, "message_error");
    }

    /**
     * Runs from the permissions callback. Clearing submitting only after createProfile keeps the
     * form locked until the profile has been stored.
     */
    private void completeProfileCreation(String username, String password, String url)
    {

        createProfile(username, password, url);
        submitting = false;
    }

    /**
     * Static so EditProfileFragment can reuse the same check. It shows its own error dialog on the
     * given activity and returns false, so callers only need to stop on false. For example,
     * "shop.example.com:8080/api" and "acme..." pass, while "acme com" fails.
     */
    public static boolean isValidServerUrl(String url, MobiAudit mask)
    {
        // optional scheme, host, optional port and path, or a trailing "..." shortcut
        String urlTest = "^(http:\\/\\/|https:\\/\\/|)[a-zA-Z0-9]+(([\\-\\.]{1}[a-zA-Z0-9]+)*(:[0-9]{1,5})?(\\/[a-zA-Z0-9\\-\\_]*)*|\\.\\.\\.)$";
        if (!url.matches(urlTest)) {
            FragmentManager fm = mask.getSupportFragmentManager();
            MessageDialogFragment dialog = MessageDialogFragment.newInstance();
            dialog.setTitle(LocalizationManager.getInstance().lookup("title_error"));
            dialog.setMessage(LocalizationManager.getInstance().lookup("ma_sync_wrong_url"));
            dialog.setOkText(LocalizationManager.getInstance().lookup("R.string.button_ok"));
            dialog.show(fm, "dialog");
            return false;
        }
        return true;
    }

    /**
     * Fetches the inbox for a Profile built from the form values on a pool thread, then on the UI
     * thread sorts the reply into four cases. A null reply means no connection. A reply containing
     * "authenticationFailure" is treated as a login problem. An inbox that block notices reject
     * stops here. Any other inbox is parsed, and its settings are saved before permissions are
     * requested.
     */
    @SuppressLint("NewApi")
    private void syncProfile(final String username, final String password, final String url)
    {
        showLoadingDialog(getMyString("R.string.message_loading"));
        loadTask = new AsyncTask<Void, Void, String>()
        {
            private Profile profile;

            @Override
            protected String doInBackground(Void... params)
            {
                profile = new Profile(username, password, url);
                // The raw reply string is what onPostExecute matches on, so the parsing below
                // depends on its text markers.
                return SyncApi.getInbox(profile);
            }

            @Override
            protected void onPostExecute(String result)
            {
                dismissLoadingDialog();
                if (result == null) {
                    showErrorDialog(getMyString("R.string.sync_unable_to_connect_to_server") + " "
                            + getMyString("R.string.sync_try_again"), HttpRequest.UNABLE_TO_CONNECT);
                    submitting = false;
                } else if (result.indexOf("authenticationFailure") > -1) {
                    String accountBlocked;
                    String authFailClue = "AccountBlocked";
                    if (result.indexOf(authFailClue) > -1) {
                        authFailClue = "ForcePasswordChange";
                        if (result.contains(authFailClue)) {
                            accountBlocked = getMyString("ma_message_force_password_change_add_profile");
                        } else {
                            accountBlocked = getMyString("ma_message_account_blocked");
                        }
                    } else {
                        accountBlocked = getMyString("R.string.sync_wrong_password");
                    }
                    showMessage(accountBlocked);
                    submitting = false;
                } else {
                    try {
                        Inbox inbox = new GsonBuilder().create().fromJson(result, Inbox.class);
                        // When block notices take over, they handle the user message, so the lock
                        // is released and no profile is created.
                        if(BlockNotices.showPreventAddBlocks(AddProfileFragment.this, profile, inbox)) {
                            submitting = false;
                            return;
                        }
                        String shopperLanguage = inbox.getInboxDetails().language;
                        String country = inbox.getInboxDetails().country;
                        // These shopper settings are written before the permission request, so
                        // they are already set even if permission is never granted.
                        ShopperSettings.getInstance().setShopperCountry(country);
                        ShopperSettings.getInstance().setShopperUrl(url);
                        ShopperSettings.getInstance().setLanguageOverride(shopperLanguage);
                        runWhenActivityReady(username, password, url);

                    } catch (Exception e) {
                        e.printStackTrace();
                        showErrorDialog(getMyString("R.string.sync_sync_faild") + " "
                                + getMyString("R.string.sync_try_again"), e);
                        submitting = false;
                    }

                }
                super.onPostExecute(result);
            }

            @Override
            protected void onCancelled()
            {
                super.onCancelled();
            }

        };

        // Uses the thread pool on API 11 and above so the request runs in parallel with other
        // AsyncTasks, and falls back to plain execute on older versions.
        if (Build.VERSION.SDK_INT >= 11) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadTask.execute();
        }
    }

    /**
     * Defers profile creation until the activity reports that its permissions were granted. The
     * callback removes itself after it runs, so a later permission grant cannot create a second
     * profile.
     */
    private void runWhenActivityReady(final String username, final String password, final String url)
    {
        final MobiAudit activity = (MobiAudit)getActivity();
        activity.setPermissionsCallback(new OnPermissionsGranted() {
            @Override
            public void onGranted() {
                completeProfileCreation(username, password, url);
                activity.setPermissionsCallback(null);
            }
        });
        activity.requestPermissions();
    }

    private void showMessage(String message)
    {
        showErrorDialog(message, null);
    }

    /**
     * Reads the count before adding the profile, so a count of 0 means this is the first profile.
     * That case switches the activity into first-run mode, while later profiles just reload the
     * profile list. Each profile gets a fresh random UUID as its id.
     */
    private void createProfile(String username, String password, String url)
    {
        int countExisting = ProfileManager.getInstance().getProfileCount();
        Profile profile = new Profile(username, password, url);
        profile.setId(UUID.randomUUID().toString());

        if (demoPending) {
            demoPending = false;
            profile.setMobalyticsDemo(true);
        }

        ProfileManager.getInstance().addProfile(profile);
        ActivityLog.log(profile.getId(), "0", "PRF CRT", "Profile Created.");
        MobiAudit owner = (MobiAudit) getActivity();
        owner.setNeedsRefresh(true);
        if (countExisting > 0) {
            owner.reloadProfiles();
        } else {
            owner.showFirstRun = true;
            owner.setFirstRunMode(true);
        }
        GeoTrackingService.onProfilesChanged();
    }

    private String getMyString(String key)
    {
        return LocalizationManager.getInstance().lookup(key);
    }

    private void openInstructions()
    {
        MobiAudit owner = (MobiAudit) getActivity();
        owner.openInstructionsScreen();
    }

    /**
     * Sets the lock before validating. A false result, meaning validation failed or a dialog was
     * shown, releases it straight away. A true result leaves it set until syncProfile or profile
     * creation finishes.
     */
    private void submitForm()
    {
        if (submitting) return;

        submitting = true;
        if (!validateAndSubmit()) {
            submitting = false;
            return;
        }
    }

    /**
     * Returns true only when a sync request has been started. The tour check and the empty-field
     * check each build a dialog, which is finished and shown by the shared code at the end. The
     * URL check shows its own dialog, so it returns early.
     */
    private boolean validateAndSubmit()
    {

        FragmentManager fm;
        MessageDialogFragment dialog;

        if (BaseApplication.isTourShown()) {
            fm = ((MobiAudit) getActivity()).getSupportFragmentManager();
            dialog = MessageDialogFragment.newInstance();
            dialog.setTitle(getMyString("R.string.title_warning"));
            dialog.setMessage(getMyString("R.string.message_tour_opperation_not_allowed"));
        } else {


            // This only runs the keyboard hide when the view exists. The field lookups below still
            // assume layoutView is set.
            if (layoutView != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(layoutView.getApplicationWindowToken(), 0);
            }

            EditText usernameField = (EditText) layoutView.findViewById(R.id.profileAddUsername);
            EditText passwordField = (EditText) layoutView.findViewById(R.id.profileAddPassword);
            EditText urlField = (EditText) layoutView.findViewById(R.id.profileURL);

            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();
            String url = urlField.getText().toString();

            if (username.length() == 0 || password.length() == 0 || url.length() == 0) {
                fm = ((MobiAudit) getActivity()).getSupportFragmentManager();
                dialog = MessageDialogFragment.newInstance();
                dialog.setTitle(getMyString("R.string.title_all_fileds_required"));
                dialog.setMessage(getMyString("R.string.message_all_fields_required"));
            } else {
                if (!isValidServerUrl(url, (MobiAudit) getActivity())) {
                    return false;
                }

                if (url.startsWith("http://")) {
                    url = "https://" + url.substring(7);
                } else if (!url.startsWith("https://")) {
                    url = "https://" + url;
                }

                // a URL ending in "..." is completed with the default domain
                if (url.endsWith("...")) {
                    url = url.substring(0, url.length() - 2) + "vendorhost.example";
                }

                syncProfile(username, password, url);

                return true;
            }
        }

        dialog.setOkText(getMyString("R.string.button_ok"));
        dialog.show(fm, "dialog");

        return false;
    }

    /**
     * tourModeMessage is only looked up when there are no profiles, so both tour methods do
     * nothing otherwise.
     */
    private void hideTourMessage()
    {
        if (tourModeMessage != null) {
            tourModeMessage.setVisibility(View.GONE);
        }
    }

    private void showTourMessage()
    {
        if (tourModeMessage != null) {
            tourModeMessage.setVisibility(View.VISIBLE);
        }
    }

    private void setupLayoutStrings(View fragView)
    {
        EditText usernameField = (EditText) fragView.findViewById(R.id.profileAddUsername);
        EditText passwordField = (EditText) fragView.findViewById(R.id.profileAddPassword);
        EditText urlField = (EditText) fragView.findViewById(R.id.profileURL);
        TextView startTourMessage = (TextView) fragView.findViewById(R.id.tour_mode_add_profile);
        Button startTourButton = (Button) fragView.findViewById(R.id.take_a_tour);

        usernameField.setHint(getMyString("R.string.hint_username"));
        passwordField.setHint(getMyString("R.string.hint_password"));
        urlField.setHint(getMyString("R.string.hint_server_url"));
        startTourMessage.setText(getMyString("R.string.message_add_profile_take_a_tour"));
        startTourButton.setText(getMyString("R.string.title_tour_mode"));
    }

    /**
     * Uses the tag "DIALOG_LOADING", which dismissLoadingDialog searches for. The dialog cannot be
     * cancelled, so it stays up until the request finishes or onPause dismisses it.
     */
    public void showLoadingDialog(String message)
    {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show(getActivity().getSupportFragmentManager(), "DIALOG_LOADING");
    }

    @Override
    public String getLabel()
    {
        return getMyString("R.string.title_add_profile");
    }

    @Override
    public int getCode()
    {
        return 32;
    }

    /**
     * Finds the dialog by its tag instead of holding a reference, and dismisses it allowing state
     * loss so this can run after state has been saved. Exceptions are printed and swallowed so
     * onPostExecute can still go on.
     */
    public void dismissLoadingDialog()
    {

        try {
            Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag(
                    "DIALOG_LOADING");
            ProgressDialogFragment progress = (ProgressDialogFragment) frag;
            if (progress != null) {
                progress.dismissAllowingStateLoss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int rc, int resultCode, Intent intent)
    {
        super.onActivityResult(rc, resultCode, intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.add_profile_fragment, menu);
        // Titles are set before the instructions item is removed, so updateMenuTitles always finds
        // both items.
        updateMenuTitles(menu);
        menu.removeItem(R.id.menu_instructions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        BaseApplication.getInstance().applyLocaleSetting();

        layoutView = inflater.inflate(R.layout.settings_profiles_add, container, false);

        setupLayoutStrings(layoutView);

        EditText pwd = (EditText) layoutView.findViewById(R.id.profileAddPassword);
        pwd.setTypeface(Typeface.DEFAULT);

        int profileCount = ProfileManager.getInstance().getProfileCount();

        // The tour offer only appears when no profile exists yet. Only in that case is
        // tourModeMessage assigned.
        tourModeEnabled = profileCount == 0;
        if (tourModeEnabled) {
            tourModeMessage = layoutView.findViewById(R.id.tour_mode_message);
            tourModeMessage.setVisibility(View.VISIBLE);
            Button takeATour = (Button)layoutView.findViewById(R.id.take_a_tour);
            takeATour.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    MobiAudit app = (MobiAudit) getActivity();
                    app.startTour();
                }
            });
        }

        String urlPrefill = null;
        Bundle args = getArguments();
        if (args!=null && args.containsKey(urlPrefillKey)){
            urlPrefill = args.getString(urlPrefillKey);
        }
        if (args!=null && args.containsKey(usernamePrefillKey)) {
            EditText usernameField = (EditText) layoutView.findViewById(R.id.profileAddUsername);
            usernameField.setText(args.getString(usernamePrefillKey));
        }

        formController = new UrlSpinnerHelper();
        formController.setupUrlSpinner(layoutView, this, urlPrefill);

        // Which field submits on Enter depends on whether the URL list needs a refresh.
        if (!UrlListRepository.getInstance().isRefreshNeeded()) {
            bindSubmitOnEnter((EditText) layoutView.findViewById(R.id.profileAddPassword));
        }
        else {
            bindSubmitOnEnter((EditText) layoutView.findViewById(R.id.profileURL));
        }

        setHasOptionsMenu(true);

        tourThresholdPx = getResources().getDimensionPixelSize(R.dimen.hide_tour_mode_threshold);
        final View activityRootView = layoutView.findViewById(R.id.root);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Compares the height of the whole window with the height of this form's
                        // root. The software keyboard shrinks the form, which widens the
                        // difference.
                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                        if (heightDiff > tourThresholdPx) { // most likely the keyboard is shown
                            hideTourMessage();
                        } else {
                            showTourMessage();
                        }
                    }
                });

        return layoutView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_save) {
            submitForm();
        } else if (item.getItemId() == R.id.menu_instructions) {
            openInstructions();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Cancelling a running request here means onPostExecute never runs, so the lock and the
        // loading dialog have to be cleared here instead.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            submitting = false;
            dismissLoadingDialog();
        }
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

}
