/*
 * A dialog fragment shown before a survey is opened. It displays the survey's client, name,
 * location and inbox id and offers start, practice and cancel. The caller must set the survey and
 * the host fragment before showing it. Without a survey the dialog dismisses itself and builds no
 * content. Start hands the survey to the host in normal mode. Practice first asks for confirmation
 * in a second dialog and then starts in practice mode, and each start path ends by dismissing this
 * dialog. A template whose start date has not yet passed gets a disabled start button and a
 * warning.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.common.MessageDialogFragment;
import com.cylara.mobiaudit.common.OptionDialogFragment;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.files.DateFormats;
import com.cylara.mobiaudit.files.StringUtils;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

/*
 * dialog allows select between practice and production mode; displays
 * additional information about the survey. 
 */
public class StartSurveyDialog extends DialogFragment {

	/**
	 * Both are set through setSurvey and setHost before the dialog is shown. Neither is written to
	 * the saved instance state.
	 */
	private Survey survey;
	private BaseInboxFragment host;

	private String getMyString(String s) {
		return LocalizationManager.getInstance().lookup(s);
	}

	/**
	 * Button labels come from LocalizationManager lookup keys rather than from Android string
	 * resources.
	 */
	private void setupLayoutStrings(View v) {

		Button bt;
		bt = (Button) v.findViewById(R.id.buttonStart);
		bt.setText(getMyString("R.string.button_start"));
		bt = (Button) v.findViewById(R.id.buttonPractice);
		bt.setText(getMyString("R.string.button_practice"));
		bt = (Button) v.findViewById(R.id.buttonCancel);
		bt.setText(getMyString("R.string.button_cancel"));
	}

	public void setSurvey(Survey survey) {
		this.survey = survey;
	}

	public void setHost(BaseInboxFragment host) {
		this.host = host;
	}

	protected void startSurvey(boolean practice) {

		// The host does the actual start. The dismiss afterwards closes this dialog once the
		// survey has been handed over.
		host.startSurvey(survey, practice, null);
		dismiss();
	}

	protected void confirmPractice() {

		OptionDialogFragment od = OptionDialogFragment.newInstance();

		od.setTitle(getMyString("R.string.title_warning"));
		od.setMessage(getMyString("R.string.message_enter_practice"));
		od.setOkText(getMyString("R.string.button_ok"));
		od.setCancelText(getMyString("R.string.button_cancel"));

		// The listener goes through a static setter on OptionDialogFragment, not through the od
		// instance. Confirming calls startSurvey(true), which also dismisses this dialog.
		OptionDialogFragment.setPositiveListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startSurvey(true);

			}
		});

		// The confirmation is shown through this fragment's own fragment manager, on top of this
		// dialog.
		od.show(getFragmentManager(),"CONFIRM_PRACTICE");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The locale is applied first so that the dialog and the lookups below use the current
		// language.
		BaseApplication.getInstance().applyLocaleSetting();

		AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle);

		// set the width so it will be less than the maximum version conflict
		// width given in the dimensions
		int maxWidth = getResources().getDimensionPixelSize(
				R.dimen.dialog_version_conflict_max_width);

		// Example: a 1000 px wide decor view gives 900 px, which is then capped at the
		// dialog_version_conflict_max_width dimension.
		double dialogWidth = this.getActivity().getWindow().getDecorView()
				.getWidth() * 0.9;

		int value = (int) dialogWidth;
		if (value > maxWidth) {
			value = maxWidth;
		}
		// A final copy is needed so the anonymous show listener can capture the width.
		final int width = value;
		// Set once the dialog is shown: installing the window decor resets a floating window's size.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface shownDialog) {
				dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		});

		// remove the title
		View titleText = dialog.findViewById(R.id.title);
		// The lookup may find no such view in this dialog, so hiding it is guarded.
		if (titleText != null) {
			titleText.setVisibility(View.GONE);
		}

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without a survey there is nothing to display. The dialog dismisses itself and supplies
		// no content view.
		if (survey == null) {
			this.dismiss();
			return null;
		}

		View v = inflater.inflate(R.layout.start_survey_dialog, container,
				false);

		setupLayoutStrings(v);

		TextView projectText = (TextView) v.findViewById(R.id.projectTitle);
		TextView surveyText = (TextView) v.findViewById(R.id.surveyTitle);
		TextView surveyLocText = (TextView) v.findViewById(R.id.surveyLocation);
		TextView surveyIdText = (TextView) v.findViewById(R.id.surveyID);

		// The client name is passed through StringUtils.decodePayload before HTML rendering. Name
		// and location use the survey's escaped getters instead.
		projectText.setText(Html.fromHtml(StringUtils.decodePayload(survey
				.getClientName())));
		surveyText.setText(Html.fromHtml(survey.getEscapedName()));
		surveyLocText
				.setText(Html.fromHtml(survey.getLocid() + " - "
						+ survey.getEscapedLocation()));
		surveyIdText.setText(survey.getIdForInbox());

		final Button startButton = (Button) v.findViewById(R.id.buttonStart);
		final Button practiceButton = (Button) v
				.findViewById(R.id.buttonPractice);

		// A template whose start date is still in the future can only be practised, and only if
		// practice mode is allowed. The warning goes through the activity's fragment manager, on
		// top of this dialog.
		if (survey.isTemplate() && !survey.isStartDatePassed()) {

			startButton.setEnabled(false);

			DialogFragment df2 = com.cylara.mobiaudit.common.MessageDialogFragment
					.newInstance();
			((MessageDialogFragment) df2).setTitle(getMyString("R.string.title_warning"));
			((MessageDialogFragment) df2).setMessage(String.format(
					getMyString("R.string.message_future_start_date"),
					DateFormats.formatDate(survey
							.getStartUtcDate())));

			((MessageDialogFragment) df2).setOkText(getMyString("R.string.button_ok"));
			df2.show(getActivity().getSupportFragmentManager(),
					"SURVEY_START_DATE_FUTURE");

		}

		// When the work value is "1", start is relabelled as resume. The click still calls
		// startSurvey(false).
		if ("1".equals(survey.getWork())) {
			startButton.setText(getMyString("R.string.button_resume"));
		}

		if (!survey.isAllowPracticeMode()) {
			// INVISIBLE rather than GONE, so the hidden button still takes up its space and the
			// other buttons keep their places.
			practiceButton.setVisibility(View.INVISIBLE);
		}

		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				startSurvey(false);

			}
		});

		practiceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				confirmPractice();
			}
		});

		final Button cancelButton = (Button) v.findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return v;
	}
}
