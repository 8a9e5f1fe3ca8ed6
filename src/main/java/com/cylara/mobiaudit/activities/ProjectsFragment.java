package com.cylara.mobiaudit.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.ErrorCoded;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.inbox.parts.BaseInboxFragment;
import com.cylara.mobiaudit.inbox.parts.ProjectAdapter;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

public class ProjectsFragment extends BaseInboxFragment implements AdapterView.OnItemClickListener, 
	Labeled, ErrorCoded  {	

	@Override
	public String getLabel() {
		return LocalizationManager.getInstance().lookup( "R.string.title_projects" );
	}

	@Override
	public int getCode() {
		return 10+super.getLevel();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		BaseApplication.getInstance().applyLocaleSetting();
		setListAdapter(new ProjectAdapter(this));

		View result = inflater.inflate(R.layout.inbox_layout, container, false);
		initView(result);

		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Project p = (Project) getListAdapter().getItem(position);
		
		if (p.isClosed())
			return;
		
		SurveyManager.getInstance().setProject(p);
		((MobiAudit)getActivity()).showNextLevel(getLevel());	
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ListView list = getListView();
		list.setOnItemClickListener(this);
		super.onViewCreated(view, savedInstanceState);
	}

}
