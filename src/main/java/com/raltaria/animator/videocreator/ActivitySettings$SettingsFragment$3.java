package com.raltaria.animator.videocreator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.raltaria.animator.videocreator.share.ShareHelper;
import com.raltaria.animator.videocreator.util.ToastUtils;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.io.File;

/**
 * Receives the result of log collection and opens an email share for the collected file.
 */
final class ActivitySettings$SettingsFragment$3 extends ResultReceiver {
    final ActivitySettings.SettingsFragment this$0;
    final Toast val$toast;

    ActivitySettings$SettingsFragment$3(ActivitySettings.SettingsFragment settingsFragment, Handler handler, Toast toast) {
        super(handler);
        this.this$0 = settingsFragment;
        this.val$toast = toast;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // The progress toast is dismissed first, whatever the outcome.
        this.val$toast.cancel();

        // A negative result code means collection failed, and the code is shown in the message.
        if (resultCode < 0) {
            Toast.makeText(this.this$0.getActivity(), this.this$0.getString(R.string.toast_error_failed_to_collect_logs, resultCode), Toast.LENGTH_LONG).show();
            return;
        }

        String filePath = resultData.getString("output_file");

        if (TextUtils.isEmpty(filePath)) {
            Toast.makeText(this.this$0.getActivity(), R.string.toast_error_log_ouput_file_missing, Toast.LENGTH_LONG).show();
            return;
        }

        Activity context = this.this$0.getActivity();
        File file = new File(filePath);
        // A null URI means the file cannot be exposed through the share provider.
        Uri uri = ShareHelper.getShareUri(context, file);
        if (uri == null) {
            ToastUtils.showLong("Unable to share file. It's outside the paths supported by the provider.");
            return;
        }

        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(context).setType("text/plain").setStream(uri).setSubject("Animation Maker - Bug Report").setText((CharSequence) "Explain issue:\n");
        builder.addEmailTo("support@company.example");
        Intent intent = builder.getIntent();
        // This check avoids an ActivityNotFoundException when no app can take the share.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            ToastUtils.showLong(R.string.toast_android_share_no_apps_available);
            return;
        }

        context.startActivity(Intent.createChooser(intent, null));
    }
}
