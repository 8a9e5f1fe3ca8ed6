/*
 * Keeps the app's stored user profiles in a process-wide singleton. Each profile is held both in
 * an ordered list and in a map keyed by its ID, and the map is persisted as JSON in the private
 * "profiles" file, wrapped by SecureFileStore when the application is encrypted. loadProfiles must
 * run before lookups return anything; it reads that file once, or migrates the older
 * multipleProfiles.txt when the file is absent. Most changes go through saveProfiles, which
 * rewrites the whole file and then calls the single listener. Adding, removing and toggling
 * profiles also update InboxManager, and syncProfiles reconciles non-MAJ profiles against a remote
 * MspEntry list.
 */
package com.cylara.mobiaudit.model;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.files.AppFiles;
import com.cylara.mobiaudit.files.PathValidator;
import com.cylara.mobiaudit.files.SecureFileStore;
import com.cylara.mobiaudit.files.StringUtils;
import com.cylara.mobiaudit.sql.GeoTrackingOpenHelper;
import com.cylara.mobiaudit.sql.RawDataOpenHelper;
import com.cylara.mobiaudit.sql.RelDataOpenHelper;

import client.msp.api.model.MspEntry;
import org.apache.commons.io.IOUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Manages stored profile preferences
 */
public final class ProfileManager
{
	public interface ProfileListener
	{
		void onProfilesChanged();
	}

	private static class InstanceHolder
	{
		/**
		 * The holder class is initialized on first access from getInstance, so the instance is
		 * built then and only once.
		 */
		private static final ProfileManager INSTANCE = new ProfileManager();
	}

	/**
	 * Path prefix used to locate the legacy multipleProfiles.txt file during migration in
	 * loadProfiles.
	 */
	public static final String dataRoot = BaseApplication.getPathSeparator();

	/**
	 * Only one listener is held; setListener replaces any earlier one, and null turns notification
	 * off.
	 */
	ProfileListener listener;

	private ProfileManager()
	{

		// While the holder builds INSTANCE the field is still null, so that first construction
		// passes; any later call of this constructor, such as through reflection, throws.
		if (InstanceHolder.INSTANCE != null)
		{
			throw new IllegalStateException("Already instantiated");
		}
	}

	private ArrayList<String> toUrls(ArrayList<Profile> profiles)
	{
		ArrayList<String> urls = new ArrayList<String>();

		for (Profile profile : profiles)
		{
			urls.add(profile.getUrl());
		}

		return urls;
	}

	public static ProfileManager getInstance()
	{
		return InstanceHolder.INSTANCE;
	}

	private ArrayList<Profile> profiles = new ArrayList<Profile>();

	private HashMap<String, Profile> profilesById = new HashMap<String, Profile>();

	private boolean migrated = false;

	boolean loaded = false;

	private String activeProfileId = null;

	private String getActiveProfileId()
	{
		// Preferences are read only while the cache is null; a missing stored ID leaves it null,
		// so each such call reads preferences again.
		if (activeProfileId != null)
		{
			return activeProfileId;
		}

		activeProfileId = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext()).getString("PREF_KEY_VNEXT_ACTIVE_PROFILE", null);
		return activeProfileId;
	}

	private void notifyListener()
	{
		// Copied to a local so the null check and the call use the same reference even if
		// setListener runs in between.
		ProfileListener listener = this.listener;
		if (listener != null)
		{
			listener.onProfilesChanged();
		}
	}

	public int getProfileCount()
	{
		return profiles.size();
	}

	public Profile getProfileAt(int index)
	{
		return profiles.get(index);
	}

	/**
	 * Returns the generated random ID, which the caller needs for later lookups; getInstance is
	 * this same singleton.
	 */
	public String createProfile(String username, String password, String url)
	{
		Profile profile = new Profile(username, password, url);
		
		String id = UUID.randomUUID().toString();
		profile.setId(id);

		getInstance().addProfile(profile);
		
		return id;
	}

	public void addProfile(Profile profile)
	{
		// The profile must already carry its ID, which keys the map; adding a second profile with
		// an existing ID replaces it in the map but leaves both in the list.
		profiles.add(profile);
		profilesById.put(profile.getId(), profile);
		saveProfiles();
		InboxManager.getInstance().addProfile(profile);
	}

	public void setListener(ProfileListener listener)
	{
		this.listener = listener;
	}

	public void removeProfile(final String id)
	{
		Profile profile = profilesById.get(id);
		profiles.remove(profile);
		profilesById.remove(profile.getId());
		saveProfiles();
		InboxManager.getInstance().removeProfile(profile);

		// File and database cleanup runs on a separate thread after the in-memory removal and
		// save, so it may still be running when this method returns.
		Thread deleteProfileDataThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				AppFiles.deleteFile(BaseApplication.getPathSeparator() + id + "data.txt");
				AppFiles.deleteRecursively(BaseApplication.getPathSeparator() + id);
				PathValidator.clearProfile(id);
				// Database deletions share one try block, so if one throws, the ones after it are
				// skipped and the error is only printed.
				try
				{
					GeoTrackingOpenHelper.deleteDatabase3(id);
					RawDataOpenHelper.deleteDatabase4(id);
					RelDataOpenHelper.deleteDatabase2(id);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		deleteProfileDataThread.start();
	}

	public void replaceProfile(String id, Profile replacement)
	{
		// The position of the current object is looked up so the replacement keeps its place in
		// the list.
		int position = profiles.indexOf(profilesById.get(id));

		//Save previously set password and encrption state to new profile
		Profile existingProfile = getProfileById(id);
		if (existingProfile != null)
		{
			// Only the encryption flag and storage database password are carried over from the
			// stored profile; the replacement's own values for these are overwritten.
			replacement.setEncrytedFileFormatV2(existingProfile.isEncrytedFileFormatV2());
			replacement.setStorageDBPassword(existingProfile.getStorageDBPassword());
		}

		profiles.set(position, replacement);
		profilesById.put(id, replacement);
		saveProfiles();
	}

	public void setProfileVelocityUuid(String id, String uuid)
	{
		Profile profile = profilesById.get(id);
		// Changes the in-memory profile only; it reaches disk with the next saveProfiles call.
		profile.setVelocityUserUuid(uuid);
	}

	public void updateProfile(String id, String username, String password, String url)
	{
		Profile oldProfile = getProfileById(id);
		// The old active flag is kept, so editing credentials does not activate or deactivate the
		// profile.
		Profile newProfile = new Profile(username, password, url, oldProfile.getActive());
		newProfile.setId(id);
		newProfile.setStorageDBPassword(oldProfile.getStorageDBPassword());
		// The geo-tracking password is copied here because replaceProfile carries over only the
		// storage password and encryption flag.
		newProfile.setGeoTrackingDBPassword(oldProfile.getGeoTrackingDBPassword());

		replaceProfile(id, newProfile);
	}

	public void setProfileOAuth(final String id, boolean oauth)
	{
		// Like setProfileVelocityUuid, this is not saved here.
		profilesById.get(id).setOAuth(oauth);
	}

	public void setFirstSyncForAll(boolean isFirstSync)
	{
		for (int i = 0; i < profiles.size(); i++)
		{
			profiles.get(i).isFirstSync = isFirstSync;
		}
	}

	public synchronized boolean syncProfiles(final List<MspEntry> profiles)
	{
		boolean added = false;

		//Get reference data of logged in profile
		Profile loggedInProfile = getLoggedInMajProfile();

		//Remove all non-MAJ profiles that are not in the list of profiles
		ArrayList<Profile> activeProfiles = getActiveProfiles();
		ArrayList<Profile> existingUrls = new ArrayList<Profile>();

		//Get list of urls from list of profiles
		List<String> remoteUrls = MspEntry.getUrls(profiles);
		// The loop runs over a separate list built by getActiveProfiles, so removeProfile calls
		// inside it do not disturb the iteration. Inactive profiles are never examined, so their
		// URLs never reach existingUrlList.
		for (Profile profile : activeProfiles)
		{
			//Don't try to handle MAJ profiles
			if (profile.isMAJ())
			{
				continue;
			}

			//Already exists locally
			if (remoteUrls.contains(profile.getUrl()))
			{
				existingUrls.add(profile);
			}

			//No longer exists remotely
			else
			{
				removeProfile(profile.getId());
				added = true;
			}
		}

		//Convert the list of existing profiles to urls
		ArrayList<String> existingUrlList = toUrls(existingUrls);

		//Add any that are missing
		for (MspEntry profile : profiles)
		{
			// Example: an inactive profile with URL U and a remote entry with URL U produce a new
			// profile for U, since only active profiles were collected above.
			if (!existingUrlList.contains(profile.getUrl()))
			{
				// New profiles take the username and password of the logged-in MAJ profile found
				// at the start.
				Profile spawnedProfile = new Profile(loggedInProfile.getUsername(), loggedInProfile.getPassword(), profile.getUrl());
				spawnedProfile.setMspName(profile.getName());
				spawnedProfile.setMspEmail(profile.getEmail());
				spawnedProfile.setMspPhone(profile.getPhone());
				spawnedProfile.setMspId(profile.getId());
				spawnedProfile.setId(UUID.randomUUID().toString());

				addProfile(spawnedProfile);
				added = true;
			}
		}

		// True when at least one profile was removed or added; false when nothing changed.
		return added;
	}

	public Profile getProfileById(String id)
	{
		return profilesById.get(id);
	}

	public ArrayList<Profile> getActiveProfiles()
	{
		ArrayList<Profile> active = new ArrayList<Profile>();
		for (int i = 0; i < profiles.size(); i++)
		{
			Profile item = profiles.get(i);
			if (item.getActive())
			{
				active.add(item);
			}
		}

		return active;
	}

	public Profile getLoggedInMajProfile()
	{
		for (Profile profile : getActiveProfiles())
		{
			// Returns the first active MAJ profile, in list order, that is not logged out, or null
			// if none is.
			if (profile.isMAJ() && !profile.isMAJLogedOut())
			{
				return profile;
			}
		}
		return null;
	}

	public void setActiveProfile(String id)
	{
		if (getProfileById(id) == null)
		{
			throw new RuntimeException("No such profile!");
		}

		// commit writes synchronously, so the stored value is in place before the cache is
		// updated.
		PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext()).edit().putString("PREF_KEY_VNEXT_ACTIVE_PROFILE", id).commit();
		activeProfileId = id;
	}

	public Profile toggleProfileActive(String profileId)
	{
		Profile profile = profilesById.get(profileId);
		profile.setActive(!profile.getActive());
		//Clear the registration id so that it will be resubmitted
		profile.setGCMRegistrationId(null);
		// Unlike the plain setters above, this change is saved immediately, before the inbox is
		// reloaded or dropped.
		saveProfiles();

		//Get a reference to the inbox manager
		InboxManager inboxManager = InboxManager.getInstance();

		if (profile.getActive())
		{
			inboxManager.reloadProfile(profile);
		}
		else
		{
			inboxManager.removeProfile(profile);
		}
		return profile;
	}

	public ArrayList<Profile> getProfiles()
	{
		// Returns the live list; callers that change it change the manager's state without saving.
		return profiles;
	}

	public Profile getActiveProfile()
	{
		return getProfileById(getActiveProfileId());
	}

	public void updateIdentityAlias(String identityAlias)
	{
		Profile majProfile = getLoggedInMajProfile();
		if (majProfile != null)
		{
			if (identityAlias != null && !identityAlias.equals(majProfile.getIdentityAlias()))
			{
				majProfile.setIdentityAlias(identityAlias);
				// The profile is passed as its own replacement, so the copied fields stay the
				// same; the call puts it back at its position and saves it.
				replaceProfile(majProfile.getId(), majProfile);
			}
		}
	}

	/**
	 * Loads profiles into memory.  If loaded once, the older profiles are cached and not re-loaded from disk.
	 */
	public void loadProfiles()
	{
		//Already loaded.  Return current set
		if (loaded)
		{
			return;
		}

		// Set before reading, so later calls return the current set even if it is empty. Only a
		// file that could not be read is read again on the next call.
		loaded = true;

		//Attempt to load the current profile set
		String profilejson = null;
		try
		{
			InputStream fileStream = BaseApplication.getAppContext().openFileInput("profiles");
			InputStream inputStreamReader = fileStream;
			String readString;
			try
			{
				//If encrypted, wrap stream
				if (BaseApplication.getInstance().isEncrypted())
				{
					inputStreamReader = SecureFileStore.decryptingInputStream(inputStreamReader);
				}
				readString = IOUtils.toString(inputStreamReader);
			}
			finally
			{
				fileStream.close();
			}
			profilejson = readString;

			StringUtils.noOp(profilejson);
			Gson gson = new Gson();
			Type profileType = new TypeToken<HashMap<String, Profile>>()
			{
			}.getType();
			profilesById = new HashMap<String, Profile>();
			profiles = new ArrayList<Profile>();
			// The map is taken as read, keyed by the stored IDs; list order follows the map's
			// iteration order, not the order the profiles were added.
			profilesById = gson.fromJson(readString, profileType);
			for (String profileId : profilesById.keySet())
			{
				profiles.add(profilesById.get(profileId));
			}

			// Remove MobalyticsDemo profile from profiles
			for(int i = 0; i < profiles.size(); i++)
			{
				Profile cProfile =  profiles.get(i);
				if(cProfile.isMobalyticsDemo())
				{
					profiles.remove(cProfile);
					profilesById.remove(cProfile.getId());
					break;
				}
			}
		}
		// Migrate from old multipleProfiles.txt file, if present
		catch (FileNotFoundException e)
		{
			try
			{
				String legacyJson = AppFiles.readFileText(dataRoot + "multipleProfiles.txt");
				if (legacyJson == null || legacyJson.length() == 0 || legacyJson.equals("{}"))
				{
					// An empty or missing legacy file leaves the set empty with loaded still true,
					// and it returns before the activity log entry at the end.
					return;
				}

				legacyJson = StringUtils.decode(legacyJson);

				Gson gson = new Gson();
				Type profileType = new TypeToken<HashMap<String, Profile>>()
				{
				}.getType();
				profilesById = new HashMap<String, Profile>();
				profiles = new ArrayList<Profile>();
				profilesById = gson.fromJson(legacyJson, profileType);
				for (String profileId : profilesById.keySet())
				{
					Profile prof = profilesById.get(profileId);
					// Legacy profiles get fresh UUIDs, so the map is rebuilt below keyed by the
					// new IDs instead of the legacy keys.
					prof.setId(UUID.randomUUID().toString());
					profiles.add(prof);
				}
				profilesById = new HashMap<String, Profile>();
				for (Profile prof : profiles)
				{
					profilesById.put(prof.getId(), prof);
				}

				// Writes the migrated set to the new file, so later loads take the first branch
				// instead of migrating again.
				saveProfiles();
				migrated = true;
			}
			catch (Exception e2)
			{
				// A failed migration leaves loaded true, so later calls on this singleton do not
				// retry it.
				e2.printStackTrace();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// The stored profiles are still there: the next call reads them again, rather than
			// taking the empty set that a save would write over them.
			loaded = false;
		}

		// Reached after a successful read, after any migration attempt and after a read error, but
		// not after the empty-legacy return.
		ActivityLog.writeContent("APP START", "Application Launched");
	}

	public boolean isMigrated()
	{
		return migrated;
	}

	public void removeTourProfiles()
	{
		ArrayList<Profile> profiles = getProfiles();

		// getProfiles returns the same list as this.profiles, so i-- rechecks the index the next
		// profile shifted into. Example: with tour profiles at 1 and 2, removing index 1 sets i to
		// 0, then 1, which now holds the former index 2.
		for (int i = 0; i < profiles.size(); i++)
		{
			Profile cProfile = profiles.get(i);
			if (cProfile.getIsTour())
			{
				this.profiles.remove(cProfile);
				profilesById.remove(cProfile.getId());
				i--;
			}
			else
			{
				// Restores the active flag that addDemoProfile recorded before it deactivated the
				// profile.
				cProfile.setActive(cProfile.getWasActive());
			}
		}
		saveProfiles();
	}

	public synchronized void saveProfiles()
	{
		Gson gson = new Gson();
		// The map is serialized rather than the list, which is why loadProfiles rebuilds the list
		// from the map.
		String profileJson = gson.toJson(profilesById);

		StringUtils.identity(profileJson);

		try
		{
			//Save text
			OutputStream os = null;
			os = BaseApplication.getAppContext().openFileOutput("profiles", Context.MODE_PRIVATE);
			OutputStream oldStream = null;
			try
			{
				if (BaseApplication.getInstance().isEncrypted())
				{
					OutputStream encryptedStream = SecureFileStore.encryptingOutputStream(os);
					oldStream = os;
					os = encryptedStream;
				}

				os.write(profileJson.getBytes());
				// Closing before the finally block lets a failed close surface as an IOException;
				// the closeQuietly calls only cover paths that threw earlier.
				os.close();

				//Close the underlying stream after the encrypting wrapper
				if (oldStream != null)
				{
					oldStream.close();
				}
			}
			finally
			{
				IOUtils.closeQuietly(os);
				IOUtils.closeQuietly(oldStream);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// A write failure is rethrown unchecked, and the listener is not notified.
			throw new RuntimeException(e);
		}

		notifyListener();
	}

	public void addDemoProfile()
	{
		ArrayList<Profile> profiles = getProfiles();

		for (int i = 0; i < profiles.size(); i++)
		{
			Profile cProfile = profiles.get(i);

			// Records each profile's active flag so removeTourProfiles can restore it, then
			// deactivates every existing profile.
			cProfile.setWasActive(cProfile.getActive());
			if (cProfile.getActive())
			{
				cProfile.setActive(false);
			}
		}
		
		Profile demoProfile = new Profile("guest", "DEMO_PASSWORD", "https://portal.example");
		// removeTourProfiles uses this tour flag to find and drop this profile later.
		demoProfile.setIsTour(true);
		
		demoProfile.setId(UUID.randomUUID().toString());
		
		this.profiles.add(demoProfile);
		profilesById.put(demoProfile.getId(), demoProfile);
		
		saveProfiles();
	}
}
