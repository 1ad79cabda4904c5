/*
 * Stand-in for the native frame store of the engine (libfc, skia), which can't be had here: a
 * Robolectric shadow of com.bravetro.fclib.io.FramesManager. Frame layers are image files in the
 * project folder (l<layerId>/<frameId>.fci or .png, the background bg.fci or bg.png, as the app's
 * FileManager names them); both extensions hold PNG data here. Frames are composited with
 * android.graphics from their layers' images and opacities; onion images can be tinted in the
 * traditional colours (earlier frames red, later frames green). Decoded layer images are kept in
 * a small cache of setCacheImageCount entries, playback frames in a cache of preloaded frames.
 */
package fclibstub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import com.bravetro.fclib.Common;
import com.bravetro.fclib.io.FramesCursor;
import com.bravetro.fclib.io.FramesManager;
import com.bravetro.fclib.io.ImageInfo;
import com.bravetro.fclib.io.ProgressCallback;
import com.bravetro.fclib.layers.Layer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;

@Implements(FramesManager.class)
public class ShadowFramesManager {

    private static final int PLAYBACK_CACHE_SIZE = 4;

    static final class Frames {
        String projectPath;
        int format = FramesManager.FILE_FORMAT_FCI;
        boolean traditionalOnion;
        long layersManager;
        int cacheCount;
        final LinkedHashMap<String, Bitmap> images = new LinkedHashMap<>(16, 0.75f, true);
        final LinkedHashMap<Long, Bitmap> playback = new LinkedHashMap<>();

        File file(long frameId, int layerId, int format) {
            String extension = FramesManager.FILE_FORMAT_FCI == format ? ".fci" : ".png";
            if (FramesManager.MAIN_BACKGROUND_LAYER_ID == layerId) {
                return new File(projectPath, "bg" + extension);
            }
            return new File(projectPath, "l" + layerId + File.separator + frameId + extension);
        }

        File file(long frameId, int layerId) {
            return file(frameId, layerId, format);
        }

        /** The decoded image of a layer file, or null when there is none. */
        synchronized Bitmap image(File file) {
            String key = file.getAbsolutePath();
            Bitmap image = images.get(key);
            if (image == null) {
                image = decode(file);
                if (image != null && cacheCount > 0) {
                    images.put(key, image);
                    while (images.size() > cacheCount) {
                        images.remove(images.keySet().iterator().next());
                    }
                }
            }
            return image;
        }

        synchronized void forget(File file) {
            images.remove(file.getAbsolutePath());
        }

        /** Background and visible layers of the attached LayersManager, bottom to top. */
        ImageInfo[] frameImages(long frameId) {
            Layer[] layers = new Layer[0];
            ShadowLayersManager.Layers list = ShadowLayersManager.layers(layersManager);
            if (list != null) {
                synchronized (list) {
                    layers = list.visible(0, list.layers.size() - 1);
                }
            }
            ImageInfo[] images = new ImageInfo[layers.length + 1];
            images[0] = new ImageInfo(frameId, FramesManager.MAIN_BACKGROUND_LAYER_ID, 1f);
            for (int i = 0; i < layers.length; i++) {
                images[i + 1] = new ImageInfo(frameId, layers[i].id, layers[i].opacity);
            }
            return images;
        }

        boolean compose(ImageInfo[] images, Bitmap dst, boolean skipTraditionalOnion) {
            if (dst == null || dst.isRecycled() || images == null) {
                return false;
            }
            dst.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(dst);
            for (ImageInfo info : images) {
                Bitmap image = image(file(info.frameId, info.layerId));
                if (image == null) {
                    continue;
                }
                Paint paint = paint(info.opacity);
                if (traditionalOnion && !skipTraditionalOnion && ImageInfo.ONION_TYPE_NA != info.onionType) {
                    paint.setColorFilter(new PorterDuffColorFilter(
                            ImageInfo.ONION_TYPE_BEFORE == info.onionType ? Color.RED : Color.GREEN,
                            PorterDuff.Mode.SRC_IN));
                }
                draw(canvas, image, dst, paint);
            }
            return true;
        }
    }

    static Frames frames(long handle) {
        return NativeHandles.get(handle, Frames.class);
    }

    /** Read as bytes: the host's file-descriptor decoding needs java.io opened to it. */
    static Bitmap decode(File file) {
        if (!file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException e) {
            return null;
        }
    }

    static Paint paint(float opacity) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(Math.round(255 * Math.max(0f, Math.min(1f, opacity))));
        return paint;
    }

    /** Draws image stretched over the whole of dst. */
    static void draw(Canvas canvas, Bitmap image, Bitmap dst, Paint paint) {
        canvas.drawBitmap(image, null, new Rect(0, 0, dst.getWidth(), dst.getHeight()), paint);
    }

    static boolean save(File file, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** Drops a changed file from the image cache of every frames manager. */
    static void forgetEverywhere(File file) {
        for (Frames frames : NativeHandles.all(Frames.class)) {
            frames.forget(file);
        }
    }

    @Implementation
    protected static long native_init() {
        return NativeHandles.put(new Frames());
    }

    @Implementation
    protected static void finalizer(long nativeObject) {
        NativeHandles.remove(nativeObject);
    }

    @Implementation
    protected static void native_setCacheImageCount(long nativeObj, int count) {
        Frames frames = frames(nativeObj);
        synchronized (frames) {
            frames.cacheCount = Math.max(0, count);
            frames.images.clear();
        }
    }

    @Implementation
    protected static void native_setImageFileFormat(long nativeObj, int format) {
        frames(nativeObj).format = format;
    }

    @Implementation
    protected static int native_setProjectPath(long nativeObj, String path) {
        Frames frames = frames(nativeObj);
        if (path == null || !new File(path).isDirectory()) {
            return Common.ERROR_INVALID_PROJECT_ROOT;
        }
        synchronized (frames) {
            frames.projectPath = path;
            frames.images.clear();
            frames.playback.clear();
        }
        return Common.ERROR_NO_ERROR;
    }

    @Implementation
    protected static void native_setTraditionalOnionEnabled(long nativeObj, boolean enabled) {
        frames(nativeObj).traditionalOnion = enabled;
    }

    @Implementation
    protected static void native_setLayersManager(long nativeObj, long layersManagerObj) {
        frames(nativeObj).layersManager = layersManagerObj;
    }

    @Implementation
    protected static void native_clearCachedImages(long nativeObj) {
        Frames frames = frames(nativeObj);
        synchronized (frames) {
            frames.images.clear();
        }
    }

    @Implementation
    protected static void native_clearCachedImage(long nativeObj, long frameId, int layerId) {
        Frames frames = frames(nativeObj);
        frames.forget(frames.file(frameId, layerId));
    }

    @Implementation
    protected static void native_clearFramesCache(long nativeObj) {
        Frames frames = frames(nativeObj);
        synchronized (frames) {
            frames.playback.clear();
        }
    }

    @Implementation
    protected static boolean native_loadFrameLayer(long nativeObj, long frameId, int layerId, Bitmap dstBitmap) {
        Frames frames = frames(nativeObj);
        dstBitmap.eraseColor(Color.TRANSPARENT);
        Bitmap image = frames.image(frames.file(frameId, layerId));
        if (image == null) {
            return false;
        }
        draw(new Canvas(dstBitmap), image, dstBitmap, paint(1f));
        return true;
    }

    @Implementation
    protected static boolean native_loadImages(long nativeObj, ImageInfo[] images, Bitmap dstBitmap, boolean skipTraditionalOnion) {
        return frames(nativeObj).compose(images, dstBitmap, skipTraditionalOnion);
    }

    @Implementation
    protected static boolean native_loadFrame(long nativeObj, long frameId, boolean skipTraditionalOnion, Bitmap dstBitmap) {
        Frames frames = frames(nativeObj);
        return frames.compose(frames.frameImages(frameId), dstBitmap, skipTraditionalOnion);
    }

    @Implementation
    protected static boolean native_preLoadFrame(long nativeObj, long frameId) {
        Frames frames = frames(nativeObj);
        for (ImageInfo info : frames.frameImages(frameId)) {
            frames.image(frames.file(info.frameId, info.layerId));
        }
        return true;
    }

    /**
     * Composes a frame for playback ahead of time. The app passes the canvas width and height in
     * the two int parameters (named firstLayerId and lastLayerId in the wrapper).
     */
    @Implementation
    protected static boolean native_preLoadPlaybackFrame(long nativeObj, long frameId, int firstLayerId, int lastLayerId) {
        if (firstLayerId <= 0 || lastLayerId <= 0) {
            return false;
        }
        Frames frames = frames(nativeObj);
        Bitmap frame = Bitmap.createBitmap(firstLayerId, lastLayerId, Bitmap.Config.ARGB_8888);
        if (!frames.compose(frames.frameImages(frameId), frame, true)) {
            return false;
        }
        synchronized (frames) {
            frames.playback.put(frameId, frame);
            while (frames.playback.size() > PLAYBACK_CACHE_SIZE) {
                frames.playback.remove(frames.playback.keySet().iterator().next());
            }
        }
        return true;
    }

    @Implementation
    protected static boolean native_loadPlaybackFrame(long nativeObj, long frameId, Bitmap dstBitmap) {
        Frames frames = frames(nativeObj);
        Bitmap frame;
        synchronized (frames) {
            frame = frames.playback.remove(frameId);
        }
        if (frame == null) {
            return frames.compose(frames.frameImages(frameId), dstBitmap, true);
        }
        dstBitmap.eraseColor(Color.TRANSPARENT);
        draw(new Canvas(dstBitmap), frame, dstBitmap, paint(1f));
        return true;
    }

    @Implementation
    protected static boolean native_saveFrameLayer(long nativeObj, long frameId, int layerId, Bitmap srcBitmap, int ioFormat) {
        Frames frames = frames(nativeObj);
        File file = frames.file(frameId, layerId, ioFormat < 0 ? frames.format : ioFormat);
        forgetEverywhere(file);
        return save(file, srcBitmap);
    }

    @Implementation
    protected static boolean native_static_loadFrame(String[] imagePaths, float[] imageOpacities, Bitmap dstBitmap) {
        if (dstBitmap == null || dstBitmap.isRecycled() || imagePaths == null) {
            return false;
        }
        dstBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(dstBitmap);
        for (int i = 0; i < imagePaths.length; i++) {
            File file = new File(imagePaths[i]);
            if (!file.isFile()) {
                continue;
            }
            Bitmap image = decode(file);
            if (image == null) {
                return false;
            }
            draw(canvas, image, dstBitmap, paint(imageOpacities == null ? 1f : imageOpacities[i]));
        }
        return true;
    }

    /** Missing source: the target's layer is emptied too. */
    @Implementation
    protected static boolean native_cloneFrameLayer(long nativeObj, long srcFrameId, int srcLayerId, long dstFrameId, int dstLayerId) {
        Frames frames = frames(nativeObj);
        File source = frames.file(srcFrameId, srcLayerId);
        File target = frames.file(dstFrameId, dstLayerId);
        forgetEverywhere(target);
        if (!source.isFile()) {
            return !target.exists() || target.delete();
        }
        return native_static_copyImage(source.getAbsolutePath(), target.getAbsolutePath());
    }

    /**
     * Draws fromLayerId and toLayerId of every frame, each with its opacity and in layer order,
     * into toLayerId's image. Progress is the number of frames done. The cursor is closed here.
     */
    @Implementation
    protected static int native_mergeFrameLayers(long nativeObj, int fromLayerId, int toLayerId, FramesCursor framesCursor, ProgressCallback progressCallback) {
        Frames frames = frames(nativeObj);
        float fromOpacity = 1f;
        float toOpacity = 1f;
        boolean fromOnTop = true;
        ShadowLayersManager.Layers layers = ShadowLayersManager.layers(frames.layersManager);
        if (layers != null) {
            synchronized (layers) {
                Layer from = layers.byId(fromLayerId);
                Layer to = layers.byId(toLayerId);
                if (from == null || to == null) {
                    return Common.ERROR_INVALID_LAYER_ID;
                }
                fromOpacity = from.opacity;
                toOpacity = to.opacity;
                fromOnTop = layers.position(fromLayerId) > layers.position(toLayerId);
            }
        }
        int result = Common.ERROR_NO_ERROR;
        try {
            int done = 0;
            for (boolean more = framesCursor.moveToFirst(); more; more = framesCursor.moveToNext()) {
                long frameId = framesCursor.getFrameId();
                File fromFile = frames.file(frameId, fromLayerId);
                File toFile = frames.file(frameId, toLayerId);
                Bitmap from = decode(fromFile);
                Bitmap to = decode(toFile);
                if (from != null || to != null) {
                    Bitmap size = to != null ? to : from;
                    Bitmap merged = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(merged);
                    Bitmap bottom = fromOnTop ? to : from;
                    Bitmap top = fromOnTop ? from : to;
                    if (bottom != null) {
                        draw(canvas, bottom, merged, paint(fromOnTop ? toOpacity : fromOpacity));
                    }
                    if (top != null) {
                        draw(canvas, top, merged, paint(fromOnTop ? fromOpacity : toOpacity));
                    }
                    forgetEverywhere(toFile);
                    if (!save(toFile, merged)) {
                        result = Common.ERROR_SAVE_IMAGE_FAILED;
                        break;
                    }
                }
                done += 1;
                if (progressCallback != null) {
                    progressCallback.onProgress(done);
                }
            }
        } finally {
            framesCursor.close();
        }
        return result;
    }

    @Implementation
    protected static boolean native_static_saveImage(String dstPath, Bitmap srcBitmap) {
        File file = new File(dstPath);
        forgetEverywhere(file);
        return save(file, srcBitmap);
    }

    @Implementation
    protected static boolean native_static_copyImage(String srcPath, String dstPath) {
        File target = new File(dstPath);
        forgetEverywhere(target);
        try {
            Files.copy(new File(srcPath).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
