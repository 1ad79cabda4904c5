/*
 * Serves project and movie records from the shared ProjectDatabase through content URIs, mapping
 * each URI pattern to an integer code that query, insert, delete and update switch on. Each of
 * these operations holds the database instance's monitor while it works, and the background movie
 * cache handler takes the same monitor, so cache rebuilds and provider calls made here do not
 * interleave. Project writes notify the affected URI so cursors registered through
 * setNotificationUri reload. Movie rows live in moviesCacheTable, which MovieCache.updateCache
 * fills on a dedicated HandlerThread triggered at startup, by file events in the movies directory
 * and by an update on the movies URI.
 */
package com.raltaria.animator.videocreator.provider;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.raltaria.animator.videocreator.App;
import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.database.ProjectDatabase;

import java.io.File;

/**
 * A content provider for accessing user data related to projects and movies.
 */
public class UserDataProvider extends ContentProvider {

    private static final String TAG = "UserDataProvider";
    /**
     * Codes are 1 all projects, 2 one project, 3 clone, 4 import, 5 all movies and 6 one movie; an
     * unmatched URI yields NO_MATCH (-1) and reaches each method's default branch, which throws.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // projects
        uriMatcher.addURI("com.raltaria.animator.videocreator.userdataprovider", "projects", 1);
        // The # wildcard matches only digits, so "projects/import" is never taken for an id and
        // falls to code 4 instead.
        uriMatcher.addURI("com.raltaria.animator.videocreator.userdataprovider", "projects/#", 2);
        uriMatcher.addURI("com.raltaria.animator.videocreator.userdataprovider", "projects/clone/#", 3);
        uriMatcher.addURI("com.raltaria.animator.videocreator.userdataprovider", "projects/import", 4);

        // movies
        uriMatcher.addURI("com.raltaria.animator.videocreator.userdataprovider", "movies", 5);
        uriMatcher.addURI("com.raltaria.animator.videocreator.userdataprovider", "movies/#", 6);
    }

    /**
     * Set together by initMoviesCache and read from binder threads and the cache thread; a null
     * handler means the cache was never started, which update on the movies URI checks before
     * retrying.
     */
    private volatile Looper moviesCacheLooper;
    private volatile MoviesCacheHandler moviesCacheHandler;
    private volatile MoviesDirObserver moviesDirObserver;

    @Override
    public boolean onCreate() {
        App.warmUp(getContext());
        App.initFcLib(getContext(), TAG);
        // If the movies directory is unavailable here, the cache stays unstarted and a later
        // update on the movies URI tries again.
        this.initMoviesCache();
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Cursor cursor = null;
        int match = uriMatcher.match(uri);
        ProjectDatabase db = ProjectDatabase.getInstance(getContext());
        SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
        SQLiteQueryBuilder qb;

        new StringBuilder("query() -> uri=").append(uri.toString());

        // Serializes with the other provider methods and with MoviesCacheHandler, which lock the
        // same instance.
        synchronized (db) {
            switch (match) {
                case 1: // all projects
                    qb = new SQLiteQueryBuilder();
                    qb.setTables("projectsTable");
                    cursor = qb.query(sqLiteDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                    // Cursor notification registration covers descendants, so notifyChange on
                    // projects/<id> after an insert, clone or delete also reloads this cursor.
                    cursor.setNotificationUri(getContext().getContentResolver(), UserDataContract.ProjectContract.projectsUri);
                    break;

                case 2: // one project
                    String projectId = uri.getLastPathSegment();
                    qb = new SQLiteQueryBuilder();
                    qb.setTables("projectsTable");
                    // The caller's selection, arguments and sort order are ignored; only the path
                    // id filters, e.g. projects/42 becomes _id=42.
                    selection = "_id=" + projectId;
                    cursor = qb.query(sqLiteDatabase, projection, selection, null, null, null, null, null);
                    // Registered on the exact item URI, which update and delete notify for that
                    // project.
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    break;

                case 5: // all movies
                    qb = new SQLiteQueryBuilder();
                    qb.setTables("moviesCacheTable");
                    cursor = qb.query(sqLiteDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                    cursor.setNotificationUri(getContext().getContentResolver(), UserDataContract.MovieContract.moviesUri);
                    break;

                // Clone and import are insert-only, and single movies cannot be queried, so codes
                // 3, 4 and 6 all throw here.
                case 3:
                case 4:
                default:
                    throw new IllegalArgumentException("Unknown or Invalid URI " + uri);

            }
        }

        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @NonNull ContentValues values) {
        int match = uriMatcher.match(uri);
        ProjectDatabase db = ProjectDatabase.getInstance(getContext());
        SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
        Bitmap bitmap;
        byte[] bitmapBytes;
        // Stays -1 unless a project was created; import returns only once importedProjectId is set
        // after a committed transaction.
        long projectId = -1;
        long importedProjectId = -1;

        new StringBuilder("insert() -> uri=").append(uri.toString());

        synchronized (db) {
            switch (match) {
                case 4: // import project
                    int frameCount = 0;

                    try {
                        // A missing parameter means parseInt(null), which throws
                        // NumberFormatException, so it is logged and frameCount stays 0.
                        frameCount = Integer.parseInt(uri.getQueryParameter("frameCount"));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Invalid frameCount value!");
                    }

                    // The project row and its frame rows share one transaction: unless
                    // setTransactionSuccessful is reached, endTransaction rolls both back, so a
                    // failed frame insert leaves no project behind.
                    sqLiteDatabase.beginTransaction();

                    try {
                        // With frameCount 0 nothing is written, and the break leads to the
                        // exception at the end of the method.
                        if (frameCount > 0) {
                            projectId = ProjectsHelper.createProject(getContext(), sqLiteDatabase, values, null, false);
                            if (projectId > 0) {
                                // A null result counts as failure and leaves the transaction
                                // unmarked.
                                if (FramesHelper.insertProjectFrames(sqLiteDatabase, projectId, 0, frameCount) != null) {
                                    sqLiteDatabase.setTransactionSuccessful();
                                    importedProjectId = projectId;
                                }
                            } else {
                                Log.e(TAG, "IMPORT_PROJECT -> error=" + projectId);
                            }
                        }
                    } finally {
                        sqLiteDatabase.endTransaction();
                    }

                    // Unlike new and cloned projects, an import sends no change notification.
                    if (importedProjectId > 0) {
                        return ContentUris.withAppendedId(UserDataContract.ProjectContract.projectsUri, importedProjectId);
                    }

                    break;

                case 1: // new project
                    // The compressed background is taken out of values so only the decoded bitmap
                    // reaches createProject.
                    bitmapBytes = values.getAsByteArray("tempBackgroundCompressed");
                    values.remove("tempBackgroundCompressed");
                    // Bytes that cannot be decoded give a null bitmap, the same as sending no
                    // background.
                    bitmap = (bitmapBytes != null) ? BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length) : null;

                    try {
                        projectId = ProjectsHelper.createProject(getContext(), sqLiteDatabase, values, bitmap, true);
                        // createProject reports failure as a non-positive value, which is logged
                        // as the error code.
                        if (projectId > 0) {
                            // Refresh project cover
                            ProjectsHelper.refreshProjectCover(getContext(), sqLiteDatabase, projectId);
                            Uri insertedUri = ContentUris.withAppendedId(uri, projectId);
                            getContext().getContentResolver().notifyChange(insertedUri, null);
                            return insertedUri;
                        } else {
                            Log.w(TAG, "insert() -> Project failed! err=" + projectId);
                        }
                    } finally {
                        // The finally also runs after the successful return, so the decoded bitmap
                        // is released on every path.
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }

                    break;

                case 3: // clone project
                    try {
                        // An id that fails to parse becomes 0, which skips cloning and ends in the
                        // final exception.
                        projectId = Long.parseLong(uri.getLastPathSegment());
                    } catch (NumberFormatException e) {
                        projectId = 0;
                    }

                    // Produce a new duplicate project
                    if (projectId > 0) {
                        // projectId now holds the clone's id rather than the source's, and the
                        // result URI is built on projectsUri because the request URI is the clone
                        // path.
                        projectId = ProjectsHelper.cloneProject(getContext(), sqLiteDatabase, projectId);
                        if (projectId > 0) {
                            // Refresh project cover
                            ProjectsHelper.refreshProjectCover(getContext(), sqLiteDatabase, projectId);
                            Uri insertedUri = ContentUris.withAppendedId(UserDataContract.ProjectContract.projectsUri, projectId);
                            getContext().getContentResolver().notifyChange(insertedUri, null);
                            return insertedUri;
                        }
                    }

                    break;

                // Only codes 1, 3 and 4 insert; the rest throw.
                case 5:
                case 6:
                case 2:
                default:
                    throw new IllegalArgumentException("Insert not supported by URI " + uri);
            }
        }

        // Reached when import, creation or cloning produced no id, so a failure surfaces as an
        // exception and never as a null URI.
        throw new IllegalArgumentException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        ProjectDatabase db = ProjectDatabase.getInstance(getContext());
        SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
        // Reported as 1 on success and 0 on any failure, whatever number of rows the helpers
        // touch.
        int rowCount = 1;
        long projectId;
        long movieId;

        new StringBuilder("delete() -> uri=").append(uri.toString());

        synchronized (db) {
            switch (match) {
                case 2: // one project
                    try {
                        projectId = Long.parseLong(uri.getLastPathSegment());
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "", e);
                        projectId = 0;
                    }

                    if (projectId > 0) {
                        if (ProjectsHelper.removeProject(getContext(), sqLiteDatabase, projectId)) {
                            getContext().getContentResolver().notifyChange(uri, null);
                        } else {
                            rowCount = 0;
                            Log.e(TAG, "Failed to remove project!");
                        }
                    } else {
                        rowCount = 0;
                        Log.e(TAG, "Invalid projectId!");
                    }

                    break;

                case 6: // one movie
                    try {
                        movieId = Long.parseLong(uri.getLastPathSegment());
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "", e);
                        movieId = 0;
                    }

                    if (movieId > 0) {
                        // Success notifies the movie URI, which also reaches cursors registered on
                        // moviesUri.
                        if (MovieCache.removeMovie(getContext(), sqLiteDatabase, movieId)) {
                            getContext().getContentResolver().notifyChange(uri, null);
                        } else {
                            rowCount = 0;
                            Log.e(TAG, "Failed to remove movie!");
                        }
                    } else {
                        rowCount = 0;
                        Log.e(TAG, "Invalid movieId!");
                    }

                    break;

                // Bulk deletes and deletes on the clone or import paths are rejected.
                case 1:
                case 4:
                case 3:
                case 5:
                default:
                    throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
            }
        }

        return rowCount;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Taken once before locking, so dateModified reflects when the request arrived, not when
        // the lock was acquired.
        long currentTime = System.currentTimeMillis();
        int match = uriMatcher.match(uri);
        ProjectDatabase db = ProjectDatabase.getInstance(getContext());
        SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
        Bitmap bitmap = null;
        byte[] bitmapBytes = null;
        int rowCount = 0;

        new StringBuilder("update() -> uri=").append(uri.toString());

        synchronized (db) {
            switch (match) {
                case 5: // all movies
                    // A movies update forces a rescan: it starts the cache if startup found no
                    // movies directory, otherwise it schedules a refresh 100 ms later that
                    // replaces any pending one; values are ignored and 0 is returned.
                    if (moviesCacheHandler == null) {
                        initMoviesCache();
                    } else {
                        moviesCacheHandler.scheduleCleanup(100);
                    }
                    break;

                case 2: // one project
                    long projectId;
                    // A missing parameter parses as false, so only an explicit "true" forces a
                    // cover refresh.
                    boolean forceProjectCoverRefresh = Boolean.parseBoolean(uri.getQueryParameter("forceProjectCoverRefresh"));
                    // Must be computed before tempBackgroundCompressed is removed below, otherwise
                    // a new background alone would not trigger a cover refresh.
                    boolean refreshProjectCover = (values.containsKey("coverFrameId")) || (values.containsKey("activeFrameNumber")) || values.containsKey("tempBackgroundCompressed");
                    bitmapBytes = values.getAsByteArray("tempBackgroundCompressed");

                    if (bitmapBytes != null) {
                        bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
                    }

                    try {
                        projectId = Long.parseLong(uri.getLastPathSegment());
                    } catch (NumberFormatException e) {
                        // Id 0 matches no row, so the format lookup finds nothing, the update
                        // returns 0 and no notification is sent.
                        projectId = 0;
                    }

                    // Every project update stamps dateModified, even when values held only the
                    // background.
                    values.remove("tempBackgroundCompressed");
                    values.put("dateModified", currentTime);

                    // Store the new background using the project's format
                    if (bitmapBytes != null) {
                        // The image is stored using the project's format column, so it is stored
                        // only when the project row already exists; a missing row skips it without
                        // a log.
                        Cursor nameCursor = sqLiteDatabase.query("projectsTable", new String[]{"format"}, "_id=" + projectId, null, null, null, null);
                        try {
                            if (nameCursor.moveToFirst()) {
                                final int projectType = nameCursor.getInt(0);
                                // A negative result is logged but does not stop the row update.
                                if (ProjectsHelper.storeFrameImage(getContext(), projectId, bitmap, projectType) < 0) {
                                    Log.e(TAG, "Failed to update project background!");
                                }
                            }
                        } finally {
                            if (nameCursor != null) {
                                nameCursor.close();
                            }
                        }
                    }

                    // Update the project row
                    selection = projectId + "=_id";
                    rowCount = sqLiteDatabase.update("projectsTable", values, selection, null);

                    // Refresh the cover thumbnail
                    if (rowCount > 0 && (refreshProjectCover || forceProjectCoverRefresh)) {
                        if (!ProjectsHelper.refreshProjectCover(getContext(), sqLiteDatabase, projectId)) {
                            Log.e(TAG, "Failed to update project cover");
                        }
                    }

                    if (rowCount > 0) {
                        getContext().getContentResolver().notifyChange(uri, null, false);
                    }

                    if (bitmap != null) {
                        bitmap.recycle();
                    }

                    break;

                default:
                    throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
            }
        }

        return rowCount;
    }

    private void initMoviesCache() {
        // Once a handler exists, later calls do nothing.
        if (moviesCacheHandler == null) {
            // When the directory is unavailable, no thread is created and all three fields stay
            // null.
            File moviesDir = FileManager.getMoviesDir();
            if (moviesDir != null) {
                HandlerThread moviesCacheThread = new HandlerThread("MoviesCacheHandler");
                // The thread must be started before getLooper, which blocks until the looper is
                // ready.
                moviesCacheThread.start();
                moviesCacheLooper = moviesCacheThread.getLooper();
                moviesCacheHandler = new MoviesCacheHandler(moviesCacheLooper);
                // The observer posts to the handler, so the handler is built first and the
                // observer only starts watching after both exist.
                moviesDirObserver = new MoviesDirObserver(moviesDir.getAbsolutePath(), moviesCacheHandler);
                moviesDirObserver.startWatching();
                // The first scan runs right away on the cache thread.
                moviesCacheHandler.scheduleCleanup(0);
            } else {
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Environment.getExternalStorageState();
            }
        }
    }

    /**
     * Runs movie cache rebuilds one at a time on its own looper thread; message 100 is the only
     * one it acts on.
     */
    private final class MoviesCacheHandler extends Handler {

        public MoviesCacheHandler(Looper looper) {
            super(looper);
        }

        public final void scheduleCleanup(int delayMs) {
            // Dropping the pending message before posting collapses bursts: five events 20 ms
            // apart give one rebuild 100 ms after the last.
            removeMessages(100);
            sendEmptyMessageDelayed(100, delayMs);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (100 == msg.what) {
                ProjectDatabase db = ProjectDatabase.getInstance(getContext());

                try {
                    // Opening the database can throw SQLiteException; catching it means a failure
                    // only skips this rebuild, and later events schedule another.
                    SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
                    // Takes the same monitor as the provider methods, so a rebuild never overlaps
                    // a query or write made through this provider.
                    synchronized (db) {
                        MovieCache.updateCache(UserDataProvider.this.getContext(), sqLiteDatabase);
                    }
                } catch (SQLiteException e) {
                    Log.w(TAG, "MoviesCacheHandler", e);
                }
            }
        }
    }

    /**
     * Simple movies directory observer for updating cache
     */
    public static final class MoviesDirObserver extends FileObserver {
        /**
         * Covers files being added, rewritten, renamed in or out, having attributes changed or
         * deleted, plus deletion of the watched directory itself.
         */
        private static final int MASK = ATTRIB | CLOSE_WRITE | MOVED_FROM | MOVED_TO | DELETE_SELF | DELETE;
        private MoviesCacheHandler cacheHandler;

        public MoviesDirObserver(String dirPath, MoviesCacheHandler cacheHandler) {
            super(dirPath, MASK);
            this.cacheHandler = cacheHandler;
        }

        /**
         * FileObserver calls this on its own thread; the event type and path do not affect what
         * happens next.
         */
        @Override
        public final void onEvent(int i, @Nullable String s) {
            new StringBuilder("MoviesDirObserver.onEvent() -> event=").append(i).append(" path=").append(s);

            // Every event, whatever its type, restarts the 100 ms delay before a rebuild.
            cacheHandler.scheduleCleanup(100);
        }
    }

}
