package com.cylara.mobiaudit.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.ErrorCoded;
import com.cylara.mobiaudit.common.InputDialogFragment;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.common.MessageDialogFragment;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.parts.BaseInboxFragment;
import com.cylara.mobiaudit.inbox.parts.CityInboxAdapter;
import com.cylara.mobiaudit.inbox.parts.HiddenLocationInboxAdapter;
import com.cylara.mobiaudit.inbox.parts.InboxAdapter;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.sync.SyncManager;

public class SurveyInboxFragment extends BaseInboxFragment
        implements ErrorCoded, Labeled {
    
    private static final String TAG = SurveyInboxFragment.class.getName();
    private static boolean needsReload = false;

    public static Survey selectedSurvey = null;
    private ListView listView;

    InboxAdapter adapter;

    @Override
    public int getCode() {
        return 10 + super.getLevel();
    }

    private void setContextMenuTitles(ContextMenu menu) {
        menu.findItem(R.id.contextmenu_decline).setTitle(getMyString("R.string.button_decline"));
        menu.findItem(R.id.contextmenu_showid).setTitle(getMyString("R.string.button_show_survey_id"));
    }

    private void declineSurvey(Survey survey) {

        if (survey.getIsNotDecline()) {
            MessageDialogFragment f = MessageDialogFragment.newInstance();
            f.setTitle("");

            String errorMessage = getMyString("ma_message_no_decline");
            errorMessage = errorMessage.replace("%company%", survey.getProfile().getProfileStringInbox());
            f.setMessage(errorMessage);

            f.setOkText(getMyString("R.string.button_ok"));
            f.show(getActivity().getSupportFragmentManager(), "notDecline");
        } else {
            selectedSurvey = survey;
            checkSyncBeforeDecline();
        }
    }

    private void openSurveyMenu(Survey survey) {
        selectedSurvey = survey;        
        getActivity().openContextMenu(listView);
    }

    private String getMyString(String code) {
        return LocalizationManager.getInstance().lookup(code);
    }

    private void checkSyncBeforeDecline() {
        if (SyncManager.getInstance().running) {
            MessageDialogFragment f = MessageDialogFragment.newInstance();
            f.setTitle(getMyString("R.string.title_warning"));

            String errorMessage = getMyString("R.string.message_error_syncing");

            f.setMessage(errorMessage);

            f.setOkText(getMyString("R.string.button_ok"));
            f.show(getActivity().getSupportFragmentManager(), "message_error_syncing");
        } else
            showDeclineReasonDialog();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
    }

    public void sendEmail(String emailTo, String emailSubject, String emailText) {

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + emailTo));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);

        try {
            startActivity(Intent.createChooser(emailIntent, ""));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "No email clients installed.", Toast.LENGTH_SHORT).show();
        }

    }

    public void dialPhone(String phoneNumber) {
        Uri number = Uri.parse("tel:" + phoneNumber);
        Intent dial = new Intent(Intent.ACTION_DIAL, number);
        startActivity(dial);
    }

    @Override
    public String getLabel() {
        return getMyString("R.string.title_inbox");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SURVEY) {
            refreshAdapter();

            if (resultCode == 3452) {


                needsReload = true;
                String surveyId = data.getStringExtra("EXTRAKEY_SURVEY_ID");
                String profileId = data.getStringExtra("EXTRAKEY_PROFILE_ID");
                try {
                    selectedSurvey = InboxManager.getInstance().getInbox(profileId).getSurveyById(surveyId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof Survey) {
            Survey survey = (Survey) v.getTag();
            if (survey.grayed) {
                super.onClick(v);
                return;
            }
            if (survey.getProfile() != null) {


                if (v.getId() == R.id.surveyOpen || v.getId() == R.id.surveyOpenReturned || v.getId() == R.id.surveyCreateNew) {
                    openSurvey(survey, false);
                } else if (v.getId() == R.id.buttonCertOpen) {
                    ((MobiAudit) getActivity())
                            .openCertificate(survey);
                } else if (v.getId() == R.id.declineButton) {
                    declineSurvey(survey);
                }


            }
        }
        super.onClick(v);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.contextmenu_decline) {
            checkSyncBeforeDecline();

        } else if (item.getItemId() == R.id.contextmenu_showid) {
            MessageDialogFragment f = MessageDialogFragment.newInstance();
            f.setTitle(getMyString("R.string.title_survey_id"));

            String ids = selectedSurvey.getServerID().equals(selectedSurvey.getId()) ? selectedSurvey.getId() : selectedSurvey.getId() + " " + selectedSurvey.getServerID();

            String errorMessage = getMyString("R.string.message_survey_id") + " " + ids + "<br>";
            errorMessage += getMyString("R.string.message_proto_id") + " " + selectedSurvey.protoId + "<br>";
            errorMessage += getMyString("R.string.message_location_id") + " " + selectedSurvey.locid;

            f.setMessage(errorMessage);

            f.setOkText(getMyString("R.string.button_ok"));
            f.show(getActivity().getSupportFragmentManager(), "SURVEY_ID_DIALOG");

        }

        return super.onContextItemSelected(item);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getActivity().getMenuInflater().inflate(R.menu.inbox_fragment_context, menu);

        setContextMenuTitles(menu);

        Survey s = selectedSurvey;
        if (s.submitting || s.grayed || "1".equals(s.isNotDecline)) {
            menu.removeItem(R.id.contextmenu_decline);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        String view = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_inbox_view", getString(R.string.pref_inbox_view_default));

        if ("detailed".equals(view)) {
            adapter = new InboxAdapter(inflater,
                    SurveyManager.getInstance(), this);
        } else if ("basic".equals(view)) {
            adapter = new HiddenLocationInboxAdapter(inflater,
                    SurveyManager.getInstance(), this);
        } else
            adapter = new CityInboxAdapter(inflater,
                    SurveyManager.getInstance(), this);


        SurveyManager.getInstance().setListener(adapter);
        setListAdapter(adapter);

        View result = inflater.inflate(R.layout.inbox_layout, container,
                false);
        initView(result);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        SurveyManager.getInstance().setListener(adapter);
        super.onResume();
        refreshAdapter();
        
        if (needsReload) {
            needsReload = false;
            showDeclineReasonDialog();
        }
    }

 
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {



        listView = getListView();
        registerForContextMenu(listView);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Survey it = (Survey) listView.getAdapter().getItem(position);
                openSurveyMenu(it);

                return true;
            }
        });

        super.onViewCreated(view, savedInstanceState);

    }

    protected void showDeclineReasonDialog() {
        Survey s = selectedSurvey;
        if(s == null ){
            return ;//just in case
        }

        String message ;
        if (selectedSurvey.getPackageID() != null && !selectedSurvey.getPackageID().trim().equals("")) {
            message = getMyString("R.string.ma_message_decline_reason_package") + "<br/><br/>" + getMyString("R.string.message_decline_reason");
        } else {
            message = getMyString("R.string.message_decline_reason");
        }
        InputDialogFragment.newInstance(getMyString("R.string.title_decline_reason"), message, getMyString("R.string.button_ok"), getMyString("R.string.button_cancel"), "")
                .show(getActivity().getSupportFragmentManager(), "DECLINE_REASON");
    }

    public void refreshAdapter() {
        try {
            adapter = (InboxAdapter) getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
