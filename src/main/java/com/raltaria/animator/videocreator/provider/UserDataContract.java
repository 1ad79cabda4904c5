/*
 * Static helpers for reading and changing project, movie and frame data. ProjectContract and
 * MovieContract build URIs under one provider root and call the ContentResolver, turning a failed
 * insert or update into -1, 0 or false. FrameDataStore skips the resolver. Each of its methods
 * calls FramesHelper directly on the ProjectDatabase singleton's writable database while holding
 * that singleton's monitor, so these frame calls run one at a time. The trailing wrappers in
 * FrameDataStore and Frames only forward to other FrameDataStore methods.
 */
package com.raltaria.animator.videocreator.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.bravetro.fclib.Common;
import com.raltaria.animator.videocreator.database.ProjectDatabase;
import com.raltaria.animator.videocreator.files.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;

public final class UserDataContract {

	/**
	 * Root of every URI built in this class; each contract appends a path such as projects or
	 * movies to it, so changing it moves every one of them.
	 */
	public static final Uri contentUri = Uri
			.parse("content://com.raltaria.animator.videocreator.userdataprovider");

	/**
	 * URIs and resolver calls for project rows; each method goes through the ContentResolver, so
	 * what a URI does is decided by the provider that answers it.
	 */
	public static final class ProjectContract {
		/** The projects */
		public static final Uri projectsUri = Uri.withAppendedPath(contentUri,
				"projects");

		/** Clone project */
		public static final Uri cloneUri = Uri.withAppendedPath(contentUri,
				"projects/clone");

		/** Import project */
		public static final Uri importUri = Uri.withAppendedPath(contentUri,
				"projects/import");

		/**
		 * Appends the id to the projects URI, e.g. id 5 gives projects/5, and leaves selection and
		 * sort null, so the id in the path is the only filter sent; the cursor may be null, as
		 * ContentResolver.query allows.
		 */
		public static Cursor queryProject(Context c, long projectId,
				String[] projection) {
			ContentResolver cr = c.getContentResolver();
			Uri uri = ContentUris.withAppendedId(projectsUri, projectId);
			return cr.query(uri, projection, null, null, null);
		}

		/**
		 * Checks every argument before touching the provider and logs which check failed. It
		 * returns -1 for an empty name, fps outside 1 to 30, a non-positive width or height, or an
		 * empty background data or type, or a null or recycled bitmap. Otherwise the background
		 * goes along as PNG bytes under tempBackgroundCompressed beside the other columns.
		 */
		public static long createProject(Context c, String name, int fps,
				int width, int height, int canvasSizePreset,
				String backgroundData, String backgroundType,
				Bitmap background, int format) {
			// Validations and constraints
			if (TextUtils.isEmpty(name)) {
				Log.w("UserDataContract", "newProject() -> Name can't be empty!");
				return -1;
			}
			if (fps <= 0 || fps > 30) {
				Log.w("UserDataContract", "newProject() -> FPS is invalid! fps="
						+ fps);
				return -1;
			}
			if (width <= 0 || height <= 0) {
				Log.w("UserDataContract",
						"newProject() -> Canvas size is invalid! w=" + width
								+ " h=" + height);
				return -1;
			}
			if (TextUtils.isEmpty(backgroundData)
					|| TextUtils.isEmpty(backgroundType) || (background == null)
					|| background.isRecycled()) {
				Log.w("UserDataContract",
						"newProject() -> Provided background is invalid!");
				return -1;
			}

			// Prepare values
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("fps", fps);
			values.put("canvasWidth", width);
			values.put("canvasHeight", height);
			values.put("canvasSizePreset", canvasSizePreset);
			values.put("backgroundData", backgroundData);
			values.put("backgroundType", backgroundType);
			values.put("format", format);
			// Compress bitmap
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument 0 is ignored and the full image is kept.
			background.compress(Bitmap.CompressFormat.PNG, 0, bos);
			values.put("tempBackgroundCompressed", bos.toByteArray());

			// Insert the project
			ContentResolver cr = c.getContentResolver();
			// The new id is read from the last path segment of the returned URI, e.g. projects/42
			// yields 42; a null URI means the insert failed and gives -1.
			Uri insertedProject = cr.insert(projectsUri, values);
			return insertedProject != null ? Long.parseLong(insertedProject
					.getLastPathSegment()) : -1;
		}

		/**
		 * Same as updateProjectBackground with no bitmap, so only the given values are sent.
		 */
		public static boolean updateProject(Context c, long projectId,
				ContentValues values) {
			return updateProjectBackground(c, projectId, values, null);
		}

		/**
		 * Adds the compressed background to the caller's own ContentValues, so that map is changed
		 * and must not be null when a bitmap is given. Returns true only when the provider reports
		 * at least one updated row.
		 */
		public static boolean updateProjectBackground(Context c,
				long projectId, ContentValues values, Bitmap background) {
			// Check we have a bitmap, if so compress and add to values...
			if (background != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				background.compress(Bitmap.CompressFormat.PNG, 0, bos);
				values.put("tempBackgroundCompressed", bos.toByteArray());
			}

			// Make uri for updating the project
			Uri projectUri = ContentUris
					.withAppendedId(projectsUri, projectId);
			ContentResolver cr = c.getContentResolver();
			// The id is sent twice, in the URI path and in the selection _id=<id>, so either one
			// picks the same row.
			return cr.update(projectUri, values, "_id=" + projectId, null) > 0;
		}

		/**
		 * Sends an update carrying no column values, only the project id and the
		 * forceProjectCoverRefresh=true flag; e.g. id 7 gives
		 * projects/7?forceProjectCoverRefresh=true. True when at least one row is reported.
		 */
		public static boolean refreshProjectCover(Context c, long projectId) {
			ContentResolver cr = c.getContentResolver();
			Uri.Builder coverRefresh = projectsUri.buildUpon();
			// appendEncodedPath adds the id as its own segment; a decimal long has no characters
			// that need encoding.
			coverRefresh.appendEncodedPath(String.valueOf(projectId));
			coverRefresh.appendQueryParameter("forceProjectCoverRefresh",
					"true");
		    Uri notifyUri = coverRefresh.build();
            return cr.update(notifyUri, new ContentValues(), "_id="
                    + projectId, null) > 0;
		}

		/**
		 * Inserts through importUri with the frame count as a query parameter, e.g. 12 frames
		 * gives projects/import?frameCount=12. Unlike createProject, failure returns 0 rather than
		 * -1. That covers a null URI and any exception from the insert or from parsing the id,
		 * which is logged together with the values passed in.
		 */
		public static long importProject(Context c, ContentValues values,
				int frameCount) {
			// Prepare URI
			Uri.Builder uriBuilder = importUri.buildUpon();
			uriBuilder.appendQueryParameter("frameCount", "" + frameCount);

			// Perform import
			long projectId = 0;
			try {
				ContentResolver cr = c.getContentResolver();
				Uri insertedProject = cr.insert(uriBuilder.build(), values);
				projectId = insertedProject != null ? Long
						.parseLong(insertedProject.getLastPathSegment()) : 0;
			} catch (Exception e) {
				Log.e("UserDataContract",
						"Failed to import project - values:" + values);
				Log.e("UserDataContract", "Exception: " + e.getMessage());
			}
			return projectId;
		}
	}

	public static final class MovieContract {
		public static final Uri moviesUri = Uri.withAppendedPath(contentUri,
				"movies");

		/**
		 * Builds the movie's image file name from its id, e.g. 12 gives 12.jpg; no directory is
		 * included.
		 */
		public static String getFileName(long id) {
			return id + ".jpg";
		}

		/**
		 * Issues an update on the movies URI with no values or selection and discards the returned
		 * row count, so the call serves only as a signal to the provider.
		 */
		public static void refreshMovies(Context c) {
			c.getContentResolver().update(moviesUri, null, null, null);
		}
	}

	/**
	 * Frame operations that bypass the ContentResolver and call FramesHelper on the
	 * ProjectDatabase singleton. Each method returns whatever its FramesHelper call returns,
	 * passing its arguments in the order shown; go by the helper each one calls.
	 */
	public static final class FrameDataStore {
		public static int getFrameCount(Context c, long projectId) {
			ProjectDatabase projectDatabase = ProjectDatabase.getInstance(c);
			// The writable database is fetched before the lock is taken; only the helper call
			// itself runs while the singleton's monitor is held.
			SQLiteDatabase db = projectDatabase.getWritableDatabase();
			synchronized (projectDatabase) {
				return FramesHelper.countFrames(db, projectId);
			}
		}

		public static Cursor queryFrames(Context c, String[] projection,
				long projectId, boolean hiddenFrames) {
			ProjectDatabase projectDatabase = ProjectDatabase.getInstance(c);
			SQLiteDatabase db = projectDatabase.getWritableDatabase();
			synchronized (projectDatabase) {
				return FramesHelper.queryFrames(db, projection, projectId,
						hiddenFrames);
			}
		}

		public static long getFrameId(Context c, long projectId, int frameStamp) {
			ProjectDatabase projectDatabase = ProjectDatabase.getInstance(c);
			SQLiteDatabase db = projectDatabase.getWritableDatabase();
			synchronized (projectDatabase) {
				return FramesHelper.getFrameId(db, projectId, frameStamp);
			}
		}

		/**
		 * Returns FramesHelper.setProjectFrameCount for this project and frame stamp, under the
		 * database lock.
		 */
		public static int getFrameVersion(Context c, long projectId,
				int frameStamp) {
			ProjectDatabase projectDatabase = ProjectDatabase.getInstance(c);
			SQLiteDatabase db = projectDatabase.getWritableDatabase();
			synchronized (projectDatabase) {
				return FramesHelper.setProjectFrameCount(db, projectId,
						frameStamp);
			}
		}

		/**
		 * Returns FramesHelper.convertPaddingFrames for this project and frame stamp.
		 */
		public static int getFrameState(Context c, long projectId,
				int frameStamp) {
			ProjectDatabase projectDatabase = ProjectDatabase.getInstance(c);
			SQLiteDatabase db = projectDatabase.getWritableDatabase();
			synchronized (projectDatabase) {
				return FramesHelper.convertPaddingFrames(db, projectId,
						frameStamp);
			}
		}

		/**
		 * Forwards to FramesHelper.insertProjectFrames with firstLayerId and size as given, and
		 * hands back the SparseArray that call returns.
		 */
		public static SparseArray<Long> getFrameIds(Context c, long projectId,
				int firstLayerId, int size) {
			ProjectDatabase projectDatabase = ProjectDatabase.getInstance(c);
			SQLiteDatabase db = projectDatabase.getWritableDatabase();
			synchronized (projectDatabase) {
				return FramesHelper.insertProjectFrames(db, projectId,
						firstLayerId, size);
			}
		}

		/**
		 * Forwards to FramesHelper.insertInterpolatedFrames with the layer id.
		 */
		public static SparseArray<Long> getFrameTimes(Context c,
				long projectId, int layerId) {
			ProjectDatabase projectDatabase = ProjectDatabase.getInstance(c);
			SQLiteDatabase db = projectDatabase.getWritableDatabase();
			synchronized (projectDatabase) {
				return FramesHelper.insertInterpolatedFrames(db, projectId,
						layerId);
			}
		}

		/**
		 * saveFrames and moveFrames both call FramesHelper.moveProjectFrames. Here the fourth
		 * argument is flags, in moveFrames it is insertAt, and both land in the same int
		 * parameter.
		 */
		public static boolean saveFrames(Context c, long projectId,
				SparseArray<Long> frameIds, int flags) {
			ProjectDatabase projectDatabase = ProjectDatabase.getInstance(c);
			SQLiteDatabase db = projectDatabase.getWritableDatabase();
			synchronized (projectDatabase) {
				return FramesHelper.moveProjectFrames(db, projectId, frameIds,
						flags);
			}
		}

		public static boolean moveFrames(Context c, long projectId,
				SparseArray<Long> frameIds, int insertAt) {
			ProjectDatabase projectDatabase = ProjectDatabase.getInstance(c);
			SQLiteDatabase db = projectDatabase.getWritableDatabase();
			synchronized (projectDatabase) {
				return FramesHelper.moveProjectFrames(db, projectId, frameIds,
						insertAt);
			}
		}

		/**
		 * Forwards to FramesHelper.insertFramesAt with frameId as the last argument.
		 */
		public static boolean saveFrame(Context c, long projectId,
				SparseArray<Long> frameIds, long frameId) {
			ProjectDatabase projectDatabase = ProjectDatabase.getInstance(c);
			SQLiteDatabase db = projectDatabase.getWritableDatabase();
			synchronized (projectDatabase) {
				return FramesHelper.insertFramesAt(db, projectId, frameIds,
						frameId);
			}
		}

		/**
		 * Forwards to FramesHelper.reorderFrames with deleteFrame as the last argument.
		 */
		public static boolean deleteFrame(Context c, long projectId,
				SparseArray<Long> frameIds, long deleteFrame) {
			ProjectDatabase projectDatabase = ProjectDatabase.getInstance(c);
			SQLiteDatabase db = projectDatabase.getWritableDatabase();
			synchronized (projectDatabase) {
				return FramesHelper.reorderFrames(db, projectId, frameIds,
						deleteFrame);
			}
		}

		/**
		 * Forwards to FramesHelper.deleteProjectFrames, which, like flushProjectFrames, also
		 * receives the Context.
		 */
		public static boolean saveFramesWithLayers(Context c, long projectId,
				SparseArray<Long> frameStamps, boolean withTransformInfo,
				boolean removeDuplicates, long[] frameIds) {
			ProjectDatabase projectDatabase = ProjectDatabase.getInstance(c);
			SQLiteDatabase db = projectDatabase.getWritableDatabase();
			synchronized (projectDatabase) {
				return FramesHelper.deleteProjectFrames(c, db, projectId,
						frameStamps, withTransformInfo, removeDuplicates,
						frameIds);
			}
		}

		/**
		 * Forwards to FramesHelper.compactFrames with the given stamps.
		 */
		public static boolean insertFrames(Context c, long projectId,
				SparseArray<Long> frameStamps) {
			ProjectDatabase projectDatabase = ProjectDatabase.getInstance(c);
			SQLiteDatabase db = projectDatabase.getWritableDatabase();
			synchronized (projectDatabase) {
				return FramesHelper.compactFrames(db, projectId, frameStamps);
			}
		}

		/**
		 * Forwards to FramesHelper.hideFrames with the given stamps.
		 */
		public static boolean removeFrames(Context c, long projectId,
				SparseArray<Long> frameStamps) {
			ProjectDatabase projectDatabase = ProjectDatabase.getInstance(c);
			SQLiteDatabase db = projectDatabase.getWritableDatabase();
			synchronized (projectDatabase) {
				return FramesHelper.hideFrames(db, projectId, frameStamps);
			}
		}

		/**
		 * Forwards to FramesHelper.restoreFrames with the given stamps.
		 */
		public static boolean replaceFrames(Context c, long projectId,
				SparseArray<Long> frameStamps) {
			ProjectDatabase projectDatabase = ProjectDatabase.getInstance(c);
			SQLiteDatabase db = projectDatabase.getWritableDatabase();
			synchronized (projectDatabase) {
				return FramesHelper.restoreFrames(db, projectId, frameStamps);
			}
		}

		/**
		 * Forwards to FramesHelper.flushProjectFrames with the Context and returns its int result.
		 */
		public static int copyFrames(Context c, long projectId,
				SparseArray<Long> frameStamps) {
			ProjectDatabase projectDatabase = ProjectDatabase.getInstance(c);
			SQLiteDatabase db = projectDatabase.getWritableDatabase();
			synchronized (projectDatabase) {
				return FramesHelper.flushProjectFrames(c, db, projectId,
						frameStamps);
			}
		}

		/**
		 * Resolves the project folder under the lock before anything else. Only when the folder
		 * exists does it read the project's format through ProjectsHelper. It then passes folder,
		 * database, id and format to FramesHelper.deleteHiddenFrames and returns that call's int
		 * result.
		 */
		public static int loadFrameData(Context c, long projectId) {
			ProjectDatabase projectDatabase = ProjectDatabase.getInstance(c);
			SQLiteDatabase db = projectDatabase.getWritableDatabase();
			synchronized (projectDatabase) {
				File projectDir = FileManager.getProjectDir(c, projectId);
				// -221 when the project folder is not available
				return projectDir == null ? Common.ERROR_STORAGE_NOT_ACCESSIBLE : FramesHelper.deleteHiddenFrames(
						projectDir, db, projectId,
						ProjectsHelper.getProjectFormat(db, projectId));
			}
		}

		/** Appends count new frames when insertAt is -1; the same insert as getFrameIds. */
		public static SparseArray<Long> addFrames(Context c, long projectId,
				int insertAt, int count) {
			// Arguments map by position: insertAt becomes firstLayerId and count becomes size.
			return getFrameIds(c, projectId, insertAt, count);
		}

		/** The same removal as saveFramesWithLayers. */
		public static boolean deleteFrames(Context c, long projectId,
				SparseArray<Long> frameIds, boolean deleteFiles,
				boolean keepEmptyProject, long[] emptyFrameId) {
			// Arguments map by position: deleteFiles goes to withTransformInfo, keepEmptyProject
			// to removeDuplicates and emptyFrameId to frameIds.
			return saveFramesWithLayers(c, projectId, frameIds, deleteFiles,
					keepEmptyProject, emptyFrameId);
		}
	}

	/**
	 * Frame data kept for undo, released when the frames viewer closes.
	 */
	public static final class Frames {
		/** Drops the hidden frames of the project for good, files included. */
		public static int releaseFrameData(Context c, long projectId) {
			// Returns loadFrameData's code unchanged, including
			// Common.ERROR_STORAGE_NOT_ACCESSIBLE when the project folder is missing.
			return FrameDataStore.loadFrameData(c, projectId);
		}
	}
}
