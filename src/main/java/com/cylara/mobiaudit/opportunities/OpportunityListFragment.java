/*
 * Shows the opportunity rows held by OpportunitiesManager as a list and sends taps to the summary
 * screen or to ApplyActivity. The inner adapter binds each MailboxRow to text and logo views and
 * asks the manager to load logos it does not have yet. The manager reports back through
 * onImageLoaded, which redraws the list, but only while this fragment is registered as its
 * listener, between onResume and onPause. A successful apply comes back through onActivityResult,
 * which marks the static selectedRow as applied and refreshes the adapter.
 */
package com.cylara.mobiaudit.opportunities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.ErrorCoded;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.files.DateFormats;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.util.view.EmptyImageGetter;

import java.util.ArrayList;
import java.util.Date;

public class OpportunityListFragment extends ListFragment implements ErrorCoded, OpportunitiesManager.OpportunityListener, View.OnClickListener, Labeled {
	
	/**
	 * Binds MailboxRow entries to list item views; a position indexes straight into rows, so
	 * getItemId simply returns the position.
	 */
	class OpportunityListAdapter extends BaseAdapter {
		
		private final EmptyImageGetter viewHelper = new EmptyImageGetter();
		ArrayList<MailboxRow> rows;
		LayoutInflater inflater;
		OpportunitiesManager dataManager;
		OpportunityListFragment fragment;
		/**
		 * Placeholder shown in the logo slot while a row's logo is still being fetched.
		 */
		private Drawable loadingDrawable;
		
		public OpportunityListAdapter(ArrayList<MailboxRow> rows, LayoutInflater inflater, OpportunitiesManager dataManager, OpportunityListFragment fragment) {
			this.rows = rows;
			this.inflater = inflater;
			this.dataManager = dataManager;
			this.fragment = fragment; 
			
			loadingDrawable = fragment.getResources().getDrawable(
					R.drawable.oo_loading);			
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new item view is inflated on every call, and each one carries its row and the
			// action "summary" as tags so the shared onClick in the fragment can tell which row
			// was tapped.
			convertView = inflater.inflate(R.layout.opportunities_list_item, null);
			convertView.setClickable(true);
			convertView.setOnClickListener(fragment);
			MailboxRow row = rows.get(position);
			
			
			convertView.setTag(R.id.keyAction, "summary");
			convertView.setTag(R.id.keyItem, row);
			
			
			TextView titleTv = (TextView) convertView.findViewById(R.id.title);
			TextView surveyNameTv = (TextView) convertView.findViewById(R.id.surveyName);
			TextView locationTv = (TextView) convertView.findViewById(R.id.location);
			TextView distanceTv = (TextView) convertView.findViewById(R.id.distance);
			TextView dueDateTv = (TextView) convertView.findViewById(R.id.duedate);
			TextView payTv = (TextView) convertView.findViewById(R.id.pay);
			TextView profileTv = (TextView) convertView
					.findViewById(R.id.profile);
			ImageView logo = (ImageView) convertView.findViewById(R.id.locationLogo);		
			
			
			
			// Each optional text field is hidden with GONE when its value is null or empty, so the
			// item collapses instead of showing a blank line.
			String titleStr = row.getTitle();
			if (titleStr == null || "".equals(titleStr)) {
				titleTv.setVisibility(View.GONE);
			} else {
				titleTv.setVisibility(View.VISIBLE);
				// Title and location name may hold HTML markup; the EmptyImageGetter is passed as
				// the image getter for any img tags in it.
				titleTv.setText(Html.fromHtml(titleStr, viewHelper, null));
			}
			
			
			String surveyNameStr = row.getLocationName();
			if (surveyNameStr == null || "".equals(surveyNameStr)) {
				surveyNameTv.setVisibility(View.GONE);
			} else {
                surveyNameTv.setVisibility(View.VISIBLE);
                surveyNameTv.setText(Html.fromHtml( surveyNameStr, viewHelper, null ) );
			}

			String locationStr = row.getLocationCity();
			if (locationStr==null || "".equals(locationStr)) {
				locationTv.setVisibility(View.GONE);
			} else {
				locationTv.setVisibility(View.VISIBLE);
				locationTv.setText(locationStr);
			}
			
			Double distance = row.getDistanceInMilesDouble();
			if (distance==null) {
				distanceTv.setVisibility(View.GONE);
			} else {
				distanceTv.setVisibility(View.VISIBLE);		
				String distString = "";
				boolean isMiles = true;
				// The distance is held in miles and converted only when the unit is exactly "km";
				// for example 10 miles becomes 16.09344 and is shown as "16.09" with the km label,
				// while any other or null unit keeps miles.
				if ("km".equals(row.getDistanceUnit())) {
					isMiles = false;
				}
				String distanceUnitString = getMyString(isMiles
						? "ma_miles_short"
						: "ma_km_short");
				if (!isMiles) {
					distance = distance * 1.609344d;
				}
				distString = String.format("%1$.2f", distance);
				distanceTv.setText(getMyString("R.string.oppos_distance") + " " + distString + " " + distanceUnitString);
			}
			
			// The profile line is always filled, so every row must carry a profile.
			profileTv.setText(row.getProfile().getProfileStringInbox());
			
			
			// The local due date string is parsed by DateFormats and formatted again for display
			// after the localized label.
			Date dueDate = DateFormats.parseDate(row.getDueDateLocal());
			String dueDateStr = getMyString("R.string.oppos_due_date") + " " + DateFormats.formatDate(dueDate); 
			dueDateTv.setText(dueDateStr);
			
			// The pay line appears only when the row allows the pay rate to be shown, as label,
			// rate and currency.
			if (row.isShowAuditorPayRate()) {
				payTv.setVisibility(View.VISIBLE);
				String payRate = row.getPayRate();
				String payStr = getMyString("R.string.oppos_pay") + " " + payRate + " " + row.getCurrency();
				payTv.setText(payStr);
			} else {
				payTv.setVisibility(View.GONE);
			}
			
			
			boolean showLoader = false;
			
			// A null, empty or whitespace-only logo value counts as no logo and gets the no-image
			// picture on its own background colour.
			if ( row.getLocationLogo() != null && !row.getLocationLogo().trim().equals("")) {
	            Drawable logoDrawable = dataManager.getLogoDrawable(row);
	            // When the manager has no drawable for the row yet, the placeholder is shown and a
	            // load is started; onImageLoaded later rebuilds the visible items so this row is
	            // bound again with the real logo.
	            if (logoDrawable == null) {
	                logoDrawable = loadingDrawable;
	                dataManager.loadLogo(row);
	                showLoader = true;
	            }
	            
	            logo.setBackgroundColor(BaseApplication.getAppContext().getResources().getColor(R.color.transparent_color) );
	            
	            logo.setImageDrawable(logoDrawable);
				
				// The scale type comes from the logo's aspect ratio: 100x100 gives 1.0, inside the
				// range 0.5 to 1.78, so CENTER_CROP fills the slot; 300x100 gives 3.0 and uses
				// FIT_CENTER so the whole logo stays visible. The early return keeps the CENTER
				// below from overriding this.
				if ( showLoader == false ) {
					double ratio = (double) logoDrawable.getIntrinsicWidth() / (double) logoDrawable.getIntrinsicHeight();
					
					if ( ratio > 0.5 && ratio < (16.0 / 9.0) ) {        // this ratio range can cut the logoDrawable
						logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
					} else {
						logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}
					
					return convertView;
				}		
			} else {
			    
			    logo.setBackgroundColor(BaseApplication.getAppContext().getResources().getColor(R.color.noimage_bg_color) );
			    logo.setImageDrawable(BaseApplication.getAppContext().getResources().getDrawable(R.drawable.noimage_new));		    
			}
			
			// Reached only for the loading placeholder and the no-image picture, both drawn at
			// their own size in the middle.
			logo.setScaleType(ImageView.ScaleType.CENTER);
			
			return convertView;
		}
		
	}
	
	/**
	 * Text is looked up by its key string through LocalizationManager rather than through Android
	 * resources.
	 */
	private String getMyString(String string) {
		return LocalizationManager.getInstance().lookup(string);
	}

	private void setupLayoutStrings(View view) {
		TextView tv = (TextView) view.findViewById(android.R.id.empty);
		tv.setText(getMyString("R.string.message_opportunity_list_empty"));
	}
	
	/**
	 * Row whose apply flow is running; onClick sets it before starting ApplyActivity and
	 * onActivityResult reads it back. Being static, it is shared by every instance of this
	 * fragment.
	 */
	public static MailboxRow selectedRow;
	
	@Override
	public void onProfileUpdated(Profile profile) {
		//Do absolutely nothing
	}
	
	/**
	 * Only a successful load redraws; invalidateViews rebuilds the visible items, so getView asks
	 * the manager for each logo again.
	 */
	@Override
	public void onImageLoaded(String url, Boolean success) {
		if (success) {
			getListView().invalidateViews();	
			
		}
	}
	
	@Override
	public void onProfileCleared(String profileId) {
		//Do absolutely nothing
	}
	
	@Override
	public String getLabel() {
		return getMyString("R.string.title_open_opportunities");
		}
	
	@Override
	public int getCode() {
		return 21;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 34449 is the request code used to start ApplyActivity; the result counts as a success
		// only when EXTRAKEY_SUCCESS is present and true.
		if (requestCode == 34449 && data != null) {
			if (data.hasExtra("EXTRAKEY_SUCCESS")) {
				final MobiAudit mainActivity = (MobiAudit) getActivity();
				if (data.getBooleanExtra("EXTRAKEY_SUCCESS", false)) {
					
					selectedRow.setApplyed(true);
					
					((OpportunityListAdapter)getListAdapter()).notifyDataSetChanged();
					
					Toast.makeText(
						mainActivity, 
						getMyString("R.string.oppo_apply_success_toast"),
						Toast.LENGTH_SHORT
					).show();
				}
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		// Item views carry their action and row as tags: "summary" opens the summary through the
		// host activity, "apply" starts ApplyActivity for a result, and any other action does
		// nothing.
		String action= (String) view.getTag(R.id.keyAction);
		MailboxRow row = (MailboxRow) view.getTag(R.id.keyItem);
		
		if ("summary".equals(action)) {
			MobiAudit mobiAuditActivity = (MobiAudit) getActivity();
			mobiAuditActivity.showOpportunitySummary(row);
		} else if ("apply".equals(action)) {
			selectedRow = row;
			Intent intent = new Intent(getActivity(), ApplyActivity.class);
			intent.putExtra("EXTRAKEY_INSTANCE_ID", row.getSurveyInstanceId());
			intent.putExtra("EXTRAKEY_PROFILE_ID", row.getProfileId());
			startActivityForResult(intent, 34449);
		}
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The locale is applied before any view is inflated or any string is looked up.
		BaseApplication.getInstance().applyLocaleSetting();
		
	    OpportunitiesManager dataManager = OpportunitiesManager.getInstance();
	    ArrayList<MailboxRow> r = dataManager.getRows();
	    
		// The adapter is set before the layout exists; ListFragment attaches it to its list view
		// once the view has been created.
		setListAdapter(new OpportunityListAdapter(r, inflater, dataManager, this));
		
		View v = inflater.inflate(R.layout.opportunities_list, container, false);
		setupLayoutStrings(v);
		
		
		BaseApplication.getInstance().geoBroker.getCurrentLocationN();
		
		return v;
	}

	@Override
	public void onPause() {
		// The listener is cleared while the fragment is paused so image callbacks do not try to
		// redraw a list that is off screen; onResume sets it again.
		OpportunitiesManager.getInstance().setListener(null);
		super.onPause();
	}

	@Override
	public void onResume() {
		OpportunitiesManager.getInstance().setListener(this);
		super.onResume();
	}
	
}
