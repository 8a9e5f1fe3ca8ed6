/*
 * Lists SurveyManager's surveys. Template surveys are drawn as a "new interview" row, and every
 * other survey as a full instance row bound through SurveyItemBase. Unlike the other inbox
 * adapters it clears no selection when built. It registers as SurveyManager's listener and reports
 * the count to the activity. onSurveysChanged reloads the surveys, refreshes the count and the
 * rows while the fragment has an activity, and calls onListEmpty when the list is empty.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

import java.util.ArrayList;

public class SurveyAdapter extends SurveyItemBase implements SurveyManager.SurveyListener {

	ArrayList<Survey> surveys;
	private LayoutInflater inflater;

	BaseInboxFragment fragment;

	public SurveyAdapter(BaseInboxFragment fragment) {
		inflater = LayoutInflater.from(fragment.getActivity());
		this.fragment = fragment;
		surveys = SurveyManager.getInstance().getSurveys();
		SurveyManager.getInstance().setListener(this);
		
		((MobiAudit) this.fragment.getActivity()).updateItemCount(surveys.size());
	}
	
	private String translate(String key) {
		return LocalizationManager.getInstance().lookup(key);
	}

	@Override
	public void onSurveysChanged() {
		surveys = SurveyManager.getInstance().getSurveys();
		FragmentActivity activity = fragment.getActivity();
		// A detached fragment has no activity, so the refresh is skipped and only the empty check
		// runs.
		if (activity != null) {
		((MobiAudit) activity).updateItemCount(surveys.size());
		notifyDataSetChanged();
		}
		if (getCount() == 0) fragment.onListEmpty();
	}

	@Override
	public int getCount() {
		return surveys.size();
	}

	@Override
	public Survey getItem(int position) {
		return surveys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View res;
		Survey survey = getItem(position);
		// A null entry in the list yields no row view.
		if (survey == null)
			return null;

		if (survey.isTemplate()) {
			res = inflater.inflate(R.layout.instance_list_item_new_interview, null);
			Button button = (Button)res.findViewById(R.id.lableNewInstance);
			button.setText(translate("R.string.button_new_interview"));
			// setClickable(false) stops the button from handling taps itself, so in the template
			// row it only shows the label.
			button.setClickable(false);
		} else {
			res = inflater.inflate(R.layout.instance_list_item, null);
			bindButtons(res);
			// The empty title prefix leaves the row title as just the inbox id.
			bindSurvey(res, survey, fragment, "");
		}

		return res;
	}

}
