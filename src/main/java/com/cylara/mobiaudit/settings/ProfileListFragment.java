/*
 * Lists the profiles held by the ProfileManager singleton, one row per profile showing its
 * username, short URL, a status image and an active switch. Tapping a row or the add button hands
 * off to the host activity, which must be a MobiAudit. Flipping a switch toggles the profile's
 * active flag, unless a sync is running; in that case a warning dialog appears and the list is
 * redrawn. onCreateView registers the fragment as the ProfileManager listener, and
 * onProfilesChanged refreshes the adapter on the UI thread. All visible text comes from
 * LocalizationManager, looked up with keys written as literal strings.
 */
package com.cylara.mobiaudit.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.NEWmobiAudit.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.ErrorCoded;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.common.MessageDialogFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.opportunities.OpportunitiesManager;
import com.cylara.mobiaudit.sync.SyncManager;

public class ProfileListFragment extends ListFragment implements ProfileManager.ProfileListener,ErrorCoded,Labeled
{
	/**
	 * Must run after the menu is inflated, because findItem returns null for an item the menu does
	 * not yet hold.
	 */
	private void updateMenuTitles(Menu menu)
	{
		menu.findItem(R.id.menu_add_profile).setTitle(getMyString("R.string.button_add_profile"));
	}

	/**
	 * Works only on switches prepared by the adapter's getView, which stores the row's Profile and
	 * status ImageView in the button tags. The image and toast follow the profile returned by
	 * ProfileManager after the toggle, not the tagged copy.
	 */
	private void toggleProfileActive(CompoundButton button)
	{
		Profile item = (Profile) button.getTag(R.id.keyProfileListItem);
		ImageView statusImage = (ImageView) button.getTag(R.id.keyProfileListStatusImage);

		ProfileManager pm = ProfileManager.getInstance();
		Profile profileItem = pm.toggleProfileActive(item.getId());

		String status;
		if (profileItem.getActive())
		{
			statusImage.setImageResource(R.drawable.profile_active);
			status = "R.string.profile_activated";
		}
		else
		{
			statusImage.setImageResource(R.drawable.profile_deactived);
			// Deactivating a profile also clears its entries in OpportunitiesManager; activating
			// it does not restore them.
			OpportunitiesManager.getInstance().clearProfile(profileItem.getId());
			status = "R.string.profile_deactivated";
		}
		showToast(getMyString(status));
	}

	private void showToast(String text)
	{
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
		return;
	}

	/**
	 * Keys are plain strings such as "R.string.title_profiles", not resource ids, and are resolved
	 * by LocalizationManager.
	 */
	private String getMyString(String id)
	{
		return LocalizationManager.getInstance().lookup(id);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// The row position is used directly as a ProfileManager index, the same index the adapter
		// used to draw that row.
		MobiAudit mobiaudit = (MobiAudit) getActivity();
		mobiaudit.openProfile(ProfileManager.getInstance().getProfileAt(position).getId());
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public String getLabel()
	{
		return getMyString("R.string.title_profiles");
	}

	@Override
	public int getCode()
	{
		return 31;
	}

	
	/**
	 * ProfileManager calls this after onCreateView registers the fragment. It does nothing while
	 * the fragment has no activity, and otherwise posts the refresh so the adapter is notified on
	 * the UI thread.
	 */
	@Override
	public void onProfilesChanged()
	{
		Activity activity = getActivity();
		if(activity!=null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					ListAdapter adapter = getListAdapter();
					BaseAdapter baseadapter = (BaseAdapter)adapter;
					baseadapter.notifyDataSetChanged();	
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.profile_list_fragment, menu);

		MenuItem addProfile = menu.findItem(R.id.menu_add_profile);
		// The add item is inflated but hidden, so the floating button is the visible way to add a
		// profile. onOptionsItemSelected still handles the item.
		addProfile.setVisible(false);

		updateMenuTitles(menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState)
	{
		// Runs before anything is inflated in this method.
		BaseApplication.getInstance().applyLocaleSetting();
		
		// Without this, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.settings_profiles_list, null);

		final ProfileManager profileManager = ProfileManager.getInstance();
		profileManager.setListener(this);

		// The adapter keeps no list of its own. Count and items are read from ProfileManager on
		// every call, so a redraw always shows the manager's current state.
		BaseAdapter adapter = new BaseAdapter()
		{
			LayoutInflater layoutInflator = (LayoutInflater) getActivity()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			@Override
			public int getCount()
			{
				return profileManager.getProfileCount();
			}

			@Override
			public Object getItem(int position)
			{
				return profileManager.getProfileAt(position);
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				String url;
				// A new row is inflated on every call and convertView is ignored. As a result, the
				// setChecked calls below always run before this view has a checked-change
				// listener, and the initial state never triggers a toggle.
				View view = layoutInflator.inflate(R.layout.settings_profiles_list_row, null);
				Profile profile = profileManager.getProfileAt(position);
				url = profile.getUrlShort();

				((TextView) view.findViewById(R.id.profileListTitle)).setText(profile.getUsername());
				((TextView) view.findViewById(R.id.profileListSubTitle)).setText(url);
				ImageView imageView = (ImageView) view.findViewById(R.id.profileListImage);

				SwitchCompat activeSwitch = (SwitchCompat) view.findViewById(R.id.status_switch);
				if (profile.getActive())
				{
					imageView.setImageResource(R.drawable.profile_active);
					activeSwitch.setChecked(true);
				}
				else
				{
					imageView.setImageResource(R.drawable.profile_deactived);
					activeSwitch.setChecked(false);
				}

				// when showing tour, disallow this
				if( BaseApplication.isTourShown() )
				{
					activeSwitch.setEnabled(false);
				}
				
				// These tags are how toggleProfileActive finds the profile and image without
				// knowing the row position.
				activeSwitch.setTag(R.id.keyProfileListItem, profile);
				activeSwitch.setTag(R.id.keyProfileListStatusImage, imageView);
				activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton aButtonView, boolean isChecked)
					{
						// While a sync runs, the toggle is refused. notifyDataSetChanged rebuilds
						// the rows from ProfileManager's unchanged state, so the switch the user
						// flipped goes back to its stored position.
						if (SyncManager.getInstance().running)
						{
							MessageDialogFragment dialog = MessageDialogFragment.newInstance();
							dialog.setTitle(getMyString("R.string.title_warning"));
							dialog.setMessage(getMyString("R.string.message_error_syncing"));
							dialog.setOkText(getMyString("R.string.button_ok"));

							FragmentManager fm = getActivity().getSupportFragmentManager();
							dialog.show(fm, "SYNCING_WARNING");

							notifyDataSetChanged();
							return;
						}
						toggleProfileActive(aButtonView);
					}
				});

				return view;
			}
		};// end baseadapter
		setListAdapter(adapter);

		final FloatingActionButton addProfileButton = (FloatingActionButton) view.findViewById(R.id.add_profile_button);
		addProfileButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MobiAudit activity = (MobiAudit) getActivity();
				activity.openAddProfile();
			}
		});
		
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_add_profile)
		{
			MobiAudit mobiaudit = (MobiAudit) getActivity();
			mobiaudit.openAddProfile();
			// Both branches return the superclass result, so handling the add item does not mark
			// the event as consumed here.
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}
}
