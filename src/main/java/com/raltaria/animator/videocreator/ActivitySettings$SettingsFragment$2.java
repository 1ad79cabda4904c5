package com.raltaria.animator.videocreator;

import android.content.DialogInterface;

import com.raltaria.animator.videocreator.prefs.UserSettings;

/**
 * Confirm handler for unlinking YouTube: it clears the stored Google account name.
 */
final class ActivitySettings$SettingsFragment$2 implements DialogInterface.OnClickListener {
    final ActivitySettings.SettingsFragment this$0;

    ActivitySettings$SettingsFragment$2(ActivitySettings.SettingsFragment settingsFragment) {
        this.this$0 = settingsFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int id) {
        UserSettings.setGoogleAccountName(null);
        // The preference is disabled once no account remains linked.
        this.this$0.findPreference("accounts_youtube_key").setEnabled(false);
    }
}
