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
import android.widget.ListView;

import com.NEWmobiAudit.R;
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
import com.cylara.mobiaudit.inbox.parts.SurveyAdapter;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.opportunities.ApplyActivity;
import com.cylara.mobiaudit.sync.SyncManager;

import java.util.ArrayList;

public class InstancesFragment extends BaseInboxFragment implements AdapterView.OnItemClickListener, Labeled, ErrorCoded {
	
	
	private void showError(String message, Exception e) {
	    MessageDialogFragment f = MessageDialogFragment.newInstance();
	    f.setTitle(getMyString("R.string.title_error"));
	    f.setMessage(message);
	    f.setError(e);
	    f.setOkText(getMyString("R.string.button_ok"));
	    f.show(getActivity().getSupportFragmentManager(), "message_error");
	}

	private String getMyString(String code){
		return LocalizationManager.getInstance().lookup(code);
	}

	private void showErrorMessage(String message) {
	    showError(message, null);
	}

	@Override
	public String getLabel() {
		return LocalizationManager.getInstance().lookup(  "R.string.title_instance" );
	}

	@Override
	public int getCode() {
		return 10+super.getLevel();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.instances_list_fragment, menu);

		MenuItem item = menu.findItem(R.id.quota_report_button_menu);
		item.setTitle(getMyString("R.string.quota_report"));
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				openQuotaReport();
				return true;
			}

		});

		MenuItem itemEcsSummaryReport = menu.findItem(R.id.ecs_summary_report_button_menu);
		int evaluationType = SurveyManager.getInstance().getScript().getEvaluationTypeID();
		if (evaluationType != 2006) {
			itemEcsSummaryReport.setVisible(false);
		}
		itemEcsSummaryReport.setTitle(getMyString("ma_title_ecs_summary_report"));
		itemEcsSummaryReport.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				openEcsSummaryReport();
				return true;
			}

		});

	}

	private void openEcsSummaryReport() {
		if (SyncManager.getInstance().running) {
			showErrorMessage(getMyString("R.string.message_error_syncing"));
		} else {
			Project project = SurveyManager.getInstance().getProject();
			SamplePoint samplePoint = SurveyManager.getInstance().getSamplePoint();
			Script script = SurveyManager.getInstance().getScript();
			Profile profile = ProfileManager.getInstance().getActiveProfiles().get(0);

			Intent intent = new Intent(getActivity(), ApplyActivity.class);
			intent.putExtra("EXTRA_KET_SPECIAL_PAGE", true);
			intent.putExtra("EXTRA_KET_SPECIAL_PAGE_TYPE", ApplyActivity.SpecialPage.ECS_SUMMARY_REPORT.name());
			intent.putExtra("EXTRA_KET_CLIENT_ID", project.getId());
			intent.putExtra("EXTRA_KET_LOCATION_ID", samplePoint.getLocID());
			intent.putExtra("EXTRA_KET_FAMILY_ID", script.getId());
			intent.putExtra("EXTRA_KET_FIRST_INSTANCE", script.getFirstInstance().getId());
			intent.putExtra("EXTRAKEY_PROFILE_ID", profile.getId());

			getActivity().startActivityForResult(intent, MobiAudit.REQUEST_APPLY);
		}
	}

	private void openQuotaReport() {
		Profile profile = ProfileManager.getInstance().getActiveProfiles().get(0);
		if (InboxManager.getInstance().getInbox(profile.getId()).isQuotasSupport() && SyncManager.getInstance().running) {
			showErrorMessage(getMyString("R.string.message_error_syncing"));
		} else {
			Project project = SurveyManager.getInstance().getProject();
			SamplePoint samplePoint = SurveyManager.getInstance().getSamplePoint();
			Script script = SurveyManager.getInstance().getScript();

			Intent intent = new Intent(getActivity(), ApplyActivity.class);
			intent.putExtra("EXTRA_KET_SPECIAL_PAGE", true);
			intent.putExtra("EXTRA_KET_SPECIAL_PAGE_TYPE", ApplyActivity.SpecialPage.QUOTA_REPORT_2.name());
			intent.putExtra("EXTRA_KET_CLIENT_ID", project.getId());
			intent.putExtra("EXTRA_KET_LOCATION_ID", samplePoint.getLocID());
			intent.putExtra("EXTRA_KET_FAMILY_ID", script.getId());
			intent.putExtra("EXTRAKEY_PROFILE_ID", profile.getId());

			getActivity().startActivityForResult(intent, MobiAudit.REQUEST_APPLY);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setListAdapter(new SurveyAdapter(this));

		View result = inflater.inflate(R.layout.inbox_layout, container,
				false);
		initView(result);

		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		openSurvey((Survey) getListAdapter().getItem(position));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		ListView list = getListView();
		list.setOnItemClickListener(this);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDataChanged() {
      ArrayList<Profile> profiles = ProfileManager.getInstance().getActiveProfiles();
      if(getListAdapter().getCount()==0 ) {
          if(profiles.size()>0)
              ((MobiAudit)getActivity()).navigateBack(true);
      }
		super.onDataChanged();
	}

}
