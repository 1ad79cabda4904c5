/*
 * Builds the app's storage paths and creates folders on demand. History, clipboard, temp, projects
 * and covers live under the app's external files folder, the audio library under internal files,
 * the waveform cache under the external cache, and movies under shared external storage. Inside
 * the projects folder a project is laid out as p<id>/l<layer>/<frame>.fci or .png, plus bg.*,
 * cover.png and audio/. Folder getters return null when storage is unavailable or creation fails,
 * so callers must null-check. Write helpers report success as 0 or true and failure as Common
 * error codes or false.
 */
package com.raltaria.animator.videocreator.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.bravetro.fclib.Common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileManager {

    /**
     * Plain concatenation with the platform separator and no normalisation, so joinPath("a/", "b")
     * gives "a//b".
     */
    public static String joinPath(String folder, String file) {
        return folder + File.separator + file;
    }

    /**
     * Returns <external files>/history, or null if external storage is unavailable or the folder
     * cannot be made. mkdir only creates the last element, which works because getExternalFilesDir
     * returns an existing folder when non-null.
     */
    public static File getHistoryDir(Context context) {
        File historyFolder = null;

        final File externalFolder = context.getExternalFilesDir(null);
        if (externalFolder == null) {
            Log.e("FileManager", "getHistoryDir() -> External storage not accessible!");
        } else {
            historyFolder = new File(externalFolder, "history");
            // The .nomedia marker is attempted only on the call that creates the folder, so an
            // existing folder without one is left as it is.
            if (!historyFolder.exists()) {

                // Create history folder
                boolean created = historyFolder.mkdir();

                // Create no media file
                if (created) {
                    // A .nomedia file makes the Android media scanner skip this folder, so its
                    // images stay out of gallery apps.
                    final File noMedia = new File(historyFolder, ".nomedia");
                    if (!noMedia.exists()) {
                        try {
                            final boolean noMediaCreated = noMedia.createNewFile();
                            // A failed marker is only logged; the folder is still returned.
                            if (!noMediaCreated) {
                                Log.e("FileManager", "getHistoryDir() -> no media file failed to be created!");
                            }
                        } catch (IOException e) {
                            Log.e("FileManager", "getHistoryDir() -> no media file failed to be created!", e);
                        }
                    }
                } else {
                    // Null tells the caller the folder is unusable; nothing else reports why.
                    historyFolder = null;
                    Log.e("FileManager", "getHistoryDir() -> Unable to create projects folder!");
                }

            }
        }

        return historyFolder;
    }

    /**
     * Gets the clipboard folder inside the application external files folder
     * and create it if it is missing.
     *
     * @param context The application Context.
     * @return The clipboard folder.
     */
    public static File getClipboardDir(Context context) {
        File clipboardFolder = null;

        final File externalFolder = context.getExternalFilesDir(null);
        if (externalFolder == null) {
            Log.e("FileManager", "getClipboardDir() -> External storage not accessible!");
        } else {
            clipboardFolder = new File(externalFolder, "clipboard");
            // Same flow as getHistoryDir: the marker is written only when this call creates the
            // folder.
            if (!clipboardFolder.exists()) {

                // Create clipboard folder
                boolean created = clipboardFolder.mkdir();

                // Create no media file
                if (created) {
                    final File noMedia = new File(clipboardFolder, ".nomedia");
                    if (!noMedia.exists()) {
                        try {
                            final boolean noMediaCreated = noMedia.createNewFile();
                            if (!noMediaCreated) {
                                Log.e("FileManager", "getClipboardDir() -> no media file failed to be created!");
                            }
                        } catch (IOException e) {
                            Log.e("FileManager", "getClipboardDir() -> no media file failed to be created!", e);
                        }
                    }
                } else {
                    clipboardFolder = null;
                    Log.e("FileManager", "getClipboardDir() -> Unable to create projects folder!");
                }

            }
        }

        return clipboardFolder;
    }

    /**
     * Same contract as getHistoryDir, for the temp folder.
     */
    public static File getTempDir(Context context) {
        File temp = null;

        final File externalFolder = context.getExternalFilesDir(null);
        if (externalFolder == null) {
            Log.e("FileManager", "getTempDir() -> External storage not accessible!");
        } else {
            // Same flow again; a null result means either no external storage or a failed mkdir.
            temp = new File(externalFolder, "temp");
            if (!temp.exists()) {

                // Create temp folder
                boolean created = temp.mkdir();

                // Create no media file
                if (created) {
                    final File noMedia = new File(temp, ".nomedia");
                    if (!noMedia.exists()) {
                        try {
                            final boolean noMediaCreated = noMedia.createNewFile();
                            if (!noMediaCreated) {
                                Log.e("FileManager", "getTempDir() -> no media file failed to be created!");
                            }
                        } catch (IOException e) {
                            Log.e("FileManager", "getTempDir() -> no media file failed to be created!", e);
                        }
                    }
                } else {
                    temp = null;
                    Log.e("FileManager", "getTempDir() -> Unable to create projects folder!");
                }

            }
        }

        return temp;
    }

    /**
     * Uses the internal files folder, so it does not depend on external storage. mkdirs creates
     * "libs" and "libs/audio" in one call, and no .nomedia marker is written.
     */
    public static File getAudioLibraryDir(Context context) {
        File libFolder = new File(context.getFilesDir(), "libs/audio");
        if (!libFolder.exists()) {
            boolean created = libFolder.mkdirs();
            if (!created) {
                Log.e("FileManager", "getAudioLibraryDir() -> Unable to create audio lib folder!");
                libFolder = null;
            }
        }
        return libFolder;
    }

    /**
     * Gets the application waveform cache directory, on external storage, and create it if it is
     * missing.
     *
     * @param context The application Context.
     * @return The application waveform cache directory.
     */
    public static File getWaveformCacheDir(Context context) {
        File wfCacheDir = null;
        // getExternalCacheDir may return null when storage is unavailable; the method then returns
        // null without logging.
        final File cacheDir = context.getExternalCacheDir();
        if (cacheDir != null) {
            wfCacheDir = new File(cacheDir, "wf");
            if (!wfCacheDir.exists()) {
                boolean created = wfCacheDir.mkdirs();
                if (!created) {
                    Log.e("FileManager", "getWaveformCacheDir() -> Unable to create waveform cache folder!");
                    wfCacheDir = null;
                }
            }
        }
        return wfCacheDir;
    }

    /**
     * Drops the status, so callers only see null on failure.
     */
    public static File getProjectsDir(Context context) {
        return getProjectsDirWithStatus(context, new StatusResult());
    }

    /**
     * statusResult is written only on the two failure paths. After a success, including when the
     * folder already exists, its fields keep whatever the caller put there; a fresh StatusResult
     * stays code 0, message null.
     */
    public static File getProjectsDirWithStatus(Context context, StatusResult statusResult) {
        File projectsFolder = null;

        final File externalFolder = context.getExternalFilesDir(null);
        if (externalFolder == null) {
            Log.e("FileManager", "getProjectsDir() -> External storage not accessible!");
            statusResult.code = Common.ERROR_STORAGE_NOT_ACCESSIBLE;
            statusResult.message = "External storage not accessible";
        } else {
            projectsFolder = new File(externalFolder, "projects");
            if (!projectsFolder.exists()) {

                // Create projects folder
                boolean created = projectsFolder.mkdir();

                // Create no media file
                if (created) {
                    final File noMedia = new File(projectsFolder, ".nomedia");
                    if (!noMedia.exists()) {
                        try {
                            final boolean noMediaCreated = noMedia.createNewFile();
                            if (!noMediaCreated) {
                                Log.e("FileManager", "getProjectsDir() -> no media file failed to be created!");
                            }
                        } catch (IOException e) {
                            Log.e("FileManager", "getProjectsDir() -> no media file failed to be created!", e);
                        }
                    }
                } else {
                    projectsFolder = null;
                    statusResult.code = Common.ERROR_DIR_CREATE_FAILED;
                    statusResult.message = "Unable to create projects directory";
                    Log.e("FileManager", "getProjectsDir() -> Unable to create projects folder!");
                }

            }
        }

        return projectsFolder;
    }

    /**
     * Gets the application movies directory, on external storage, and create it if it is missing.
     *
     * @return The application movies directory.
     */
    public static File getMoviesDir() {
        // Built from the shared external storage root rather than the app-specific folder. mkdirs
        // creates both path levels, and canWrite is logged to help diagnose a failed creation.
        File moviesDir = new File(Environment.getExternalStorageDirectory(), "flipaclip/movies");
        if (!moviesDir.exists()) {
            boolean created = moviesDir.mkdirs();
            if (!created) {
                Log.e("FileManager", "getMoviesDir() -> Unabled to create movies folder! canWrite=" + moviesDir.canWrite());
                moviesDir = null;
            }
        }
        return moviesDir;
    }

    /**
     * Gets the movie covers folder, creating the folder if missing.
     *
     * @param context the application context.
     * @return the covers folder.
     */
    public static File getCoversDir(Context context) {
        File coversDir = null;

        final File externalFolder = context.getExternalFilesDir(null);
        if (externalFolder == null) {
            Log.e("FileManager", "getProjectsDir() -> External storage not accessible!");
        } else {
            // "meta/covers" needs two levels, hence mkdirs here instead of mkdir.
            coversDir = new File(externalFolder, "meta" + File.separator + "covers");
            if (!coversDir.exists()) {

                boolean created = coversDir.mkdirs();
                if (!created) {
                    Log.e("FileManager", "initFolders() -> Unabled to create movie covers folder!");
                }
            }

            // Create no media file
            final File noMedia = new File(coversDir, ".nomedia");
            if (!noMedia.exists()) {
                try {
                    final boolean noMediaCreated = noMedia.createNewFile();
                    if (!noMediaCreated) {
                        Log.e("FileManager", "initFolders() -> \".nomedia\" failed to be created!");
                    }
                } catch (IOException e) {
                    Log.e("FileManager", "initFolders() -> no media file failed to be created!", e);
                }
            }
        }

        return coversDir;
    }

    /**
     * Example: projectId 42 gives <projectsDir>/p42/cover.png.
     */
    public static File getProjectCoverFile(File projectsDir, long projectId) {
        return new File(projectsDir, getProjectDirName(projectId) + File.separator + "cover.png");
    }

    public static String getProjectDirName(long projectId) {
        return "p" + projectId;
    }

    public static String getLayerDirName(int layerId) {
        return "l" + layerId;
    }

    /**
     * Format 1 selects .fci and any other value selects .png, the same rule used by
     * getFrameFileName and getBackgroundFileName. Example: layer 3, frame 17, format 1 gives
     * "l3/17.fci".
     */
    public static String getLayerFileName(int layerId, long frameId, int format) {
        return getLayerDirName(layerId) + File.separator + frameId + (1 == format ? ".fci" : ".png");
    }

    /**
     * Same naming without the layer folder, e.g. frame 17, format 0 gives "17.png".
     */
    public static String getFrameFileName(long frameId, int format) {
        return "" + frameId + (1 == format ? ".fci" : ".png");
    }

    /**
     * Only resolves the path; the p<id> folder itself is not created here.
     */
    public static File getProjectDir(Context context, long projectId) {
        final File projectsDir = FileManager.getProjectsDir(context);

        if (projectsDir == null) {
            return null;
        }

        return resolveProjectDir(projectsDir, projectId);
    }

    public static File resolveProjectDir(File projectsDir, long projectId) {
        return new File(projectsDir, getProjectDirName(projectId));
    }

    public static File getLayerFile(File projectDir, int layerId) {
        return new File(projectDir, getLayerDirName(layerId));
    }

    /**
     * Unlike the neighbouring path helpers, this creates p<id>/audio (and p<id> if needed) before
     * returning it. The mkdirs result is not checked.
     */
    public static File getProjectAudioDir(File projectsDir, long projectId) {
        final File audioDir = new File(projectsDir, getProjectDirName(projectId) + File.separator + "audio");
        if (!audioDir.exists()) {
            audioDir.mkdirs();
        }
        return audioDir;
    }

    /**
     * The p<id> segment is appended here, so the first argument is the projects root. Example:
     * (root, 42, 3, 17, 1) gives root/p42/l3/17.fci.
     */
    public static File getLayerFileInProject(File projectDir, long projectId,
                                             int layerId, long frameId, int format) {
        return new File(projectDir, getProjectDirName(projectId) + File.separator +
                getLayerFileName(layerId, frameId, format));
    }

    /**
     * Expects the project folder itself. Example: (p42, 3, 17, 0) gives p42/l3/17.png.
     */
    public static File getFrameFile(File projectDir,
                                    int layerId, long frameId, int format) {
        return new File(projectDir, getLayerFileName(layerId, frameId, format));
    }

    public static File getLayerDirInProject(File projectsDir, long projectId, int format) {
        // projectDir can be null if sd card is un-mounted
        if (projectsDir == null) {
            return null;
        }

        // Resolves the project's background file, e.g. root/p42/bg.fci for format 1.
        return new File(projectsDir, getProjectDirName(projectId) + File.separator + getBackgroundFileName(format));
    }

    public static File getLayerDir(File projectDir, int format) {
        // projectDir can be null if sd card is un-mounted
        if (projectDir == null) {
            return null;
        }

        // Same background file, resolved against a project folder instead of the projects root.
        return new File(projectDir, getBackgroundFileName(format));
    }

    /**
     * mkdir also returns false when the folder already exists, so isDirectory turns that case into
     * true. A regular file at the path, or a missing parent, gives false.
     */
    public static boolean ensureDir(File folder) {
        // Create the folder
        boolean framesFolderCreated = folder.mkdir();

        // Fall back to checking whether the folder already exists
        if (!framesFolderCreated) {
            framesFolderCreated = folder.isDirectory();
        }

        return framesFolderCreated;
    }

    /**
     * Returns 0 on success, -208 if compression fails, -207 for a null bitmap. An exception while
     * opening or writing is printed and also gives -208.
     */
    public static int saveAsPng(File file, Bitmap bitmap) {
        int result = 0;

        if (null != bitmap) {

            // Prepare output streams
            FileOutputStream out = null;

            try {
                // Save the bitmap to disk
                out = new FileOutputStream(file);
                // PNG is lossless, so the quality value 90 has no effect. FileOutputStream has
                // already created or truncated the file before compress runs.
                final boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);

                // Return ok
                if (!ok) {
                    result = Common.ERROR_UNABLE_TO_CREATE_FILE;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = Common.ERROR_UNABLE_TO_CREATE_FILE;
            } finally {
                try {
                    // Any close failure is swallowed, including when the stream was never opened.
                    // The result therefore reflects only opening and compressing.
                    out.close();
                } catch (Throwable ignore) {
                }
            }
        } else {
            result = Common.ERROR_INVALID_DATA;
        }

        return result;
    }

    /**
     * Same contract and codes as saveAsPng, but JPEG at quality 90. JPEG keeps no alpha channel,
     * so transparency in the bitmap is lost.
     */
    public static int saveAsJpeg(File file, Bitmap bitmap) {
        int result = 0;

        if (null != bitmap) {

            // Prepare output streams
            FileOutputStream out = null;

            try {
                // Save the bitmap to disk
                out = new FileOutputStream(file);
                final boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

                // Return ok
                if (!ok) {
                    result = Common.ERROR_UNABLE_TO_CREATE_FILE;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = Common.ERROR_UNABLE_TO_CREATE_FILE;
            } finally {
                try {
                    out.close();
                } catch (Throwable ignore) {
                }
            }
        } else {
            result = Common.ERROR_INVALID_DATA;
        }

        return result;
    }

    /**
     * Content is checked before file, so with both null the result is ERROR_INVALID_DATA. An
     * existing file is overwritten, and an empty array yields an empty file with result 0.
     */
    public static int writeBytes(File file, byte[] content) {
        int opReturn = 0;

        if (null == content) {
            opReturn = Common.ERROR_INVALID_DATA;
        } else if (null == file) {
            opReturn = Common.ERROR_INVALID_FILE;
        } else {
            OutputStream os = null;
            try {
                os = new FileOutputStream(file);
                os.write(content, 0, content.length);
                os.close();
            } catch (FileNotFoundException e) {
                Log.e("FileManager", "storeByteArray() -> " + e.getMessage() + " in the specified directory.");
                opReturn = Common.ERROR_FILE_NOT_FOUND;
            } catch (IOException e) {
                Log.e("FileManager", "storeByteArray() -> " + e.getMessage());
                opReturn = Common.ERROR_IO_EXCEPTION;
            }
        }

        return opReturn;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  Other utils
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Background file name based on the frame format.
     *
     * @param format The background file format.
     * @return The background file name. bg.png / bg.fci
     */
    public static String getBackgroundFileName(int format) {
        return (1 == format ? "bg.fci" : "bg.png");
    }

    /**
     * Copy an input stream to a file.
     *
     * @param is  The input stream.
     * @param out The output file.
     * @return TRUE if the content copied successfully false otherwise.
     */
    public static boolean copyStreamToFile(InputStream is, File out) {
        boolean result = false;

        OutputStream os = null;
        try {
            os = new FileOutputStream(out);
            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1 KB chunks until read returns -1. True is set only after the whole stream
            // is written and flushed.
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            os.flush();
            result = true;
        } catch (Exception e) {
            Log.e("FileManager", "inputStreamToFile()", e);
        } finally {
            // The caller's input stream is closed here in every case, so it cannot be reused after
            // this call.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    /**
     * Create and empty audio recording file.
     *
     * @param context   The application context.
     * @param projectId The project id.
     * @return The audio recording file.
     */
    public static File createAudioRecordingFile(Context context, long projectId) {

        // Get the project audio directory
        final File projectsDir = FileManager.getProjectsDir(context);
        final File projectDir = (null == projectsDir) ? null :
                FileManager.getProjectAudioDir(projectsDir, projectId);

        // Fail if there is no project dir
        if (null == projectDir) {
            return null;
        }

        // Only picks a name; nothing is written to disk. The first candidate is <millis>.m4a.
        final String timeStamp = "" + System.currentTimeMillis();
        String fileName = timeStamp + ".m4a";

        // Find an empty file name
        // as close as possible to the timestamp
        File out = new File(projectDir, fileName);
        if (out.exists()) {
            // When that exists, tries <millis>_0.m4a through <millis>_9.m4a. If all are taken, the
            // loop ends and the _9 candidate is returned.
            for (int i = 0; i < 10; ++i) {
                fileName = timeStamp + "_" + i + ".m4a";
                out = new File(projectDir, fileName);
                if (!out.exists()) {
                    break;
                }
            }
        }

        return out;
    }

    /**
     * Carries the failure code and message from getProjectsDirWithStatus; code stays 0 and message
     * null unless a failure is reported.
     */
    public static final class StatusResult {
        public int code;
        public String message;
    }
}
