/*
 * Keeps one account's login details, server URL and per-account flags, plus randomly generated
 * database passwords and a set of discarded survey ids. Of the constructors, only the
 * three-argument one fills the database passwords and turns on encrytedFileFormatV2, and the copy
 * constructor copies just five fields. Display strings are built from getUsername and getUrlShort.
 * Whenever isMAJ is set, getUrl and getMspName return an empty string. Transient fields hold
 * runtime state that serialization skips, and the cookie store is created lazily under the
 * object's lock.
 */
package com.cylara.mobiaudit.dao;

import java.util.HashSet;
import java.util.UUID;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

public class Profile {
	private Boolean active;
	private Boolean wasActive;
	/**
	 * cache of saved identity alias
	 */
	public transient String cachedIdentityAlias;
	/**
	 * Transient, so it is null after deserialization; getCookieStore then creates a fresh empty
	 * store, and cookies do not carry over.
	 */
	private transient CookieStore cookieStore;
	/**
	 * Stays null until discardedAdd or discardedRemove runs, unless deserialization fills it, so
	 * getDiscardedSurvey may return null.
	 */
	private HashSet<String> discardedSurvey;
	private String GCMRegistrationId;
	private String geoTrackingDBPassword;
	private boolean geoTrackingIsStoped = false;
	private boolean encrytedFileFormatV2 = false;
	private String id;
	private String identityAlias;
	/**
	 * Transient runtime flags, left out of the serialized form.
	 */
	public transient boolean isFirstSync = true;
	public transient boolean opposRefreshOnLoad = false;
	private String password;
	private String storageDBPassword;
	private String url;
	private String username;
	private String velocityUserUuid;
	private boolean isTour;
	private boolean isOAuth;
	private boolean isMobalyticsDemo;
	private boolean isMAJ;
	private boolean MAJLogedOut;
	private String mspId;
	private String mspName;
	private String mspEmail;
	private String mspPhone;
	/**
	 * Package-private, like locked, so classes in this package can read and set them without the
	 * accessors.
	 */
	LockReason lockReason;
	boolean locked;
	
	public enum LockReason{
		AUTH_ERROR,FAILED_ATTEMPTS
	}
	
	public Profile() {
		
	}
	
	/**
	 * Copies only username, password, url, active and id; all other fields, including the database
	 * passwords and the discarded set, keep their defaults.
	 */
	public Profile(Profile profileToCopyData) {
		username = profileToCopyData.username;
		password = profileToCopyData.password;
		url = profileToCopyData.url;
		active = profileToCopyData.active;
		id = profileToCopyData.id;
	}

	/**
	 * Unlike the four-argument constructor, this one also generates both database passwords as
	 * random UUID strings and sets encrytedFileFormatV2 to true; active is always true here.
	 */
	public Profile(String username, String password, String url) {
		this.username = username;
		this.password = password;
		this.url = url;
		this.active = true;
		initStorageDBPassword();
		initGeoTrackingDBPassword();
		encrytedFileFormatV2 = true;
	}

	public Profile(String username, String password, String url, Boolean isActive) {
		this.username = username;
		this.password = password;
		this.url = url;
		this.active = isActive;
	}

	/**
	 * Creates the set on first use, so the call works on a fresh profile; adding an id already
	 * present leaves the set unchanged.
	 */
	public void discardedAdd(String gUid) {
		if (discardedSurvey == null) {
			discardedSurvey = new HashSet<String>();
		}
		discardedSurvey.add(gUid);
	}
	
	/**
	 * Also creates the set when absent, so after any removal getDiscardedSurvey no longer returns
	 * null.
	 */
	public void discardedRemove(String gUid) {
		if (discardedSurvey == null) {
			discardedSurvey = new HashSet<String>();
		}
		discardedSurvey.remove(gUid);
	}

	public Boolean getActive() {
		return active;
	}


	public String getCachedIdentityAlias() {
		return cachedIdentityAlias;
	}
	
	/**
	 * Synchronized with setCookieStore so that two threads cannot each create a separate store;
	 * the first call after construction or deserialization makes an empty BasicCookieStore.
	 */
	public synchronized CookieStore getCookieStore() {
		if (cookieStore == null) {
			cookieStore = new BasicCookieStore();
		}
		return cookieStore;
	}
	
	/**
	 * Returns the stored set itself, not a copy, so a caller's changes alter the profile.
	 */
	public HashSet<String> getDiscardedSurvey() {
		return discardedSurvey;
	}


	public String getGCMRegistrationId() {
		return GCMRegistrationId;
	}

	public String getGeoTrackingDBPassword() {
		return geoTrackingDBPassword;
	}

	public String getId() {
		return id;
	}


	public String getIdentityAlias() {
		return identityAlias;
	}


	/**
	 * Autoboxes the primitive isTour; setIsTour unboxes its argument, so passing null there throws
	 * NullPointerException.
	 */
	public Boolean getIsTour() {
		return isTour;
	}

	public LockReason getLockReason() {
		return lockReason;
	}

	/**
	 * @return the mspEmail
	 */
	public String getMspEmail() {
		return mspEmail;
	}

	/**
	 * @return the mspId
	 */
	public String getMspId() {
		return mspId;
	}

	/**
	 * @return the mspName
	 */
	public String getMspName() {
		// With isMAJ set, the result is an empty string whatever mspName holds.
		if (isMAJ) {
			return "";
		} else {
			return mspName;
		}
	}

	/**
	 * @return the mspPhone
	 */
	public String getMspPhone() {
		return mspPhone;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * get username and URL string in form of  user@host
	 * @return
	 */
	public String getProfileString(){
		return getUsername() + "@" + getUrlShort();
	}
	
	/**
	 * get username and URL string in form of  user (host)
	 * @return
	 */
	public String getProfileStringInbox(){
		return getUsername() + " " + "(" + getUrlShort() + ")";
	}

	/**
	 * get username and URL string in form of  user <br/> host
	 * @return
	 */
	public String getProfileStringSync(){
		return getUsername() + "<br/>" + getUrlShort();
	}

	/**
	 * get username and URL string in form of  user <br/> host, with the host in grey, for inbox sync error
	 * @return
	 */
	public String getProfileStringSyncError(){
		// Returns HTML markup. The trailing <br/>&nbsp; adds a blank grey line below the host.
		return "<font  size='16sp'>" + getUsername() + "</font><br/>"
				+ "<font color='#9F9F9F' size='14sp'>" + getUrlShort() + "<br/>&nbsp;</font>";
	}

	public String getStorageDBPassword() {
		return storageDBPassword;
	}

	public String getUrl() {
		// The stored url is kept but hidden while isMAJ is set; setUrl still stores its argument.
		if (isMAJ) {
			return "";
		} else {
			return url;
		}
	}

	public String getUrlShort() {
		// getUrl must not return null here, because startsWith is called on its result.
		String result = getUrl();

		if (result.startsWith("https://")) {
			result = result.substring(8);
		} else if (result.startsWith("http://")) {
			result = result.substring(7);
		}

		return result;
	}
	
	public String getUsername() {
		return username;
	}

	public String getVelocityUserUuid() {
		return velocityUserUuid;
	}

	/**
	 * @return the wasActive
	 */
	public Boolean getWasActive() {
		return wasActive;
	}

	/**
	 * Each call replaces the password with a new random UUID string, so calling it on an existing
	 * profile discards the previous value.
	 */
	public void initGeoTrackingDBPassword() {
		setGeoTrackingDBPassword(UUID.randomUUID().toString());
	}
	
	public void initStorageDBPassword() {
		setStorageDBPassword(UUID.randomUUID().toString());
	}

	public boolean isEncrytedFileFormatV2() {
		return encrytedFileFormatV2;
	}
	
	public boolean isGeoTrackingIsStoped() {
		return geoTrackingIsStoped;
	}

	/**
	 * @return the locked
	 */
	public boolean isLocked() {
		return locked;
	}

	public boolean isMAJ() {
		return isMAJ;
	}

	/**
	 * @return the mAJLogedOut
	 */
	public boolean isMAJLogedOut() {
		return MAJLogedOut;
	}

	public boolean isMobalyticsDemo() {
		return isMobalyticsDemo;
	}
	
	public boolean isOAuth() {
		return isOAuth;
	}
	
	public void setActive(Boolean active) {
		this.active = active;
	}
	public void setCachedIdentityAlias(String cachedIdentityAlias) {
		this.cachedIdentityAlias = cachedIdentityAlias;
	}
	
	public synchronized void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}
	
	public void setEncrytedFileFormatV2(boolean encrytedFileFormatV2) {
		this.encrytedFileFormatV2 = encrytedFileFormatV2;
	}
	
	public void setGCMRegistrationId(String gCMRegistrationId) {
		GCMRegistrationId = gCMRegistrationId;
	}
	public void setGeoTrackingDBPassword(String geoTrackingDBPassword) {
		this.geoTrackingDBPassword = geoTrackingDBPassword;
	}
	
	public void setGeoTrackingIsStoped(boolean geoTrackingIsStoped) {
		this.geoTrackingIsStoped = geoTrackingIsStoped;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIdentityAlias(String identityAlias) {
		this.identityAlias = identityAlias;
	}

	public void setIsTour(Boolean isTour) {
		this.isTour = isTour;
	}
	
	public void setLockReason(LockReason lockReason) {
		this.lockReason = lockReason;
	}

	/**
	 * @param locked the locked to set
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setMAJ(boolean isMAJ) {
		this.isMAJ = isMAJ;
	}
	
	/**
	 * @param majLogedOut the mAJLogedOut to set
	 */
	public void setMAJLogedOut(boolean majLogedOut) {
		MAJLogedOut = majLogedOut;
	}
	public void setMobalyticsDemo(boolean isMobalyticsDemo) {
		this.isMobalyticsDemo = isMobalyticsDemo;
	}

	/**
	 * @param mspEmail the mspEmail to set
	 */
	public void setMspEmail(String mspEmail) {
		this.mspEmail = mspEmail;
	}

	/**
	 * @param mspId the mspId to set
	 */
	public void setMspId(String mspId) {
		this.mspId = mspId;
	}

	/**
	 * @param mspName the mspName to set
	 */
	public void setMspName(String mspName) {
		this.mspName = mspName;
	}

	/**
	 * @param mspPhone the mspPhone to set
	 */
	public void setMspPhone(String mspPhone) {
		this.mspPhone = mspPhone;
	}
	
	public void setOAuth(boolean isOAuth) {
		this.isOAuth = isOAuth;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setStorageDBPassword(String storageDBPassword) {
		this.storageDBPassword = storageDBPassword;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setVelocityUserUuid(String velocityUserUuid) {
		this.velocityUserUuid = velocityUserUuid;
	}

	/**
	 * @param wasActive the wasActive to set
	 */
	public void setWasActive(Boolean wasActive) {
		this.wasActive = wasActive;
	}
	
}
