package com.raltaria.animator.videocreator;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.raltaria.animator.videocreator.prefs.UserSettings;
import com.raltaria.animator.videocreator.service.BugReportService;
import com.sketch3d.animationmaker.paint.draw.creator.R;

/**
 * The settings screen: linked accounts (Facebook, YouTube) and sending a bug report.
 */
public class ActivitySettings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);

            Preference facebook = findPreference("accounts_facebook_key");
            facebook.setEnabled(AccessToken.getCurrentAccessToken() != null);
            facebook.setOnPreferenceClickListener(this);

            Preference youtube = findPreference("accounts_youtube_key");
            youtube.setEnabled(UserSettings.getGoogleAccountName() != null);
            youtube.setOnPreferenceClickListener(this);

            findPreference("send_bug_report_key").setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            switch (preference.getKey()) {
                case "accounts_facebook_key":
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.dialog_message_unlink_facebook)
                            .setNegativeButton(R.string.dialog_action_cancel, null)
                            .setPositiveButton(R.string.dialog_action_unlink, new ActivitySettings$SettingsFragment$1(this))
                            .show();
                    return true;

                case "accounts_youtube_key":
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.dialog_message_unlink_youtube)
                            .setNegativeButton(R.string.dialog_action_cancel, null)
                            .setPositiveButton(R.string.dialog_action_unlink, new ActivitySettings$SettingsFragment$2(this))
                            .show();
                    return true;

                case "send_bug_report_key":
                    Toast toast = Toast.makeText(getActivity(), R.string.toast_collecting_logs, Toast.LENGTH_LONG);
                    toast.show();
                    Intent intent = new Intent(getActivity(), BugReportService.class);
                    intent.putExtra("receiver", new ActivitySettings$SettingsFragment$3(this, new Handler(), toast));
                    getActivity().startService(intent);
                    return true;
            }
            return false;
        }
    }
}
