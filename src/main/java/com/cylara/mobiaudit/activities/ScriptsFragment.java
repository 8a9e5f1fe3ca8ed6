/*
 * Lists the inbox's scripts through a ScriptAdapter and routes each tap. A script holding a single
 * non-template survey opens that survey at once. Any other script is stored in SurveyManager, and
 * the host MobiAudit activity opens the next level. The options menu launches ApplyActivity
 * special pages for backcheck, progress report and self-assign, filling the intent from the
 * current project and sample point in SurveyManager and the first active profile in
 * ProfileManager. The result goes back to the host activity under MobiAudit.REQUEST_APPLY, not to
 * this fragment.
 */
package com.cylara.mobiaudit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.ErrorCoded;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.common.MessageDialogFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.parts.BaseInboxFragment;
import com.cylara.mobiaudit.inbox.parts.ScriptAdapter;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.opportunities.ApplyActivity;
import com.cylara.mobiaudit.sync.SyncManager;

public class ScriptsFragment extends BaseInboxFragment
        implements AdapterView.OnItemClickListener, Labeled, ErrorCoded {

    /**
     * Needs a project and a sample point already set in SurveyManager and at least one active
     * profile, since get(0) on an empty list throws IndexOutOfBoundsException. The page enum is
     * passed by name(), so ApplyActivity receives it as a string.
     */
    private void openApply(ApplyActivity.SpecialPage page) {
        Project project = SurveyManager.getInstance().getProject();
        SamplePoint samplePoint = SurveyManager.getInstance().getSamplePoint();
        Profile profile = (Profile) ProfileManager.getInstance().getActiveProfiles().get(0);
        Intent applyIntent = new Intent(getActivity(), ApplyActivity.class);
        applyIntent.putExtra("EXTRA_KET_SPECIAL_PAGE", true);
        applyIntent.putExtra("EXTRA_KET_SPECIAL_PAGE_TYPE", page.name());
        applyIntent.putExtra("EXTRA_KET_CLIENT_ID", project.getId());
        applyIntent.putExtra("EXTRA_KET_LOCATION_ID", samplePoint.getLocID());
        applyIntent.putExtra("EXTRAKEY_PROFILE_ID", profile.getId());
        getActivity().startActivityForResult(applyIntent, MobiAudit.REQUEST_APPLY);
    }

    /**
     * The title and OK label are looked up through LocalizationManager. The exception may be null,
     * which is what showErrorMessage passes.
     */
    private void showError(String text, Exception e) {
        MessageDialogFragment errorDialog = MessageDialogFragment.newInstance();
        errorDialog.setTitle(getMyString("R.string.title_error"));
        errorDialog.setMessage(text);
        errorDialog.setError(e);
        errorDialog.setOkText(getMyString("R.string.button_ok"));
        errorDialog.show(getActivity().getSupportFragmentManager(), "message_error");
    }

    private void showErrorMessage(String text) {
        showError(text, null);
    }

    /**
     * Keys are full strings such as "R.string.title_error", not resource ids.
     */
    private String getMyString(String key) {
        return LocalizationManager.getInstance().lookup(key);
    }

    /**
     * Sends the same extras as openApply except the special page type, so ApplyActivity gets the
     * special-page flag with no page name.
     */
    private void openBackcheck() {
        Project project = SurveyManager.getInstance().getProject();
        SamplePoint samplePoint = SurveyManager.getInstance().getSamplePoint();
        Profile profile = (Profile) ProfileManager.getInstance().getActiveProfiles().get(0);
        Intent applyIntent = new Intent(getActivity(), ApplyActivity.class);
        applyIntent.putExtra("EXTRA_KET_SPECIAL_PAGE", true);
        applyIntent.putExtra("EXTRA_KET_CLIENT_ID", project.getId());
        applyIntent.putExtra("EXTRA_KET_LOCATION_ID", samplePoint.getLocID());
        applyIntent.putExtra("EXTRAKEY_PROFILE_ID", profile.getId());
        getActivity().startActivityForResult(applyIntent, MobiAudit.REQUEST_APPLY);
    }

    /**
     * A running sync blocks the report only when the active profile's inbox supports quotas. In
     * every other case the QUOTA_REPORT_1 page opens.
     */
    private void openProgressReport() {
        Profile profile = (Profile) ProfileManager.getInstance().getActiveProfiles().get(0);
        if (InboxManager.getInstance().getInbox(profile.getId()).isQuotasSupport()) {
            if (SyncManager.getInstance().running) {
                showErrorMessage(getMyString("R.string.message_error_syncing"));
                return;
            }
        }
        openApply(ApplyActivity.SpecialPage.QUOTA_REPORT_1);
    }

    private void openSelfAssign() {
        openApply(ApplyActivity.SpecialPage.SELF_ASSIGN);
    }

    @Override
    public String getLabel() {
        return LocalizationManager.getInstance().lookup("R.string.title_scripts");
    }

    @Override
    public int getCode() {
        // Offsets the fragment's level by 10, so a fragment at level 2 reports code 12.
        return 10 + getLevel();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.scripts_list_fragment, menu);

        // Each of the three items found here gets a localized title and a listener that returns
        // true, so the click counts as handled.
        MenuItem backcheckMenuItem = menu.findItem(R.id.backcheck_button_menu);
        backcheckMenuItem.setTitle(getMyString("R.string.backcheck_button"));
        backcheckMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openBackcheck();
                return true;
            }
        });

        MenuItem quotaReportMenuItem = menu.findItem(R.id.quota_report_button_menu);
        quotaReportMenuItem.setTitle(getMyString("R.string.progress_report"));
        quotaReportMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openProgressReport();
                return true;
            }
        });

        MenuItem selfAssignMenuItem = menu.findItem(R.id.self_assign_button_menu);
        selfAssignMenuItem.setTitle(getMyString("title_self_assign"));
        selfAssignMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openSelfAssign();
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The locale setting is applied before any view or adapter is built here.
        BaseApplication.getInstance().applyLocaleSetting();
        setInboxAdapter(new ScriptAdapter(this));
        View view = inflater.inflate(R.layout.inbox_layout, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items are cast to Script because this fragment installs a ScriptAdapter in onCreateView.
        Script script = (Script) getInboxAdapter().getItem(position);
        // With one non-template instance, the script level is skipped and its survey opens
        // directly.
        if (script.isWithOneInstanceThatIsNotTemplate()) {
            Survey groupSurvey = script.getFirstInstance();
            boolean redirect;
            // evaluation types 2003 and 2007 are opened differently from other surveys
            if (groupSurvey.getEvaluationTypeID().intValue() == 2003
                    || groupSurvey.getEvaluationTypeID().intValue() == 2007) {
                redirect = true;
            } else {
                redirect = false;
            }
            // Redirected types go through startSurvey with false. Every other evaluation type goes
            // through the base class openSurvey.
            if (redirect) {
                startSurvey(groupSurvey, false);
            } else {
                super.openSurvey(groupSurvey);
            }
        } else {
            // The script is stored before openLevel, so the level opened next can read it from
            // SurveyManager.
            SurveyManager.getInstance().setScript(script);
            ((MobiAudit) getActivity()).openLevel(getLevel());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registered before the base onViewCreated so that item clicks reach this fragment's
        // onItemClick.
        getInboxListView().setOnItemClickListener(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDataLoaded() {
        // This only ever sets the host's empty flag to true. A non-empty load does not clear it
        // here.
        if (getInboxAdapter().getCount() == 0) {
            ((MobiAudit) getActivity()).setInboxEmpty(true);
        }
        super.onDataLoaded();
    }
}
