package com.raltaria.animator.videocreator.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.support.v7.graphics.Palette;
import android.util.Log;

import com.raltaria.animator.videocreator.files.FileManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Keeps moviesCacheTable in step with the movie files of the movies folder: one row per MP4 or
 * GIF with its title, duration, cover colours and a cover image "<id>.jpg" in the covers folder.
 */
final class MovieCache {

    /**
     * Drops the movie's row, file and cover. Returns false when the row is missing or the file
     * can't be deleted.
     */
    static boolean removeMovie(Context context, SQLiteDatabase db, long movieId) {
        // The file is deleted before the row, so a failed delete keeps the row and the movie stays
        // listed.
        File moviesDir = FileManager.getMoviesDir();
        Cursor cursor = db.query("moviesCacheTable", new String[]{"source"}, "_id=?",
                new String[]{String.valueOf(movieId)}, null, null, null);
        try {
            if (moviesDir == null || !cursor.moveToFirst()) {
                return false;
            }
            File movie = new File(moviesDir, cursor.getString(0));
            if (movie.exists() && !movie.delete()) {
                Log.e("MovieCache", "removeMovie() -> Unable to delete " + movie);
                return false;
            }
        } finally {
            cursor.close();
        }
        // The cover is named after the id, so it goes before the row.
        removeCover(context, movieId);
        return db.delete("moviesCacheTable", "_id=?", new String[]{String.valueOf(movieId)}) > 0;
    }

    /**
     * Adds rows for new or changed movie files and removes the rows of files that are gone, then
     * tells the movies list.
     */
    static void updateCache(Context context, SQLiteDatabase db) {
        File moviesDir = FileManager.getMoviesDir();
        if (moviesDir == null) {
            return;
        }
        boolean changed = false;
        // Every row starts as stale (state 1); the scan marks the rows whose file is still there.
        ContentValues stale = new ContentValues();
        stale.put("state", 1);
        // Rows still at state 1 after the scan have no file anymore and are swept below.
        db.update("moviesCacheTable", stale, null, null);

        File[] files = moviesDir.listFiles();
        if (files != null) {
            for (File file : files) {
                String mime = getMime(file.getName());
                // Only .mp4 and .gif files are cached, so the name is known to have a '.' for the
                // substring below.
                if (mime == null || !file.isFile()) {
                    continue;
                }
                Cursor cursor = db.query("moviesCacheTable", new String[]{"_id", "sourceDateModified"},
                        "source=?", new String[]{file.getName()}, null, null, null);
                // An id of 0 means no row has this file name yet.
                long movieId = 0;
                long sourceDateModified = 0;
                try {
                    if (cursor.moveToFirst()) {
                        movieId = cursor.getLong(0);
                        sourceDateModified = cursor.getLong(1);
                    }
                } finally {
                    cursor.close();
                }
                ContentValues values = new ContentValues();
                values.put("state", 0);
                // An unchanged modification time keeps the row as it is and only marks it as
                // present.
                if (movieId > 0 && sourceDateModified == file.lastModified()) {
                    db.update("moviesCacheTable", values, "_id=?", new String[]{String.valueOf(movieId)});
                    continue;
                }
                String name = file.getName();
                values.put("title", getTitle(name.substring(0, name.lastIndexOf('.'))));
                values.put("source", name);
                values.put("mime", mime);
                values.put("sourceDateModified", file.lastModified());
                values.put("dateModified", System.currentTimeMillis());
                Bitmap cover = readMovie(file, mime, values);
                if (movieId > 0) {
                    db.update("moviesCacheTable", values, "_id=?", new String[]{String.valueOf(movieId)});
                } else {
                    // insert returns -1 on failure, so the movieId > 0 test below skips the cover
                    // of a row that was never added.
                    movieId = db.insert("moviesCacheTable", null, values);
                }
                // The cover is saved only now, since its file name needs the row id. The bitmap is
                // recycled whether or not it was saved.
                if (cover != null) {
                    File coversDir = FileManager.getCoversDir(context);
                    if (coversDir != null && movieId > 0) {
                        FileManager.saveAsJpeg(new File(coversDir,
                                UserDataContract.MovieContract.getFileName(movieId)), cover);
                    }
                    cover.recycle();
                }
                changed = true;
            }
        }

        // Covers are removed before the rows, while their ids can still be read.
        Cursor gone = db.query("moviesCacheTable", new String[]{"_id"}, "state=1", null, null, null, null);
        try {
            while (gone.moveToNext()) {
                removeCover(context, gone.getLong(0));
                changed = true;
            }
        } finally {
            gone.close();
        }
        db.delete("moviesCacheTable", "state=1", null);

        // Observers of the movies uri are told only when a row was added, updated or removed.
        if (changed) {
            context.getContentResolver().notifyChange(UserDataContract.MovieContract.moviesUri, null);
        }
    }

    /**
     * The build names a movie file after its URL-encoded title, with any contest data after a '?'.
     */
    private static String getTitle(String fileTitle) {
        int query = fileTitle.indexOf('?');
        try {
            // For example, "My%20Film?x=1" gives "My Film".
            return URLDecoder.decode(query < 0 ? fileTitle : fileTitle.substring(0, query), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return fileTitle;
        }
    }

    private static String getMime(String name) {
        // The match ignores case, so ".MP4" is accepted too.
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        return null;
    }

    /**
     * Puts the duration and cover colours of the movie into values and returns its first frame,
     * or null when none can be read.
     */
    private static Bitmap readMovie(File file, String mime, ContentValues values) {
        Bitmap cover = null;
        long duration = 0;
        // GIFs get duration 0. Their cover is the first image BitmapFactory decodes.
        if ("image/gif".equals(mime)) {
            cover = BitmapFactory.decodeFile(file.getAbsolutePath());
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                String length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                duration = length != null ? Long.parseLong(length) : 0;
                cover = retriever.getFrameAtTime();
            } catch (RuntimeException e) {
                Log.w("MovieCache", "readMovie() -> " + file, e);
            } finally {
                // An error from release is ignored, so it can't discard the values already read.
                try {
                    retriever.release();
                } catch (Exception ignore) {
                }
            }
        }
        values.put("duration", duration);
        Palette.Swatch swatch = cover != null ? new Palette.Builder(cover).generate().getDominantSwatch() : null;
        // Without a cover or a dominant swatch, both colours are stored as 0.
        values.put("coverColor", swatch != null ? swatch.getRgb() : 0);
        values.put("coverColorText", swatch != null ? swatch.getTitleTextColor() : 0);
        return cover;
    }

    private static void removeCover(Context context, long movieId) {
        File coversDir = FileManager.getCoversDir(context);
        if (coversDir != null) {
            // The result of delete is ignored, since a missing cover is fine.
            new File(coversDir, UserDataContract.MovieContract.getFileName(movieId)).delete();
        }
    }
}
