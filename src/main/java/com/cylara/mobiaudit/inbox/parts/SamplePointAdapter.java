/*
 * Lists the sample points that SurveyManager currently holds. Each row uses the project row
 * layout, with the location id as title and the location as subtitle. On construction the adapter
 * clears the selected sample point and script, registers itself as SurveyManager's listener and
 * reports the point count to the activity. onSurveysChanged reads the points again, refreshes the
 * count and the rows while the fragment still has an activity, and calls onListEmpty when the list
 * is empty.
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
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.model.SurveyManager;

import java.util.ArrayList;

/**
 * Adapter that goes over the sample points in the inbox
 * 
 * @see BaseInboxFragment
 */
public class SamplePointAdapter extends ListAdapterBase implements
		SurveyManager.SurveyListener {

	ArrayList<SamplePoint> samplePoints;
	private LayoutInflater inflater;
	private BaseInboxFragment fragment;

	public SamplePointAdapter(BaseInboxFragment fragment) {
		SurveyManager.getInstance().setSamplePoint(null);
		SurveyManager.getInstance().setScript(null);
		inflater = LayoutInflater.from(fragment.getActivity());
		this.fragment = fragment;
		samplePoints = SurveyManager.getInstance().getSamplePoints();
		SurveyManager.getInstance().setListener(this);
		
		((MobiAudit) this.fragment.getActivity()).updateItemCount(samplePoints.size());

	}

	@Override
	public void onSurveysChanged() {
		samplePoints = SurveyManager.getInstance().getSamplePoints();
		// getActivity is null once the fragment is detached. Then only the empty check below runs.
		FragmentActivity activity = fragment.getActivity();
		if (activity != null) {
			((MobiAudit) activity).updateItemCount(samplePoints.size());
			notifyDataSetChanged();
		}
		if (getCount() == 0)
			fragment.onListEmpty();
	}

	@Override
	public int getCount() {
		return samplePoints.size();
	}

	@Override
	public SamplePoint getItem(int position) {
		return samplePoints.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids are not tied to a particular sample point.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This reuses the project row layout. convertView is ignored and a new row is inflated on
		// each call.
		View res = inflater.inflate(R.layout.project_list_item, null);

		TextView name = (TextView) res.findViewById(R.id.projectTitle);
		TextView locationName = (TextView) res
				.findViewById(R.id.projectSubTitle);

		SamplePoint sp = getItem(position);
		// Both texts go through Html.fromHtml, so any markup in them is rendered rather than shown
		// as text.
		name.setText(Html.fromHtml(sp.getLocID()));
		locationName.setText(Html.fromHtml(sp.getLocationUnescaped()));

		return res;
	}

}
