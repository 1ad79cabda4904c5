/*
 * Writes a plain-text bug report on IntentService's worker thread and reports the outcome through
 * a ResultReceiver passed in the intent. onHandleIntent picks the output path and checks the
 * receiver. writeReport fills the file with app, OS, device, storage and settings lines, followed
 * by the current logcat dump. The result code and path go back in a Bundle, and any non-zero code
 * also raises a toast. copyReceiver is a standalone helper that duplicates a receiver through a
 * Parcel.
 */
package com.raltaria.animator.videocreator.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.prefs.UserSettings;
import com.raltaria.animator.videocreator.util.StorageUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class BugReportService extends IntentService {

	public BugReportService() {
		super("BugReportService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Result codes: 0 success, -1 no intent, -2 output can't be opened, -3 logcat can't start,
		// -4 writing failed, -5 no output path, -6 no receiver.
		int result = 0;
		String outputPath = null;
		ResultReceiver resultReceiver = null;

		if (intent == null) {
			result = -1;
		}

		if (result == 0) {
			// Without an output_file extra the report goes to bugreport.txt in FileManager's temp
			// folder; if that folder is null the path stays empty and the result becomes -5.
			outputPath = intent.getStringExtra("output_file");
			resultReceiver = intent.getParcelableExtra("receiver");

			// Check for valid output file
			if (TextUtils.isEmpty(outputPath)) {
				File bugReportDir = FileManager.getTempDir(this);
				if (bugReportDir != null) {
					outputPath = new File(bugReportDir, "bugreport.txt")
							.getAbsolutePath();
				} else {
					Log.e(BugReportService.class.getSimpleName(),
							"External storage not available!");
				}
			}

			// A missing receiver is checked first, so it gives -6 even when the path is also
			// missing, and no report is written.
			if (resultReceiver == null) {
				result = -6;
			} else if (TextUtils.isEmpty(outputPath)) {
				result = -5;
			} else {
				result = writeReport(outputPath);
			}
		}

		// The path is sent even on failure and may be null.
		if (resultReceiver != null) {
			final Bundle b = new Bundle();
			b.putString("output_file", outputPath);
			resultReceiver.send(result, b);
		}

		// Failures are also shown to the user, e.g. a missing receiver gives a toast ending in
		// e-6.
		if (result != 0) {
			Toast.makeText(this,
					"Unable to generate bug report! :(" + " e" + result,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * NewApi is suppressed for Build.SUPPORTED_ABIS, which is read only when SDK_INT is at least
	 * LOLLIPOP. Each stage runs only if every earlier one left result at 0. The stages, with their
	 * failure codes, are opening the file (-2), starting logcat (-3) and writing the header and
	 * log (-4).
	 */
	@SuppressLint("NewApi")
	private int writeReport(String output) {
		String version = "0.0.0";
		int versionCode = 0;
		BufferedWriter writer = null;
		BufferedReader reader = null;
		int result = -2;

		// Get the log file
		try {
			// Any existing report is deleted so the new one starts empty.
			File destFile = new File(output);

			// Delete existing file and create a new one
			if (destFile.exists()) {
				destFile.delete();
			}

			// Create file output
			writer = new BufferedWriter(new FileWriter(destFile));

			// Set result to success
			result = 0;
		} catch (IOException e) {
			result = -2;
		}

		// Prepare reading input
		if (result == 0) {
			try {
				// -d dumps the current log buffer and exits, so the read loop below reaches the
				// end of the stream; -v time adds a timestamp to each line.
				Process process = Runtime.getRuntime().exec(
						"logcat -v time -d");
				reader = new BufferedReader(new InputStreamReader(
						process.getInputStream()));
			} catch (IOException e) {
				result = -3;
			}
		}

		if (result == 0) {
			// Get the app version
			String app = "Invalid app Name";
			// If the package can't be found, the report keeps 0.0.0, version code 0 and the
			// placeholder app name.
			try {
				PackageManager manager = getPackageManager();
				String packageName = getPackageName();
				PackageInfo info = manager.getPackageInfo(packageName, 0);
				app = info.packageName;
				versionCode = info.versionCode;
				version = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}

			// Write the app version
			try {
				writer.append(app + "=" + version + " (" + versionCode + ") "
						+ "google");
				writer.newLine();

				// Write the Android version
				writer.append("ANDROID=" + Build.VERSION.RELEASE + " ("
						+ Build.VERSION.SDK_INT + ")");
				writer.newLine();

				// Write installer
				String installer = getPackageManager().getInstallerPackageName(
						getPackageName());
				writer.append("INSTALLER="
						+ (installer != null ? installer : "Unknown"));
				writer.newLine();

				// Write model
				writer.append("MODEL=" + android.os.Build.MANUFACTURER + " ("
						+ Build.MODEL + ")");
				writer.newLine();

				// Write device
				writer.append("DEVICE=" + Build.DEVICE);
				writer.newLine();

				// Write product
				writer.append("PRODUCT=" + Build.PRODUCT);
				writer.newLine();

				// Write supported abi(s)
				if (Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
					// Before API 21 only the single CPU_ABI is written. From then on, every
					// supported ABI is listed with a trailing comma, e.g.
					// CPU_ABI=arm64-v8a,armeabi-v7a,.
					writer.append("CPU_ABI=" + Build.CPU_ABI);
				} else {
					writer.append("CPU_ABI=");
					for (String abi : Build.SUPPORTED_ABIS) {
						writer.append(abi + ",");
					}
				}
				writer.newLine();

				// Internal storage
				File path = Environment.getDataDirectory();
				StatFs stat = new StatFs(path.getPath());
				// Free bytes are available blocks times block size in long arithmetic, e.g. 1,000
				// blocks of 4,096 bytes give 4,096,000; the total uses the block count the same
				// way.
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				StringBuilder internal = new StringBuilder();
				internal.append(StorageUtils.formatByteCount(availableBlocks
						* blockSize));
				internal.append("/");
				path = Environment.getDataDirectory();
				stat = new StatFs(path.getPath());
				blockSize = stat.getBlockSize();
				long totalBlocks = stat.getBlockCount();
				internal.append(StorageUtils.formatByteCount(totalBlocks
						* blockSize));
				writer.append("INTERNAL_STORAGE=" + internal.toString()
						+ " (FREE/TOTAL)");
				writer.newLine();

				// External storage
				StringBuilder external = new StringBuilder();
				// External storage uses the same block arithmetic on its root, or NA for each half
				// when it isn't mounted, giving NA/NA.
				external.append(StorageUtils.isExternalStorageMounted() ? StorageUtils
						.formatByteCount(new StatFs(Environment
								.getExternalStorageDirectory().getPath())
								.getAvailableBlocks()
								* new StatFs(Environment
										.getExternalStorageDirectory()
										.getPath()).getBlockSize()) : "NA");
				external.append("/");
				external.append(StorageUtils.isExternalStorageMounted() ? StorageUtils
						.formatByteCount(new StatFs(Environment
								.getExternalStorageDirectory().getPath())
								.getBlockCount()
								* new StatFs(Environment
										.getExternalStorageDirectory()
										.getPath()).getBlockSize()) : "NA");
				writer.append("EXTERNAL_STORAGE=" + external.toString()
						+ " (FREE/TOTAL)");
				writer.newLine();

				// Write settings
				writer.append("SETTINGS_DUMP=" + UserSettings.getAllAsString());
				writer.newLine();

				// Write the output
				String line;
				// Copies logcat output line by line until the stream ends; the writer is closed
				// here once everything is written.
				while ((line = reader.readLine()) != null) {
					writer.append(line);
					writer.newLine();
				}
				writer.close();
			} catch (IOException e) {
				result = -4;
			}
		}

		return result;
	}

	/**
	 * Copies a ResultReceiver through a Parcel. It writes the receiver, rewinds to position 0 so
	 * createFromParcel reads from the start, and recycles the parcel afterwards. The copy sends
	 * results through the binder written into the parcel, so they reach the original receiver.
	 */
	public static ResultReceiver copyReceiver(ResultReceiver original) {
		Parcel p = Parcel.obtain();
		original.writeToParcel(p, 0);
		p.setDataPosition(0);
		ResultReceiver rc = ResultReceiver.CREATOR.createFromParcel(p);
		p.recycle();
		return rc;
	}
}
