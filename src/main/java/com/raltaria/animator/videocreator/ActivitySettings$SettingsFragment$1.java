package com.raltaria.animator.videocreator;

import android.content.DialogInterface;

import com.facebook.login.LoginManager;

/**
 * Confirm handler for the Facebook logout: it signs out and then disables the account preference.
 */
final class ActivitySettings$SettingsFragment$1 implements DialogInterface.OnClickListener {
    final ActivitySettings.SettingsFragment this$0;

    ActivitySettings$SettingsFragment$1(ActivitySettings.SettingsFragment settingsFragment) {
        this.this$0 = settingsFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int id) {
        LoginManager.getInstance().logOut();
        // The preference is disabled so it can't be used again while logged out.
        this.this$0.findPreference("accounts_facebook_key").setEnabled(false);
    }
}
