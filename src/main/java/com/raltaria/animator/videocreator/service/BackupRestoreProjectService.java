/*
 * Imports a project backup or exports a project to a backup file, one intent at a time on
 * IntentService's worker thread. The intent action picks the operation, which is stored in a field
 * so both progress callbacks can tag their reports. The notification built in onCreate is reused
 * for progress and then turned into a result or cancelled. Start, progress and finish are also
 * forwarded to one static ProjectTransferListener, which is read and replaced only under
 * listenerLock. A result of 0 means success, and an unknown action finishes with -2.
 */
package com.raltaria.animator.videocreator.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.bravetro.fclib.Common;
import com.raltaria.animator.videocreator.ActivityHome;
import com.raltaria.animator.videocreator.files.ProjectExporter;
import com.raltaria.animator.videocreator.files.ProjectImporter;
import com.raltaria.animator.videocreator.share.ShareHelper;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.io.File;

public class BackupRestoreProjectService extends IntentService {

	/**
	 * Guards progressListener, which setListener and clearListener change from callers' threads
	 * while onHandleIntent reads it on the worker thread.
	 */
	private static final Object listenerLock = new Object();
	/**
	 * Static, so one listener serves every instance of the service and stays set after the service
	 * stops, until clearListener is called.
	 */
	private static ProjectTransferListener progressListener;

	private PendingIntent contentIntent;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Code of the operation being handled: 1 import, 2 export, 0 unknown action. It is set at the
	 * start of each intent and read by both progress listeners to tag their reports.
	 */
	private int operation;

	/**
	 * Shows the importer's percent on a 0 to 100 bar in the ongoing notification, then forwards it
	 * under the lock to the listener, if one is set.
	 */
	private ProjectImporter.ImportProgressListener importListener = new ProjectImporter.ImportProgressListener() {

		@Override
		public void onProgress(int progress) {
			notificationBuilder.setProgress(100, progress, false);
			notificationManager.notify(R.id.notification_share_project_service,
					notificationBuilder.build());
			synchronized (listenerLock) {
				if (progressListener != null) {
					progressListener.onProgress(operation, progress);
				}
			}
		}
	};

	/**
	 * Same steps as importListener, for the exporter's ProgressListener type.
	 */
	private ProjectExporter.ProgressListener exportListener = new ProjectExporter.ProgressListener() {

		@Override
		public void onProgress(int progress) {
			notificationBuilder.setProgress(100, progress, false);
			notificationManager.notify(R.id.notification_share_project_service,
					notificationBuilder.build());
			synchronized (listenerLock) {
				if (progressListener != null) {
					progressListener.onProgress(operation, progress);
				}
			}
		}
	};

	/**
	 * Replaces any earlier listener; only one receives callbacks at a time.
	 */
	public static void setListener(ProjectTransferListener listener) {
		synchronized (listenerLock) {
			progressListener = listener;
		}
	}

	public static void clearListener() {
		synchronized (listenerLock) {
			progressListener = null;
		}
	}

	public BackupRestoreProjectService() {
		super("ShareProjectService");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Intent notificationIntent = new Intent(this, ActivityHome.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_CANCEL_CURRENT cancels an existing PendingIntent for the same intent and request
		// code 0 before this one is created.
		contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		notificationBuilder = new NotificationCompat.Builder(this);
		// Ongoing and not auto-cancelled, so the user can't dismiss it while work runs;
		// showResultNotification reverses both settings.
		notificationBuilder.setOngoing(true);
		notificationBuilder.setAutoCancel(false);
		notificationBuilder.setSmallIcon(R.mipmap.ic_stat_notification);
		notificationBuilder.setContentIntent(contentIntent);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted as soon as the service is created, before any intent is handled, under the single
		// id that every later update reuses.
		notificationManager.notify(R.id.notification_share_project_service,
				notificationBuilder.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs this on its worker thread, one intent after another, so operation and
		// the notification builder are changed by one intent at a time.
		final String action = intent.getAction();
		final Bundle results = new Bundle();

		int resultCode = 0;
		if (TextUtils.equals("com.raltaria.animator.videocreator.action.IMPORT_PROJECT", action)) {
			operation = 1;
		} else if (TextUtils.equals("com.raltaria.animator.videocreator.action.EXPORT_PROJECT", action)) {
			operation = 2;
		} else {
			operation = 0;
		}

		// onStarted is sent for every intent, including unknown actions with operation 0.
		synchronized (listenerLock) {
			if (progressListener != null) {
				progressListener.onStarted(operation);
			}
		}

		if (1 == operation) {
			// Handle importing a project
			Uri backupUri = intent.getParcelableExtra("data");
			boolean removeOriginal = intent.getBooleanExtra("remove_file",
					false);

			int contestType = intent.getIntExtra("contest_type", 0);
			String contestId = intent.getStringExtra("contest_id");
			String contestHashtag = intent.getStringExtra("contest_hashtag");

			notificationBuilder
					.setContentTitle(getString(R.string.project_share_import_active_title));
			// Indeterminate bar until the importer's first progress report sets a percentage.
			notificationBuilder.setProgress(0, 0, true);
			notificationManager.notify(R.id.notification_share_project_service,
					notificationBuilder.build());

			// Import project
			ProjectImporter importer = new ProjectImporter();
			importer.contestType = contestType;
			importer.contestId = contestId;
			importer.contestHashtag = contestHashtag;
			resultCode = importer.importProject(this.getBaseContext(),
					backupUri, importListener);

			// Check if the backup file should be removed...
			if (removeOriginal && resultCode == 0) {
				// Only a successful import with remove_file set deletes the backup, at the file
				// path taken from its URI.
				File fac = new File(backupUri.getPath());
				if (fac.exists()) {
					fac.delete();
				}
			}

			// Show the result
			if (resultCode == 0) {
				showResultNotification(
						getString(R.string.project_share_import_success), null);
			} else {
				showError(getString(R.string.project_share_import_failed),
						resultCode);
			}
		} else if (2 == operation) {
			// Handle exporting a project
			long projectId = intent.getLongExtra("project_id", 0);

			notificationBuilder
					.setContentTitle(getString(R.string.project_share_export_active_title));
			// Export starts with a determinate bar at 0 of 100.
			notificationBuilder.setProgress(100, 0, false);
			notificationManager.notify(R.id.notification_share_project_service,
					notificationBuilder.build());

			// Export project
			ProjectExporter exporter = new ProjectExporter();
			exporter.progressListener = exportListener;
			Context baseContext = this.getBaseContext();
			// Backups folder on external storage
			File backupsDir = new File(Environment.getExternalStorageDirectory(),
					"flipaclip/backups");
			// Backups go to flipaclip/backups under the external storage root; when that folder is
			// missing and can't be created, null is passed to the exporter as the folder.
			if (!backupsDir.exists() && !backupsDir.mkdirs()) {
				Log.e("FileManager",
						"getMoviesDir() -> Unabled to create movies folder! canWrite="
								+ backupsDir.canWrite());
				backupsDir = null;
			}
			resultCode = exporter.exportProject(baseContext, projectId,
					backupsDir, null);

			// Set the resulting URI
			if (resultCode == 0) {
				// On success the exporter's output file is turned into a shareable URI; with no
				// URI the export counts as failed with ERROR_CREATE_SHARED_FILE_URI_FAILED.
				Uri shareUri = ShareHelper.getShareUri(this,
						exporter.outputFile);

				// Check we have a Uri
				if (shareUri != null) {
					results.putString("project_name", exporter.title);
					results.putParcelable("project_backup_uri", shareUri);
				} else {
					resultCode = Common.ERROR_CREATE_SHARED_FILE_URI_FAILED;
				}
			}

			if (resultCode == 0) {
				// A successful export removes the notification instead of showing a result; the
				// URI and project name reach only the listener, through results.
				notificationManager.cancel(R.id.notification_share_project_service);
			} else {
				showError(getString(R.string.project_share_export_failed),
						resultCode);
			}
		} else {
			// An unknown action gets -2 and leaves the notification as it is.
			resultCode = -2;
		}

		synchronized (listenerLock) {
			if (progressListener != null) {
				// results stays empty for imports and failed exports; only a successful export
				// fills it.
				progressListener.onFinished(operation, resultCode, results);
			}
		}
	}

	/**
	 * Puts the code under the title with an E prefix, e.g. -3 shows as E-3.
	 */
	private void showError(String message, int resultCode) {
		showResultNotification(message, "E" + resultCode);
	}

	/**
	 * Turns the progress notification into a dismissable result. It stops being ongoing, is
	 * cancelled on tap, and setProgress(0, 0, false) removes the bar.
	 */
	private void showResultNotification(String title, String desc) {
		notificationBuilder.setOngoing(false);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(desc);
		notificationBuilder.setProgress(0, 0, false);
		notificationManager.notify(R.id.notification_share_project_service,
				notificationBuilder.build());
	}

	/**
	 * type is the operation code (1, 2 or 0); onFinished's resultCode is 0 on success.
	 */
	public interface ProjectTransferListener {
		public void onStarted(int type);

		public void onProgress(int type, int percent);

		public void onFinished(int type, int resultCode, Bundle data);
	}
}
