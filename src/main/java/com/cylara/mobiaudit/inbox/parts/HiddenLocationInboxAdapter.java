/*
 * Inbox adapter variant that hides each row's location text with GONE instead of filling it; the
 * rest of the row binding comes unchanged from the base adapter, which runs this step last.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.view.LayoutInflater;
import android.view.View;

import com.cylara.mobiaudit.activities.SurveyInboxFragment;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.SurveyListBase;

public class HiddenLocationInboxAdapter extends InboxAdapter {
	public HiddenLocationInboxAdapter(LayoutInflater inflater, SurveyListBase surveys, SurveyInboxFragment callback) {
		super(inflater, surveys, callback);
	}

	@Override
	protected void bindLocation(View view, ViewHolder holder, Survey survey) {
		holder.location.setVisibility(View.GONE);
	}
}
