/*
 * Lists the active profiles. Tapping a row opens a screen for that profile, chosen by the
 * NAV_ITEM_PARAM argument: 9 for pay, 10 for applications, 12 for referrals, 13 for the profile,
 * and certifications when the argument is absent. getLabel uses the same argument to pick the
 * title. The fragment registers with ProfileManager, so profile changes reload the cached list and
 * refresh the adapter on the UI thread.
 */
package com.cylara.mobiaudit.notices.certifications;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.ErrorCoded;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.ProfileManager.ProfileListener;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

import java.util.ArrayList;

public class CertificationsFragment extends ListFragment
		implements ProfileListener, ErrorCoded, Labeled {

	private static final String TAG = CertificationsFragment.class.toString();

	private ArrayList<Profile> profiles;

	private String getMyString(String key) {
		return LocalizationManager.getInstance().lookup( key );
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// make the current profile the one they clicked
		MobiAudit activity = (MobiAudit) getActivity();
		// The position indexes the same cached list that the adapter's getCount and getView use.
		Profile selectedProfile = profiles.get(position);
		
		Bundle arguments = getArguments();
		// If the argument is present with any other value, no screen is opened.
		if (arguments != null && arguments.containsKey("NAV_ITEM_PARAM")) {
			// These checks are separate ifs, but a single value can match at most one of them.
			if (9 == arguments.getInt("NAV_ITEM_PARAM")) {
				activity.showMyPay(selectedProfile);
			}
			if (10 == arguments.getInt("NAV_ITEM_PARAM")) {
				activity.showMyApplications(selectedProfile);
			}
			if (12 == arguments.getInt("NAV_ITEM_PARAM")) {
				activity.showGetReferred(selectedProfile);
			}
			if (13 == arguments.getInt("NAV_ITEM_PARAM")) {
				activity.showMyProfile(selectedProfile);
			}
		} else {
			activity.showCertifications(selectedProfile);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public String getLabel() {
		String label = getMyString( "title_certifications" );
		Bundle arguments = getArguments();
		if (arguments != null && arguments.containsKey("NAV_ITEM_PARAM")) {
			if ( 9 == arguments.getInt("NAV_ITEM_PARAM") ) {
				label = getMyString( "title_my_pay" );
			} else if ( 13 == arguments.getInt("NAV_ITEM_PARAM") ) {
				label = getMyString( "title_my_profile" );
			} else if ( 10 == arguments.getInt("NAV_ITEM_PARAM") ) {
				label = getMyString( "ma_title_my_applications" );
			} else if ( 12 == arguments.getInt("NAV_ITEM_PARAM") ) {
				// Value 12 takes the app name from resources rather than from a localization
				// lookup.
				label = getString(R.string.app_name);
			}
		}
		return label;
	}

	@Override
	public int getCode() {
		return 31;
	}

	// ********** ProfileListener methods ********** 
	@Override
	public void onProfilesChanged() {
		Activity activity = getActivity();
		// When the fragment is detached, the activity is null and the refresh is skipped.
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// find profiles
					ProfileManager manager = ProfileManager.getInstance();
					// The list is replaced before notifying, so getCount and getView see the new
					// profiles.
					profiles = manager.getActiveProfiles();
					// update display
					((BaseAdapter) getListAdapter()).notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		BaseApplication.getInstance().applyLocaleSetting();

		// Menus are specific to this fragment
		setHasOptionsMenu(true);

		// inflate the list
		View certificationlist = LayoutInflater.from(getActivity()).inflate(R.layout.certifications_profiles_list, null);
		// register for profile change events
		final ProfileManager profileManager = ProfileManager.getInstance();
		// Registering here makes onProfilesChanged refresh this list.
		profileManager.setListener( this );

		// find profiles
		profiles = profileManager.getActiveProfiles();

		// create adapter
		BaseAdapter adapter = new BaseAdapter() {
			LayoutInflater myInflater;
			{
				// The initializer runs when the adapter is created, so the fragment must already
				// be attached to an activity.
				myInflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			}
			
			@Override
			public int getCount() {
				return profiles.size();
			}
			
			@Override
			public Object getItem(int index) {
				// This reads the manager's current list, while getCount and getView read the
				// cached profiles field.
				return profileManager.getActiveProfiles().get(index);
			}
			
			@Override
			public long getItemId(int index) {
				return index;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new row is inflated on every call; convertView is not reused.
				View view = myInflater.inflate(R.layout.certifications_profiles_list_row, null);
				Profile profile = profiles.get(position);
				String url = profile.getUrlShort();
				// title is the user
				TextView titleView = (TextView) view.findViewById(R.id.profileListTitle);
				titleView.setText(profile.getUsername());
				// subtitle is the site
				TextView subtitleView = (TextView) view.findViewById(R.id.profileListSubTitle);
				subtitleView.setText(url);
				return view;
			}
		};

    setListAdapter(adapter);
		return certificationlist;
	}
}
