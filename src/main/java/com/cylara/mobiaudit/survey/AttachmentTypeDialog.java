/*
 * Shows a chooser with image, audio and video rows, labels them through LocalizationManager and
 * hides each row that the CaptureAttachmentSettings passed to configure does not allow. Taps on
 * the visible rows go straight to the caller's listener. When exactly one type is allowed,
 * onCreateView calls that listener at once with a bare view carrying that row's id, so the caller
 * sees it as a tap on that row. The three labels given to configure are only stored and handed
 * back through the getters.
 */
package com.cylara.mobiaudit.survey;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

/**
 * Lets the user pick an image, audio or video attachment. All three rows share clickListener,
 * which tells them apart by view id. configure must be called before the view is created; one
 * recreated by the system without it closes.
 */
public class AttachmentTypeDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Set only by configure and attached to every row; null here means configure never ran on this
	 * instance.
	 */
	View.OnClickListener clickListener;

	String firstLabel;
	String secondLabel;
	String thirdLabel;

	/**
	 * Read without a null check in onCreateView once clickListener is set, so configure must pass
	 * a non-null value.
	 */
	private CaptureAttachmentSettings attachmentSettings;

	
	/**
	 * Looks the key up in LocalizationManager; keys with and without the "R.string." prefix are
	 * both used below.
	 */
	private String getMyString(String s) {
		return LocalizationManager.getInstance().lookup(s);
	}
	
	/**
	 * The video label is found under the id videoView1 and cast to TextView, so the layout must
	 * give that id to a TextView.
	 */
	private void setupLayoutStrings(View view) {
		TextView textView = (TextView) view.findViewById(R.id.textView1);
		textView.setText(getMyString("filetype_image"));

		textView = (TextView) view.findViewById(R.id.textView2);
		textView.setText(getMyString("filetype_audio"));

		textView = (TextView) view.findViewById(R.id.videoView1);
		textView.setText(getMyString("filetype_video"));		
	}
	
	/**
	 * Only stores its arguments; nothing survives recreation, because onSaveInstanceState saves
	 * none of them.
	 */
	public void configure(View.OnClickListener postListener,
			DialogInterface.OnCancelListener cancelListener, final String firstLabel,
			final String secondLabel, final String thirdLabel,
			final CaptureAttachmentSettings attachmentSettings) {
		this.clickListener = postListener;
		this.firstLabel = firstLabel;
		this.secondLabel = secondLabel;
		this.thirdLabel = thirdLabel;
		this.attachmentSettings = attachmentSettings;
		
	}

	public String getThirdLabel() {
		return thirdLabel;
	}

	public String getSecondLabel() {
		return secondLabel;
	}

	public String getFirstLabel() {
		return firstLabel;
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Applies the app's locale setting before the dialog is built; onCreateView repeats it
		// before the strings are looked up.
		BaseApplication.getInstance().applyLocaleSetting();

		AppCompatDialog ad = new AppCompatDialog(
				getActivity(), R.style.MyDialogStyle);
		// The title view is hidden only if the dialog already has one at this point; otherwise
		// nothing changes.
		View view = ad.findViewById(R.id.title);
		if (view != null) {
			view.setVisibility(View.GONE); 
		}
		return ad;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		BaseApplication.getInstance().applyLocaleSetting();
		// Recreated by the system without configure: there is no listener or settings to show, so it closes.
		if (clickListener == null) {
			dismiss();
			return null;
		}
		
		setCancelable(true);
		View view = inflater.inflate(R.layout.file_chooser, container, false);

		setupLayoutStrings(view);
		
		final LinearLayout audioLayout = (LinearLayout) view
				.findViewById(R.id.audioLayout);
		audioLayout.setOnClickListener(clickListener);

		final LinearLayout imageLayout = (LinearLayout) view
				.findViewById(R.id.imageLayout);
		imageLayout.setOnClickListener(clickListener);

		final LinearLayout videoLayout = (LinearLayout) view
				.findViewById(R.id.videoLayout);
		videoLayout.setOnClickListener(clickListener);

		// Hide the attachment types that are not allowed.
		boolean showIt;
		// Each allowed type keeps its row visible. With no type allowed, all three rows are gone
		// and the dialog shows an empty chooser.
		showIt = attachmentSettings.isAllowAudio();
		if (!showIt) {
			audioLayout.setVisibility(View.GONE);
		}
		showIt = attachmentSettings.isAllowImage();
		if (!showIt) {
			imageLayout.setVisibility(View.GONE);
		}
		showIt = attachmentSettings.isAllowVideo();
		if (!showIt) {
			videoLayout.setVisibility(View.GONE);
		}

		// If only one type is of an attachment is allowed, go there immediately.
		final boolean hasAudio = attachmentSettings.isAllowAudio();
		final boolean hasImage = attachmentSettings.isAllowImage();
		final boolean hasVideo = attachmentSettings.isAllowVideo();

		// A fresh view with a copied row id is enough, since the listener tells rows apart by id.
		// Example: audio false, image true, video false matches only the second test, so the
		// listener gets imageLayout. With two or three types allowed, none of the tests match and
		// the user must tap.
		View moniker = new View(getActivity());
		if (hasAudio && !hasImage && !hasVideo) {
			moniker.setId(R.id.audioLayout);
			clickListener.onClick(moniker);

		}
		if (!hasAudio && hasImage && !hasVideo) {
			moniker.setId(R.id.imageLayout);
			clickListener.onClick(moniker);

		}
		if (!hasAudio && !hasImage && hasVideo) {
			moniker.setId(R.id.videoLayout);
			clickListener.onClick(moniker);
		}
		
		// Runs after any automatic forward, so the dialog is still titled and returned whatever
		// the listener did.
		getDialog().setTitle(getMyString("R.string.title_attachment_type"));
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
