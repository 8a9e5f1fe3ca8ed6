/*
 * Inbox adapter variant whose rows show only the survey's city as the location line, parsed as
 * HTML from the unescaped city value, in place of the base adapter's full escaped location.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;

import com.cylara.mobiaudit.activities.SurveyInboxFragment;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.SurveyListBase;

public class CityInboxAdapter extends InboxAdapter {
	public CityInboxAdapter(LayoutInflater inflater, SurveyListBase surveys, SurveyInboxFragment callback) {
		super(inflater, surveys, callback);
	}

	@Override
	protected void bindLocation(View view, ViewHolder holder, Survey survey) {
		String loc = survey.getUnescapedCity();
		holder.location.setText(Html.fromHtml(loc));
	}
}
