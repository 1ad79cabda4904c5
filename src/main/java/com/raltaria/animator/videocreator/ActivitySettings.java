/*
 * Hosts a preference screen with three entries that each lead somewhere. The two account entries
 * open a confirm dialog whose positive button unlinks the account and disables the entry. The bug
 * report entry starts BugReportService with a ResultReceiver. The receiver gets the service's
 * result code and output file path back on the thread that made its Handler, then hands the file
 * to an email share chooser. Each listener keeps the fragment so it can reach the activity, its
 * strings and its preferences after the click.
 */
package com.raltaria.animator.videocreator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.raltaria.animator.videocreator.prefs.UserSettings;
import com.raltaria.animator.videocreator.service.BugReportService;
import com.raltaria.animator.videocreator.share.ShareHelper;
import com.raltaria.animator.videocreator.util.ToastUtils;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.io.File;

/**
 * The settings screen: linked accounts (Facebook, YouTube) and sending a bug report.
 */
public class ActivitySettings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the fragment manager restores the fragment itself, so
        // adding it only on a first creation avoids stacking a second copy over it.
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
            // The keys looked up below must exist in R.xml.settings, since findPreference returns
            // null for an unknown key and the next call on it would throw.
            addPreferencesFromResource(R.xml.settings);

            Preference facebook = findPreference("accounts_facebook_key");
            // Facebook is enabled only while the SDK holds a current access token, that is while
            // the user is logged in; otherwise there is nothing to unlink.
            facebook.setEnabled(AccessToken.getCurrentAccessToken() != null);
            facebook.setOnPreferenceClickListener(this);

            Preference youtube = findPreference("accounts_youtube_key");
            // YouTube is enabled only when a Google account name is stored.
            youtube.setEnabled(UserSettings.getGoogleAccountName() != null);
            youtube.setOnPreferenceClickListener(this);

            findPreference("send_bug_report_key").setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Dispatches on the key string; any key not listed returns false, which leaves the
            // click unhandled.
            switch (preference.getKey()) {
                case "accounts_facebook_key":
                    // Cancel has no listener and only closes the dialog, so the unlink runs only
                    // from the positive button.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.dialog_message_unlink_facebook)
                            .setNegativeButton(R.string.dialog_action_cancel, null)
                            .setPositiveButton(R.string.dialog_action_unlink, new FacebookLogoutListener(this))
                            .show();
                    return true;

                case "accounts_youtube_key":
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.dialog_message_unlink_youtube)
                            .setNegativeButton(R.string.dialog_action_cancel, null)
                            .setPositiveButton(R.string.dialog_action_unlink, new YoutubeUnlinkListener(this))
                            .show();
                    return true;

                case "send_bug_report_key":
                    // The long toast is kept and handed to the receiver, which cancels it as soon
                    // as the service answers.
                    Toast toast = Toast.makeText(getActivity(), R.string.toast_collecting_logs, Toast.LENGTH_LONG);
                    toast.show();
                    Intent intent = new Intent(getActivity(), BugReportService.class);
                    // The Handler is made here on the click's thread, so onReceiveResult runs on
                    // that same thread and may touch the views.
                    intent.putExtra("receiver", new LogsResultReceiver(this, new Handler(), toast));
                    getActivity().startService(intent);
                    return true;
            }
            return false;
        }

        static final class FacebookLogoutListener implements DialogInterface.OnClickListener {
            final ActivitySettings.SettingsFragment fragment;

            FacebookLogoutListener(ActivitySettings.SettingsFragment settingsFragment) {
                this.fragment = settingsFragment;
            }

            @Override
            public final void onClick(DialogInterface dialogInterface, int id) {
                // Logs out of the Facebook SDK, then disables the entry so it matches the token
                // check made in onCreate.
                LoginManager.getInstance().logOut();
                this.fragment.findPreference("accounts_facebook_key").setEnabled(false);
            }
        }

        static final class YoutubeUnlinkListener implements DialogInterface.OnClickListener {
            final ActivitySettings.SettingsFragment fragment;

            YoutubeUnlinkListener(ActivitySettings.SettingsFragment settingsFragment) {
                this.fragment = settingsFragment;
            }

            @Override
            public final void onClick(DialogInterface dialogInterface, int id) {
                // Clearing the stored account name is what unlinks YouTube; onCreate disables the
                // entry on the same null check.
                UserSettings.setGoogleAccountName(null);
                this.fragment.findPreference("accounts_youtube_key").setEnabled(false);
            }
        }

        static final class LogsResultReceiver extends ResultReceiver {
            final ActivitySettings.SettingsFragment fragment;
            final Toast toast;

            LogsResultReceiver(ActivitySettings.SettingsFragment settingsFragment, Handler handler, Toast toast) {
                super(handler);
                this.fragment = settingsFragment;
                this.toast = toast;
            }

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The collecting toast is dismissed on every outcome, before any branch.
                this.toast.cancel();

                // A negative code means failure and is shown inside the error message; zero and
                // above go on to read the file path.
                if (resultCode < 0) {
                    Toast.makeText(this.fragment.getActivity(), this.fragment.getString(R.string.toast_error_failed_to_collect_logs, resultCode), Toast.LENGTH_LONG).show();
                    return;
                }

                String filePath = resultData.getString("output_file");

                // Covers both a missing output_file entry and an empty one.
                if (TextUtils.isEmpty(filePath)) {
                    Toast.makeText(this.fragment.getActivity(), R.string.toast_error_log_ouput_file_missing, Toast.LENGTH_LONG).show();
                    return;
                }

                Activity context = this.fragment.getActivity();
                File file = new File(filePath);
                // ShareHelper turns the file into a shareable Uri; null means the file lies
                // outside what it can share.
                Uri uri = ShareHelper.getShareUri(context, file);
                if (uri == null) {
                    ToastUtils.showLong("Unable to share file. It's outside the paths supported by the provider.");
                    return;
                }

                // The log goes as the stream attachment of a plain text share, with a subject, a
                // prompt in the body and a fixed recipient.
                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(context).setType("text/plain").setStream(uri).setSubject("Animation Maker - Bug Report").setText((CharSequence) "Explain issue:\n");
                builder.addEmailTo("support@company.example");
                Intent intent = builder.getIntent();
                // When no installed app handles the send intent, a toast says so instead of
                // starting an activity that nothing could open.
                if (intent.resolveActivity(context.getPackageManager()) == null) {
                    ToastUtils.showLong(R.string.toast_android_share_no_apps_available);
                    return;
                }

                // The chooser has no title and lets the user pick the mail app.
                context.startActivity(Intent.createChooser(intent, null));
            }
        }
    }
}
