/*
 * Shows a non-cancelable dialog that waits for a location fix meeting a required accuracy before a
 * timeout, then reports the outcome to the hosting activity. newInstance stores both limits in
 * fields and in the arguments bundle, and onCreateView restores them, inflates and sizes the
 * layout, and fills in the texts. onActivityCreated starts the countdown, and onResume registers a
 * listener with the application's geoBroker. Every location update refreshes the accuracy text,
 * and closeDialog runs when a fix is good enough or the timer ends. closeDialog stops the timer,
 * unregisters the listener, notifies the activity if it implements
 * LocationFixDialogClosedListenner and dismisses.
 */
package com.cylara.mobiaudit.dao.view;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.google.android.gms.location.LocationRequest;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GetAccurateLocationFixDialog extends DialogFragment {
	
	/**
	 * Formats a millisecond count as minutes and seconds; both users set UTC first, so a Date
	 * built from a duration prints as elapsed time, e.g. 90000 ms gives "01:30".
	 */
	SimpleDateFormat timeFormatter = new SimpleDateFormat("mm:ss", Locale.getDefault());
	
	/**
	 * Required accuracy in metres as reported by Location.getAccuracy(); a fix counts as accurate
	 * when its value is less than or equal to this.
	 */
	float accuracy;
	int timeoutSeonds;
	private CountDownTimer countDown;
	private TextView timeRemainingTextView;
	/**
	 * Latest non-null location received, not necessarily the most accurate, since each update
	 * overwrites it; this is what the activity receives on close.
	 */
	private Location bestLocation;
	private View view;
	private com.google.android.gms.maps.LocationSource.OnLocationChangedListener geoListener;
	
	/**
	 * Callback Interface to be implemented by Attaching Activities
	 * in order to recieve notifications upon finishing
	 */
	public interface LocationFixDialogClosedListenner{
		/**
		 * @param hasAccurateLocationFix whether the required accuracy was reached
		 * @param location the best location received, or null
		 */
		public void locationFixDialogClosed(boolean hasAccurateLocationFix, Location location);
	}
	
	/**
	 * Needs the view stored by onViewCreated. The %accuracy% placeholder gets the value
	 * right-aligned in six characters with no decimals, e.g. 12.4 becomes "    12", or "--" before
	 * any fix.
	 */
	private void bestLocationChanged(){
		String strCurrentAccuracyMessage;
		
		strCurrentAccuracyMessage = getMyString("ma_message_current_accuracy");
		if(bestLocation!=null)
			strCurrentAccuracyMessage = strCurrentAccuracyMessage.replace("%accuracy%", String.format("%6.0f", bestLocation.getAccuracy()));
		else
			strCurrentAccuracyMessage = strCurrentAccuracyMessage.replace("%accuracy%", "--");
		((TextView) view.findViewById(R.id.currentAccuracy)).setText(strCurrentAccuracyMessage);
	}
	
	/**
	 * Shared end point for the timer's onFinish and an accurate update; cancelling the timer first
	 * stops onFinish from running it again. On a timeout with a requirement of 10 and a last fix
	 * of 25, it reports false together with that location.
	 */
	private void closeDialog(){
		
		if(countDown!=null)
			countDown.cancel();
		boolean hasAccurateLocationFix = false;
		if(bestLocation!=null){
			if(bestLocation.getAccuracy()<=accuracy){
				hasAccurateLocationFix = true;
			}
		}
		
		Activity activity = getActivity();
		// Without an activity it returns before unregistering, notifying or dismissing.
		if(activity == null) return;
		((MobiAuditApplication)activity.getApplication()).geoBroker.setChangeListenerLocationFixDialog(null);
		
		if(getActivity() instanceof LocationFixDialogClosedListenner){
			((LocationFixDialogClosedListenner)getActivity()).locationFixDialogClosed(hasAccurateLocationFix, bestLocation);
		}
		
		// Allowing state loss lets a timer or location callback close the dialog even after the
		// activity has saved its state.
		dismissAllowingStateLoss();
	}
	
    private String getMyString(String key){
    	return LocalizationManager.getInstance().lookup(key);
    }
    
    /**
     * Synchronized because it is called both from the geoBroker listener and directly from
     * startTrackingLocation; a null location leaves the display and bestLocation unchanged.
     */
    private synchronized void locationUpdate(Location location){
    	if(location == null)
    		return;
    	bestLocation = location;
    	bestLocationChanged();
    	
    	if(bestLocation.getAccuracy()<=accuracy){
    		closeDialog();
    	}
    }

	/**
	 * An empty arguments Bundle is attached before the setters run, so the values land there too
	 * and onCreateView can restore them after recreation.
	 */
	public static GetAccurateLocationFixDialog newInstance(int accuracy, int timeoutSeconds){
		GetAccurateLocationFixDialog dialog = new GetAccurateLocationFixDialog();
		dialog.setArguments(new Bundle());
		dialog.setAccuracy(accuracy);
		dialog.setTimeoutSeonds(timeoutSeconds);
		return dialog;
	}
	
	private void setupLayoutStrings(View view){
		((TextView)view.findViewById(R.id.title)).setText(getMyString("ma_title_location_fix_dialog"));

		((TextView)view.findViewById(R.id.timeRemainingLabel)).setText(getMyString("ma_message_time_remaining"));
		
		timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		((TextView)view.findViewById(R.id.message)).setText(getMyString("ma_message_location_fix_dialog").replace("%timeout%", timeFormatter.format(new Date(timeoutSeonds*1000))));
	}
	
	/**
	 * Asks the shared geoBroker for updates every 1000 ms (500 ms at fastest) with no minimum
	 * displacement, then feeds in its current location at once, so a fix that already qualifies
	 * closes the dialog immediately.
	 */
	private void startTrackingLocation(){
		BaseApplication application = (MobiAuditApplication) getActivity().getApplication();
		LocationRequest lr = LocationRequest.create();
		lr.setPriority(100);
		lr.setInterval(1000L);
		lr.setFastestInterval(500L);
		lr.setSmallestDisplacement(0.0F);
		application.geoBroker.setmLocationRequest(lr);
		geoListener = new com.google.android.gms.maps.LocationSource.OnLocationChangedListener(){
			@Override
			public void onLocationChanged(Location location) {
				locationUpdate(location);
			}			
		};
		application.geoBroker.setChangeListenerLocationFixDialog(geoListener);
    	application.geoBroker.setInSurvey(true);
    	application.geoBroker.start();
    	locationUpdate(application.geoBroker.getCurrentLocationN());
	}

	public float getAccuracy() {
		return accuracy;
	}

	public int getTimeoutSeonds() {
		return timeoutSeonds;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		timeRemainingTextView = (TextView)view.findViewById(R.id.timeRemaining);
		
		bestLocationChanged();
		
		// Ticks every second, e.g. 65000 ms left shows " 01:05", and closes the dialog when the
		// timeout runs out.
		countDown = new CountDownTimer(timeoutSeonds*1000, 1000){

			@Override
			public void onTick(long millisUntilFinished) {
				timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				timeRemainingTextView.setText(" "+timeFormatter.format(new Date(millisUntilFinished)));
			}

			@Override
			public void onFinish() {
				closeDialog();
			}
			
		};
		countDown.start();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		BaseApplication.getInstance().applyLocaleSetting();
		AppCompatDialog dialog =  new AppCompatDialog(getActivity(),
				R.style.MyDialogNoTitleStyle);
		
		View titleView = dialog.findViewById(R.id.title);
		if(titleView != null){
			titleView.setVisibility(View.GONE);
		}
		return dialog;
				
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The current field values serve as defaults when a key is missing.
		if(getArguments()!=null){
			accuracy = getArguments().getFloat("accuracy", accuracy);
			timeoutSeonds = getArguments().getInt("timeoutSeonds", timeoutSeonds);
		}
		
		// Back and outside touches can't close it; only an accurate fix or the timeout ends it.
		setCancelable(false);
		
		View view = inflater.inflate(R.layout.location_fix_dialog, container, false);
		
		int maxWidth = this.getResources().getDimensionPixelSize(R.dimen.dialog_userguide_max_width);
		
		int screenWidth = getActivity().getWindow().getDecorView().getWidth();
		
		int proposedWidth = (int)((double)(screenWidth)*0.85);
		
		// 85% of the screen width, capped at the maximum dialog width
		int width = proposedWidth<=maxWidth ? proposedWidth : maxWidth;
		
		view.findViewById(R.id.root).setLayoutParams(new LinearLayout.LayoutParams(
				width,
				LinearLayout.LayoutParams.WRAP_CONTENT
				));
		
		setupLayoutStrings(view);
		
		((TextView)view.findViewById(R.id.requiredAccuracy)).setText(getMyString("ma_message_required_accuracy").replace("%accuracy%", String.format("%6.0f", accuracy)));
		
		return view;
	}

	@Override
	public void onDestroy() {
		if(countDown!=null)
			countDown.cancel();
		if(getActivity()!=null)
			((MobiAuditApplication)getActivity().getApplication()).geoBroker.setChangeListenerLocationFixDialog(null);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		
		super.onResume();
		
		// Runs on every resume, so the listener is registered again each time; onDestroy clears
		// it.
		startTrackingLocation();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Kept for bestLocationChanged and onActivityCreated, which look up their views through
		// it.
		this.view = view;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
		if(getArguments()!=null)
			getArguments().putFloat("accuracy", accuracy);
	}

	public void setTimeoutSeonds(int timeoutSeonds) {
		this.timeoutSeonds = timeoutSeonds;
		if(getArguments()!=null)
			getArguments().putInt("timeoutSeonds", timeoutSeonds);
	}
	
}
