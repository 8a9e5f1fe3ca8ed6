/*
 * Sets up process-wide state when the app starts and exposes it through static fields and lazy
 * static getters. onCreate loads the encryption flag and applies the locale, then publishes
 * appContext and instance, which the version, tour, user-agent and device-id helpers read, so
 * those helpers need onCreate to have run first. Lazily computed values are built on the first
 * call and cached in fields for the rest of the process. Startup also copies the skip and trigger
 * scripts into the app files, builds two soft-valued bitmap caches, and starts the geofencing
 * service or stops it as its preference changes.
 */
package com.cylara.mobiaudit;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import com.facebook.soloader.SoLoader;

import com.NEWmobiAudit.R;
import com.cylara.maj.view.profile.storage.ProfileStorage;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.files.AppFiles;
import com.cylara.mobiaudit.geolocation.GeoBroker;
import com.cylara.mobiaudit.biometricPromptLockScreen.BiometricPromptLockScreen;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.ShopperSettings;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.model.localization.LocalizationUpdater;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingService;
import com.cylara.mobiaudit.survey.SurveyActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

public class BaseApplication extends Application {
    protected static String authorityPrefix = "";
    public static boolean offlineMode = false;
    public static boolean testMode = false;
    public static boolean logcatEnabled = false;
    public static boolean debugEnabled = false;
    public static boolean isDebugBuild() { return false; }
    public static boolean analyticsEnabled = true;
    public static boolean pushNotificationsEnabled = true;

    private ProfileStorage mainScreen;
    public GeoBroker geoBroker;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    private final static String PREF_TOUR = "PREFERENCE_TOUR";
    private final static String PREF_TEMP_SURVEY_APP_IDENTIFIRE = "PREF_TEMP_SURVEY_APP_IDENTIFIRE";
    private final static String PREF_ENCRYPTED = "PREF_ENCRYPTED";

    private String tempSurveyAppId = null;
    protected static String appDataDir = "";
    private static String deviceId;
    public static int shortTimeoutMs = 1 * 1000;
    public static int longTimeoutMs = 3 * 1000;
    protected static Context appContext;
    private static BaseApplication instance;
    /**
     * Null means not yet decided; isEncrypted calls loadEncryptionFlag on demand.
     */
    Boolean encrypted = null;

    private static Integer versionCode;
    private static String versionName;
    private static Boolean tourShown;

    private static String cachedUserAgent;

    /**
     * Built in onCreate with soft values, so the garbage collector can drop bitmaps under memory
     * pressure and a get may then miss. These fields are null before onCreate.
     */
    public static com.google.common.cache.Cache<String, Bitmap> thumbnailCache;
    public static com.google.common.cache.Cache<String, Bitmap> fullImageCache;
    private static String pathSeparator = "/";
    public static MailboxRow currentMailboxRow;
    public static int screenWidth;
    public static int screenHeight;

    private static boolean sqlCipherLoaded = false;

    /**
     * The static flag and the class lock load the native SQLCipher libraries at most once per
     * process; later calls return at once.
     */
    public static synchronized void initSqlCipher(Context context) {
        if (!sqlCipherLoaded) {
            SQLiteDatabase.loadLibs(context);

            sqlCipherLoaded = true;
        }
    }

    public static Integer currentSurveyId;

    public static void setCurrentSurveyId(Integer surveyId) {
        currentSurveyId = surveyId;
    }

    public static ArrayList<Survey> surveys;

    public static FileWriter logWriter;

    public static SurveyActivity currentSurveyActivity;

    /**
     * Updates the cached value, then persists it with a synchronous commit so isTourShown agrees
     * across restarts. Needs appContext, which onCreate sets.
     */
    public static void setTourShown(boolean tourShown) {
        BaseApplication.tourShown = tourShown;
        SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        shPrefs.edit().putBoolean(PREF_TOUR, tourShown).commit();
    }

    /**
     * Returns the advertising ID, or a locally generated ID when none is available.
     */
    public synchronized static String getDeviceId(Context context) {
        // The result is cached in a static, so only the first call that succeeds in getting an ID
        // does the lookup; every later call returns the same string.
        if (deviceId == null) {
            deviceId = getAdvertisingId(context);
        }

        if (deviceId == null) {
            deviceId = generateDeviceId();
        }
        return deviceId;
    }

    public synchronized static String getAdvertisingId(Context context) {
        // Below API 19 it returns null without calling Play services.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return null;

        String adIdString = null;
        try {
            // The lookup blocks and is not allowed on the main thread. Any exception is printed
            // and yields null, which makes getDeviceId fall back to generateDeviceId.
            adIdString = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adIdString;
    }

    /**
     * A two-character string is a language only, e.g. "fr" gives Locale("fr"). A five-character
     * string is split at fixed positions, so "pt_BR" and "pt-BR" both give Locale("pt", "BR")
     * because the character at index 2 is skipped. Any other length gives null, and a null
     * argument throws NullPointerException.
     */
    public static Locale parseLocale(String localeString) {
        if (localeString.length() == 2) {
            return new Locale(localeString);
        } else if (localeString.length() == 5) {
            return new Locale(localeString.substring(0, 2), localeString.substring(3));
        } else {
            return null;
        }
    }

    /**
     * Scans the providers declared by this package for the local-file content provider class and
     * records its authority. If several match, the last one wins; if anything throws,
     * authorityPrefix keeps its previous value.
     */
    private void logPackageProviders() {
        try {
            PackageManager pm = getAppContext().getPackageManager();
            String packageName = getAppContext().getPackageName();

            int flags = PackageManager.GET_PROVIDERS;
            PackageInfo pkgInfo = pm.getPackageInfo(packageName, flags);
            ProviderInfo[] pInfo = pkgInfo.providers;
            for (ProviderInfo pi : pInfo) {
                if ("com.cylara.mobiaudit.survey.LocalFileContentProvider".equals(pi.name)) {
                    authorityPrefix = "content://" + pi.authority;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null versionCode means not yet loaded. On failure it is set to 0, so the lookup is not
     * retried and versionName stays null.
     */
    private static void loadVersionInfo() {
        if (versionCode == null) {
            try {
                PackageInfo pInfo = getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0);
                versionCode = pInfo.versionCode;
                versionName = pInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
                versionCode = 0;
            }
        }
    }

    public static void doNothing() {
    }

    public static Context getAppContext() {
        return BaseApplication.appContext;
    }

    public static String getPathSeparator() {
        return pathSeparator;
    }

    /**
     * Reads the stored ID from the file at appDataDir. If the file is absent or empty, it creates
     * a random UUID, writes it Base64-encoded, and returns the plain UUID; otherwise it decodes
     * the stored Base64. The same ID therefore comes back on every start for as long as that file
     * survives.
     */
    private synchronized static String generateDeviceId() {
        String did = AppFiles.readFileText(appDataDir);
        if (did == null || did.equals("")) {
            did = UUID.randomUUID().toString();
            AppFiles.writeFileAtomically(appDataDir, Base64.encode(did.getBytes(), Base64.DEFAULT));
        } else {
            did = new String(Base64.decode(did, Base64.DEFAULT));
        }

        return did;
    }

    public static String getContentAuthority() {
        return authorityPrefix;
    }


    /**
     * The cast assumes the running Application is a MobiAuditApplication, otherwise it throws
     * ClassCastException; the result is null before onCreate.
     */
    public static MobiAuditApplication getInstance() {
        return (MobiAuditApplication) BaseApplication.instance;
    }

    public static int getVersionCode() {
        loadVersionInfo();
        return versionCode;
    }

    public static String getVersionName() {
        loadVersionInfo();
        return versionName;
    }

    /**
     * Reads the preference only once, defaulting to false when it was never written; later calls
     * return the cached value.
     */
    public static boolean isTourShown() {
        if (tourShown == null) {
            SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
            tourShown = shPrefs.getBoolean(PREF_TOUR, false);
        }
        return tourShown;
    }

    /**
     * Built once and cached as slash-separated fields: a fixed app prefix, the version code, the
     * per-install temp survey app id, the manufacturer, model, Android release and build
     * fingerprint. When the system WebView package is installed, "/WV" plus its versionName is
     * appended. Reads instance, so onCreate must have run.
     */
    public static String getUserAgent() {
        if (cachedUserAgent != null) {
            return cachedUserAgent;
        }

        int version = getVersionCode();

        String cv = null;
        try {
            PackageInfo packinf = getAppContext().getPackageManager().getPackageInfo("com.google.android.webview", 0);
            if (packinf != null) {
                cv = packinf.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String pl = "mysteryShoppers"
                + "/" + "MobiAudit"
                + "/" + "Android"
                + "/" + version
                + "/" + instance.getTempSurveyAppId()
                + "/" + Build.MANUFACTURER
                + "/" + Build.MODEL
                + "/" + Build.VERSION.RELEASE + "/" + Build.FINGERPRINT;

        if (cv != null) {
            pl += "/" + "WV" + cv;
        }
        cachedUserAgent = pl;
        return cachedUserAgent;
    }

    public static Integer getCurrentSurveyId() {
        return BaseApplication.currentSurveyId;
    }

    /**
     * True when the user has chosen a language, which then wins over the inbox language.
     */
    public static boolean isLanguageOverridden() {
        return ShopperSettings.getInstance().getLanguageOverride() != null;
    }

    /**
     * The last device locale string seen by applyLocaleSetting. A change in it makes the
     * localization manager pick a locale again.
     */
    private Object lastLocaleKey;

    /**
     * The pause handling of the survey, text box and apply screens: the time they were left, which
     * startLockIfDue reads when one of them comes back.
     */
    private static Long lastPauseTime;

    /**
     * Stores the current time as a pause mark, so the next startLockIfDue measures elapsed time
     * from this moment.
     */
    public static void logStartupTime() {
        Date today = new Date();
        Long eventStart = today.getTime();
        lastPauseTime = eventStart;
    }

    /**
     * Starts the LockScreen (request 44442) over a screen that comes back more than the lock's grace
     * period after the last recorded pause while a profile is stored. A recorded pause is read
     * once. True when the lock was started: the screen then skips the pause that this causes.
     */
    public static boolean startLockIfDue(Activity screen, boolean inSurvey) {
        Long paused = lastPauseTime;
        // Read and cleared together, so each recorded pause leads to at most one lock decision.
        lastPauseTime = null;
        // An elapsed time equal to the grace period still counts as inside it. Paused at t and
        // resumed at t + GRACE_PERIOD_MILLIS returns false; one millisecond later the lock starts,
        // provided a profile exists.
        if (paused == null || new Date().getTime() - paused <= BiometricPromptLockScreen.GRACE_PERIOD_MILLIS
                || ProfileManager.getInstance().getProfiles().isEmpty()) {
            return false;
        }
        screen.startActivityForResult(new Intent(screen, LockScreen.class).putExtra("EXTRA_KEY_IN_SURVEY", inSurvey), MobiAudit.REQUEST_LOCK);
        return true;
    }

    /**
     * Creates a per-install random UUID on first need and commits it synchronously to the
     * "Application" preferences, so it stays the same across restarts. The synchronized method
     * keeps two concurrent first calls from each creating an ID.
     */
    private synchronized void loadTempSurveyAppId() {
        if (tempSurveyAppId != null) {
            return;
        }

        SharedPreferences settings = getSharedPreferences("Application", Context.MODE_MULTI_PROCESS);
        tempSurveyAppId = settings.getString(PREF_TEMP_SURVEY_APP_IDENTIFIRE, null);
        if (tempSurveyAppId == null) {
            tempSurveyAppId = UUID.randomUUID().toString();
            settings.edit().putString(PREF_TEMP_SURVEY_APP_IDENTIFIRE, tempSurveyAppId).commit();
        }
    }

    /**
     * A stored flag always wins. Without one, the flag is decided once: if the internal "profiles"
     * file is missing, encryption is on; if the file exists, it is off, and an IOException on
     * close also leaves it off. The decision is then stored, so it does not change when profiles
     * are written later.
     */
    private void loadEncryptionFlag() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.contains(PREF_ENCRYPTED)) {
            encrypted = prefs.getBoolean(PREF_ENCRYPTED, true);
        } else {
            boolean newEnc = false;
            try {
                FileInputStream fis = openFileInput("profiles");
                fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                newEnc = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            prefs.edit().putBoolean(PREF_ENCRYPTED, newEnc).commit();
            encrypted = newEnc;
        }
    }

    /**
     * Copies the manifest and config scripts from the assets "skips" folder into the app files
     * only when at least one of them is missing, and then rewrites both. Copies that already exist
     * are never overwritten, so changed assets in a later build do not replace them. Streams are
     * closed in finally blocks; an IOException goes up to onCreate, which prints it.
     */
    private void copyScriptAssets() throws IOException {
        String manifestFileName = "SkipsAndTriggers2Execute_manifest.js";
        String configFileName = "SkipsAndTriggers2Execute.js";

        String manifestJs;

        boolean executionManifestExists = AppFiles.fileExists(BaseApplication.getPathSeparator() + manifestFileName);
        boolean executionConfigExists = AppFiles.fileExists(BaseApplication.getPathSeparator() + configFileName);

        if (!executionManifestExists || !executionConfigExists) {
            InputStream assetStream = getAssets().open("skips/" + manifestFileName);
            try {
                manifestJs = org.apache.commons.io.IOUtils.toString(assetStream);
            } finally {
                assetStream.close();
            }
            AppFiles.writeFile(BaseApplication.getPathSeparator() + manifestFileName, manifestJs, false);

            assetStream = getAssets().open("skips/" + configFileName);
            String schedulerJson;
            try {
                schedulerJson = org.apache.commons.io.IOUtils.toString(assetStream);
            } finally {
                assetStream.close();
            }
            AppFiles.writeFile(BaseApplication.getPathSeparator() + configFileName, schedulerJson, false);
        }
    }

    private void installProviderAsync() {
        // Asks Play services to update the security provider in the background. Both callbacks are
        // empty, so success and failure are both ignored.
        com.google.android.gms.security.ProviderInstaller.installIfNeededAsync(this, new com.google.android.gms.security.ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
            }

            @Override
            public void onProviderInstallFailed(int i, Intent intent) {
            }
        });
    }

    public String getTempSurveyAppId() {
        if (tempSurveyAppId == null) {
            loadTempSurveyAppId();
        }
        return tempSurveyAppId;
    }

    /**
     * Null or empty means no locale override, and applyLocaleSetting then does nothing.
     */
    private String localeTag;

    public void setLocaleTag(String localeTag) {
        this.localeTag = localeTag;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here, before onCreate, so classes in secondary dex files can load when startup
        // code first uses them.
        androidx.multidex.MultiDex.install(this);
    }

    /**
     * Changes the shared Configuration object in place and applies it to both the application
     * resources and the given context's resources. It also changes the JVM default Locale, which
     * affects locale-sensitive formatting anywhere in the process.
     */
    private void applyLocale(Context context, Locale locale) {
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        Locale.setDefault(locale);
        resources.updateConfiguration(configuration, displayMetrics);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    /**
     * Selects the locale again and applies it, e.g. after a sync changed the language.
     */
    public void reloadLanguage() {
        LocalizationManager.getInstance().selectLocaleFromDevice();
        applyLocaleSetting();
    }

    public ProfileStorage getMainScreen() {
        return mainScreen;
    }

    public boolean isEncrypted() {
        if (encrypted == null) {
            loadEncryptionFlag();
        }
        return encrypted;
    }

    /**
     * Returns without change when the tag is null, empty, or of a length parseLocale rejects.
     * After applying the tag, the first call only records the device locale; a later call that
     * sees a different one, e.g. "en_US" then "de_DE", asks the localization manager to select
     * again.
     */
    public void applyLocaleSetting() {
        if (localeTag == null || localeTag.equals("")) return;

        Context ctx = getBaseContext();
        Locale changed = BaseApplication.parseLocale(localeTag);

        if (changed == null) return;

        applyLocale(ctx, changed);

        // Resources.getSystem() reflects the device configuration, not the app configuration
        // changed just above, so this detects a change of the device language.
        String locKey = Resources.getSystem().getConfiguration().locale.toString();

        if (lastLocaleKey == null) {
            lastLocaleKey = locKey;
        } else if (!lastLocaleKey.equals(locKey)) {
            lastLocaleKey = locKey;
            LocalizationManager.getInstance().selectLocaleFromDevice();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // SoLoader must be initialized before any library that loads native code through it.
        SoLoader.init(this, false);
        // Messaging reads its options (google_app_id, project_id) from the string resources.
        com.google.firebase.FirebaseApp.initializeApp(this);

        loadEncryptionFlag();

        applyLocaleSetting();
        // From here on, getAppContext and getInstance return real values for the static helpers.
        BaseApplication.appContext = getApplicationContext();
        BaseApplication.instance = this;
        logPackageProviders();
        // Screen size in pixels, used to size downloaded images.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // The location of the stored generated device id, read and written by generateDeviceId;
        // getDeviceId needs it set before it falls back to that.
        appDataDir = "Android/data/" + getPackageName() + "files/11cb952d76c3";

        // Restores stored shopper settings and the localization update time; English strings are
        // loaded before a locale is selected from the device.
        ShopperSettings.getInstance().loadOffice();
        ShopperSettings.getInstance().loadLanguageOverride();
        ShopperSettings.getInstance().loadShopperCountry();
        ShopperSettings.getInstance().loadShopperUrl();
        LocalizationUpdater.getInstance().loadLastUpdated();
        LocalizationManager.getInstance().loadEnglish();
        LocalizationManager.getInstance().selectLocaleFromDevice();

        com.google.common.cache.CacheBuilder<Object, Object> thumbnailCacheBuilder = com.google.common.cache.CacheBuilder.newBuilder();
        thumbnailCacheBuilder.softValues();
        thumbnailCache = thumbnailCacheBuilder.build();
        com.google.common.cache.CacheBuilder<Object, Object> fullImageCacheBuilder = com.google.common.cache.CacheBuilder.newBuilder();
        fullImageCacheBuilder.softValues();
        fullImageCache = fullImageCacheBuilder.build();

        SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean firstRun = shPrefs.getBoolean("PREFERENCE_FIRST_RUN", true);
        if (firstRun) {
            shPrefs.edit().putBoolean("PREFERENCE_FIRST_RUN", false).commit();
        }

        // One-time migration of the old string preference to a boolean: "swipes" becomes
        // pref_swipes = true and any other value false. The old key is removed, so the migration
        // does not run again.
        if (shPrefs.contains("pref_survey_navigation")) {
            String key = shPrefs.getString("pref_survey_navigation", "swipes");
            SharedPreferences.Editor editor = shPrefs.edit();
            editor.putBoolean("pref_swipes", "swipes".equals(key));
            editor.remove("pref_survey_navigation");
            editor.commit();
        }

        // Kept in a field because SharedPreferences holds its listeners weakly. A listener held
        // only by a local variable could be garbage-collected and stop receiving changes.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if ("pref_oo_geofencing".equals(key)) {
                    String geofencing = sharedPreferences.getString("pref_oo_geofencing", getString(R.string.pref_oo_geofencing_default));
                    if ("on".equals(geofencing)) {
                        Intent serviceIntent = new Intent(BaseApplication.getAppContext(), GeoFencingService.class);
                        // From Android 8.0 a service started from the background must use
                        // startForegroundService, and the service must then call startForeground
                        // promptly.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            BaseApplication.getAppContext().startForegroundService(serviceIntent);
                        } else {
                            BaseApplication.getAppContext().startService(serviceIntent);
                        }
                    } else {
                        Intent serviceIntent = new Intent(BaseApplication.getAppContext(), GeoFencingService.class);
                        stopService(serviceIntent);
                    }
                }
            }
        };

        shPrefs.registerOnSharedPreferenceChangeListener(preferenceListener);

        try {
            copyScriptAssets();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Make the overflow menu show up even on devices with a hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflectively clears the private framework flag. If the field is absent or cannot be
            // set, the exception is swallowed and the menu keeps its default behaviour.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // couldn't set it :(
        }

        // Created at most once per application object.
        if (geoBroker == null) {
            geoBroker = new GeoBroker(BaseApplication.this);
        }

        if (logcatEnabled) {
            // Runs the logcat command on a background thread and appends each output line,
            // prefixed with a GMT timestamp, to a new file in the app files directory named after
            // the start time. The loop ends when logcat's output ends or an error occurs. The
            // finally block then closes the writer and reader and destroys the process. The writer
            // is also published in the static logWriter.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    java.lang.Process process = null;
                    BufferedReader bufferedReader = null;
                    try {
                        process = Runtime.getRuntime().exec("logcat");
                        bufferedReader = new BufferedReader(
                                new InputStreamReader(process.getInputStream()));
                        String logFileNmae = "MobiAuditLog" + new Date().toGMTString() + ".txt";
                        File logFile = new File(AppFiles.getFilesDir(), logFileNmae);
                        BaseApplication.logWriter = new FileWriter(logFile, true);
                        while (true) {
                            String line = bufferedReader.readLine();
                            if (line != null) {
                                line = new Date().toGMTString() + line + "\n";
                                BaseApplication.logWriter.append(line);
                            } else {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        org.apache.commons.io.IOUtils.closeQuietly(BaseApplication.logWriter);
                        org.apache.commons.io.IOUtils.closeQuietly(bufferedReader);
                        if (process != null) {
                            process.destroy();
                        }
                    }
                }
            });
            thread.start();
        }

        // At startup this only starts the service when the preference is "on"; stopping it is left
        // to the listener registered above.
        String geofencing = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_oo_geofencing", getString(R.string.pref_oo_geofencing_default));
        if ("on".equals(geofencing)) {
            Intent serviceIntent = new Intent(getAppContext(), GeoFencingService.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                getAppContext().startForegroundService(serviceIntent);
            } else {
                getAppContext().startService(serviceIntent);
            }
        }

        installProviderAsync();
        mainScreen = new ProfileStorage("main", this);
    }
}
