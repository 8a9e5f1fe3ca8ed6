/*
 * Edits or deletes an existing login profile, chosen by an id kept in a static field. On save, it
 * repeats the URL checks and normalization from AddProfileFragment, then stores the changes
 * through ProfileManager and refreshes the activity. Delete shows a confirmation dialog. Its
 * positive click, routed through OptionDialogFragment's static listener and tag, removes the
 * profile and its opportunities and unregisters notifications in the background. The profile id
 * and the deleting flag are written to saved state, so a recreated fragment goes back to the same
 * profile and dialog mode.
 */
package com.cylara.mobiaudit.settings;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.ErrorCoded;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.common.MessageDialogFragment;
import com.cylara.mobiaudit.common.OptionDialogFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.ShopperSettings;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.opportunities.OpportunitiesManager;
import com.cylara.mobiaudit.sync.SyncApi;
import com.cylara.mobiaudit.tracking.GeoTrackingService;

public class EditProfileFragment extends Fragment implements DialogInterface.OnClickListener, ErrorCoded, Labeled
{

    /**
     * Static, so setProfileId can be called before the view exists and the value carries over to
     * new instances. It is only filled from saved state when it is null.
     */
    static String currentProfileId;
    private static final String TAG = EditProfileFragment.class.getName();

    View layoutView;
    private UrlSpinnerHelper formController;
    /**
     * Set once the delete confirmation has been shown. onClick reads it to choose between deleting
     * and saving when the positive button is pressed.
     */
    boolean deleting = false;

    private void updateMenuTitles(Menu menu)
    {
        menu.findItem(R.id.menu_delete).setTitle(getMyString("R.string.button_delete"));
        menu.findItem(R.id.menu_save).setTitle(getMyString("R.string.button_save"));
    }

    /**
     * Writes the edited values into the profile with the current id, then has the activity reload
     * its profile list. Geo tracking is told that the profiles changed.
     */
    private void saveProfile(String username, String password, String url)
    {
        ProfileManager.getInstance().updateProfile(currentProfileId, username, password, url);
        MobiAudit parent = (MobiAudit) getActivity();
        parent.setNeedsRefresh(true);
        parent.reloadProfiles();
        GeoTrackingService.onProfilesChanged();
    }

    private String getMyString(String key)
    {
        return LocalizationManager.getInstance().lookup(key);
    }

    /**
     * The static last tag and listener are set before the dialog is shown, so onClick can tell
     * that this confirmation sent the positive click.
     */
    private void confirmDeleteProfile()
    {
        FragmentManager fm = ((MobiAudit) getActivity()).getSupportFragmentManager();
        deleting = true;
        OptionDialogFragment.setLastTag("DIALOG_CONFIRM_DELETE_PROFILE");
        OptionDialogFragment dialog = OptionDialogFragment.newInstance();
        dialog.setTitle(getMyString("R.string.title_delete_profile"));
        dialog.setMessage(getMyString("R.string.message_delete_profile"));
        dialog.setOkText(getMyString("R.string.button_confirm"));
        dialog.setCancelText(getMyString("R.string.button_cancel"));
        OptionDialogFragment.setPositiveListener(this);
        dialog.show(fm, "confirmDialog");
    }

    private void saveEdits()
    {
        EditText usernameField = (EditText) layoutView.findViewById(R.id.profileEditUsername);
        EditText passwordField = (EditText) layoutView.findViewById(R.id.profileEditPassword);
        EditText urlField = (EditText) layoutView.findViewById(R.id.profileURL);

        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        String url = urlField.getText().toString();

        if (username.length() == 0 || password.length() == 0 || url.length() == 0) {
            FragmentManager fm = ((MobiAudit) getActivity()).getSupportFragmentManager();
            MessageDialogFragment dialog = MessageDialogFragment.newInstance();
            dialog.setTitle(getMyString("R.string.title_all_fileds_required"));
            dialog.setMessage(getMyString("R.string.message_all_fields_required"));
            dialog.setOkText(getMyString("R.string.button_ok"));
            dialog.show(fm, "dialog");
        } else {
            if (!AddProfileFragment.isValidServerUrl(url, (MobiAudit) getActivity())) {
                return;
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

            saveProfile(username, password, url);
        }
    }

    private void setupLayoutStrings(View fragView)
    {
        EditText usernameField = (EditText) fragView.findViewById(R.id.profileEditUsername);
        EditText passwordField = (EditText) fragView.findViewById(R.id.profileEditPassword);
        EditText urlField = (EditText) fragView.findViewById(R.id.profileURL);

        usernameField.setHint(getMyString("R.string.hint_username"));
        passwordField.setHint(getMyString("R.string.hint_password"));
        urlField.setHint(getMyString("R.string.hint_server_url_edit"));
    }

    public void setProfileId(String profileId)
    {
        currentProfileId = profileId;
    }

    @Override
    public String getLabel()
    {
        return getMyString("R.string.title_edit_profile");
    }

    @Override
    public int getCode()
    {
        return 33;
    }

    /**
     * Expects currentProfileId to match a stored profile. The lookup result is used without a null
     * check.
     */
    public void loadProfileFields()
    {
        Profile profile = ProfileManager.getInstance().getProfileById(currentProfileId);
        EditText usernameField = (EditText) layoutView.findViewById(R.id.profileEditUsername);
        EditText passwordField = (EditText) layoutView.findViewById(R.id.profileEditPassword);
        usernameField.setText(profile.getUsername());
        passwordField.setText(profile.getPassword());
        EditText urlField = (EditText) layoutView.findViewById(R.id.profileURL);
        urlField.setText(profile.getUrl());
    }

    /**
     * Does something only when the last tag shown by OptionDialogFragment is the delete
     * confirmation. The deleting flag then chooses between removing the profile and saving the
     * current field values without the URL normalization used in saveEdits.
     */
    @SuppressLint("NewApi")
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        String lastTag = OptionDialogFragment.getLastTag();
        if ("DIALOG_CONFIRM_DELETE_PROFILE".equals(lastTag)) {
            if (deleting) {
                // The profile is read before it is removed, so the background task still has it to
                // unregister notifications.
                final Profile profile = ProfileManager.getInstance().getProfileById(currentProfileId);
                ProfileManager.getInstance().removeProfile(currentProfileId);
                OpportunitiesManager.getInstance().clearProfile(currentProfileId);
                if (ProfileManager.getInstance().getActiveProfiles().size() == 0) {
                    ShopperSettings.getInstance().setLanguageOverride(null);    // reset the language override when no active profile is left
                }
                // As after a save, the profile list shows again.
                ((MobiAudit) getActivity()).setNeedsRefresh(true);
                ((MobiAudit) getActivity()).reloadProfiles();

                AsyncTask<Void, Void, Void> unregTask = new AsyncTask<Void, Void, Void>()
                {

                    @Override
                    protected Void doInBackground(Void... arg0)
                    {
                        SyncApi.unregisterNotification(profile);
                        return null;
                    }

                };
                // Uses the thread pool on API 11 and above, and plain execute before that. The
                // task result is not used.
                if (Build.VERSION.SDK_INT >= 11) {
                    unregTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    unregTask.execute();
                }


            } else {

                EditText usernameField = (EditText) layoutView.findViewById(R.id.profileEditUsername);
                EditText passwordField = (EditText) layoutView.findViewById(R.id.profileEditPassword);

                saveProfile(
                        usernameField.getText().toString(),
                        passwordField.getText().toString(),
                        ((EditText) layoutView.findViewById(R.id.profileURL)).getText().toString()
                );
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit_profile_fragment, menu);
        updateMenuTitles(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        BaseApplication.getInstance().applyLocaleSetting();
        setHasOptionsMenu(true); // needed for the options menu

        // Registered again on every view creation, so dialog clicks reach this instance after it
        // is recreated.
        OptionDialogFragment.setPositiveListener(this);

        layoutView = inflater.inflate(R.layout.settings_profiles_edit, container, false);

        setupLayoutStrings(layoutView);
        EditText pwd = (EditText) layoutView.findViewById(R.id.profileEditPassword);
        pwd.setTypeface(Typeface.DEFAULT);

        // restore the edited profile after the fragment is recreated
        if (currentProfileId == null && savedInstanceState != null) {
            currentProfileId = savedInstanceState.getString("profileId");
        }
        if (savedInstanceState != null) {
            deleting = savedInstanceState.getBoolean("BUNDLEKEY_DELETING");
        }

        loadProfileFields();
        Profile currentProfile = ProfileManager.getInstance().getProfileById(currentProfileId);

        formController = new UrlSpinnerHelper();
        formController.setupUrlSpinner(layoutView, this, currentProfile.getUrl());

        return layoutView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // While the tour is shown, neither save nor delete runs, and a warning is shown instead.
        if (BaseApplication.isTourShown()) {
            FragmentManager fm = ((MobiAudit) getActivity()).getSupportFragmentManager();
            MessageDialogFragment dialog = MessageDialogFragment.newInstance();
            dialog.setTitle(getMyString("R.string.title_warning"));
            dialog.setMessage(getMyString("R.string.message_tour_opperation_not_allowed"));
            dialog.setOkText(getMyString("R.string.button_ok"));
            dialog.show(fm, "dialog");

            return super.onOptionsItemSelected(item);
        }

        if (item.getItemId() == R.id.menu_save) {
            saveEdits();
        } else if (item.getItemId() == R.id.menu_delete) {
            confirmDeleteProfile();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // These keys must match the ones read in onCreateView.
        savedInstanceState.putString("profileId", currentProfileId);
        savedInstanceState.putBoolean("BUNDLEKEY_DELETING", deleting);
        super.onSaveInstanceState(savedInstanceState);
    }
}
