/*
 * Sets up process-wide state when the app starts and exposes it through static getters. onCreate
 * loads the default preferences and applies the saved night mode. It then gives WebView a
 * per-process data directory on Android P and later, and starts Mobile Ads. After that it creates
 * the app-open ad manager, records the context, updates the security provider and activates
 * AppMetrica. The getters return null until onCreate has run. Other classes, such as
 * PreferencesManager, read the context and preferences from here, so they depend on this order.
 */
package com.norlavik.skins999;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.norlavik.skins999.data.managers.PreferencesManager;
import com.norlavik.skins999.utils.AppOpenManager;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class MyApp extends MultiDexApplication {


    /**
     * Assigned in onCreate. PreferencesManager's field initializers call getAppContext(), so that
     * singleton must not be created before this is set.
     */
    private static Context mAppContext;
    private static SharedPreferences mSharedPreferences;
    private static AppOpenManager appOpenManager;

    // lock flag for the Picasso holder
    private static boolean sHolderPicassoLocker = false;

    public static AppOpenManager getOpenAds() {
        return appOpenManager;
    }

    /**
     * The flag is only stored here; nothing in this class reads it, so its meaning is up to the
     * callers that toggle it.
     */
    public static void onPicassoHolderLocker(){
        sHolderPicassoLocker = true;
    }

    public static void offPicassoHolderLocker(){
        sHolderPicassoLocker = false;
    }

    public static boolean getPicassoHolderLocker(){
        return sHolderPicassoLocker;
    }



    @Override
    public void onCreate() {

        // Preferences are loaded and the night mode (default MODE_NIGHT_NO) is set before
        // super.onCreate and before any activity exists, so activities start in the saved mode.
        // This also makes getSharedPreferences usable from the start.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        AppCompatDelegate.setDefaultNightMode(mSharedPreferences.getInt(PreferencesManager.NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_NO));
        super.onCreate();

        // From Android P, WebView data directories cannot be shared between processes of one app.
        // Any process other than the main package process therefore gets a suffix equal to its own
        // process name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(this);
            if(!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        // The completion callback is empty, so the result of ad initialization is ignored and
        // startup does not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });


        appOpenManager = new AppOpenManager(this);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        mAppContext = this;

        // Runs after the ad and context setup; a failure to update the provider is only logged and
        // startup continues.
        updateAndroidSecurityProvider();

        // Creating an extended library configuration.
        YandexMetricaConfig.Builder builder = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY");
        // Initializing the AppMetrica SDK.
        YandexMetrica.activate(getApplicationContext(), builder.build());
// Automatic tracking of user activity.
        YandexMetrica.enableActivityAutoTracking(this);
    }



    public static Context getAppContext() {
        return mAppContext;
    }

    public static SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }


    /**
     * Both Play Services failures are handled the same way: one error log line, with no retry or
     * user prompt.
     */
    private void updateAndroidSecurityProvider() {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            Log.e("Google Play Services", " not available.");
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("Google Play Services", " not available.");
        }
    }

    /**
     * Scans the running processes for the entry whose pid equals this process's pid and returns
     * its name. It returns null when the context is null or no entry matches.
     */
    private String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }

}
