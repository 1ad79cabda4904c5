package com.raltaria.animator.videocreator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

/**
 * A screen that works on the external storage: while it is shown it hears when the storage is
 * mounted or goes away and reports it through onStorageStateChanged.
 */
public abstract class BaseStorageActivity extends BaseActivity {

    private final BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state is read again rather than taken from the action, so every one of these
            // broadcasts reports the current state.
            onStorageStateChanged(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: URI; without this scheme the filter would match none of
        // them.
        filter.addDataScheme("file");
        registerReceiver(storageReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registering in onResume and removing in onPause pair up, so the receiver is never
        // registered twice.
        unregisterReceiver(storageReceiver);
    }
}
