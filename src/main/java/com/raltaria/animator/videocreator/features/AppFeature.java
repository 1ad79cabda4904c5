package com.raltaria.animator.videocreator.features;

import android.content.SharedPreferences;

import com.raltaria.animator.videocreator.prefs.AppState;

import java.util.HashSet;
import java.util.Set;

/**
 * The in-app features that can be bought, each with its store sku. What is unlocked is the set of
 * owned skus the billing last reported, kept in the app state so it holds before billing connects.
 */
public enum AppFeature {
    FEATURE_PREMIUM("com.raltaria.animator.videocreator.iap.feature.premium"),
    FEATURE_IMPORT_AUDIO("com.raltaria.animator.videocreator.iap.feature.import_audio"),
    FEATURE_IMPORT_VIDEO("com.raltaria.animator.videocreator.iap.feature.import_video"),
    FEATURE_WATERMARK("com.raltaria.animator.videocreator.iap.feature.watermark"),
    FEATURE_MORE_LAYERS("com.raltaria.animator.videocreator.iap.feature.more_layers"),
    FEATURE_ONION_SETTINGS("com.raltaria.animator.videocreator.iap.feature.onion_settings"),
    FEATURE_PROJECT_BACKUP("com.raltaria.animator.videocreator.iap.feature.project_backup"),
    FEATURE_REMOVE_ADS("com.raltaria.animator.videocreator.iap.feature.remove_ads"),
    FEATURE_CUSTOM_CANVAS("com.raltaria.animator.videocreator.iap.feature.custom_canvas"),
    FEATURE_BUILD_PNG_SEQUENCE("com.raltaria.animator.videocreator.iap.feature.png_sequence"),
    FEATURE_GRID_SETTINGS("com.raltaria.animator.videocreator.iap.feature.grid_settings"),
    /**
     * UNLOCKER must stay the last constant: allSkus leaves out the last value, and store queries
     * never ask for it.
     */
    UNLOCKER("com.raltaria.animator.videocreator.unlocker");

    public final String sku;

    AppFeature(String sku) {
        this.sku = sku;
    }

    public static String[] allSkus() {
        AppFeature[] features = values();
        // One shorter than values(), so the last constant is skipped.
        String[] skus = new String[features.length - 1];
        for (int i = 0; i < skus.length; i++) {
            skus[i] = features[i].sku;
        }
        return skus;
    }

    public static Set<String> getUnlockedSkus() {
        Set<String> stored = AppState.getPrefs().getStringSet("unlocked_features", null);
        // Returns a copy, because the set from getStringSet must not be changed. A missing key
        // gives an empty set.
        return stored != null ? new HashSet<>(stored) : new HashSet<String>();
    }

    public static void setUnlockedSkus(Set<String> skus) {
        SharedPreferences.Editor editor = AppState.getPrefs().edit();
        // Stores a copy, so the caller can keep changing its own set.
        editor.putStringSet("unlocked_features", new HashSet<>(skus));
        editor.apply();
    }

    /**
     * Owning either the premium sku or the unlocker counts as premium.
     */
    public static boolean hasPremium() {
        Set<String> unlocked = getUnlockedSkus();
        return unlocked.contains(FEATURE_PREMIUM.sku) || unlocked.contains(UNLOCKER.sku);
    }

    public static boolean hasFeature(AppFeature feature) {
        // Premium unlocks every feature, whether or not its own sku is owned.
        return hasPremium() || getUnlockedSkus().contains(feature.sku);
    }
}
