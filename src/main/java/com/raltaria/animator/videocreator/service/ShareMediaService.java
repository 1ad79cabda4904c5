/*
 * Uploads a local media file to Facebook or YouTube on the IntentService worker thread, one intent
 * at a time, under a single notification id. onCreate prepares the channel and the builder that
 * each onHandleIntent call reuses. onHandleIntent reads the media and account extras, goes
 * foreground, and calls the matching upload method. It turns the integer result into a final
 * notification: 0 shows contentIntent, and anything else offers a retry that resends a copy of the
 * same intent. The Facebook path blocks on a ShareCallback monitor until the asynchronous share
 * reports back.
 */
package com.raltaria.animator.videocreator.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.ShareApi;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareMediaService extends IntentService {

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set only by a successful YouTube upload, to open the uploaded video, and attached to the
     * success notification.
     */
    private PendingIntent contentIntent;

    /**
     * The JSON factory and HTTP transport are created once per service instance and shared by
     * every YouTube client built in uploadToYouTube.
     */
    private JsonFactory jsonFactory = new JacksonFactory();
    private NetHttpTransport httpTransport = new NetHttpTransport();

    public ShareMediaService() {
        super("ShareMediaService");
    }

    /**
     * Notification channels exist only from API 26, so the channel is created only there; the
     * builder gets the same channel id, which NotificationCompat ignores on older versions.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (26 <= Build.VERSION.SDK_INT) {
            CharSequence notificationTitle = "Media sharing";
            final String notificationDescription = "Displays media sharing upload progress";
            final String notificationChannelId = "com.raltaria.animator.videocreator.channel_id.UPLOAD_SHARE";
            final int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(
                    notificationChannelId,
                    notificationTitle,
                    importance
            );
            notificationChannel.setDescription(notificationDescription);
            // Lights, vibration and sound are turned off so the high-importance channel shows
            // uploads without alerting.
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationBuilder = new NotificationCompat.Builder(this, "com.raltaria.animator.videocreator.channel_id.UPLOAD_SHARE");
        // Progress updates call notify repeatedly on the same id; this keeps them to one alert.
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setSmallIcon(R.mipmap.ic_stat_notification);
        notificationBuilder.setWhen(0L);
    }

    /**
     * Runs on the IntentService worker thread, so the upload calls below may block until they
     * finish.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Uri mediaUri = intent.getParcelableExtra("media_uri");

        final String mediaMime = intent.getStringExtra("media_mime");

        final String mediaTitle = intent.getStringExtra("media_title");
        final String mediaDescription = intent.getStringExtra("post_message");

        // Stays -1 when account_type is neither 1 nor 2, which leads to the error notification
        // with retry.
        int resultCode = -1;

        // The builder is shared across intents, so the ongoing flag, indeterminate bar and content
        // intent left by an earlier run are reset here.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setProgress(0, 0, true);
        notificationBuilder.setContentIntent(null);
        // 1 selects Facebook and 2 YouTube; each case sets its title before startForeground so the
        // first notification shown names the target.
        switch (intent.getIntExtra("account_type", 0)) {
            case 1:
                notificationBuilder.setContentTitle(getString(R.string.share_posting_facebook));
                startForeground(R.id.notification_share_media_service, notificationBuilder.build());
                resultCode = shareToFacebook(mediaUri, mediaTitle, mediaDescription);
                break;
            case 2:
                final String accountName = intent.getStringExtra("account_name");
                notificationBuilder.setContentTitle(getString(R.string.share_posting_youtube));
                startForeground(R.id.notification_share_media_service, notificationBuilder.build());
                resultCode = uploadToYouTube(mediaUri, mediaMime, mediaTitle, mediaDescription, accountName);
                break;
        }

        // The foreground notification is removed, then the same id is reposted as a normal one
        // carrying the outcome.
        stopForeground(true);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setProgress(0, 0, false);
        if (0 == resultCode) {
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setContentTitle(getString(R.string.share_post_success));
            notificationManager.notify(R.id.notification_share_media_service, notificationBuilder.build());
        } else {
            // The copy keeps every extra, so tapping the notification runs the same share again
            // through onHandleIntent; FLAG_CANCEL_CURRENT replaces any earlier pending retry with
            // request code 0.
            Intent retryIntent = new Intent(intent);
            PendingIntent retryPendingIntent = PendingIntent.getService(this, 0, retryIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.setContentTitle(getString(R.string.share_post_error));
            notificationBuilder.setContentText(getString(R.string.share_post_error_retry));
            notificationBuilder.setContentIntent(retryPendingIntent);
            notificationManager.notify(R.id.notification_share_media_service, notificationBuilder.build());
        }
    }

    /**
     * Returns 0 on success, -2 on a Facebook error, -3 on cancel or interruption, and -4 when
     * ShareApi reports it cannot share. Because share is asynchronous, the worker thread waits on
     * the callback's monitor for the outcome.
     */
    private static int shareToFacebook(final Uri videoUri, final String title, final String description) {
        int result;

        final ShareVideo.Builder video = new ShareVideo.Builder();
        video.setLocalUrl(videoUri);

        final ShareVideoContent.Builder content = new ShareVideoContent.Builder();
        content.setContentTitle(title);
        content.setContentDescription(description);
        content.setVideo(video.build());

        final ShareApi api = new ShareApi(content.build());

        if (api.canShare()) {
            final ShareCallback callback = new ShareCallback();
            api.share(callback);

            // Checking finished under the lock covers a callback that already ran before this
            // point; otherwise wait would miss that notify and block.
            synchronized (callback) {
                if (!callback.finished) {
                    try {
                        callback.wait();
                        result = callback.resultCode;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        result = -3;
                    }
                } else {
                    result = callback.resultCode;
                }
            }
        } else {
            result = -4;
        }

        return result;
    }

    /**
     * Returns 0 when the insert call succeeds and -4 when the account must first grant consent.
     * Any other exception leaves the initial -2.
     */
    private int uploadToYouTube(final Uri videoUri, final String mimeType,
                                final String videoTitle, final String videoDescription,
                                final String accountName)
    {
        int result = -2;

        try {
            // The credential is limited to the YouTube upload scope and tied to the account name
            // passed in with the intent.
            final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    getApplicationContext(), Arrays.asList(new String[] {
                            "https://www.googleapis.com/auth/youtube.upload"
                    }));

            credential.setSelectedAccountName(accountName);

            final YouTube.Builder youtubeBuilder = new YouTube.Builder(httpTransport, jsonFactory, credential);
            youtubeBuilder.setApplicationName("FlipaClip");

            final YouTube youtube = youtubeBuilder.build();

            // Video details
            Video videoObjectDefiningMetadata = new Video();
            VideoStatus status = new VideoStatus();
            status.setPrivacyStatus("public");
            videoObjectDefiningMetadata.setStatus(status);

            VideoSnippet snippet = new VideoSnippet();
            snippet.setTitle(videoTitle);
            snippet.setDescription(videoDescription);
            snippet.setCategoryId("1");

            List<String> tags = new ArrayList<>();
            tags.add("flipaclip");
            tags.add("animation");
            tags.add("cartoon");
            tags.add("2d animation");
            tags.add("drawing");
            snippet.setTags(tags);

            videoObjectDefiningMetadata.setSnippet(snippet);

            // The byte stream comes through the content resolver, while the length comes from the
            // file at the URI's path; the uploader needs a known length to compute progress.
            final File videoFile = new File(videoUri.getPath());
            InputStreamContent mediaFileContent = new InputStreamContent(
                    "video/*", getContentResolver().openInputStream(videoUri)
            );
            mediaFileContent.setLength(videoFile.length());

            final YouTube.Videos.Insert videoInsert = youtube.videos()
                    .insert(Arrays.asList("snippet,statistics,status"), videoObjectDefiningMetadata, mediaFileContent);

            final MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();

            // Disabling direct upload makes the uploader send the media in resumable chunks, which
            // is what produces MEDIA_IN_PROGRESS callbacks.
            uploader.setDirectUploadEnabled(false);

            uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                @Override
                public void progressChanged(MediaHttpUploader uploader) throws IOException {
                    switch (uploader.getUploadState()) {
                        case INITIATION_STARTED:
                            break;
                        case INITIATION_COMPLETE:
                            break;
                        case MEDIA_IN_PROGRESS:
                            // getProgress is a fraction from 0 to 1, so for example 0.375 becomes
                            // Math.round(37.5), a bar at 38 of 100.
                            notificationBuilder.setProgress(100, (int) Math.round(uploader.getProgress() * 100), false);
                            notificationManager.notify(R.id.notification_share_media_service, notificationBuilder.build());
                            break;
                        default:
                            break;
                    }
                }
            });

            // Blocks until the whole upload completes or throws.
            Video resultVideo = videoInsert.execute();

            // The success notification will open the watch page for the id of the returned video.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + resultVideo.getId()));
            contentIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, 0);
            result = 0;
        } catch (UserRecoverableAuthIOException e) {
            result = -4;
            // Shows the consent screen, so the user can grant the upload access before a retry.
            startActivity(e.getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            // Requests a token for the same scope after launching consent; any failure here is
            // ignored and the result stays -4.
            try {
                com.google.android.gms.auth.GoogleAuthUtil.getToken(getApplicationContext(), accountName, "oauth2:https://www.googleapis.com/auth/youtube.upload", null);
            } catch (IOException | GoogleAuthException internalException) {
            }
        } catch (GoogleJsonResponseException e) {
        } catch (IOException e) {
        } catch (Throwable e) {
        }

        return result;
    }

    /**
     * Shared by the thread that delivers the callback and the waiting worker: each outcome sets
     * resultCode, then marks finished and calls notify under the object's lock.
     */
    private static final class ShareCallback implements FacebookCallback {

        boolean finished;
        /**
         * Holds 0 until an outcome sets it; onSuccess also writes 0.
         */
        private int resultCode = 0;

        @Override
        public void onSuccess(Object result) {
            resultCode = 0;
            synchronized (this) {
                finished = true;
                notify();
            }
        }

        @Override
        public void onCancel() {
            resultCode = -3;
            synchronized (this) {
                finished = true;
                notify();
            }
        }

        @Override
        public void onError(FacebookException error) {
            resultCode = -2;
            synchronized (this) {
                finished = true;
                notify();
            }
        }
    }
}
