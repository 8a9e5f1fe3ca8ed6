/*
 * Backs the survey inbox list. getView inflates or recycles a row, caches its child views in a
 * ViewHolder stored as the row tag, fills the fixed localized labels once per inflated row, and
 * then bindSurvey fills the row from the survey at that position. bindSurvey picks at most one
 * highlight state in priority order (certification, acceptance, template, returned) and tints the
 * title area to match. It shows the start and due dates relative to today and routes most button
 * clicks to the fragment, with the survey set as each button's tag. Because rows are reused for
 * other surveys, the branches reset the listeners, tags and visibility they don't use. As a
 * SurveyListener it refreshes the profile flag, redraws the list and reports an empty list to the
 * fragment, and subclasses change only how the location line is bound.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.activities.SurveyInboxFragment;
import com.cylara.mobiaudit.dao.CustomProperty;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.files.AppFiles;
import com.cylara.mobiaudit.files.DateFormats;
import com.cylara.mobiaudit.files.StringUtils;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyListBase;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

public class InboxAdapter extends BaseAdapter implements SurveyManager.SurveyListener {
	/**
	 * Holds the child views of one inflated row, so findViewById runs only when a row is created;
	 * getView stores it as the row's tag and reads it back for recycled rows.
	 */
	static class ViewHolder {
		Button certOpenButton;
		View titleDivider;
		Button openButton;
		Button createNewButton;
		TextView createNewLabel;
		Button openReturnedButton;
		
		View createNewContainer;

		TextView title;
		TextView location;
		TextView dueDate;
		TextView startDate;
		TextView profile;
		TextView customProperties;
		
		View card;
		TextView companyOffering;
		ImageView logo;
		TextView companyPhone;
		TextView companyEmail;
		View logoSeparator;
		View returnedContainer;

		Button submitButton;
		ImageButton locationButton;

		TextView completedMessage;
		TextView returnedToShopper;
		TextView returnedDetails;
		TextView certificationRequired;
		

		View titleContainer;
		View certificationContainer;
		View completedContainer;
		View ornamentBlue;	
		
		ImageButton moreButton;
		View moreArea;
		TextView labelJobId;
		TextView jobId;
		
		TextView labelFilesAttached;
		TextView filesAttached;
		
		TextView labelCompensation;
		TextView compensation;
		
		TextView labelReimbursement;
		TextView reimbursement;
		
		TextView labelPackageId;
		TextView packageId;
		Button declineButton;
		
		Button acceptButton;
		View acceptanceContainer;
		TextView acceptanceRequired;
	}
	protected LayoutInflater inflater;
	protected SurveyInboxFragment callback;
	private SurveyListBase surveys;
	/**
	 * Set by checkMultipleProfiles when more than one profile is active; while it is on,
	 * bindSurvey shows the offering company line for surveys that have a profile.
	 */
	protected boolean multipleProfiles = false;
	
	/**
	 * Three tinted copies of one triangle drawable, shared by all rows, are set on the title area
	 * for the warning, error and positive states; the neutral state uses the plain color in
	 * blueBackground instead.
	 */
	private final Drawable warningBackground;
	private final Drawable errorBackground;
	private final Drawable greenBackground;
	private final int blueBackground;
	/**
	 * Gap between a date's text and its today or overdue icon, truncated to int where it is
	 * applied.
	 */
	private final float iconPadding;
	
	private final Drawable overdueIcon;
	private final Drawable todayIcon;
	
	/**
	 * Runs from 0.5 to 0.5 alpha with zero duration and fill-after, so any view it is started on
	 * is held at half opacity rather than animated.
	 */
	protected AlphaAnimation fadeAnimation =new  AlphaAnimation(0.5f, 0.5f);
	
	/**
	 * Resolved once from resources and used as the normal text color for both dates and the
	 * profile line.
	 */
	protected int titleColor;
	
	public InboxAdapter(LayoutInflater inflater, SurveyListBase surveys, SurveyInboxFragment callback) {
		super();
    	
		fadeAnimation.setDuration(0);
		fadeAnimation.setFillAfter(true);
		
		this.inflater = inflater;
		this.surveys = surveys;
		this.callback = callback;
		
		// Needs only the profile manager, so it can run before the resource lookups below, all of
		// which go through the fragment passed in.
		checkMultipleProfiles();
		
		titleColor = callback.getResources().getColor(R.color.inbox_title);
		
		blueBackground = callback.getResources().getColor(R.color.color_maj_blue_bg);
		todayIcon = callback.getResources().getDrawable(R.drawable.date_today);
		overdueIcon = callback.getResources().getDrawable(R.drawable.date_overdue);
		iconPadding = callback.getResources().getDimension(R.dimen.date_icon_padding);
		
		Drawable warning = callback.getResources().getDrawable(R.drawable.bg_triangle);
		callback.getResources().getDrawable(R.drawable.bg_triangle);
		// newDrawable().mutate() gives each copy its own state, so the color filter set on one
		// copy tints neither the other copies nor the drawable they were made from.
		warningBackground = warning.getConstantState().newDrawable().mutate();
    	warningBackground.setColorFilter(callback.getResources().getColor(R.color.color_maj_warning_bg), PorterDuff.Mode.SRC_IN);

		Drawable redBackground = warning.getConstantState().newDrawable().mutate();
		redBackground.setColorFilter(callback.getResources().getColor(R.color.color_maj_error_bg), PorterDuff.Mode.SRC_IN);
		this.errorBackground = redBackground;
		Drawable greenBackground = warning.getConstantState().newDrawable().mutate();
		greenBackground.setColorFilter(callback.getResources().getColor(R.color.color_maj_green_bg), PorterDuff.Mode.SRC_IN);
		this.greenBackground = greenBackground;
		
	}
	
	/**
	 * Finds a logo bitmap without any network access. An absolute http or https value is used as
	 * is, and any other value is appended to the profile URL with no separator added. The MD5 hex
	 * of that URL is the file name inside the inboxLogos folder, and the full path keys the shared
	 * thumbnail cache. Returns null when the file is missing or can't be decoded, and a relative
	 * path needs a non-null profile.
	 */
	public static Bitmap loadLogo(Profile profile, String locsUrl) {
    	String url;

    	if (locsUrl.startsWith("http://") || locsUrl.startsWith("https://"))
    		url = locsUrl;
    	else
    		url = profile.getUrl()+locsUrl;

		String name = StringUtils.md5Hex(url);
		String filesDir = AppFiles.getFilesDir().getAbsolutePath() + "/" + BaseApplication.getPathSeparator()+"inboxLogos/";
		String file = filesDir + name;
	    
		// Checks the cache first and the disk second; only a decoded bitmap is stored, so a null
		// result makes a later call read the disk again.
		Bitmap bmp = BaseApplication.thumbnailCache.getIfPresent(file);
		
		if (bmp == null)
		{
			bmp = BitmapFactory.decodeFile(file);
			if (bmp != null)
				BaseApplication.thumbnailCache.put(file, bmp);
		}
		
		return bmp;
	}
	
	
	
	private String localize(String string) {
		return LocalizationManager.getInstance().lookup(string);
	}
	
	/**
	 * Shows the logo and its separator, or hides both when the path is blank or loadLogo returns
	 * null. Visibility is set back to VISIBLE first because a recycled row may have had the logo
	 * hidden.
	 */
	private void showLogo(ImageView logo, View sep, Profile p, String locLogo) {
		if (locLogo == null || locLogo.trim().equals("")) {
			hideLogo(logo, sep, p, locLogo);
			return;
		}
		
		logo.setVisibility(View.VISIBLE);
		sep.setVisibility(View.VISIBLE);
		
		Bitmap bmp = loadLogo(p, locLogo);
		if (bmp != null) {
			BitmapDrawable drawable = new BitmapDrawable(BaseApplication.getAppContext().getResources(), bmp);
			logo.setImageDrawable(drawable);
			@SuppressWarnings("unused")
			int width = drawable.getBitmap().getWidth();
			@SuppressWarnings("unused")
			int height = drawable.getBitmap().getHeight();
			logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else
			hideLogo(logo, sep, p, locLogo);
	}
	
	/**
	 * Due date style for a future due date once the planned start has been reached: a fixed text
	 * color and no icon, with the padding reset so a recycled row loses any leftover icon spacing.
	 */
	private void neutralDueDate(ViewHolder holder) {
		holder.dueDate.setTextColor(0xFF92C542);
		holder.dueDate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		holder.dueDate.setCompoundDrawablePadding(0);
	}
	
	/**
	 * Fills text that doesn't depend on the survey; getView calls it once per newly inflated row,
	 * not on every bind. The four section headers are looked up by ID here instead of being kept
	 * in the ViewHolder, since nothing changes them later, and each is upper-cased. bindSurvey
	 * overwrites the certification message with a counted version when a survey needs
	 * certification.
	 */
	private void bindLabels(ViewHolder holder, View view)
	{
		holder.certOpenButton.setText(localize("ma_button_certifications_go"));
		holder.openReturnedButton.setText(localize("ma_button_resume"));

		holder.returnedToShopper.setText(localize("ma_maj_message_returned_to_shoopper_short"));
		holder.returnedDetails.setText(localize("ma_maj_message_returned_to_shoopper_details"));
		holder.certificationRequired.setText(localize("ma_maj_certifications_required"));
		holder.submitButton.setText(localize("R.string.button_submit"));
		
		holder.acceptButton.setText(localize("ma_button_accept_focused"));
		
		((TextView)view.findViewById(R.id.label_due_date)).setText(localize("label_survey_due_in").toUpperCase());
		((TextView)view.findViewById(R.id.label_start_date)).setText(localize("ma_label_start_date").toUpperCase());
		((TextView)view.findViewById(R.id.label_company_offering)).setText(localize("ma_label_company_offering").toUpperCase());
		((TextView)view.findViewById(R.id.lableAddress)).setText(localize("ma_maj_label_address").toUpperCase());
		
		holder.createNewButton.setText(localize("ma_button_create_survey_short"));
		
		
		// The localized completed message is parsed as HTML, so markup in the translation is
		// rendered.
		holder.completedMessage.setText(Html.fromHtml(localize("ma_maj_message_completed")));
		

		holder.labelJobId.setText(localize("ma_label_job_id"));
		holder.labelFilesAttached.setText(localize("ma_label_files_attached"));
		holder.labelCompensation.setText(localize("ma_label_compensation"));
		holder.labelReimbursement.setText(localize("ma_lable_reimbursement"));
		holder.labelPackageId.setText(localize("ma_label_package_id"));
		holder.declineButton.setText(localize("button_decline"));
		holder.createNewLabel.setText(localize("ma_message_create_survey"));
		
		localize("ma_maj_overdue");
		
	}
	
	/**
	 * Binds one survey into a row that may have shown another survey before. The neutral flag lets
	 * only the first matching state show its container and tint the title, in the order
	 * certification, acceptance, template, returned. For example, a survey that needs
	 * certification and is also returned shows only the certification block. Each state's else
	 * branch hides its container and clears its button's listener and tag, so the row keeps
	 * nothing from the previous survey. The NewApi suppression covers View.setBackground.
	 */
	@SuppressLint("NewApi")
	private void bindSurvey(View view, ViewHolder holder, Survey survey) {
		// A null item leaves the row as it was last bound.
		if (survey == null)
			return;
		
		boolean neutral = true;
		
		if (survey.isCertificationRequired()) {
			neutral = false;
			
			holder.certificationContainer.setVisibility(View.VISIBLE);
			holder.certOpenButton.setOnClickListener(callback);
			holder.certOpenButton.setTag(survey);
			// %count% becomes the number of required certificate IDs; a count of 2 turns the
			// placeholder into 2.
			holder.certificationRequired.setText(localize("ma_maj_certifications_required_short").replace("%count%", survey.getCertIDsCount()+""));
		    holder.titleContainer.setBackground(warningBackground);
		    
		} else {
			holder.certOpenButton.setOnClickListener(null);
			holder.certOpenButton.setTag(null);
			holder.certificationContainer.setVisibility(View.GONE);
		}
		
		if (neutral && survey.isAcceptanceRequired()) {
			holder.acceptButton.setOnClickListener(callback);
			holder.acceptButton.setTag(survey);

			holder.acceptanceContainer.setVisibility(View.VISIBLE);
			
			
			holder.titleContainer.setBackground(errorBackground);

			neutral = false;
			// %company% becomes the profile's inbox string, or an empty string when the survey has
			// no profile.
			holder.acceptanceRequired.setText(localize("ma_maj_message_accept_required_short").replace("%company%", survey.getProfile() != null ? survey.getProfile().getProfileStringInbox() : ""));
		} else {
			holder.acceptanceContainer.setVisibility(View.GONE);

			holder.acceptButton.setOnClickListener(null);
			holder.acceptButton.setTag(null);
		}
		
		if (neutral && survey.isTemplate()) {

			holder.createNewButton.setVisibility(View.VISIBLE);
			holder.createNewButton.setOnClickListener(callback);
			holder.createNewButton.setTag(survey);
			holder.createNewContainer.setVisibility(View.VISIBLE);

		    holder.titleContainer.setBackground(greenBackground);
			neutral = false;
		}
		else {
			holder.createNewButton.setOnClickListener(null);
			holder.createNewButton.setTag(null);
			holder.createNewContainer.setVisibility(View.GONE);
		}
		
		if (neutral && survey.isReturnedToShopper()) {
			neutral = false;
			
			holder.returnedToShopper.setVisibility(View.VISIBLE);
			holder.returnedContainer.setVisibility(View.VISIBLE);

			holder.openReturnedButton.setOnClickListener(callback);
			holder.openReturnedButton.setTag(survey);

		    holder.titleContainer.setBackground(errorBackground);

		} else {
			holder.openReturnedButton.setOnClickListener(null);
			holder.openReturnedButton.setTag(null);
			holder.returnedContainer.setVisibility(View.GONE);
		}
		
		// Submit shows when the status is complete, or when incomplete sending is allowed ("1")
		// and the status is non-empty, and no submit is running for this survey. For example, stat
		// "started" with allowSendIncomplete "1" qualifies, while an empty stat never does. This
		// check ignores neutral, so it can replace an earlier tint with green, and a neutral
		// survey still gets its open button as well.
		if (survey.getStat()!= null && (survey.getStat().equals("complete") ||
					("1".equals(survey.getAllowSendIncomplete()) && !"".equals(survey.getStat()))) &&
					(!survey.submitting)) {
			holder.submitButton.setVisibility(View.VISIBLE);
			holder.submitButton.setOnClickListener(callback);
			holder.submitButton.setTag(survey);

			holder.completedContainer.setVisibility(View.VISIBLE);

		    holder.titleContainer.setBackground(greenBackground);
		} else {
			holder.submitButton.setVisibility(View.GONE);
			holder.completedContainer.setVisibility(View.GONE);
		}
		
		holder.title.setText(Html.fromHtml(survey.getEscapedName()));
		
		// In the neutral case the blue ornament is shown and the divider hidden; otherwise the
		// ornament is hidden and the divider shown, so toHide holds whichever of the two ends up
		// VISIBLE.
		View toHide;
		
		if (neutral) {
			holder.openButton.setVisibility(View.VISIBLE);

			holder.openButton.setOnClickListener(callback);
			holder.openButton.setTag(survey);
			
			// A work value of "1" labels the button as resume; any other value, null included,
			// labels it as open.
			if ("1".equals(survey.getWork()))
				holder.openButton.setText(localize("ma_button_resume"));
			else
				holder.openButton.setText(localize("ma_maj_button_survey_open"));

			
			// setBackgroundColor replaces any triangle drawable left on the title area by an
			// earlier binding of this row.
			holder.titleContainer.setBackgroundColor(blueBackground);
			holder.titleDivider.setVisibility(View.GONE);
			
			toHide = holder.ornamentBlue;
		}
		else {
			holder.ornamentBlue.setVisibility(View.GONE);
			holder.openButton.setVisibility(View.GONE);
			toHide = holder.titleDivider;
		}
		toHide.setVisibility(View.VISIBLE);
		
		showLogo(holder.logo, holder.logoSeparator, survey.getProfile(), survey.getLocationLogoUnescaped());
		
		// The location button is wired and tagged for every survey, whatever its state.
		holder.locationButton.setOnClickListener(callback);
		holder.locationButton.setTag(survey);

		List<CustomProperty> properties = survey.getCustomProperties();
		
		// The custom properties line shows only when the survey has at least one property and
		// getCustomPropertiesString returns non-null; otherwise it is hidden, so a recycled row
		// shows no stale text.
		if ((properties != null) && (properties.size() > 0)) {
			String props = survey.getCustomPropertiesString();
			if (props != null) {
				holder.customProperties.setVisibility(View.VISIBLE);
				holder.customProperties.setText(Html.fromHtml(props));
			}
			else
				holder.customProperties.setVisibility(TextView.GONE);
		} else 
			holder.customProperties.setVisibility(TextView.GONE);
		

		// The planned date, due day and today are truncated alike for the equals and before tests,
		// while due_date keeps its full time for the overdue tests against the current instant.
		Date planning = survey.getPlannedDate();
		
		// planning, dueDay and today all pass through the same DateUtils.truncate call with the same argument,
		// so the equals and before checks below compare like with like.
		planning = (planning != null) ? DateUtils.truncate(planning, 5) : null;
		
		Date due_date = survey.getDueUtcDate();
		Date dueDay = (due_date != null) ? DateUtils.truncate(due_date, 5) : null;
		
		Date today = DateUtils.truncate(new Date(), 5);

		// A plan for today shows the today label and icon instead of the date. An earlier plan
		// shows the date, in overdue style if the full due time has already passed. A later or
		// missing plan shows the date in plain style.
		if (planning != null && planning.equals(today))
		{
			todayStartDate(holder);
		} else if (planning != null && planning.before(today)) {
			
			holder.startDate.setText(survey.getPlannedForInbox());

			if (due_date != null && due_date.before(new Date())) {
				overdueStartDate(holder);
			} else {
				plainStartDate(holder);
			}
		} else {
			holder.startDate.setText(survey.getPlannedForInbox());
			plainStartDate(holder);
		}
		
		// A missing due date shows a dash in the plain style.
		if (due_date == null) {
			holder.dueDate.setText("-");
			plainDueDate(holder);
		} else {
			// dayDiff is the negated result of DateFormats.daysBetween(today, dueDay), and it is
			// displayed only in the last branch, where the due time has not passed and the due day
			// isn't today.
			int dayDiff = -DateFormats.daysBetween(today, dueDay);

			// Overdue compares full timestamps, so a survey due earlier today reads as overdue
			// rather than today; this test must stay ahead of the today test for that to hold.
			if (due_date.getTime() < new Date().getTime()) {
				overdueDueDate(holder);
			} else if (dueDay.equals(today)) {
				todayDueDate(holder);
			} else {
				// A difference of exactly 1 uses the singular string; any other value replaces
				// %days%, so 4 gives the n-days text with 4.
				holder.dueDate.setText(dayDiff == 1 ? localize("ma_label_due_in_one_day") : localize("ma_label_due_in_n_days").replace("%days%", String.format("%d", dayDiff)));

				// due in the future: mark it if the planned start date has been reached
				if (planning != null && (planning.equals(today) || planning.before(today)))
					neutralDueDate(holder);
				else
					plainDueDate(holder);
			}
		}
		
		// The expanded state lives on the survey, not the view, so a recycled row shows the state
		// of the survey it now holds; the icon points up while open.
		if (survey.isMoreVisible()) {
			holder.moreArea.setVisibility(View.VISIBLE);
			holder.moreButton.setImageResource(R.drawable.more_up);
		} else { 
			holder.moreArea.setVisibility(View.GONE);
			holder.moreButton.setImageResource(R.drawable.more_down);
		}
		
		// A new listener is made on each bind and shared by the card and the more button. It flips
		// the survey's flag and animates this holder's area open or closed, and the holder stays
		// paired with its row view.
		View.OnClickListener lis = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				survey.setMoreVisible(!survey.isMoreVisible());
				
				if (!survey.isMoreVisible()) {
					HeightAnimations.collapse(holder.moreArea);
					holder.moreButton.setImageResource(R.drawable.more_down);
				} else { 
					HeightAnimations.expand(holder.moreArea);
					holder.moreButton.setImageResource(R.drawable.more_up);
				}
			}
		};
		holder.moreButton.setOnClickListener(lis);
		holder.card.setOnClickListener(lis);
		
		// Job ID and attached image count are refreshed on every bind, so the collapsible area is
		// current whenever it is opened.
		holder.jobId.setText(survey.getIdForInbox());
		holder.filesAttached.setText(String.format("%d", survey.getImageCount()));
		
		// multiple profiles
		if (multipleProfiles && survey.getProfile() != null) {
			// Reached only when several profiles are active and the survey has a profile; the else
			// branch hides both lines for the rest.
			holder.profile.setVisibility(View.VISIBLE);
			holder.companyOffering.setVisibility(View.VISIBLE);
			String profileString = survey.getProfile().getProfileStringInbox();

			holder.profile.setText(Html.fromHtml(profileString));
			holder.profile.setTextColor(titleColor);
		} else {
			holder.profile.setOnClickListener(null);
			holder.profile.setVisibility(View.GONE);
			holder.companyOffering.setVisibility(View.GONE);
		}

		// Phone and email links appear only for a non-empty value from the survey's profile. Their
		// text is wrapped in u tags and parsed as HTML to show underlined, each bind sets a
		// listener that captures the current value, and the else branch removes the old one.
		final String mspPhone = survey.getProfile() != null ? survey.getProfile().getMspPhone() : null;
		if (mspPhone != null && !mspPhone.isEmpty()) {
			holder.companyPhone.setVisibility(View.VISIBLE);
			holder.companyPhone.setText(Html.fromHtml("<u>" + mspPhone + "</u>"));
			// set click handler
			holder.companyPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.dialPhone(mspPhone);					
				}
			});
		} else {
			holder.companyPhone.setOnClickListener(null);
			holder.companyPhone.setVisibility(View.GONE);
		}
		
		final String mspEmail = survey.getProfile() != null ? survey.getProfile().getMspEmail() : null;
		if (mspEmail != null && !mspEmail.isEmpty()) {
			holder.companyEmail.setVisibility(View.VISIBLE);
			holder.companyEmail.setText(Html.fromHtml("<u>" + mspEmail + "</u>"));
			// set click handler
			holder.companyEmail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens a mail to the profile address with a subject built from the survey ID,
					// location ID and location name, and a fixed greeting as the body.
					callback.sendEmail(mspEmail, 
							"Job ID: " + survey.getId() + ": " + survey.getLocid() + "-" + survey.getLocationName(), "Hello, \n");					
				}
			});
		} else {
			holder.companyEmail.setOnClickListener(null);
			holder.companyEmail.setVisibility(View.GONE);
		}
		
		// Compensation
		String compensation = survey.getPayRate();
		// The pay rate is formatted by StringUtils.formatDecimal and followed by the survey's
		// currency; a null or empty value shows a dash.
		if (compensation != null && !compensation.equals(""))
			holder.compensation.setText(StringUtils.formatDecimal(compensation) + " " + survey.payCurrency );
		else
			holder.compensation.setText("-");
		
		// Reimbursement
		String reimbursement = survey.getPayReimbursement();
		// Reimbursement uses the same formatting behind a localized up-to prefix; a null or empty
		// value shows a dash.
		if (reimbursement != null && !reimbursement.equals(""))
			holder.reimbursement.setText(
					localize("ma_lable_reimbursement_up_to") 
					+ " " + StringUtils.formatDecimal(reimbursement) 
					+ " " + survey.payCurrency);
		else
			holder.reimbursement.setText("-");
		
		// Package ID
		String packageID = survey.getPackageID();
		if (packageID != null && !packageID.equals(""))
			holder.packageId.setText(packageID);
		else
			holder.packageId.setText("-");

		// decline button
		holder.declineButton.setOnClickListener(callback);
		// Decline is wired and tagged for every survey, unlike the state buttons above.
		holder.declineButton.setTag(survey);

		// Location is bound last through an overridable hook, so subclasses can change this line
		// alone.
		bindLocation(view, holder, survey);			
	}

	private void hideLogo(ImageView logo, View sep, Profile p, String locLogo) {
		logo.setVisibility(View.GONE);
		sep.setVisibility(View.GONE);

	}
	
	/**
	 * Plain due date style: the normal title color with no icon and no icon padding, which undoes
	 * overdue or today styling from a previous bind.
	 */
	private void plainDueDate(ViewHolder holder) {
		holder.dueDate.setTextColor(titleColor);
		holder.dueDate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		holder.dueDate.setCompoundDrawablePadding(0);
	}

	/**
	 * Replaces the due text with a localized overdue label and adds the overdue icon with its
	 * padding.
	 */
	private void overdueDueDate(ViewHolder holder) {
		holder.dueDate.setText(localize("ma_label_overdue"));
		holder.dueDate.setTextColor(0xFFF35A54);
		holder.dueDate.setCompoundDrawablesWithIntrinsicBounds(overdueIcon, null, null, null);
		holder.dueDate.setCompoundDrawablePadding((int)iconPadding);
	}
	
	/**
	 * Replaces the due text with a localized today label and adds the today icon with its padding.
	 */
	private void todayDueDate(ViewHolder holder) {
		holder.dueDate.setText(localize("ma_label_today"));
		holder.dueDate.setTextColor(0xFF92C542);
		holder.dueDate.setCompoundDrawablesWithIntrinsicBounds(todayIcon, null, null, null);
		holder.dueDate.setCompoundDrawablePadding((int)iconPadding);
	}

	/**
	 * Start date counterpart of plainDueDate; the caller has already set the text.
	 */
	private void plainStartDate(ViewHolder holder) {
		holder.startDate.setTextColor(titleColor);
		holder.startDate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		holder.startDate.setCompoundDrawablePadding(0);
	}

	/**
	 * Keeps the planned date text the caller set and only adds the overdue color, icon and
	 * padding.
	 */
	private void overdueStartDate(ViewHolder holder) {
		
		holder.startDate.setTextColor(0xFFF35A54);
		holder.startDate.setCompoundDrawablesWithIntrinsicBounds(overdueIcon, null, null, null);
		holder.startDate.setCompoundDrawablePadding((int)iconPadding);
	}

	/**
	 * Replaces the start date text with the localized today label, so the planned date itself is
	 * not shown.
	 */
	private void todayStartDate(ViewHolder holder) {
		holder.startDate.setText(localize("ma_label_today"));
		holder.startDate.setTextColor(0xFF92C542);
		holder.startDate.setCompoundDrawablesWithIntrinsicBounds(todayIcon, null, null, null);
		holder.startDate.setCompoundDrawablePadding((int)iconPadding);
	}
	
	/**
	 * SurveyListener callback. The profile flag is refreshed before notifyDataSetChanged so that
	 * rebound rows use it, and onListEmpty fires after the redraw whenever the count is zero.
	 */
	@Override
	public void onSurveysChanged() {
		checkMultipleProfiles();
		
		notifyDataSetChanged();
		
		if (getCount() == 0)
			callback.onListEmpty();
	}

	/**
	 * Default location line: the escaped location parsed as HTML. CityInboxAdapter and
	 * HiddenLocationInboxAdapter override it.
	 */
	protected void bindLocation(View view, ViewHolder holder, Survey survey) {
		String loc = survey.getEscapedLocation();

		holder.location.setText(Html.fromHtml(loc));
	}
	
	/**
	 * Turns multipleProfiles on when more than one profile is active; the constructor and
	 * onSurveysChanged both run it.
	 */
	public void checkMultipleProfiles() {
		if (ProfileManager.getInstance().getActiveProfiles().size() > 1)
			multipleProfiles = true;
	}
	
	@Override
	public int getCount() {
		// Count and items read the shared SurveyListBase by position, so the adapter reflects its
		// changes once notified.
		return surveys.getSize();
	}

	@Override
	public Object getItem(int position) {
		return surveys.getSurvey(position);
	}

	@Override
	public long getItemId(int position) {
		// IDs are plain positions, so they change when items move.
		return position;
	}

	/**
	 * For a recycled row, takes the ViewHolder from the row's tag. Otherwise it inflates a new
	 * row, looks up every child once, fills the fixed labels and stores the holder as the tag.
	 * Either way, the row is then bound to the survey at this position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView != null)
			holder = (ViewHolder) convertView.getTag();
		else {
			// With a null parent, the inflater has no parent to resolve the root view's layout
			// attributes against.
			convertView = inflater.inflate(R.layout.inbox_list_item, null);
			holder = new ViewHolder();
			
			holder.title = (TextView) convertView.findViewById(R.id.surveyTitle);
			holder.location = (TextView) convertView.findViewById(R.id.surveyLocation);

			holder.dueDate = (TextView) convertView.findViewById(R.id.surveyDueDate);
			holder.startDate = (TextView) convertView.findViewById(R.id.surveyStartDate);

			holder.profile = (TextView) convertView.findViewById(R.id.surveyProfile);
			holder.companyOffering = (TextView) convertView.findViewById(R.id.label_company_offering);

			holder.logo = (ImageView) convertView.findViewById(R.id.locationLogo);
			holder.logoSeparator = convertView.findViewById(R.id.locationLogoSep);
			
			holder.submitButton = (Button) convertView.findViewById(R.id.surveySubmit);
			
			holder.locationButton = (ImageButton) convertView.findViewById(R.id.buttonLocation);
			
			holder.acceptButton = (Button) convertView.findViewById(R.id.surveyAccept);

			holder.returnedToShopper = (TextView) convertView.findViewById(R.id.surveyReturnedToShopper);
			holder.returnedDetails = (TextView) convertView.findViewById(R.id.surveyReturnedToShopperDetails);
			holder.returnedContainer = convertView.findViewById(R.id.returnedContainer);
			
			holder.certificationRequired = (TextView) convertView.findViewById(R.id.surveyCertificationRequired);
			holder.certificationContainer = convertView.findViewById(R.id.surveyCertificationRequiredContainer);
			holder.customProperties = (TextView) convertView.findViewById(R.id.customProperties);
			holder.card = convertView.findViewById(R.id.card);
			
			holder.acceptanceContainer = convertView.findViewById(R.id.acceptanceRequiredContainer);
			holder.acceptanceRequired = (TextView) convertView.findViewById(R.id.acceptanceRequired);
			
			holder.openButton = (Button) convertView.findViewById(R.id.surveyOpen);
			
			holder.createNewButton = (Button) convertView.findViewById(R.id.surveyCreateNew);

			holder.createNewContainer = convertView.findViewById(R.id.createNewContainer);
			holder.createNewLabel = (TextView) convertView.findViewById(R.id.labelSurveyCreateNew);
			
			holder.openReturnedButton = (Button) convertView.findViewById(R.id.surveyOpenReturned);
			holder.completedContainer = convertView.findViewById(R.id.completedMessageContainer);
			holder.completedMessage = (TextView) convertView.findViewById(R.id.completedMessage);

			holder.titleDivider = convertView.findViewById(R.id.surveyTitleDevider);
			holder.titleContainer = convertView.findViewById(R.id.surveyTitleContainer);
			holder.certOpenButton = (Button) convertView.findViewById(R.id.buttonCertOpen);
			holder.ornamentBlue = convertView.findViewById(R.id.ornamentBLue);

			holder.moreButton = (ImageButton) convertView.findViewById(R.id.inboxMore);
			holder.moreArea = convertView.findViewById(R.id.moreArea);

			holder.labelJobId = (TextView) convertView.findViewById(R.id.labelJobId);
			holder.jobId = (TextView) convertView.findViewById(R.id.jobId);
			holder.labelFilesAttached = (TextView) convertView.findViewById(R.id.labelFilesAttached);
			holder.filesAttached = (TextView) convertView.findViewById(R.id.filesAttached);
			holder.labelCompensation = (TextView) convertView.findViewById(R.id.labelCompensation);
			holder.compensation = (TextView) convertView.findViewById(R.id.compensation);
			holder.labelReimbursement = (TextView) convertView.findViewById(R.id.labelReimbursement);
			holder.reimbursement = (TextView) convertView.findViewById(R.id.reimbursement);
			holder.labelPackageId = (TextView) convertView.findViewById(R.id.labelPackageId);
			holder.packageId = (TextView) convertView.findViewById(R.id.packageId);

			holder.declineButton = (Button) convertView.findViewById(R.id.declineButton);

			holder.card =  convertView.findViewById(R.id.card);
			
			holder.companyPhone = (TextView)convertView.findViewById(R.id.companyPhone);
			holder.companyEmail = (TextView)convertView.findViewById(R.id.companyEmail);
			
			// Labels are filled only for new rows, since recycled rows already carry them.
			bindLabels(holder, convertView);
			
			convertView.setTag(holder);
		}

		bindSurvey(convertView, holder, (Survey) getItem(position));
		
		return convertView;
	}



}
