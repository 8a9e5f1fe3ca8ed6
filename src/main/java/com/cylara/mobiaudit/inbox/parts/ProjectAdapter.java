/*
 * Supplies the inbox project list from SurveyManager's client projects. Each row shows a title and
 * a sample-point count. Closed projects are disabled, shown at half opacity and labelled in red.
 * On construction the adapter clears the selected project, sample point and script, registers
 * itself as SurveyManager's listener and reports the item count to the hosting activity.
 * onSurveysChanged reads the list again, refreshes the count and the rows while the fragment still
 * has an activity, and calls onListEmpty when no projects remain.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

import java.util.ArrayList;

/**
 * Adapter that goes over a projects in the inbox
 * 
 * @see BaseInboxFragment
 */
public class ProjectAdapter extends ListAdapterBase implements SurveyManager.SurveyListener {
	ArrayList<Project> projects;
	private LayoutInflater inflater;
	private BaseInboxFragment fragment;
	/**
	 * Start and end alpha are both 0.5, with zero duration and fill-after. It therefore works as a
	 * fixed half-transparency for closed rows rather than a visible fade.
	 */
	protected AlphaAnimation fadeAnimation = new AlphaAnimation(0.5f, 0.5f);

	public ProjectAdapter(BaseInboxFragment fragment) {

		fadeAnimation.setDuration(0);
		fadeAnimation.setFillAfter(true);

		// Any selection below project level is reset before the project list is read.
		SurveyManager.getInstance().setProject(null);
		SurveyManager.getInstance().setSamplePoint(null);
		SurveyManager.getInstance().setScript(null);

		inflater = LayoutInflater.from(fragment.getActivity());
		this.fragment = fragment;
		projects = SurveyManager.getInstance().getClientProjects();
		SurveyManager.getInstance().setListener(this);

		((MobiAudit) this.fragment.getActivity()).updateItemCount(projects.size());

	}

	private String translate(String key) {
		return LocalizationManager.getInstance().lookup(key);
	}

	@Override
	public void onSurveysChanged() {
		projects = SurveyManager.getInstance().getClientProjects();
		FragmentActivity activity = fragment.getActivity();
		// A detached fragment returns no activity. In that case the count and row refresh are
		// skipped, but the empty check below still runs.
		if (activity != null) {
			((MobiAudit) activity).updateItemCount(projects.size());
			notifyDataSetChanged();
		}
		if (getCount() == 0)
			fragment.onListEmpty();
	}

	@Override
	public int getCount() {
		return projects.size();
	}

	@Override
	public Project getItem(int position) {
		return projects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the position rather than the project
		// when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored. Every call inflates a fresh row without a parent, so the enabled
		// state and the fade start from the layout defaults.
		View res = inflater.inflate(R.layout.project_list_item, null);

		TextView name = (TextView) res.findViewById(R.id.projectTitle);
		TextView locationName = (TextView) res
				.findViewById(R.id.projectSubTitle);

		Project project = getItem(position);

		name.setText(Html.fromHtml(project.getNameUnescaped()));
		// Example: a lookup result of "Sample points" and 4 points gives "Sample points 4".
		locationName
				.setText(String.format(
						translate("R.string.label_sample_points")
								+ " %d", project.getSamplePoints()));

		if (project.isClosed()) {
			res.setEnabled(false);
			// For closed projects this red label replaces the sample-point subtitle set just
			// above.
			locationName
					.setText(Html
							.fromHtml("<font color='red'>"
									+ translate("R.string.lable_closed_project")
									+ "</font>"));
			res.startAnimation(fadeAnimation);
		} else {
			res.setEnabled(true);
			// Open rows clear any animation, so only closed rows keep the half-opacity fill.
			res.clearAnimation();
		}

		return res;
	}

}
