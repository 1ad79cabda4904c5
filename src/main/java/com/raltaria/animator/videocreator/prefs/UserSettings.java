/*
 * Persists the user's editor preferences in the private "UserSettings" file: the add-frame action,
 * onion-skin and grid settings with their on/off switches, watermark and transparent-background
 * flags, a Google account name and a color-preset string. The preferences object is fetched once
 * and kept in a static field, and the add-frame action is also cached in memory. Settings objects
 * are read field by field, each falling back to the value a freshly constructed object holds. They
 * are written back under the same keys, so a clear followed by a get returns those defaults. Some
 * setters commit synchronously, while others apply asynchronously.
 */
package com.raltaria.animator.videocreator.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.raltaria.animator.videocreator.App;
import com.raltaria.animator.videocreator.canvas.bitmap.PlaybackSettings;
import com.bravetro.fclib.canvas.OnionSettings;

import java.util.Map;

public final class UserSettings {

    private static SharedPreferences prefs;

    /**
     * -1 means not yet loaded. getAddFrameAction fills it from storage on first use, and
     * setAddFrameAction overwrites it.
     */
    private static int cachedAddFrameAction = -1;

    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = App.getAppContext().getSharedPreferences("UserSettings",
                    Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static String getAllAsString() {
        SharedPreferences _prefs = getPrefs();
        Map<String, ?> _all = _prefs.getAll();

        // Drops the account name so the returned text, formatted like "{grid_enabled=true,
        // onion_enabled=false}", does not include it.
        _all.remove("google_account_name");

        return _all.toString();
    }

    /* Add Frame Action */

    public static void setAddFrameAction(int action) {
        // Updating the cache before writing means getAddFrameAction returns the new value straight
        // away. commit writes to disk synchronously, and its boolean result is ignored.
        cachedAddFrameAction = action;

        // setting this one we commit
        SharedPreferences.Editor e = getPrefs().edit();
        e.putInt("add_frame_action", action);
        e.commit();
    }

    public static int getAddFrameAction() {
        // If the stored value were itself -1, the check would stay true and storage would be read
        // on every call, still returning -1. An unset key yields 0.
        if (-1 == cachedAddFrameAction) {
            cachedAddFrameAction = getPrefs().getInt(
                    "add_frame_action", 0);
        }
        return cachedAddFrameAction;
    }

    /* Onion prefs/settings */
    public static boolean isOnionEnabled(boolean defaultValue) {
        // Falls back to true when unset.
        return getPrefs().getBoolean("onion_enabled", true);
    }

    public static OnionSettings getOnionSettings(boolean legacy) {
        SharedPreferences prefs = getPrefs();
        OnionSettings settings =  new OnionSettings();

        settings.traditionalColorEnabled = prefs.getBoolean(
                "onion_traditional_enabled", settings.traditionalColorEnabled);

        // Keys with "onion_b_" hold the before-frames settings and "onion_a_" the after-frames
        // ones. Each default argument is the field's current value, so missing keys leave
        // OnionSettings' own defaults in place.
        settings.before.frameCount = prefs.getInt(
                "onion_b_frame_count", settings.before.frameCount);
        settings.before.skipFrames = prefs.getInt(
                "onion_b_skip_frames", settings.before.skipFrames);
        settings.before.startOpacity = prefs.getFloat(
                "onion_b_start_opacity", settings.before.startOpacity);
        settings.before.endOpacity = prefs.getFloat(
                "onion_b_end_opacity", settings.before.endOpacity);

        settings.after.frameCount = prefs.getInt(
                "onion_a_frame_count", settings.after.frameCount);
        settings.after.skipFrames = prefs.getInt(
                "onion_a_skip_frames", settings.after.skipFrames);
        settings.after.startOpacity = prefs.getFloat(
                "onion_a_start_opacity", settings.after.startOpacity);
        settings.after.endOpacity = prefs.getFloat(
                "onion_a_end_opacity", settings.after.endOpacity);

        return settings;
    }

    public static void setOnionEnabled(boolean value) {
        SharedPreferences.Editor e = getPrefs().edit();
        e.putBoolean("onion_enabled", value);
        e.apply();
    }

    public static void setOnionSettings(OnionSettings settings, boolean isLegacy) {
        SharedPreferences.Editor e = getPrefs().edit();

        // Writes the same nine keys that getOnionSettings reads, in one editor, so they are
        // applied together.
        e.putBoolean("onion_traditional_enabled", settings.traditionalColorEnabled);

        e.putInt("onion_b_frame_count", settings.before.frameCount);
        e.putInt("onion_b_skip_frames", settings.before.skipFrames);
        e.putFloat("onion_b_start_opacity", settings.before.startOpacity);
        e.putFloat("onion_b_end_opacity", settings.before.endOpacity);

        e.putInt("onion_a_frame_count", settings.after.frameCount);
        e.putInt("onion_a_skip_frames", settings.after.skipFrames);
        e.putFloat("onion_a_start_opacity", settings.after.startOpacity);
        e.putFloat("onion_a_end_opacity", settings.after.endOpacity);

        e.apply();
    }

    public static void clearOnionSettings() {
        SharedPreferences.Editor editor = getPrefs().edit();

        // Removes the nine onion-skin keys but not "onion_enabled", so the on/off switch survives
        // a reset.
        editor.remove("onion_traditional_enabled");

        editor.remove("onion_b_frame_count");
        editor.remove("onion_b_skip_frames");

        editor.remove("onion_b_start_opacity");
        editor.remove("onion_b_end_opacity");

        editor.remove("onion_a_frame_count");
        editor.remove("onion_a_skip_frames");

        editor.remove("onion_a_start_opacity");
        editor.remove("onion_a_end_opacity");

        // apply asynchronously!
        editor.apply();
    }

    /* Grid lines/settings */

    public static boolean isGridEnabled(boolean defaultValue) {
        // Falls back to false when unset, unlike the onion switch.
        return getPrefs().getBoolean("grid_enabled", false);
    }

    public static void setGridEnabled(boolean value) {
        SharedPreferences.Editor e = getPrefs().edit();
        e.putBoolean("grid_enabled", value);
        e.apply();
    }

    public static void setGridSettings(PlaybackSettings settings, boolean legacy) {

        SharedPreferences.Editor e = getPrefs().edit();
        // The PlaybackSettings fields map to grid keys: thumbnailScale to line opacity,
        // thumbnailWidth to vertical spacing and thumbnailHeight to horizontal spacing.
        // getGridSettings must use the same mapping.
        e.putFloat("grid_setting_line_opacity", settings.thumbnailScale);
        e.putInt("grid_setting_v_line_space", settings.thumbnailWidth);
        e.putInt("grid_setting_h_line_space", settings.thumbnailHeight);
        e.apply();
    }

    public static PlaybackSettings getGridSettings(boolean legacy) {
        SharedPreferences prefs = getPrefs();
        PlaybackSettings settings = new PlaybackSettings();

        // Each default is the field's value in a fresh PlaybackSettings, so unset keys keep those
        // values.
        settings.thumbnailScale = prefs.getFloat(
                "grid_setting_line_opacity", settings.thumbnailScale);
        settings.thumbnailWidth = prefs.getInt(
                "grid_setting_v_line_space", settings.thumbnailWidth);
        settings.thumbnailHeight = prefs.getInt(
                "grid_setting_h_line_space", settings.thumbnailHeight);

        return settings;
    }

    public static void clearGridSettings() {
        SharedPreferences.Editor e = getPrefs().edit();
        // Leaves "grid_enabled" untouched.
        e.remove("grid_setting_line_opacity");
        e.remove("grid_setting_v_line_space");
        e.remove("grid_setting_h_line_space");
        e.apply();
    }

    /* Watermark, buildTransparentBg ...*/

    public static void setWatermarkEnabled(boolean value) {
        // setting this one we commit
        SharedPreferences.Editor e = getPrefs().edit();
        e.putBoolean("watermark_enabled", value);
        e.commit();
    }

    public static boolean isWatermarkEnabled() {
        // watermark is enabled by default, even if that option is not
        // persisted
        return getPrefs().getBoolean("watermark_enabled", true);
    }

    public static void setBuildTransparentBgEnabled(boolean value) {
        // setting this one we commit
        SharedPreferences.Editor e = getPrefs().edit();
        e.putBoolean("build_transparent_bg_enabled", value);
        e.commit();
    }

    public static boolean isBuildTransparentBgEnabled(boolean defaultValue) {
        // An unset key reads as true.
        return getPrefs().getBoolean("build_transparent_bg_enabled",
                true);
    }

    /* Google account name */

    public static void setGoogleAccountName(String accountName) {
        // setting this one we commit
        SharedPreferences.Editor e = getPrefs().edit();
        e.putString("google_account_name", accountName);
        e.commit();
    }

    public static String getGoogleAccountName() {
        // Returns null until an account name has been stored.
        return getPrefs().getString("google_account_name",
                null);
    }

    /* -- color presets -- */
    public static void setColorPresetsState(String colorPresetString){

        SharedPreferences.Editor e = getPrefs().edit();
        e.putString("user_color_presets_state", colorPresetString);
        // commit writes synchronously, so this call blocks the calling thread until the file is
        // written.
        e.commit();

    }

    public static String getColorPresetsState(){

        // Returns null when no presets string has been stored.
        return getPrefs().getString("user_color_presets_state", null);

    }
}
