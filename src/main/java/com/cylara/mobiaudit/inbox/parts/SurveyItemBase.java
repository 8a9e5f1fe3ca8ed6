/*
 * Shared row binding for adapters that show a survey instance. bindButtons sets the localized
 * labels of the submit, accept and submitting buttons. bindSurvey fills the row with the id,
 * timestamp, action buttons, status lines and custom properties. Subclasses inflate the instance
 * row layout, then call bindButtons and bindSurvey. The fragment passed in becomes the click
 * listener for submit and accept, and each of those buttons carries its survey as its tag.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.CustomProperty;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

import java.util.List;

public abstract class SurveyItemBase extends ListAdapterBase {

	private String translate(String key) {
		return LocalizationManager.getInstance().lookup(key);
	}

	protected void bindButtons(View res) {
		Button button = (Button) res.findViewById(R.id.surveySubmit);
		button.setText(translate("R.string.button_submit"));

		button = (Button) res.findViewById(R.id.surveyAccept);
		button.setText(translate("R.string.button_accept"));

		button = (Button) res.findViewById(R.id.surveySubmitting);
		button.setText(translate("R.string.button_submit"));
	}

	protected void bindSurvey(View res, Survey survey,
			BaseInboxFragment fragment, String title) {

		TextView name = (TextView) res.findViewById(R.id.projectTitle);
		TextView locationName = (TextView) res.findViewById(R.id.projectSubTitle);
		TextView customProperties = (TextView) res
				.findViewById(R.id.customProperties);

		// The title is prefixed to the inbox id: for example "Audit A - " plus the id for a script
		// row, or nothing for a plain survey row.
		name.setText(Html.fromHtml(title + survey.getIdForInbox()));
		locationName.setText(Html.fromHtml(survey.getTimestampString()));

		Button submitButton = (Button) res.findViewById(R.id.surveySubmit);
		Button acceptButton = (Button) res.findViewById(R.id.surveyAccept);

		// Set when either submit or accept is shown. It decides whether the action separator is
		// visible.
		boolean displayButtonPannel = false;

		boolean displaySubmit = false;
		// && binds tighter than ||. Submit shows when stat is "complete", or when sending
		// incomplete surveys is allowed ("1") and stat is not empty. For example, stat "draft"
		// with "1" shows it, stat "" with "1" does not, and a null stat never does.
		if (survey.getStat() != null
				&& (survey.getStat().equals("complete") || "1".equals(survey
						.getAllowSendIncomplete()) && !"".equals(survey.getStat()))) {
			displaySubmit = true;
		}

		View separator = res.findViewById(R.id.actions_separator);
		View progressView = res.findViewById(R.id.submittingProgress);

		// During a submit the button is hidden, and the progress view below is shown in its place.
		if (displaySubmit && !survey.submitting) {
			displayButtonPannel = true;
			submitButton.setVisibility(View.VISIBLE);
			submitButton.setOnClickListener(fragment);
			submitButton.setTag(survey);
		} else {
			submitButton.setVisibility(View.GONE);
		}

		TextView returnedMessage = (TextView) res
				.findViewById(R.id.surveyReturnedToShopper);
		if (survey.isReturnedToShopper()) {
			returnedMessage.setVisibility(View.VISIBLE);
			returnedMessage.setText(translate("message_returned_to_shopper"));
		} else {
			returnedMessage.setVisibility(View.GONE);
		}

		if (survey.submitting) {
			progressView.setVisibility(View.VISIBLE);
		} else {
			progressView.setVisibility(View.GONE);
		}

		if (survey.isAcceptanceRequired()) {
			displayButtonPannel = true;
			acceptButton.setVisibility(View.VISIBLE);
			acceptButton.setOnClickListener(fragment);
			acceptButton.setTag(survey);
		} else {
			acceptButton.setVisibility(View.GONE);
		}

		if (displayButtonPannel) {
			separator.setVisibility(View.VISIBLE);
		} else {
			separator.setVisibility(View.GONE);
		}

		// show survey status if it's in progress
		TextView surveyStatus = (TextView) res.findViewById(R.id.interviewStatus);
		String work = survey.getWork();
		// A work value of "1" chooses the status line. A saved survey set to submit on completion
		// shows completed-not-uploaded. Any other saved survey shows suspended-not-uploaded. An
		// unsaved one shows suspended-uploaded.
		if ("1".equals(work)) {

			String statusText = "";
			if (survey.getSaved()) {
				statusText = survey.isShouldSubmitOnCompleted()?
						"R.string.label_status_completed_not_uploaded" : "R.string.label_status_suspended_not_uploaded";
			} else {
				statusText = "R.string.label_status_suspended_uploaded";
			}

			surveyStatus.setText(translate(statusText));
			surveyStatus.setVisibility(View.VISIBLE);

		} else {
			surveyStatus.setVisibility(View.GONE);
		}

		// custom properties bind
		List<CustomProperty> pl = survey.getCustomProperties();
		String customPropertyText;
		// The text is shown only for a non-empty property list whose string getter returns
		// non-null. The assignment runs only after the first two checks pass.
		if (pl != null && pl.size() > 0
				&& (customPropertyText = survey.getCustomPropertiesString()) != null) {

			customProperties.setVisibility(View.VISIBLE);
			customProperties.setText(Html.fromHtml(customPropertyText));
		} else {
			customProperties.setVisibility(View.GONE);
		}
	}
}
