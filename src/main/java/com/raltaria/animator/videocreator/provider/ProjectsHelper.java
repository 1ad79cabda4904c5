/*
 * Manages animation projects, each stored as a row in projectsTable plus a directory of layer
 * images under the projects dir. Project.load reads one row into a plain holder. cloneProject uses
 * that holder and createProject to add a new row and directory, then copies frame rows, per-layer
 * frame images and audio. refreshProjectCover composites one frame into a small bitmap, saves it
 * as the cover PNG and stores its dominant colour. The writing methods begin a transaction only
 * when the caller has none open, and mark it successful only in that case, so calls nested inside
 * an outer transaction commit or roll back with it.
 */
package com.raltaria.animator.videocreator.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import android.support.v7.graphics.Palette;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.util.FileUtils;
import com.sketch3d.animationmaker.paint.draw.creator.R;
import com.bravetro.fclib.Common;
import com.bravetro.fclib.io.FramesManager;
import com.bravetro.fclib.layers.Layer;
import com.bravetro.fclib.layers.LayersManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Stateless static helpers. Every database method takes the SQLiteDatabase from its caller, and
 * every file path is built from FileManager's projects directory.
 */
final class ProjectsHelper
{
    /**
     * Mutable holder that mirrors the projectsTable columns. load fills every field from one row,
     * and cloneProject copies these fields into a new row.
     */
    public static final class Project
    {

        /**
         * Not one of the queried columns; load copies it from its argument, and cloneProject sets
         * it from createProject's return value.
         */
        public long id;

        public String name;

        public int canvasWidth;

        public int canvasHeight;

        public int fps;

        public int format;

        public int activeFrameNumber;

        public long coverFrameId;

        public String coverColor;

        public String toolsState;

        public String layersState;

        public String tracksState;

        public String backgroundData;

        public String backgroundType;

        public int outputSizePreset;

        public int outputFormat;

        public int outputWidth;

        public int outputHeight;

        public int outputScaleType;

        public int contestType;

        public String contestId;

        public String contestHashtag;

        // Returns null when no project row has the given id.
        public static Project load(SQLiteDatabase sqlitedatabase, long projectId)
        {
            Cursor cursor = null;
            Project project;
            try
            {
                // The cursor indices used below follow this column order exactly, so adding or
                // moving a column here means renumbering every getX call.
                cursor = sqlitedatabase.query("projectsTable", new String[] {
                    "name", "canvasWidth", "canvasHeight", "fps", "format", "activeFrameNumber", "coverFrameId", "coverColor", "toolsState", "layersState", 
                    "tracksState", "backgroundData", "backgroundType", "outputSizePreset", "outputFormat", "outputWidth", "outputHeight", "outputScaleType", "contestType", "contestId", 
                    "contestHashtag"
                }, "_id=" + projectId, null, null, null, null);
                // Only the first matching row is read.
                if (cursor.moveToFirst())
                {
                    project = new Project();
                    project.id = projectId;
                    project.name = cursor.getString(0);
                    project.canvasWidth = cursor.getInt(1);
                    project.canvasHeight = cursor.getInt(2);
                    project.fps = cursor.getInt(3);
                    project.format = cursor.getInt(4);
                    project.activeFrameNumber = cursor.getInt(5);
                    project.coverFrameId = cursor.getLong(6);
                    project.coverColor = cursor.getString(7);
                    project.toolsState = cursor.getString(8);
                    project.layersState = cursor.getString(9);
                    project.tracksState = cursor.getString(10);
                    project.backgroundData = cursor.getString(11);
                    project.backgroundType = cursor.getString(12);
                    project.outputSizePreset = cursor.getInt(13);
                    project.outputFormat = cursor.getInt(14);
                    project.outputWidth = cursor.getInt(15);
                    project.outputHeight = cursor.getInt(16);
                    project.outputScaleType = cursor.getInt(17);
                    project.contestType = cursor.getInt(18);
                    project.contestId = cursor.getString(19);
                    project.contestHashtag = cursor.getString(20);
                } else
                {
                    project = null;
                }
            } finally
            {
                // The cursor is closed on every path, including when a getX call throws.
                if (cursor != null)
                {
                    cursor.close();
                }
            }
            return project;
        }
    }

    // Returns the id of the new project, -221 without a projects dir, or -1 on any other failure.
    public static long cloneProject(Context context, SQLiteDatabase sqlitedatabase, long projectId)
    {
        // Read before anything else so that only a transaction begun here is later committed or
        // ended here.
        boolean inTransaction = sqlitedatabase.inTransaction();
        File projectsDir = FileManager.getProjectsDir(context);
        // Storage is checked before the transaction begins, so this early return never leaves a
        // transaction open.
        if (projectsDir == null)
        {
            return Common.ERROR_STORAGE_NOT_ACCESSIBLE;
        }
        if (!inTransaction)
        {
            sqlitedatabase.beginTransaction();
        }
        // clone stays null when the source can't be read, and its id stays 0 until createProject
        // returns. The cleanup after the finally block relies on both.
        Project clone = null;
        boolean success = false;
        try
        {
            Project source = Project.load(sqlitedatabase, projectId);
            if (source == null)
            {
                Log.e("ProjectsHelper", "cloneProject() -> Failed to read source project...");
            } else
            {
                // coverFrameId and coverColor are not copied, so the new row gets no cover values
                // from this method.
                clone = new Project();
                clone.name = source.name;
                clone.canvasWidth = source.canvasWidth;
                clone.canvasHeight = source.canvasHeight;
                clone.fps = source.fps;
                clone.format = source.format;
                clone.activeFrameNumber = source.activeFrameNumber;
                clone.toolsState = source.toolsState;
                clone.layersState = source.layersState;
                clone.tracksState = source.tracksState;
                clone.backgroundData = source.backgroundData;
                clone.backgroundType = source.backgroundType;
                clone.outputSizePreset = source.outputSizePreset;
                clone.outputFormat = source.outputFormat;
                clone.outputWidth = source.outputWidth;
                clone.outputHeight = source.outputHeight;
                clone.outputScaleType = source.outputScaleType;
                clone.contestType = source.contestType;
                clone.contestId = source.contestId;
                clone.contestHashtag = source.contestHashtag;
                // A source named "Walk" becomes "Walk (copy)".
                clone.name = clone.name + " (copy)";
                // The clone's format is set to 1 whatever the source used. Clone file paths below
                // are built with format 1, while source paths keep source.format.
                clone.format = 1;
                // The output settings are copied into clone and put into these values, so the
                // new row receives them here.
                ContentValues contentvalues = new ContentValues();
                contentvalues.put("name", clone.name);
                contentvalues.put("canvasWidth", Integer.valueOf(clone.canvasWidth));
                contentvalues.put("canvasHeight", Integer.valueOf(clone.canvasHeight));
                contentvalues.put("fps", Integer.valueOf(clone.fps));
                contentvalues.put("format", Integer.valueOf(clone.format));
                contentvalues.put("activeFrameNumber", Integer.valueOf(clone.activeFrameNumber));
                contentvalues.put("toolsState", clone.toolsState);
                contentvalues.put("layersState", clone.layersState);
                contentvalues.put("tracksState", clone.tracksState);
                contentvalues.put("backgroundData", clone.backgroundData);
                contentvalues.put("backgroundType", clone.backgroundType);
                contentvalues.put("outputSizePreset", Integer.valueOf(clone.outputSizePreset));
                contentvalues.put("outputFormat", Integer.valueOf(clone.outputFormat));
                contentvalues.put("outputWidth", Integer.valueOf(clone.outputWidth));
                contentvalues.put("outputHeight", Integer.valueOf(clone.outputHeight));
                contentvalues.put("outputScaleType", Integer.valueOf(clone.outputScaleType));
                contentvalues.put("contestType", Integer.valueOf(clone.contestType));
                contentvalues.put("contestId", clone.contestId);
                contentvalues.put("contestHashtag", clone.contestHashtag);
                // No bitmap and no default layer are passed, so createProject adds no frames.
                // Because a transaction is open by now, createProject neither commits nor ends it;
                // this method's transaction decides the fate of the new row. createProject also
                // puts dateCreated and dateModified into contentvalues.
                clone.id = createProject(context, sqlitedatabase, contentvalues, null, false);
                // Covers both the negative error codes from createProject and a failed insert.
                // success stays false, so the transaction is not marked successful.
                if (0L >= clone.id)
                {
                    Log.e("ProjectsHelper", "cloneProject() -> Unable to add new cloned project!");
                } else
                {
                    // The layer list comes from the copied layersState, so the clone keeps the
                    // source's layer ids and per-layer paths map one to one.
                    LayersManager layersManager = new LayersManager();
                    layersManager.loadState(clone.layersState);
                    File sourceBackground = FileManager.getLayerDirInProject(projectsDir, source.id, source.format);
                    // A missing background only logs a warning; the clone still goes on.
                    if (!sourceBackground.exists())
                    {
                        Log.w("ProjectsHelper", "cloneProject() -> The source project doesn't have bg image!");
                    } else
                    {
                        File targetBackground = FileManager.getLayerDirInProject(projectsDir, clone.id, clone.format);
                        if (!FramesManager.copyImage(sourceBackground.getAbsolutePath(), targetBackground.getAbsolutePath()))
                        {
                            Log.e("ProjectsHelper", "cloneProject() -> Unable to clone bg image!");
                        }
                    }
                    int layersCount = layersManager.getLayersCount();
                    // Creates one directory per layer in the clone before any frame image is
                    // copied into it.
                    for (int layerIndex = 0; layerIndex < layersCount; layerIndex++)
                    {
                        long cloneId = clone.id;
                        int layerId = layersManager.getLayerId(layerIndex);
                        FileManager.ensureDir(new File(projectsDir, FileManager.getProjectDirName(cloneId) + File.separator + FileManager.getLayerDirName(layerId)));
                    }
                    Cursor cursor = null;
                    try
                    {
                        // Only the source frame _id is needed; each id locates that frame's layer
                        // files.
                        cursor = FramesHelper.queryFrames(sqlitedatabase, new String[] {
                            "_id"
                        }, source.id, false);
                        // Reuses the same ContentValues after dropping the project columns. Every
                        // cloned frame shares this one dateCreated value.
                        contentvalues.clear();
                        contentvalues.put("projectId", Long.valueOf(clone.id));
                        contentvalues.put("dateCreated", Long.valueOf(System.currentTimeMillis()));
                        // Set before the loop, so a source with no frames still counts as a
                        // successful clone.
                        success = true;
                        while (cursor.moveToNext())
                        {
                            // The new frame number is the cursor position, so three source frames
                            // become frames 0, 1 and 2 whatever numbers they had before.
                            contentvalues.put("frameNumber", Integer.valueOf(cursor.getPosition()));
                            long frameId = sqlitedatabase.insert("framesTable", null, contentvalues);
                            if (0L >= frameId)
                            {
                                Log.e("ProjectsHelper", "cloneProject() -> Failed to insert new frame to db!");
                                success = false;
                                // Stops copying. With success false, the transaction is not marked
                                // successful and the clone's directory is deleted below.
                                break;
                            }
                            for (int layerIndex = 0; layerIndex < layersCount; layerIndex++)
                            {
                                // Layer files that don't exist are skipped. A failed copy is only
                                // logged and does not clear success.
                                File sourceLayerFile = FileManager.getLayerFileInProject(projectsDir, source.id, layersManager.getLayerId(layerIndex), cursor.getLong(0), source.format);
                                if (sourceLayerFile.exists())
                                {
                                    File targetLayerFile = FileManager.getLayerFileInProject(projectsDir, clone.id, layersManager.getLayerId(layerIndex), frameId, clone.format);
                                    if (!FramesManager.copyImage(sourceLayerFile.getAbsolutePath(), targetLayerFile.getAbsolutePath()))
                                    {
                                        Log.e("ProjectsHelper", "cloneProject() -> Unable to clone frame layer!");
                                    }
                                }
                            }
                        }
                    } finally
                    {
                        if (cursor != null)
                        {
                            cursor.close();
                        }
                    }
                    // Audio is copied only after every frame row was inserted, and only when both
                    // audio directories already exist. An IOException from the copy is caught
                    // below and turns the result into a failure.
                    if (success)
                    {
                        File sourceAudioDir = FileManager.getProjectAudioDir(projectsDir, source.id);
                        if (sourceAudioDir.isDirectory())
                        {
                            File targetAudioDir = FileManager.getProjectAudioDir(projectsDir, clone.id);
                            if (targetAudioDir.isDirectory())
                            {
                                com.raltaria.animator.videocreator.util.FileUtils.copyDirectory(sourceAudioDir, targetAudioDir, false);
                            }
                        }
                    }
                    if (success && !inTransaction)
                    {
                        sqlitedatabase.setTransactionSuccessful();
                    }
                }
            }
        } catch (IOException exception)
        {
            // Clears a success that may already have been set, so the clone is treated as failed.
            Log.e("ProjectsHelper", "cloneProject()", exception);
            success = false;
        } finally
        {
            if (!inTransaction)
            {
                // If setTransactionSuccessful was not reached, this rolls back the new project row
                // and its frame rows.
                sqlitedatabase.endTransaction();
            }
        }
        if (success)
        {
            return clone.id;
        }
        // On failure after the row was created, the clone's directory with its copied images is
        // deleted. The database row is discarded only when this method owns the transaction;
        // otherwise the outer transaction decides.
        if (clone != null && 0L < clone.id)
        {
            FileUtils.deleteDir(FileManager.resolveProjectDir(projectsDir, clone.id), true);
        }
        return -1L;
    }

    // Returns the id of the new project or a negative error code.
    public static long createProject(Context context, SQLiteDatabase sqlitedatabase, ContentValues contentvalues, Bitmap bitmap, boolean addDefaultLayer)
    {
        // dateCreated and dateModified get the same timestamp.
        long now = System.currentTimeMillis();
        boolean inTransaction = sqlitedatabase.inTransaction();
        File projectsDir = FileManager.getProjectsDir(context);
        if (projectsDir == null)
        {
            return Common.ERROR_STORAGE_NOT_ACCESSIBLE;
        }
        // Uses format 1 when the caller gives none. Only the bitmap file path depends on this
        // value.
        int format = contentvalues.containsKey("format") ? contentvalues.getAsInteger("format").intValue() : 1;
        if (!inTransaction)
        {
            sqlitedatabase.beginTransaction();
        }
        long projectId;
        int result;
        try
        {
            // Builds a one-layer state at index 0, named by the string resource formatted with 1,
            // and writes it into the caller's ContentValues. This replaces any layersState the
            // caller put there.
            if (addDefaultLayer)
            {
                String layerName = context.getString(R.string.popup_layers_item_layer);
                LayersManager layersManager = new LayersManager();
                layersManager.addLayer(0, String.format(layerName, Integer.valueOf(1)), true);
                contentvalues.put("layersState", layersManager.saveState());
            }
            // These puts also change the caller's ContentValues.
            contentvalues.put("dateCreated", Long.valueOf(now));
            contentvalues.put("dateModified", Long.valueOf(now));
            // insert returns -1 on failure, which the next check maps to
            // ERROR_ADD_NEW_PROJECT_FAILED.
            projectId = sqlitedatabase.insert("projectsTable", null, contentvalues);
            if (0L >= projectId)
            {
                result = Common.ERROR_ADD_NEW_PROJECT_FAILED;
            } else
            {
                File projectDir = FileManager.resolveProjectDir(projectsDir, projectId);
                // result becomes 0 only when the project's directory could be ensured.
                if (FileManager.ensureDir(projectDir))
                {
                    FileUtils.deleteDir(projectDir, false);
                    result = 0;
                } else
                {
                    result = Common.ERROR_UNABLE_TO_CREATE_DIR;
                }
            }
            if (bitmap != null)
            {
                // When a bitmap is given, the outcome of storing it replaces result.
                result = storeFrameImage(context, projectId, bitmap, format);
            }
            // A default layer also gets one frame from insertProjectFrames. This is tried only
            // when every earlier step returned 0, and a null return marks failure.
            if (addDefaultLayer && result == 0 && FramesHelper.insertProjectFrames(sqlitedatabase, projectId, 0, 1) == null)
            {
                result = Common.ERROR_ADD_FRAME_FAILED;
            }
            // On success, only a transaction begun here is marked successful. On failure with a
            // row id, the project's directory is deleted, and the row is rolled back when
            // endTransaction runs on a transaction begun here.
            if (result == 0)
            {
                if (!inTransaction)
                {
                    sqlitedatabase.setTransactionSuccessful();
                }
            } else if (0L < projectId)
            {
                File projectDir = FileManager.resolveProjectDir(projectsDir, projectId);
                FileUtils.deleteDir(projectDir, true);
                // A second delete of the directory itself, in case it still exists after
                // deleteDir.
                if (projectDir.exists())
                {
                    projectDir.delete();
                }
            }
        } finally
        {
            if (!inTransaction)
            {
                sqlitedatabase.endTransaction();
            }
        }
        // On success the caller gets the new row id; otherwise it gets the error code left in
        // result.
        if (result == 0)
        {
            return projectId;
        }
        return result;
    }

    static boolean refreshProjectCover(Context context, SQLiteDatabase sqlitedatabase, long projectId)
    {
        // Without storage the cover can't be built or saved, so nothing changes and false is
        // returned.
        File projectsDir = FileManager.getProjectsDir(context);
        if (projectsDir == null)
        {
            return false;
        }
        Cursor cursor = null;
        try
        {
            // The cursor indices used below are 0 layersState, 1 coverFrameId, 2
            // activeFrameNumber, 3 canvasWidth, 4 canvasHeight and 5 format.
            cursor = sqlitedatabase.rawQuery("SELECT layersState,coverFrameId,activeFrameNumber,canvasWidth,canvasHeight,format FROM projectsTable WHERE _id=" + projectId, null);
            if (cursor.moveToFirst())
            {
                int format = cursor.getInt(5);
                LayersManager layersManager = new LayersManager();
                layersManager.loadState(cursor.getString(0));
                List<Layer> visibleLayers = layersManager.getVisibleLayers();
                // Adds one slot for the background, so two visible layers give three paths and
                // three opacities.
                int pathCount = visibleLayers.size() + 1;
                String[] paths = new String[pathCount];
                float[] opacities = new float[pathCount];
                long coverFrameId = cursor.getLong(1);
                // With no cover frame set, the frame at activeFrameNumber is used instead.
                if (0L >= coverFrameId)
                {
                    coverFrameId = FramesHelper.getFrameId(sqlitedatabase, projectId, cursor.getInt(2));
                }
                // The background image goes first, below the visible layers.
                paths[0] = FileManager.getLayerDirInProject(projectsDir, projectId, format).getAbsolutePath();
                // The background is drawn at full opacity, and each layer then uses its own
                // opacity.
                opacities[0] = 1.0F;
                for (int index = 1; index < pathCount; index++)
                {
                    Layer layer = visibleLayers.get(index - 1);
                    paths[index] = FileManager.getLayerFileInProject(projectsDir, projectId, layer.id, coverFrameId, format).getAbsolutePath();
                    opacities[index] = layer.opacity;
                }
                int width = cursor.getInt(3);
                int height = cursor.getInt(4);
                // For FIT_INSIDE the scale is the smaller of 640/width and 640/height. A 1280x720
                // canvas gives min(0.5, 0.889) = 0.5, so the cover is 640x360. Both products are
                // truncated to int, and an odd result is reduced by one to make it even.
                if (640 < width || 640 < height)
                {
                    float scale = ImageSizeUtils.computeImageScale(new ImageSize(width, height), new ImageSize(640, 640), ViewScaleType.FIT_INSIDE, false);
                    int scaledWidth = (int) (width * scale);
                    int scaledHeight = (int) (scale * height);
                    // Keep both sides even.
                    int evenWidth = scaledWidth - scaledWidth % 2;
                    int evenHeight = scaledHeight - scaledHeight % 2;
                    new StringBuilder("Cover needs resize! from(").append(width).append("x").append(height).append(") to(")
                            .append(evenWidth).append("x").append(evenHeight).append(")");
                    height = evenHeight;
                    width = evenWidth;
                }
                Bitmap cover;
                try
                {
                    // A canvas too large to allocate is logged, and the method returns false at
                    // its end.
                    cover = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError error)
                {
                    Log.e("ProjectsHelper", "refreshProjectCover()", error);
                    cover = null;
                }
                if (cover != null)
                {
                    boolean result;
                    // Composites the image files at paths, with their opacities, into cover in
                    // array order. A false return skips every update.
                    if (FramesManager.loadFrame(paths, opacities, cover))
                    {
                        Palette.Swatch swatch = new Palette.Builder(cover).generate().getDominantSwatch();
                        int coverColor;
                        int coverColorText;
                        // With no dominant swatch, both colours are stored as 0.
                        if (swatch != null)
                        {
                            coverColor = swatch.getRgb();
                            coverColorText = swatch.getTitleTextColor();
                        } else
                        {
                            coverColorText = 0;
                            coverColor = 0;
                        }
                        ContentValues contentvalues = new ContentValues();
                        contentvalues.put("coverColor", Integer.valueOf(coverColor));
                        contentvalues.put("coverColorText", Integer.valueOf(coverColorText));
                        contentvalues.put("dateModified", Long.valueOf(System.currentTimeMillis()));
                        // A failed update is only logged; the PNG is still saved and can still
                        // make the method return true.
                        if (sqlitedatabase.update("projectsTable", contentvalues, "_id=" + projectId, null) <= 0)
                        {
                            Log.e("ProjectsHelper", "refreshProjectCover() -> update project cover color failed!");
                        }
                        File coverFile = FileManager.getProjectCoverFile(projectsDir, projectId);
                        // saveAsPng returns 0 on success.
                        if (FileManager.saveAsPng(coverFile, cover) == 0)
                        {
                            try
                            {
                                // Drops the old cover from the image loader's memory cache, keyed
                                // by the file URI string, so the next display reads the new file.
                                // An IllegalStateException here is logged and makes the method
                                // return false even though the PNG was written.
                                MemoryCacheUtils.removeFromCache(Uri.fromFile(coverFile).toString(), ImageLoader.getInstance().getMemoryCache());
                                result = true;
                            } catch (IllegalStateException exception)
                            {
                                Log.e("ProjectsHelper", "refreshProjectCover()", exception);
                                result = false;
                            }
                        } else
                        {
                            Log.e("ProjectsHelper", "refreshProjectCover() -> Failed to store new cover image!");
                            result = false;
                        }
                    } else
                    {
                        Log.e("ProjectsHelper", "refreshProjectCover() -> loadFrame failed!");
                        result = false;
                    }
                    // Freed on every path after the bitmap was created, before returning.
                    cover.recycle();
                    return result;
                }
            }
            // Reached when the project row is missing or the bitmap could not be allocated.
            return false;
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Returns 0 or a Common error code. createProject uses this value as its own result when a
     * bitmap is given.
     */
    static int storeFrameImage(Context context, long projectId, Bitmap bitmap, int format)
    {
        File projectsDir = FileManager.getProjectsDir(context);
        if (projectsDir == null)
        {
            return Common.ERROR_STORAGE_NOT_ACCESSIBLE;
        }
        // The bitmap is written at the path returned by getLayerDirInProject, the same path
        // refreshProjectCover draws first. A null path returns 0 without writing anything.
        File imageFile = FileManager.getLayerDirInProject(projectsDir, projectId, format);
        return imageFile != null && !FramesManager.saveImage(imageFile.getAbsolutePath(), bitmap) ? Common.ERROR_FILE_WRITE_FAILED : 0;
    }

    // Returns -1 when the project doesn't exist.
    static int getProjectFormat(SQLiteDatabase sqlitedatabase, long projectId)
    {
        Cursor cursor = null;
        try
        {
            // -1 is returned when no row matches; otherwise the first row's format is returned.
            cursor = sqlitedatabase.rawQuery("SELECT format FROM projectsTable WHERE _id=" + projectId, null);
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Deletes a project's frame rows, its row, its directory and its waveform cache directory. It
     * returns false only when one of the directories can't be resolved, and true after deleting
     * otherwise.
     */
    public static boolean removeProject(Context context, SQLiteDatabase sqlitedatabase, long projectId)
    {
        boolean inTransaction = sqlitedatabase.inTransaction();
        File projectDir = FileManager.getProjectDir(context, projectId);
        File waveformCacheDir = FileManager.getWaveformCacheDir(context);
        File waveformDir;
        if (waveformCacheDir == null)
        {
            waveformDir = null;
        } else
        {
            // Project 42 maps to the waveform subdirectory "p42".
            waveformDir = new File(waveformCacheDir, "p" + Long.toString(projectId));
        }
        // Both directories are checked before anything is deleted, so a false return leaves rows
        // and files untouched.
        if (projectDir == null)
        {
            Log.w("ProjectsHelper", "removeProject() -> Can't find project dir!");
            return false;
        }
        if (waveformDir == null)
        {
            Log.w("ProjectsHelper", "removeProject() -> Can't find project waveform dir!");
            return false;
        }
        if (!inTransaction)
        {
            sqlitedatabase.beginTransaction();
        }
        try
        {
            // Frame rows are deleted before the project row that they reference through projectId.
            sqlitedatabase.delete("framesTable", "projectId=" + projectId, null);
            sqlitedatabase.delete("projectsTable", "_id=" + projectId, null);
            // Files are deleted inside the transaction, but a rollback does not restore them.
            FileUtils.deleteDir(projectDir, true);
            FileUtils.deleteDir(waveformDir, true);
            if (!inTransaction)
            {
                sqlitedatabase.setTransactionSuccessful();
            }
        } finally
        {
            if (!inTransaction)
            {
                sqlitedatabase.endTransaction();
            }
        }
        // Returned whether or not any rows or files existed to delete.
        return true;
    }
}
