/*
 * Imports a project from a content, asset or file Uri. It copies the data to a temporary ".fc"
 * file, hands that to fclib's ProjectImport, and blocks the calling thread until the import
 * listener reports the end. During the import, fclib calls back into ImportProjectsManager to
 * create the project row with this importer's contest fields, refresh its cover and look up frame
 * ids through UserDataContract. Progress is forwarded to the caller's listener. The return value
 * is the library's result or an error code, and the temporary file is deleted on every caught
 * outcome.
 */
package com.raltaria.animator.videocreator.files;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;

import com.raltaria.animator.videocreator.provider.UserDataContract;
import com.bravetro.fclib.Common;
import com.bravetro.fclib.io.ProjectImport;
import com.bravetro.fclib.io.ProjectsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class ProjectImporter {
	/**
	 * Written just before importDone is set under the lock, so the waiting thread sees it once
	 * importDone is true.
	 */
	private int importResult;
	/**
	 * Guarded by importLock and reset to false before each startImport.
	 */
	private boolean importDone;
	private ImportProgressListener progressListener;
	/**
	 * Shared by all importers. notifyAll therefore wakes every waiting importer, and each one
	 * rechecks its own importDone.
	 */
	private static Object importLock = new Object();

	public interface ImportProgressListener {
		void onProgress(int progress);
	}

    /**
     * Contest type to set on projects being imported.
     */
    public int contestType = 0;

    /**
     * Contest ID to set on projects being imported.
     */
    public String contestId;

    /**
     * Contest hashtag to set on projects being imported.
     */
    public String contestHashtag;

	/**
	 * Static, so it holds copies of the contest values taken when importProject runs. Set the
	 * public fields before calling it.
	 */
	static final class ImportProjectsManager extends ProjectsManager {
        Context context;
        int contestType;
        String contestId;
        String contestHashtag;

        public ImportProjectsManager(Context context, int contestType, String contestId,
                                             String contestHashtag) {
            this.context = context;
            this.contestType = contestType;
            this.contestId = contestId;
            this.contestHashtag = contestHashtag;
        }

		@Override
		public final long newImportProject(String name, int canvasWidth, int canvasHeight,
				int fps, String layersState, String tracksState, int frameTotal) {
			ContentValues currentValues = new ContentValues();

            currentValues.put("name", name);
            currentValues.put("canvasWidth", canvasWidth);
            currentValues.put("canvasHeight", canvasHeight);
            currentValues.put("fps", fps);
            currentValues.put("layersState", layersState);
            currentValues.put("tracksState", tracksState);
            // contestType is always written. contestId and contestHashtag are written only when
            // non-empty and are otherwise left out of the insert.
            currentValues.put("contestType", contestType);

            if (!TextUtils.isEmpty(contestId)) {
                currentValues.put("contestId", contestId);
            }

            if (!TextUtils.isEmpty(contestHashtag)) {
                currentValues.put("contestHashtag", contestHashtag);
            }

			Context appContext = context;

            // frameTotal goes to importProject as a separate argument, not as a column.
            return UserDataContract.ProjectContract.importProject(appContext, currentValues, frameTotal);
		}

		@Override
		public final boolean refreshProjectCover(long projectId) {
			Context appContext = context;

			return UserDataContract.ProjectContract.refreshProjectCover(appContext, projectId);
		}

        @Override
        public final long getProjectFrameId(long projectId, int frameIndex) {
            Context appContext = context;

            return UserDataContract.FrameDataStore.getFrameId(appContext, projectId, frameIndex);
        }

	}

	private ProjectImport.ImportListener importListener = new ProjectImport.ImportListener() {
		@Override
		public void onImportStart() {
		}

		@Override
		public void onImportEnd(int result) {
			importResult = result;

			// Setting the flag and notifying under the same lock that importProject waits on means
			// the end signal cannot be lost.
			synchronized (importLock) {
				importDone = true;
				importLock.notifyAll();
			}
		}

		@Override
		public void onImportProgress(final int progress) {
			// wait() releases the lock, so this can run while importProject is blocked.
			synchronized (importLock) {
				if (progressListener != null) {
					progressListener.onProgress(progress);
				}
			}
		}

	};

	public final int importProject(Context context, Uri uri, ImportProgressListener progressListener) {
		int result = 0;

		File temporaryFile = new File(FileManager.getTempDir(context), System.currentTimeMillis()+ ".fc");

		// Kept for onImportProgress. It remains set after the method returns.
		this.progressListener = progressListener;

		try {
			InputStream fileStream = null;

			// Content Uris open through the ContentResolver and asset Uris through AssetManager.
			// Any other scheme is treated as a filesystem path.
			if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
				fileStream = context.getContentResolver().openInputStream(uri);
			} else if ("asset".equals(uri.getScheme())) {
				AssetManager assets = context.getAssets();
				// skip the "asset://" prefix
				fileStream = assets.open(uri.toString().substring(8));
			} else {
				fileStream = new FileInputStream(new File(uri.getPath()));
			}

			// openInputStream may return null, which is reported before anything is copied.
			if (fileStream == null) {
				result = -207;
			} else {
				if (!FileManager.copyStreamToFile(fileStream, temporaryFile)) {
					result = Common.ERROR_FILE_WRITE_FAILED;
				} else {
					ProjectImport.Builder builder = new ProjectImport.Builder();

					builder.setInput(temporaryFile.getAbsolutePath());
					builder.setProjectsDir(FileManager.getProjectsDir(context).getAbsolutePath());
					builder.setProjectsManager(new ImportProjectsManager(context, contestType, contestId,
                            contestHashtag));

					builder.setFormat(1);

					ProjectImport projectImport = builder.build();

					projectImport.setImportListener(importListener);

					// The lock is taken before startImport and held until wait(), so onImportEnd
					// cannot signal in the gap.
					synchronized(importLock) {
						importDone = false;
						if (projectImport.startImport()) {
							// The loop handles spurious wakeups and other importers' notifyAll. If
							// the import ended inside startImport, importDone is already true and
							// no wait happens.
							while (!importDone) {
								importLock.wait();
							}

							result = importResult;
						} else {
							result = -71;
						}
					}
				}

			}
		} catch (FileNotFoundException e) {
			result = Common.ERROR_FILE_NOT_FOUND;
		} catch (IOException e) {
			result = Common.ERROR_IO_EXCEPTION;
		} catch (InterruptedException e) {
			result = -33;
		}

		// Runs after success and after every caught exception. The boolean result is ignored.
		temporaryFile.delete();

		return result;
	}

}
