/*
 * Keeps each active profile's Inbox and its geolocation lists in memory, keyed by profile id, and
 * moves them to and from that profile's data file as JSON. The data is loaded either on the
 * calling thread by init, or on a background AsyncTask by start, which then calls back into the
 * MobiAudit passed to it. Both share the initialized flag, so only the first of them to run loads
 * anything. After loading, SurveyManager.reloadSurveys is called so surveys reflect the new
 * inboxes. saveInbox does nothing until a load has been started.
 */
package com.cylara.mobiaudit.model;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.InboxFile;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.json.DateTypeAdapter;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.sync.dao.StartSurveyCommand;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public final class InboxManager {
    private static final String TAG = "com.cylara.mobiaudit.model.d";

    /**
     * Created lazily by getInstance; reset nulls it, so the next getInstance returns an empty
     * manager with initialized false and the next init or start loads again.
     */
    private static InboxManager instance;

    /**
     * Profile id to Inbox; the synchronized accessors guard it, and loadInboxesAsync clears it
     * before a reload.
     */
    public HashMap<String, Inbox> inboxes = new HashMap<>();
    /**
     * The inner map is keyed by survey uid, as removeGeoLocation and putGeoLocations use it.
     */
    public HashMap<String, HashMap<String, ArrayList<GeoLocation>>> geoLocations = new HashMap<>(); // keyed by profile id
    /**
     * True only between loadInboxesAsync launching its task and that task's onPostExecute.
     */
    public boolean loading = false;
    /**
     * In start this becomes true as soon as the task is launched, not when loading has finished.
     */
    public boolean initialized = false;
    /**
     * Set only by start, so it stays null when only init has run; reloadProfile calls it without a
     * null check and needs start to have run first.
     */
    MobiAudit mobiAudit;

    private InboxManager() {
    }

    public static void reset() {
        instance = null;
    }

    public static InboxManager getInstance() {
        if (instance == null) {
            instance = new InboxManager();
        }
        return instance;
    }

    /**
     * Synchronized so a background load cannot interleave with the synchronized map accessors. A
     * missing file or an empty parsed inbox both store a fresh empty Inbox, so a loaded profile
     * always has a non-null inbox.
     */
    private synchronized void loadProfile(Profile profile) {
        String profileId = profile.getId();
        InboxFile inboxFile = readInboxFile(profileId);
        if (inboxFile == null) {
            ActivityLog.log(profileId, "0", "LOAD PROFILE", "no data file 1");
            inboxes.put(profileId, new Inbox());
            return;
        }
        Inbox inbox = inboxFile.getInboxJSONLocal();
        if (inbox != null) {
            // reconstruct links
            for (Survey survey : inbox.getSurveys()) {
                // removeSurveys finds a survey's inbox through s.getProfile().getId(), so every
                // loaded survey needs this link.
                survey.setProfile(profile);
            }
            for (Resource resource : inbox.getResources()) {
                resource.migrate();
            }
            inboxes.put(profileId, inbox);
        } else {
            ActivityLog.log(profileId, "0", "LOAD PROFILE", "no data file 2");
            inboxes.put(profileId, new Inbox());
        }

        // When the file has no geolocations the existing entry is left in place; after
        // loadInboxesAsync cleared the map this means none until getGeoLocationMap creates one.
        if (inboxFile.getGeoLocations() != null) {
            geoLocations.put(profileId, inboxFile.getGeoLocations());
        }
    }

    /**
     * Tries the main data file and falls back to the tmp copy when the main one is null or empty;
     * returns null only when both are. Read failures are rethrown wrapped in
     * InboxManagerFileReadException.
     */
    private InboxFile readInboxFile(String profileId) {
        String json;
        try {
            json = StorageFiles.readData(profileId);
        } catch (Exception e) {
            throw new InboxManagerFileReadException(e);
        }
        if (json == null || json.equals("")) {
            ActivityLog.log(profileId, "0", "LOAD PROFILE", "checking for tmp file");
            try {
                json = StorageFiles.readTmpData(profileId);
            } catch (Exception e) {
                throw new InboxManagerFileReadException(e);
            }
            if (json == null || json.equals("")) {
                ActivityLog.log(profileId, "0", "LOAD PROFILE", "tmp not found");
                return null;
            } else {
                ActivityLog.log(profileId, "0", "LOAD PROFILE", "tmp restored");
            }
        }

        GsonBuilder builder = new GsonBuilder();
        // Dates in the file are parsed with DateTypeAdapter rather than Gson's default date
        // handling.
        builder.registerTypeAdapter(Date.class, new DateTypeAdapter());
        return builder.create().fromJson(json, InboxFile.class);
    }


    /**
     * The maps are cleared under the lock before the task starts, so readers see empty inboxes
     * until each profile loads. onPostExecute runs on the UI thread: it reloads surveys, notifies
     * MobiAudit, and then refreshes and syncs.
     */
    @SuppressLint("NewApi")
    private void loadInboxesAsync() {
        synchronized (this) {
            inboxes.clear();
            geoLocations.clear();
        }
        loading = true;
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (Profile profile : ProfileManager.getInstance().getActiveProfiles()) {
                    loadProfile(profile);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                loading = false;
                SurveyManager.getInstance().reloadSurveys();
                if (mobiAudit != null) {
                    mobiAudit.onInboxesLoaded();
                    StartSurveyCommand startSurveyCommand = SyncManager.getInstance().getPendingCommand();
                    // Refresh and sync are skipped only when a pending command exists and its
                    // isRunSync is false.
                    if (startSurveyCommand == null || startSurveyCommand.isRunSync()) {
                        mobiAudit.refreshInbox(false);
                        mobiAudit.runSync();
                    }
                }
            }
        };
        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is chosen
        // explicitly; older releases use execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * Runs on the calling thread without clearing the maps first and without any MobiAudit
     * callback.
     */
    private void loadAllProfiles() {
        for (Profile profile : ProfileManager.getInstance().getActiveProfiles()) {
            loadProfile(profile);
        }
        SurveyManager.getInstance().reloadSurveys();
    }

    /**
     * For a profile not in memory it parses the file directly, and the parsed inbox is not stored
     * in inboxes.
     */
    public String getDbPassResources2(String profileID) {
        Inbox inbox = getInbox(profileID);
        if (inbox == null) {
            inbox = readInboxFile(profileID).getInboxJSONLocal();
        }
        return inbox.getDbPassResources();
    }

    public void init() {
        if (!initialized) {
            loadAllProfiles();
            initialized = true;
        }
    }

    /**
     * The MobiAudit is replaced on every call, even when already initialized, so later callbacks
     * reach the latest caller.
     */
    public void start(MobiAudit mobiAudit) {
        this.mobiAudit = mobiAudit;
        if (!initialized) {
            loadInboxesAsync();
            initialized = true;
        }

    }

    /**
     * Replaces any inbox already held for this profile with an empty one.
     */
    public synchronized void addProfile(Profile profile) {
        inboxes.put(profile.getId(), new Inbox());
    }

    public void removeGeoLocation(String profileId, String surveyUid) {
        getGeoLocationMap(profileId).remove(surveyUid);
    }

    public void putGeoLocations(String profileId, String uid, ArrayList<GeoLocation> geoLocationArrayList) {
        getGeoLocationMap(profileId).put(uid, geoLocationArrayList);
    }

    /**
     * Each survey must link to a profile whose inbox is loaded, as set up in loadProfile.
     */
    public void removeSurveys(ArrayList<Survey> ss) {
        for (Survey s : ss) {
            getInbox(s.getProfile().getId()).removeSurvey(s);
        }
    }

    /**
     * A missing entry yields a new empty list that is not stored, so adding to it changes nothing
     * saved; use putGeoLocations.
     */
    public ArrayList<GeoLocation> getGeoLocations(String profileId, String surveyUid) {
        ArrayList<GeoLocation> lst = getGeoLocationMap(profileId).get(surveyUid);
        if (lst == null) {
            lst = new ArrayList<>();
        }
        return lst;
    }

    /**
     * Creates and stores an empty map for an unknown profile, so every caller gets a non-null map
     * and saveInbox writes it.
     */
    public synchronized HashMap<String, ArrayList<GeoLocation>> getGeoLocationMap(String profileId) {
        HashMap<String, ArrayList<GeoLocation>> map = geoLocations.get(profileId);
        if (map == null) {
            map = new HashMap<>();
            geoLocations.put(profileId, map);
        }
        return map;
    }

    /**
     * onProfileReloadStarted is called on the caller's thread before the load. After the load
     * finishes, MobiAudit is told, then surveys are reloaded, then the inbox is refreshed with
     * true.
     */
    @SuppressLint("NewApi")
    public void reloadProfile(final Profile profile) {
        mobiAudit.onProfileReloadStarted();
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                loadProfile(profile);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mobiAudit.onProfileReloaded();
                SurveyManager.getInstance().reloadSurveys();
                mobiAudit.refreshInbox(true);
                super.onPostExecute(aVoid);
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * Null for a profile that has not been loaded or added.
     */
    public synchronized Inbox getInbox(String profileId) {
        return inboxes.get(profileId);
    }

    public void removeProfile(Profile profile) {
        // Only the map removal holds the lock; reloadSurveys runs after it is released.
        synchronized (this) { inboxes.remove(profile.getId()); }
        SurveyManager.getInstance().reloadSurveys();
    }

    /**
     * The profile's geolocation map goes into the same file as its inbox, and getGeoLocationMap
     * creates an empty one if none is held. StorageFiles.writeData then chooses the encrypted or
     * plain format.
     */
    public synchronized void saveInbox(String profileId) {
        if (!initialized) {
            return;
        }
        Inbox inbox = getInbox(profileId);
        if (inbox == null) {
            return;
        }
        InboxFile inboxFile = new InboxFile();
        inboxFile.setInboxJSONLocal(inbox);
        if (geoLocations != null)
            inboxFile.setGeoLocations(getGeoLocationMap(profileId));
        String json = new Gson().toJson(inboxFile);
        StorageFiles.writeData(profileId, json);
    }
}
