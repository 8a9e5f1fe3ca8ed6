/*
 * Lists SurveyManager's scripts. A script for which isWithOneInstanceThatIsNotTemplate holds is
 * drawn as the survey row of its first instance. Any other script is drawn as a title-only row. On
 * construction the adapter clears the selected script, registers itself as SurveyManager's
 * listener and reports the script count to the activity. onSurveysChanged reloads the scripts,
 * refreshes the count and the rows while the fragment has an activity, and calls onListEmpty when
 * none remain.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.model.SurveyManager;

import java.util.ArrayList;

/**
 * List adapter that allows to browse scripts in the inbox
 * 
 * @see BaseInboxFragment
 */
public class ScriptAdapter extends SurveyItemBase implements
		SurveyManager.SurveyListener {

	ArrayList<Script> scripts;
	private LayoutInflater inflater;
	private BaseInboxFragment fragment;

	public ScriptAdapter(BaseInboxFragment fragment) {

		SurveyManager.getInstance().setScript(null);

		inflater = LayoutInflater.from(fragment.getActivity());
		this.fragment = fragment;
		scripts = SurveyManager.getInstance().getScripts();
		SurveyManager.getInstance().setListener(this);

		((MobiAudit) this.fragment.getActivity()).updateItemCount(scripts.size());

	}

	@Override
	public void onSurveysChanged() {
		scripts = SurveyManager.getInstance().getScripts();
		FragmentActivity activity = fragment.getActivity();
		// With no activity the fragment is detached, so only the empty check runs.
		if (activity != null) {
			((MobiAudit) activity).updateItemCount(scripts.size());
			notifyDataSetChanged();
		}
		if (getCount() == 0)
			fragment.onListEmpty();
	}

	@Override
	public int getCount() {
		return scripts.size();
	}

	@Override
	public Script getItem(int position) {
		return scripts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, not script identities.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View res;
		Script script = getItem(position);

		// These rows go through SurveyItemBase binding with the script name as prefix. The title
		// becomes, for example, "Audit A - " followed by the instance's inbox id.
		if (script.isWithOneInstanceThatIsNotTemplate()) {
			res = inflater.inflate(R.layout.instance_list_item, null);
			bindButtons(res);
			bindSurvey(res, script.getFirstInstance(), fragment,
					script.getNameUnescaped() + " - ");
		} else {

			res = inflater.inflate(R.layout.project_list_item, null);
			TextView name = (TextView) res.findViewById(R.id.projectTitle);
			TextView locationName = (TextView) res
					.findViewById(R.id.projectSubTitle);
			name.setText(Html.fromHtml(script.getNameUnescaped()));

			// A plain script row has no subtitle, so it is hidden and the title stands alone.
			locationName.setVisibility(View.GONE);
		}

		return res;
	}

}
