/*
 * Sets up app-wide state when the process starts, then keeps the chosen language applied. onCreate
 * needs a set order: it stores the context and resources, reads the debuggable flag, builds the
 * analytics tracker and picks the API base URL from that flag. It then initializes the preference
 * singletons, migrates old settings once per version change, configures the image loader and
 * applies the stored language. mLocale is shared by onCreate, updateLocale and
 * onConfigurationChanged, so a system configuration change cannot override the app's own language.
 */
package lv.calbedex.CalbeDex;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.util.Locale;

import lv.calbedex.CalbeDex.preferences.ApplicationPreferences;
import lv.calbedex.CalbeDex.preferences.MyDinoPreferences;
import lv.calbedex.CalbeDex.updates.UpdateService;

public class CalbeDex extends Application {

    public static final String TAG = "CalbeDex";

    private Context mContext;
    private Resources mResources;
    private String mApiUrl;
    private Tracker mTracker;
    private boolean mIsDevelopmentVersion;
    /**
     * Locale built from the stored language; it stays null until onCreate or updateLocale sets it,
     * and onConfigurationChanged uses that null to skip reapplying.
     */
    private Locale mLocale;

    /**
     * A system change such as rotation or a new device language rebuilds the configuration with
     * the system locale, so the app's language is written back into it here.
     */
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (mLocale != null) {
            setLocale(config);
        }
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        mResources = mContext.getResources();
        // Needs mContext from the line above, and must run before the API URL is chosen because
        // that choice reads the flag.
        initDevelopmentVersion();
        initTracker();
        // Initialize url to the Calbedex API
        mApiUrl = "https://api.app-backend.example/mobile/v1";
        if (getIsDevelopmentVersion()) {
            mApiUrl = "https://staging.app-backend.example/api/mobile/v1";
        }
        // A JVM system property with this key, when set, replaces either default URL.
        mApiUrl = System.getProperty("calbedex.api.url", mApiUrl);
        // Get application preferences
        ApplicationPreferences.getInstance().init(mContext);
        MyDinoPreferences.getInstance().init(mContext);
        // Version specific initialization
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = ApplicationPreferences.getInstance().getVersionCode();
            // Runs only when the stored code differs from the installed one, and the new code is
            // saved at the end; for example, stored 7 and installed 12 runs the migration once,
            // stores 12, and the next start skips this block.
            if (versionCode != pInfo.versionCode) {
                // Below version 9, settings lived in a file named after the package, with keys
                // carrying that name as a prefix.
                if (versionCode < 9) {
                    //  Application preferences are moved to separate location
                    final String MTAG = "lv.calbedex.CalbeDex";
                    SharedPreferences oldPreferences = getSharedPreferences(MTAG, Context.MODE_PRIVATE);
                    // The language key marks old data; without it there is nothing to move and
                    // only the uuid check runs.
                    if (oldPreferences.contains(MTAG + ".language")) {
                        final String PTAG = "lv.calbedex.CalbeDex.Application";
                        SharedPreferences newPreferences = getSharedPreferences(PTAG, Context.MODE_PRIVATE);
                        // Missing keys fall back to "lv", updates on, time 0 and notifications on;
                        // the update-time key is renamed from underscores to hyphens.
                        String language = oldPreferences.getString(MTAG + ".language", "lv");
                        newPreferences.edit().putString("language", language).apply();
                        boolean updates = oldPreferences.getBoolean(MTAG + ".updates", true);
                        newPreferences.edit().putBoolean("updates", updates).apply();
                        long updateTime = oldPreferences.getLong(MTAG + ".last_update_time", 0);
                        newPreferences.edit().putLong("last-update-time", updateTime).apply();
                        boolean notifications = oldPreferences.getBoolean(MTAG + ".notifications", true);
                        newPreferences.edit().putBoolean("notifications", notifications).apply();
                        // Request a fresh push token
                        try {
                            // Deleting the instance ID voids the old push token; an IOException is
                            // ignored so a token is still requested.
                            FirebaseInstanceId.getInstance().deleteInstanceId();
                        } catch (IOException ignore) { }
                        String pushToken = FirebaseInstanceId.getInstance().getToken();
                        newPreferences.edit().putString("token", pushToken).apply();
                        // This key was stored without the package prefix, so it is read as is.
                        boolean dontShowAgain = oldPreferences.getBoolean("dont-show-again", false);
                        newPreferences.edit().putBoolean("dont-show-again", dontShowAgain).apply();
                        //    Cleanup old preferences
                        oldPreferences.edit().clear().apply();
                        //    Reload updates
                        Intent intent = new Intent(getApplicationContext(), UpdateService.class);
                        // Marks the service start with a force extra so updates are reloaded after
                        // the migration.
                        intent.putExtra("force", true);
                        startService(intent);
                    }
                    //  Create new uuid
                    if (ApplicationPreferences.getInstance().getUuid() == null) {
                        // UuidService is started only when no uuid has been stored yet.
                        Intent intent = new Intent(getApplicationContext(), UuidService.class);
                        startService(intent);
                    }
                }
                // Save version number
                ApplicationPreferences.getInstance().setVersionCode(pInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException ignore) {}
        //  Image loader
        ImageLoader.getInstance().init(getImageLoaderConfiguration());
        // Set current language locale
        Configuration configuration = mResources.getConfiguration();
        // The stored language is compared with the language of the configuration's first locale.
        String language = ApplicationPreferences.getInstance().getLanguage();
        Locale current;
        // API 24 and later hold a list of locales; older versions use the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            current = configuration.getLocales().get(0);
        }
        else {
            current = configuration.locale;
        }
        String currentLanguage = current.getLanguage();
        // On a fresh start mLocale is still null, so the stored language is applied even when it
        // already matches the current one.
        if (mLocale == null || !language.equals(currentLanguage)) {
            mLocale = new Locale(language);
            setLocale(configuration);
        }
    }

    /**
     * Applies a language code given at runtime: with current "lv" and argument "en", mLocale
     * becomes new Locale("en") and is applied; with "lv" and mLocale already set, nothing changes.
     */
    public void updateLocale(String language) {
        Configuration configuration = mResources.getConfiguration();
        Locale current;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            current = configuration.getLocales().get(0);
        }
        else {
            current = configuration.locale;
        }
        String currentLanguage = current.getLanguage();
        if (mLocale == null || !language.equals(currentLanguage)) {
            mLocale = new Locale(language);
            setLocale(configuration);
        }
    }

    /**
     * Get Google Analytics Tracker
     *
     * @return Tracker used to send Google Analytics hits.
     */
    public Tracker getTracker() {
        return mTracker;
    }

    /**
     * Get development version flag
     *
     * @return Flag that indicates whether this is debug version.
     */
    public boolean getIsDevelopmentVersion() {
        return mIsDevelopmentVersion;
    }

    /**
     * Get API server URL
     *
     * @return API server URL.
     */
    public String getApiUrl() {
        return mApiUrl;
    }

    /**
     * Test network availability
     *
     * @return Boolean indicator whether network is available.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network yields null, which counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Test whether this is development version
     */
    private void initDevelopmentVersion() {
        String packageName = mContext.getPackageName();
        PackageManager packageManager = mContext.getPackageManager();
        mIsDevelopmentVersion = false;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // The debuggable bit is set for debug builds; those report as development and use the
            // staging URL.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                mIsDevelopmentVersion = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If lookup fails the flag stays false, so the production URL is used.
            Log.e(TAG, "" + e.getMessage());
        }
    }

    /**
     * Initialize Google Analytics tracker
     */
    private void initTracker() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // Queued hits are sent every 10 seconds.
        analytics.setLocalDispatchPeriod(10);
        mTracker = analytics.newTracker("UA-00000000-0");
        mTracker.enableExceptionReporting(true);
        // Screens are not tracked on their own; only uncaught exceptions are reported
        // automatically.
        mTracker.enableAutoActivityTracking(false);
    }

    /**
     * Update application locale
     * @param configuration Current configuration
     */
    private void setLocale(Configuration configuration) {
        // Also sets the JVM default so code using Locale.getDefault follows the app language.
        Locale.setDefault(mLocale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(new LocaleList(mLocale));
            // Both the list and the primary locale are set so readers of either API see the same
            // language.
            configuration.setLocale(mLocale);
        }
        else {
            configuration.locale = mLocale;
        }
        // Pushes the changed configuration into the application's Resources so later string
        // lookups use mLocale.
        mResources.updateConfiguration(configuration, mResources.getDisplayMetrics());
    }

    /**
     * Get Image loader configuration
     * @return Image loader configuration
     */
    private ImageLoaderConfiguration getImageLoaderConfiguration() {
        // Every display call caches images in memory and on disk unless it passes its own options.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
        return new ImageLoaderConfiguration.Builder(mContext)
                .defaultDisplayImageOptions(options)
                .build();
    }

}
