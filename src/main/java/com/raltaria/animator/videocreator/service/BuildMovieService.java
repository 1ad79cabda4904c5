/*
 * Runs a movie export in the background and mirrors its progress into static fields, a
 * notification and an optional bound listener. The exportListener callbacks only post messages
 * 1000, 1001 and 1002 to MovieHandler. All status, notification and wake-lock changes therefore
 * run on the thread that created the handler in onCreate. While no client is bound, the service
 * shows an ongoing progress notification in the foreground, and binding removes it. Unbinding puts
 * the service back in the foreground when state is RENDERING, and otherwise resets the static
 * status and stops the service.
 */
package com.raltaria.animator.videocreator.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.io.FramesCursor;
import com.bravetro.fclib.io.ProjectExport;

import java.io.File;

public class BuildMovieService extends Service {

    /**
     * Within this class only IDLE and COMPLETE are assigned; RENDERING is the value onUnbind
     * checks to decide whether to keep running.
     */
    public enum BuildStatus {
        IDLE,
        RENDERING,
        COMPLETE
    }

    /**
     * Static, so one process-wide status is read through the static getters; onCreate resets it to
     * IDLE and handleExportFinished sets COMPLETE.
     */
    public static BuildStatus state = BuildStatus.IDLE;
    /**
     * Percent out of 100 as last reported by the exporter; forced to 100 on finish and back to 0
     * by onCreate or an idle unbind.
     */
    public static int progress;
    /**
     * 0 means success; any other value is the exporter's error code, which also appears in the
     * error notification title.
     */
    public static int resultCode;
    public static String outputTitle;
    public static String coverPath;
    /**
     * Set only when the exporter ends with result 0, from the returned file path, and used as the
     * data of the media-scanner broadcast.
     */
    private static Uri outputUri;
    public static String mimeType;

    /**
     * Receives the finish result as a decimal string under the key error, for example "0" on
     * success.
     */
    public Bundle resultExtras = new Bundle();

    private NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    public MovieHandler handler;
    public MovieProgressListener listener;
    /**
     * True while a client is bound; foreground and notification updates happen only when false,
     * since progress then goes to the listener instead.
     */
    private boolean bound;

    private PowerManager.WakeLock wakeLock;

    /**
     * Gives an in-process client the service instance itself, through which it can set listener
     * and exporter.
     */
    public final class LocalBinder extends Binder {
        public final BuildMovieService service = BuildMovieService.this;
    }

    private final IBinder binder = new LocalBinder();

    /**
     * Invoked on the handler's thread, after the static progress or resultCode has already been
     * updated.
     */
    public interface MovieProgressListener {
        void onProgress(int progress);
        void onFinished(int resultCode);
    }

    public static final class RenderSettings {
        public String contestQuery;
        public String title;
        public int width;
        public int imageFormat;
        public int height;
        public int outputFormat;
        public int fps;
        public String coverPath;
        public boolean backgroundDisabled;
        public boolean watermarkDisabled;
        public int scaleType;
        public long projectId;
    }

    /**
     * Constructed in onCreate with no looper argument, so it uses that thread's looper and
     * serializes the exporter callbacks onto it.
     */
    public final class MovieHandler extends Handler
    {
        private MovieHandler() {
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case 1000: // export started
                   handleExportStart();
                    break;
                case 1001: // export progress
                    handleExportProgress(msg.arg1);
                    break;
                case 1002: // export finished
                    handleExportFinished(msg.arg1);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * Sets the bar to 0 of 100 and, only if unbound, promotes the service to the foreground
         * before taking the partial wake lock that keeps the CPU running during rendering.
         */
        private void handleExportStart() {
            notificationBuilder.setProgress(100, 0, false);
            notificationBuilder.setContentTitle(getString(R.string.dialog_export_progress_rendering_video));
            if (!bound) {
                notificationBuilder.setOngoing(true);
                startForeground(R.id.notification_build_movie_service, notificationBuilder.build());
            }
            // Paired with the release in handleExportFinished.
            wakeLock.acquire();
        }

        /**
         * Stores the static progress first so polling callers and the listener see the same value;
         * the notification is refreshed only when unbound.
         */
        private void handleExportProgress(int percent) {
            progress = percent;

            notificationBuilder.setProgress(100, percent, false);
            if (!bound) {
                notificationManager.notify(R.id.notification_build_movie_service, notificationBuilder.build());
            }

            if (null != listener) {
                listener.onProgress(percent);
            }
        }

        /**
         * Records the result and drops the foreground state and wake lock. It then reports the
         * result in order: a final notification if unbound, a media scan for successful MP4 or GIF
         * output, resultExtras, and the listener last.
         */
        private void handleExportFinished(int result) {
            resultCode = result;
            progress = 100;
            state = BuildStatus.COMPLETE;

            stopForeground(true);

            // Releasing a wake lock that is not held throws, for example when a finish arrives
            // without a prior start, so the release is guarded.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            if (!bound) {
                if (result == 0) {
                    notificationBuilder.setProgress(100, 100, false);
                    notificationBuilder.setContentTitle(getString(R.string.dialog_export_progress_rendering_complete));
                } else {
                    // A zero maximum removes the bar; the error title string takes the numeric
                    // result as its format argument.
                    notificationBuilder.setProgress(0, 0, false);
                    notificationBuilder.setContentTitle(getString(R.string.dialog_export_progress_rendering_error, result));
                }

                notificationBuilder.setOngoing(false);
                notificationManager.notify(R.id.notification_build_movie_service, notificationBuilder.build());
            }

            // Broadcast new video added for those apps like gallery to show.
            if (result == 0 && (TextUtils.equals(mimeType, "video/mp4") || TextUtils.equals(mimeType, "image/gif"))) {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri));
            }

            resultExtras.putString("error", ""+result);

            if (null != listener) {
                listener.onFinished(result);
            }
        }
    }

    public ProjectExport exporter;

    /**
     * Each callback only posts a message, so state changes always run on the handler's thread
     * whichever thread the exporter calls from.
     */
    public ProjectExport.ExportListener exportListener = new ProjectExport.ExportListener() {
        @Override
        public void onExportStart() {
            handler.sendEmptyMessage(1000);
        }

        @Override
        public void onExportProgress(int progress) {
            // The percent travels in arg1; arg2 is unused.
            handler.sendMessage(handler.obtainMessage(
                    1001, progress, 0));
        }

        @Override
        public void onExportEnd(int resultCode, String filePath) {
            // Only a successful end sets outputUri; on failure the previous value is left in
            // place.
            if (resultCode == 0) {
                outputUri = Uri.fromFile(new File(filePath));
            }
            handler.sendMessage(handler.obtainMessage(
                    1002, resultCode, 0));
        }
    };

    /**
     * Resets the static status, because static values outlive an earlier instance in the same
     * process. It also prepares the wake lock and the base notification that every later update
     * reuses.
     */
    @Override
    public void onCreate() {
        handler = new MovieHandler();
        progress = 0;
        resultCode = 0;
        state = BuildStatus.IDLE;

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FlipaClip Movie Builder");

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setSmallIcon(R.mipmap.ic_stat_notification);
        builder.setColor(getResources().getColor(R.color.common_accent_color));

        notificationBuilder = builder;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Binding drops the foreground notification because progress is then delivered to the
     * listener.
     */
    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        stopForeground(true);
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
        stopForeground(true);
    }

    /**
     * Clears the listener so no callbacks reach the departing client. Returning true makes the
     * system call onRebind on later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        listener = null;
        bound = false;

        if (BuildStatus.RENDERING != state) {
            progress = 0;
            resultCode = 0;
            state = BuildStatus.IDLE;
            outputTitle = null;
            outputUri = null;
            mimeType = null;
            stopSelf();
        } else {
            notificationBuilder.setOngoing(true);
            startForeground(R.id.notification_build_movie_service, notificationBuilder.build());
        }

        return true;
    }

    /**
     * Stops any export still attached and drops the reference.
     */
    @Override
    public void onDestroy() {
        if (null != exporter) {
            exporter.stopExport();
            exporter = null;
        }

        stopForeground(true);
    }

    public static BuildStatus getState() {
        return state;
    }

    public static int getProgress() {
        return progress;
    }

    public static int getResultCode() {
        return resultCode;
    }

    public static String getOutputTitle() {
        return outputTitle;
    }

    public static String getCoverPath() {
        return coverPath;
    }

    public static Uri getOutputUri() {
        return outputUri;
    }

    public static String getMimeType() {
        return mimeType;
    }

    /**
     * Starting does no work by itself; START_REDELIVER_INTENT asks the system to recreate the
     * service with the last intent if its process is killed while started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_REDELIVER_INTENT;
    }

    /**
     * Adapts an Android Cursor to FramesCursor by plain delegation; getFrameId reads column 0, so
     * the query must select the frame id first.
     */
    public static final class CursorFrames extends FramesCursor {
        private Cursor cursor;

        public CursorFrames(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public void close() {
            cursor.close();
        }

        @Override
        public int count() {
            return cursor.getCount();
        }

        @Override
        public long getFrameId() {
            return cursor.getLong(0);
        }

        @Override
        public boolean moveToFirst() {
            return cursor.moveToFirst();
        }

        @Override
        public boolean moveToNext() {
            return cursor.moveToNext();
        }

        @Override
        public boolean moveToPosition(int position) {
            return cursor.moveToPosition(position);
        }
    }
}
