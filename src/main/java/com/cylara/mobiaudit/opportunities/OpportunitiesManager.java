/*
 * Loads open opportunities for each active profile from the profile's server in background tasks,
 * keeps the resulting rows per profile id, and prepares round logo images for those rows.
 * refreshOpportunities cancels the tracked tasks and calls loadOpportunities for every active
 * profile; each task resolves an identity alias, posts a dataset request, parses the JSON reply
 * and hands the rows back on completion, where they replace or remove that profile's entry before
 * the listener is told. loadLogo downloads a logo file when it is not already on disk, rounds it,
 * keeps the drawable in an in-memory cache and reports through onImageLoaded. Two separate
 * instances can exist, each created lazily with its own state.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.files.HttpRequest;
import com.cylara.mobiaudit.files.StringUtils;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.notices.BlockNotices;
import com.cylara.mobiaudit.opportunities.dao.DataSetJSON;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.sync.SyncApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class OpportunitiesManager {
	protected static final String TAG = "com.cylara.mobiaudit.opportunities.b";
	/**
	 * Main shared instance; reset clears only this one, never altInstance.
	 */
	private static OpportunitiesManager instance = null;
	private static OpportunitiesManager altInstance = null;
	
	/**
	 * Profile id to the rows of that profile's last successful load; entries are replaced or
	 * removed as each load task completes.
	 */
	private Map<String, ArrayList<MailboxRow>> rowsByProfile = Collections.synchronizedMap(new HashMap<String, ArrayList<MailboxRow>>());
	private OpportunityListener listener = null;
	/**
	 * Load tasks started by loadOpportunities, removed when they finish or when cancelTasks
	 * cancels them.
	 */
	private Set<AsyncTask<Profile, Void, ArrayList<MailboxRow>>> runningTasks = Collections.synchronizedSet(new HashSet<AsyncTask<Profile,Void,ArrayList<MailboxRow>>>());
	// QUESTION - should each profile have it's own cache? Or does a key qualifier by profileid work just as well besides being easier to code?
	private com.google.common.cache.Cache<String, Drawable> imageCache = com.google.common.cache.CacheBuilder.newBuilder().build();
	/**
	 * Keys (profile id plus logo path) of logo loads in flight, used so the same logo is not
	 * loaded twice at once.
	 */
	private HashSet<String> pendingImages = new HashSet<String>();
	
	private ProfileManager profileManager = ProfileManager.getInstance();
	
	/**
	 * Flat row list set by setRows or rebuildRows; completed loads do not update it.
	 */
	private ArrayList<MailboxRow> rows = new ArrayList<MailboxRow>();
	
	/**
	 * Target size for sampling and for the rounded logo bitmap.
	 */
	private static final int IMAGE_WIDTH = 160, IMAGE_HEIGHT = 160;
	
	/**
	 * Callbacks from completed loads arrive from onPostExecute, while onProfileCleared is called
	 * on the thread that calls clearProfile.
	 */
	public static interface OpportunityListener {
		public void onProfileUpdated(Profile p);
		public void onProfileCleared(String strProfileID);
		public void onImageLoaded(String strKey, Boolean bSuccess);
	}
	
	private OpportunitiesManager() {
	}
	
	/**
	 * Fits the source inside a 160x160 square by its longer side, centres it and clips it to a
	 * circle. Example for a 320x200 source: fScale is 2.0, so the drawn size is 160x100, nX is 0,
	 * nY is 60/2 = 30, and the target rect is (0,30,160,130).
	 */
	private Bitmap toRoundBitmap(Bitmap bitmap) {
		    int w = IMAGE_WIDTH;
		    int h = IMAGE_HEIGHT;
		    Bitmap _bmp = Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(_bmp);
		    Paint paint = new Paint();
		    Rect oldRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		    
			double fScale = Math.max(bitmap.getWidth(), bitmap.getHeight()) / (double)IMAGE_WIDTH;
			int nHeight = (int)((double)bitmap.getHeight() / fScale);
			int nWidth = (int)((double)bitmap.getWidth() / fScale);
			
			int nX = IMAGE_WIDTH - nWidth;
			int nY = IMAGE_HEIGHT - nHeight;
			
			nX = nX > 0 ? nX / 2 : 0;
			nY = nY> 0 ? nY/ 2 : 0;
			
			Rect newRect = new Rect(nX, nY, nX+nWidth, nY+nHeight);
		    paint.setAntiAlias(true);
		    paint.setColor(Color.WHITE);
		    // Starts from a fully transparent canvas, so everything outside the circle stays
		    // transparent.
		    canvas.drawARGB(0, 0, 0, 0);
		    canvas.drawCircle(IMAGE_WIDTH / 2, IMAGE_HEIGHT / 2, IMAGE_WIDTH / 2, paint);
		    // SRC_IN keeps the drawn bitmap only where the white circle was painted.
		    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		    canvas.drawBitmap(bitmap, oldRect, newRect, paint);
		    return _bmp;
	}
	
	/**
	 * Builds the dataset request for the given alias with a fixed distance of 90 and the position
	 * as string values. The JSON is URL-encoded and sent as the form field "post", and the reply
	 * of hr.execute is returned as is.
	 */
	private String fetchDataSet(String alias, Profile p, LatLng ll) {
		HttpRequest hr = new HttpRequest();
		String strEndpoint = String.format(Locale.US, "%s/mobiaudit/getDataSet.asp?IdentityAlias=%s&compressed=true&utfnobom=true", p.getUrl(), alias);
		String strData = String.format(Locale.US, "{\"action\":\"exec\",\"dataset\":{\"datasetname\":\"/Apps/SM/Users/MystShopperGetOpenOppsV2\"},\"parameters\":[{\"name\":\"SecurityObjectUserID\",\"value\":null},{\"name\":\"Distance\",\"value\":\"%d\"},{\"name\":\"ShopperLocationLatitude\",\"value\":\"%s\"},{\"name\":\"ShopperLocationLongitude\",\"value\":\"%s\"},{\"name\":\"CountryCode\",\"value\":null},{\"name\":\"PostalCode\",\"value\":null},{\"name\":\"State_Region\",\"value\":null},{\"name\":\"City\",\"value\":null},{\"name\":\"ProtoSurveyOrClientID\",\"value\":null},{\"name\":\"AllowedOpportunitiesProtoSurveyIDs\",\"value\":null},{\"name\":\"AllowedOpportunitiesSurveyInstanceIDs\",\"value\":null},{\"name\":\"MiscSettings\",\"value\":null}]}", 90, ll.latitude, ll.longitude);
		try {
			strData = "post=" + URLEncoder.encode(strData, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		hr.setUrl(strEndpoint);
		hr.setPostData(strData);
		return hr.execute();
	}
	
	private void notifyProfileChanged(Profile p) {
		if(listener != null) {
			listener.onProfileUpdated(p);
		}
	}
	
	/**
	 * Iterates over an array copy so that removing from the synchronized set does not disturb the
	 * loop. A cancelled AsyncTask does not run onPostExecute, so the task is removed here instead.
	 */
	private void cancelTasks() {
		Object[] tasks = runningTasks.toArray();
		for(Object obj : tasks) {
			AsyncTask<Profile, Void, ArrayList<MailboxRow>> t = (AsyncTask<Profile, Void, ArrayList<MailboxRow>>)obj;
			t.cancel(true);
			runningTasks.remove(obj);
		}
		
	}
	
	/**
	 * The next getInstance call builds a fresh instance with empty caches; tasks of the old
	 * instance still complete against that old instance.
	 */
	public static void reset() {
		instance = null;
	}
	
	public static OpportunitiesManager getInstance() {
		if(instance == null) {
			instance = new OpportunitiesManager();
		}
		return instance;
	}

	public static OpportunitiesManager getAltInstance() {
		if(altInstance == null) {
			altInstance = new OpportunitiesManager();
		}
		return altInstance;
	}
	
	/**
	 * Reads the same file path that loadLogo downloads to, giving the unrounded sampled image. The
	 * memory cache is checked first, then the file; null means the logo has not been downloaded
	 * yet, and no download is started here.
	 */
	public Drawable getLogoDrawable(MailboxRow row) {
		String strProfileID = row.getProfileId();
		String strLogo = row.getLocationLogo();
		String key = String.format(Locale.US, "%s%s/imageCache/%s%s", BaseApplication.getPathSeparator(), strProfileID, strProfileID, StringUtils.md5Hex(strLogo));
		Bitmap bitmap = BaseApplication.fullImageCache.getIfPresent(key);
		if(bitmap == null) {
			bitmap = AttachmentStore.getInstance().loadSampledBitmap(key, IMAGE_WIDTH, IMAGE_HEIGHT);
			if(bitmap != null) {
				BaseApplication.fullImageCache.put(key, bitmap);
			} else {
				return null;
			}
		}
		return new BitmapDrawable(BaseApplication.getAppContext().getResources(), bitmap);
	}
	
	/**
	 * Expects the profile id plus logo key that loadLogo uses and passes to onImageLoaded.
	 */
	public Drawable getCachedDrawable(String key) {
		return imageCache.getIfPresent(key);
	}
	
	/**
	 * Returns the alias cached on the profile if set; otherwise posts the login and password to
	 * the proxy. An empty reply is returned but not cached, so the next call asks the server
	 * again.
	 */
	public String getIdentityAlias(Profile p) {
		String strAlias = p.getCachedIdentityAlias();
		if(strAlias != null) return strAlias;
		HttpRequest hr = new HttpRequest();
		String strEndpoint = String.format(Locale.US, "%s/mobiaudit/Proxy.asp?proxyCommand=getidalias", p.getUrl());
		String strData = String.format(Locale.US, "login=%s&password=%s", StringUtils.urlEncode(p.getUsername()), StringUtils.urlEncode(p.getPassword()));
		hr.setUrl(strEndpoint);
		hr.setPostData(strData);
		strAlias = hr.execute();
		if(!"".equals(strAlias)) {
			p.setCachedIdentityAlias(strAlias);
		}
		return strAlias;
	}
	
	public ArrayList<MailboxRow> getAllRows() {
		ArrayList<MailboxRow> allRows = new ArrayList<MailboxRow>();
		@SuppressWarnings("unchecked")
		ArrayList<Profile> profiles = (ArrayList<Profile>)profileManager.getActiveProfiles().clone();
		for (Profile p : profiles) {
			ArrayList<MailboxRow> profileRows = rowsByProfile.get(p.getId());
			if(profileRows != null && profileRows.size() > 0) {
				allRows.addAll(profileRows);	
			}
		}
		return allRows;
	}
	
	/**
	 * Cancels every tracked task, for all profiles, before starting new ones; rows already stored
	 * stay until each new load completes.
	 */
	public void refreshOpportunities(LatLng ll) {
		cancelTasks();
		
		for (Profile p : ProfileManager.getInstance().getActiveProfiles()) {
			loadOpportunities(p, ll);
		}
	} 
	
	@SuppressLint("NewApi")
	public void loadOpportunities(Profile profile, final LatLng postionLatLng) {
		// A blocked profile gets no task, and its stored rows are left as they are.
		if(BlockNotices.hasOpportunityBlock(profile)) return;
		final LatLng set = postionLatLng;
		AsyncTask<Profile, Void, ArrayList<MailboxRow>> opps = new AsyncTask<Profile, Void, ArrayList<MailboxRow>>() {
			// Holds the profile from doInBackground so onPostExecute can key the result.
			Profile profile = null;
			@Override
			protected ArrayList<MailboxRow> doInBackground(Profile... params) {
				try {
					profile = params[0];
					// Cancellation is checked between the network steps so a cancelled task stops
					// before its next request.
					if(isCancelled()) return null;
					
					String alias = getIdentityAlias(profile);
					if(alias == null) {
						return null;
					}
					if(isCancelled()) return null;
					String dataset = fetchDataSet(alias, profile, set);
					if(dataset != null) {
						if(isCancelled()) return null;
						// parse the things!
						com.google.gson.Gson gson = new com.google.gson.Gson();
						DataSetJSON dsj = gson.fromJson(dataset, DataSetJSON.class);
						// A missing or empty dataset falls through to null, so the profile's entry
						// is removed.
						if(dsj != null && dsj.dataset != null && dsj.dataset.data != null && dsj.dataset.data.size() != 0) {
							for(MailboxRow row : dsj.dataset.data) {
								row.setProfile(profile);
							}
							if(isCancelled()) return null;
							return dsj.dataset.data;
						}
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}
			
			// Runs for failures too: the entry is removed, the task is untracked and the listener
			// is still notified.
			protected void onPostExecute(ArrayList<MailboxRow> loadedRows) {
				if(loadedRows != null){
					rowsByProfile.put(profile.getId(), loadedRows);
				} else {
					rowsByProfile.remove(profile.getId());
				}
				runningTasks.remove(this);
				notifyProfileChanged(profile);
			}
		};
		
		// use parallel execution where the platform supports it
		if( android.os.Build.VERSION.SDK_INT >= 11){
			// The thread pool lets several profiles load at the same time.
			opps.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Profile[] {profile});
		} else {
			opps.execute(new Profile[] {profile});	
		}
		// onPostExecute is posted to the main thread, so when called from the main thread the
		// removal comes after this add.
		runningTasks.add(opps);
	}

	public void setListener(OpportunityListener listener) {
		this.listener = listener;
	}
	
	public void setRows(ArrayList<MailboxRow> rows) {
		this.rows = rows;
	}
	
	public ArrayList<MailboxRow> getRows() {
		return rows;
	}
	
	/**
	 * Null when the profile has no successful load or its last load failed or returned no rows.
	 */
	public ArrayList<MailboxRow> getRowsForProfile(String strProfileID) {
		return rowsByProfile.get(strProfileID);
	}
	
	public void loadLogo(MailboxRow row) {
		final String profileId = row.getProfileId();
		final String logo = row.getLocationLogo();
		if(logo == null) return;
		// key identifies the drawable in imageCache; cacheName is the file name under the
		// profile's imageCache folder.
		final String key = profileId + logo;
		final String cacheName = profileId + StringUtils.md5Hex(logo);
		
		// A logo already being loaded is skipped. Its key leaves pendingImages when the load has
		// finished, whether the drawable was cached or not, so a failed logo is tried again later.
		if(pendingImages.contains(key)) return;
		pendingImages.add(key);
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				Profile p = profileManager.getProfileById(profileId);
				// Relative logo paths are appended to the profile's server URL.
				String url = logo.startsWith("http://") || logo.startsWith("https://") ? logo : p.getUrl() + logo;
				
				String strFC = BaseApplication.getPathSeparator() + profileId + "/imageCache/" + cacheName;
	            final AttachmentStore attStore = AttachmentStore.getInstance();
	            // A file already on disk is reused, and the download happens only when it is
	            // missing or cannot be decoded.
	            Bitmap resizedBitmap = attStore.loadSampledBitmap(strFC, IMAGE_WIDTH, IMAGE_HEIGHT);
	            
	            Bitmap round = null;
	            if(resizedBitmap == null){
	            	if(!SyncApi.buildThumbnailRequest(p, url).downloadToFile(strFC)) {
	            		return false;
	            	}
	            	
	            	resizedBitmap = attStore.loadSampledBitmap(strFC, IMAGE_WIDTH, IMAGE_HEIGHT);
	            }
	            if(resizedBitmap == null){
	            	return false;
	            }
		        // Only the in-memory drawable is rounded; the file on disk keeps the downloaded
		        // image.
		        round = toRoundBitmap(resizedBitmap);
				BitmapDrawable bDrawable = new BitmapDrawable(BaseApplication.getAppContext().getResources(), round);
				imageCache.put(key, bDrawable);
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				pendingImages.remove(key);
				if(listener != null) {
					listener.onImageLoaded(key, result);
				}
			}
		}.execute();
	}
	
	/**
	 * Running load tasks are not cancelled, so a load for this profile that completes later puts
	 * its rows back.
	 */
	public void clearProfile(String strProfileID) {
		rowsByProfile.remove(strProfileID);
		if(listener != null) {
			listener.onProfileCleared(strProfileID);
		}
	}
	
	public boolean hasRunningTasks() {
		return runningTasks.size() > 0;
	}

	/**
	 * Takes every stored profile, not only active ones as getAllRows does, in the map's iteration
	 * order.
	 */
	public void rebuildRows() {
		rows = new ArrayList<MailboxRow>();
		for (String key : rowsByProfile.keySet()) {
			rows.addAll(rowsByProfile.get(key));
		}
	}
}
