/*
 * Checks a user-typed file name for a leading space or any of ten forbidden characters.
 * validateFilename throws InvalidFilenameException and marks an error as pending. A later call to
 * showPendingError shows the localized error dialog once and clears the mark, so the throw and the
 * dialog can happen at different points.
 */
package com.cylara.mobiaudit.survey;

import androidx.appcompat.app.AppCompatActivity;

import com.cylara.mobiaudit.common.MessageDialogFragment;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

public class FilenameValidator {

	private final AppCompatActivity activity;
	/**
	 * Set by a failed validateFilename and cleared by showPendingError, so each failure shows at
	 * most one dialog.
	 */
	private boolean errorPending; 
	
	public FilenameValidator(AppCompatActivity activity) {
		this.activity = activity;
	}
	
	private String getLocalizedString(String id) {
		return LocalizationManager.getInstance().lookup(id);
	}

	/**
	 * Shown through the activity's support fragment manager under the tag "InvalidFilename".
	 */
	private void showInvalidFilenameDialog() {
		final String title = getLocalizedString("R.string.title_error");
		final String msg = getLocalizedString("ma_attachment_invalid_filename");
		final String buttonTxt = getLocalizedString("ma_button_ok");
		final MessageDialogFragment dialog = MessageDialogFragment.newInstance();

		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.setOkText(buttonTxt);

		dialog.show(activity.getSupportFragmentManager(), "InvalidFilename");
	}
	
	/**
	 * Null gives false. Examples: "a:b" and " x" give true; "my file" gives false, because only a
	 * leading space counts.
	 */
	public static boolean isInvalidFilename(final String userFilename) {
		// Characters that are not allowed in a file name
		if (userFilename != null && (userFilename.startsWith(" ")
				|| userFilename.contains("\\")
				|| userFilename.contains("/")
				|| userFilename.contains(":")
				|| userFilename.contains("?")
				|| userFilename.contains("'")
				|| userFilename.contains("\"")
				|| userFilename.contains("<")
				|| userFilename.contains(">")
				|| userFilename.contains("|")
				|| userFilename.contains("*"))) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing unless a failed validation came first, so calling it repeatedly is harmless.
	 */
	public void showPendingError() {
		if (errorPending) {
			errorPending = false;
			showInvalidFilenameDialog();
		}
	}
	
	public void validateFilename(String userFilename) {
		if (isInvalidFilename(userFilename)) {
			errorPending = true;
			throw new InvalidFilenameException();
		}
	}
}
