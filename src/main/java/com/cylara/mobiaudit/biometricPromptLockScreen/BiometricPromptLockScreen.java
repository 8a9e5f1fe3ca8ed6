/*
 * Locks an activity behind a biometric or device-credential prompt when it resumes while a profile
 * is stored and more than five seconds have passed since the last unlocked pause. The constructor
 * registers the object as a lifecycle observer. On resume, checkLockOnResume decides whether to
 * lock, and lockAndPrompt sets locked, puts up a white cover dialog and starts the prompt. Success
 * clears locked, restarts the grace clock and dismisses the cover. An error either retries after a
 * second, clears the lock, or shows a blocking dialog whose confirm finishes the activity. The
 * last pause time is static, so every instance of this helper shares one grace period.
 */
package com.cylara.mobiaudit.biometricPromptLockScreen;

import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import androidx.biometric.BiometricPrompt;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.common.ConfirmDialogFragment;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

import java.util.Date;
import java.util.concurrent.Executor;

/**
 * This is a helper class that adds a biometric prompt lock screen functionality to an activity in
 * the app. It requires an AppCompatActivity or a subclass of it.
 */

public class BiometricPromptLockScreen implements LifecycleObserver, ConfirmDialogFragment.ConfirmListener {
    /**
     * reattachBlockDialog uses this tag to find the dialog after the activity is recreated, and
     * onConfirm uses it to recognise the dialog.
     */
    private static final String FRAGMENT_TAG_CONFIRM_APP_BLOCK = "FRAGMENT_TAG_CONFIRM_APP_BLOCK";
    private static final String FRAGMENT_TAG_COVER = "FRAGMENT_TAG_COVER";
    /**
     * Five seconds in milliseconds; isGracePeriodExpired compares the time since the last pause
     * against it.
     */
    public static final int GRACE_PERIOD_MILLIS = 5 * 1000;

    /**
     * Static, so every instance shares it. It is null until the first unlocked pause or successful
     * unlock, and a null value counts as an expired grace period.
     */
    private static Date lastPauseTime;
    private final AppCompatActivity activity;
    private BiometricPrompt prompt;
    private BiometricPrompt.PromptInfo promptInfo;
    /**
     * Stops a second cover and prompt from stacking while one lock is showing. It is cleared on
     * success, by an error that arrives while the activity is not resumed, or by an error that
     * is not retried.
     */
    private boolean locked;

    public BiometricPromptLockScreen(AppCompatActivity activity) {
        this.activity = activity;
        // Observers added after the activity has started receive the missed lifecycle events up to
        // the current state, so onCreate and onResume still run for a late registration.
        activity.getLifecycle().addObserver(this);
    }

    private String localize(String key) {
        return LocalizationManager.getInstance().lookup(key);
    }

    private void showBlockedDialog() {
        String message = localize("ma_bioprompt_lock_blocked_message");
        String buttonCaption = localize("ma_bioprompt_lock_blocked_confirm_button");
        ConfirmDialogFragment alert = ConfirmDialogFragment.newInstance(localize("R.string.title_error"), message, buttonCaption, null);
        alert.setListener(this);
        // The listener is set before the dialog is shown; after recreation, reattachBlockDialog
        // sets it again on the restored fragment.
        alert.show(activity.getSupportFragmentManager(), FRAGMENT_TAG_CONFIRM_APP_BLOCK);
    }

    private void log(String msg) {
        // Logging is disabled.
    }

    /**
     * Returns false only when the last pause was 1 to 5000 ms ago. For example, a pause 3000 ms
     * ago skips the lock, while 6000 ms ago, no recorded pause, or a gap of zero or below (the
     * clock moved back) all count as expired.
     */
    private static boolean isGracePeriodExpired() {
        long now = new Date().getTime();
        if (lastPauseTime != null) {
            long paused = now - lastPauseTime.getTime();
            if (paused > 0 && paused <= GRACE_PERIOD_MILLIS) {
                return false;
            }
        }
        return true;
    }

    private void hideCover() {
        log("Cover: hideCover called.");
        Fragment coverFragment = activity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_COVER);
        // dismissAllowingStateLoss lets the cover close even when the callback arrives after the
        // activity state has been saved.
        if (coverFragment != null) {
            log("Cover: Hiding cover.");
            ((CoverDialogFragment) coverFragment).dismissAllowingStateLoss();
        }
    }

    private boolean needsAuthentication() {
        int profileCount = ProfileManager.getInstance().getProfiles().size();
        // Locks while a profile (and with it survey data) is stored on the device.
        return profileCount > 0;
    }

    private void lockAndPrompt() {
        // locked is set before anything is shown, so a resume during the prompt does not start a
        // second lock.
        locked = true;
        // The cover goes up before the prompt, so the activity content stays hidden for as long as
        // the prompt is open or retrying.
        showCover();
        showPrompt();
    }

    private void checkLockOnResume() {
        // All three must hold: a stored profile, an expired grace period, and no lock already
        // pending.
        if (needsAuthentication() && isGracePeriodExpired() && !locked) {
            lockAndPrompt();
        }
    }

    private void showCover() {
        String msg = "Cover: ";
        // When the fragment manager has restored a cover after recreation, it is reused rather
        // than stacked.
        if (activity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_COVER) == null) {
            new CoverDialogFragment().show(activity.getSupportFragmentManager(), FRAGMENT_TAG_COVER);
            msg += "Showing new cover.";
        } else {
            msg += "Cover found, not showing.";
        }
        log(msg);
    }

    private void showPrompt() {
        log("Prompt: showPrompt called.");
        // The main executor delivers the callbacks on the UI thread, where the fragments and
        // toasts they touch must be used.
        Executor executor = ContextCompat.getMainExecutor(activity);
        // Each call builds a new prompt and replaces the field; the retry paths all come back
        // through here.
        prompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                log("Prompt: onAuthenticationFailed");
                // A rejected attempt starts a fresh prompt while locked and the cover stay in
                // place.
                showPrompt();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                log("Prompt: onAuthenticationError " + errorCode + " " + errString);
                // Codes 10 and 5 are handled the same way. If the activity is resumed, the prompt
                // is retried after 1000 ms; otherwise locked is cleared so that the next resume's
                // check prompts again.
                if (errorCode == 10) {
                    if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        log("Prompt: is resumed, showing again");
                        // Schedule another prompt after a second.
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showPrompt();
                            }
                        }, 1000);
                    } else {
                        log("Prompt: not resumed, yet, clearing locked");
                        locked = false;
                    }
                } else if (errorCode == 5) {
                    if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        log("Prompt: is resumed, showing again");
                        // Schedule another prompt after a second.
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showPrompt();
                            }
                        }, 1000);
                    } else {
                        log("Prompt: not resumed, yet, clearing locked");
                        locked = false;
                    }
                } else {
                    // Code 14 shows the blocking dialog, whose confirm finishes the activity. Any
                    // other code shows the message and clears locked so the next resume prompts again.
                    if (errorCode == 14) {
                        // locked stays set and the cover stays up, so the activity remains
                        // unusable until the dialog finishes it.
                        showBlockedDialog();
                    } else {
                        Toast.makeText(activity, errString, Toast.LENGTH_LONG).show();
                        locked = false;
                    }
                }
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                log("Prompt: onAuthenticationSucceeded");
                onPromptSucceeded();
            }
        });
        String title = localize("ma_bioprompt_lock_title");
        // Replaces the %app_name% placeholder in the localized text with the app's name.
        title = title.replace("%app_name%", activity.getString(R.string.app_name));
        String subtitle = localize("ma_bioprompt_lock_subtitle");
        subtitle = subtitle.replace("%app_name%", activity.getString(R.string.app_name));
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
        builder.setTitle(title);
        builder.setSubtitle(subtitle);
        // No confirm tap is needed after a passive biometric match.
        builder.setConfirmationRequired(false);
        // Device credentials are allowed as a fallback, so no negative button is set; the library
        // rejects a negative button in that mode.
        builder.setDeviceCredentialAllowed(true);
        promptInfo = builder.build();
        prompt.authenticate(promptInfo);
    }

    private void onPromptSucceeded() {
        locked = false;
        // Success counts as a pause, so a resume within five seconds of unlocking does not prompt
        // again.
        lastPauseTime = new Date();
        hideCover();
    }

    private void reattachBlockDialog() {
        // Runs on ON_CREATE, so a block dialog restored after recreation still finishes the
        // activity when confirmed.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CONFIRM_APP_BLOCK);
        if (fragment != null) {
            ((ConfirmDialogFragment) fragment).setListener(this);
        }
    }

    // ConfirmListener

    @Override
    public void onConfirm(ConfirmDialogFragment dialog) {
        // Only the block dialog's confirm closes the activity; other dialogs that use this
        // listener are ignored.
        if (FRAGMENT_TAG_CONFIRM_APP_BLOCK.equals(dialog.getTag())) {
            activity.finish();
        }
    }

    @Override
    public void onCancel2(ConfirmDialogFragment dialog) {
        // Do nothing
    }

    // LifeCycle

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        reattachBlockDialog();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        // The pause time is only recorded while unlocked and uncovered, so the grace period starts from the last unlocked pause.
        log("Lifecycle: onResume, locked is " + locked);
        // A cover that is still showing means the lock is not over, so the pause time is left
        // unchanged.
        if (!locked && activity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_COVER) == null) {
            lastPauseTime = new Date();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        log("Lifecycle: onResume");
        checkLockOnResume();
    }
}
