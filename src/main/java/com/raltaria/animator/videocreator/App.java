/*
 * Application subclass that prepares process-wide state before any activity runs. It records
 * first-run and version-change flags in shared preferences, caches the screen size in pixels and
 * dp, sets up the universal image loader with a custom frame decoder and no caching, and points
 * the fclib Config at the storage directories. Static getters expose these values, so they hold
 * defaults (false, 0 or null) until onCreate has run. The user birthday is read lazily from
 * preferences and cached, and isChildUser bases its age check on it.
 */
package com.raltaria.animator.videocreator;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDex;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.raltaria.animator.videocreator.c.Clipboard;
import com.raltaria.animator.videocreator.features.AppFeature;
import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.files.FrameImageLoader;
import com.raltaria.animator.videocreator.prefs.AppState;
import com.raltaria.animator.videocreator.prefs.UserSettings;
import com.raltaria.animator.videocreator.util.AgeCalculator;
import com.bravetro.fclib.Common;
import com.bravetro.fclib.Config;

import java.io.File;
import java.util.Date;

public class App extends Application {

    /**
     * Set in onCreate from the application context; it is null before the Application is created.
     */
    private static Context appContext;

    private static boolean firstRun;
    private static boolean versionChanged;
    /**
     * Cleared in onCreate and set only by markStartupReady; nothing in this class sets it back to
     * false afterwards.
     */
    private static boolean startupReady;

    private static Date userBirthday;

    /**
     * Index 0 is the width and index 1 the height, both in raw pixels of the default display; both
     * stay 0 until onCreate fills them.
     */
    private static int[] screenSizePx = {0, 0};
    /**
     * Pixels divided by density, e.g. 1080 px at density 3.0 gives 360 dp.
     */
    public static float screenWidthDp;
    public static float screenHeightDp;

    /**
     * Guards initFcLib so Config.init runs at most once per process.
     */
    private static boolean fcLibInitialized = false;
    private static int fcLibInitResult;

    /**
     * Holds -221 when any storage directory could not be resolved and 0 otherwise; stays 0 until
     * initFcLib runs.
     */
    public static int getFcLibInitResult() {
        return fcLibInitResult;
    }

    /**
     * Initializes the fclib configuration with the app's storage directories.
     */
    public static synchronized void initFcLib(Context ctx, String appName) {
        // Only the first call does the work; later calls return at once and keep the first result,
        // and the synchronized modifier keeps two threads from both passing this check.
        if (fcLibInitialized) {
            return;
        }
        // The lookup fills this status object, but only the null check on the returned directory
        // decides the result here.
        FileManager.StatusResult projectsDirStatus = new FileManager.StatusResult();
        File projects = FileManager.getProjectsDirWithStatus(ctx, projectsDirStatus);
        File audioLibrary = FileManager.getAudioLibraryDir(ctx);
        File waveformCache = FileManager.getWaveformCacheDir(ctx);

        // The checks stop at the first missing directory, but all three branches set the same
        // code, so the result only tells whether any directory failed.
        if (projects == null) {
            Log.w("FlipaClip", "initFcLib() -> project dir is null!");
            fcLibInitResult = Common.ERROR_STORAGE_NOT_ACCESSIBLE;

        } else if (audioLibrary == null) {
            fcLibInitResult = Common.ERROR_STORAGE_NOT_ACCESSIBLE;

        } else if (waveformCache == null) {

            fcLibInitResult = Common.ERROR_STORAGE_NOT_ACCESSIBLE;
        } else {
            fcLibInitResult = 0;
        }

        // Config is initialised even when a directory is missing, with an empty string in its
        // place, so fclib always receives three path strings.
        Config.init(
                ctx,
                projects != null ? projects.getAbsolutePath() : "",
                audioLibrary != null ? audioLibrary.getAbsolutePath() : "",
                waveformCache != null ? waveformCache.getAbsolutePath() : ""
        );
        fcLibInitialized = true;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run in attachBaseContext, before classes from secondary dex
        // files are loaded, which is why it is here and not in onCreate.
        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        warmUp(this);
        getApplicationContext();
        appContext = getApplicationContext();

        startupReady = false;

        // A stored version of 0 means the key was never written, so this launch counts as the
        // first run and its start time is stored.
        int lastStoredVersion = AppState.getPrefs().getInt("app_last_stored_version", 0);
        if (lastStoredVersion == 0) {
            firstRun = true;

            SharedPreferences.Editor prefs = AppState.getPrefs().edit();
            prefs.putLong("app_first_run_time_stamp", System.currentTimeMillis());
            prefs.apply();
        }

        // Writing 137 back means the next launch that finds 137 leaves versionChanged false; on a
        // first run both flags become true, since 0 differs from 137.
        if (137 != lastStoredVersion) {
            versionChanged = true;

            SharedPreferences.Editor prefs = AppState.getPrefs().edit();
            prefs.putInt("app_last_stored_version", 137);
            prefs.apply();
        }

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        screenSizePx[0] = metrics.widthPixels;
        screenSizePx[1] = metrics.heightPixels;
        screenWidthDp = metrics.widthPixels / metrics.density;
        screenHeightDp = metrics.heightPixels / metrics.density;

        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        // Frames are decoded fresh each time: no memory or disk cache, the view is cleared before
        // loading, and images are stretched to fill the target exactly.
        optionsBuilder.cacheInMemory(false);
        optionsBuilder.cacheOnDisk(false);
        optionsBuilder.resetViewBeforeLoading(true);
        optionsBuilder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
        DisplayImageOptions displayOptions = optionsBuilder.build();

        // image loader configuration; build() gives the unset builder values their defaults (an
        // eighth of the app's memory class for the memory cache)
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(getBaseContext());
        configBuilder.defaultDisplayImageOptions(displayOptions);
        // Decoding goes through FrameImageLoader instead of the library's default decoder.
        configBuilder.imageDecoder(FrameImageLoader.getInstance());
        // Thread pool size for both executors that build() creates.
        configBuilder.threadPoolSize(4);
        ImageLoaderConfiguration imageLoaderConfig = configBuilder.build();
        // ImageLoader must be initialised before any display call; doing it here covers every
        // activity.
        ImageLoader.getInstance().init(imageLoaderConfig);

        // Runs after the image loader setup; any later call from elsewhere returns without
        // changing Config.
        initFcLib(getApplicationContext(), App.class.getSimpleName());

        Clipboard.init(this);

        // When a feature is not available, its stored settings are cleared on every launch, so
        // only users with the feature keep onion-skin or grid values.
        if (!AppFeature.hasFeature(AppFeature.FEATURE_ONION_SETTINGS)) {
            UserSettings.clearOnionSettings();
        }

        if (!AppFeature.hasFeature(AppFeature.FEATURE_GRID_SETTINGS)) {
            UserSettings.clearGridSettings();
        }
    }

    public static void warmUp(Context context) {
    }

    public static boolean isStartupReady() {
        return startupReady;
    }

    public static void markStartupReady() {
        startupReady = true;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static int getScreenWidthPx() {
        return screenSizePx[0];
    }

    public static int getScreenHeightPx() {
        return screenSizePx[1];
    }

    /**
     * The in-memory cache is updated first and the time in milliseconds is saved with apply, which
     * writes in the background; date must not be null, since getTime is called on it.
     */
    public static void setUserBirthday(Context context, Date date) {
        userBirthday = date;
        SharedPreferences.Editor editor = context.getSharedPreferences("app_state", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit();
        editor.putLong("user_birthday", date.getTime());
        editor.apply();
        App.warmUp(context);
    }

    /**
     * Returns the cached date if there is one; otherwise it reads the stored millis, where 0 or a
     * negative value means no birthday and null is returned, so the preference is read again on
     * each call until a birthday exists.
     */
    public static Date getUserBirthday(Context context) {
        if (userBirthday == null) {
            SharedPreferences preferences = context.getSharedPreferences("app_state", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            long dateMillis = preferences.getLong("user_birthday", 0l);
            if (0l < dateMillis) {
                Date date = new Date();
                date.setTime(dateMillis);
                userBirthday = date;
            }
        }
        return userBirthday;
    }

    /**
     * An unknown birthday counts as a child; otherwise the user is a child below 13 whole years as
     * computed by AgeCalculator, e.g. 12 gives true and 13 gives false.
     */
    public static boolean isChildUser(Context context) {
        Date birthday = getUserBirthday(context);
        return birthday == null || 13 > AgeCalculator.yearsSince(birthday);
    }
}
