/*
 * Stand-in for the native media import of the engine (libfc with ffmpeg), which can't be had
 * here: a Robolectric shadow of com.bravetro.fclib.io.MediaImport. A still image (anything
 * BitmapFactory decodes) is a one-frame stream: it is fitted into the target size and written as
 * <frameId> of the cursor's first frame into the target folder, on its own thread, reporting
 * through the wrapper's native_call_ callbacks. A video (H.264 in MP4 or MOV) is decoded through
 * jcodec's FrameGrab from the start offset at the target fps up to the end offset (the whole clip
 * without one): the frame shown halfway through each target frame goes, fitted the same way, into
 * the cursor's frames in order. Anything else answers ERROR_DECODER_NOT_FOUND.
 */
package fclibstub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bravetro.fclib.Common;
import com.bravetro.fclib.io.FramesCursor;
import com.bravetro.fclib.io.MediaImport;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;

@Implements(MediaImport.class)
public class ShadowMediaImport {

    static final class Settings {
        int imageFormat;
        String outputPath;
        String mediaSource;
        int width;
        int height;
        int fps;
        int mediaStart;
        int mediaEnd;
        FramesCursor framesCursor;
    }

    static final class Import {
        final Settings settings;
        final MediaImport wrapper;
        volatile Thread thread;
        volatile boolean stopped;
        SeekableByteChannel video;

        Import(Settings settings, MediaImport wrapper) {
            this.settings = settings;
            this.wrapper = wrapper;
        }
    }

    @RealObject
    private MediaImport realObject;

    private static Settings settings(long builder) {
        return NativeHandles.get(builder, Settings.class);
    }

    @Implementation
    protected static long native_builder_newBuilder() {
        return NativeHandles.put(new Settings());
    }

    @Implementation
    protected static void native_builder_setTargetImageFormat(long nativeObj, int imageIoFormat) {
        settings(nativeObj).imageFormat = imageIoFormat;
    }

    @Implementation
    protected static void native_builder_setTargetOutputPath(long nativeObj, String targetOutputPath) {
        settings(nativeObj).outputPath = targetOutputPath;
    }

    @Implementation
    protected static void native_builder_setMediaSource(long nativeObj, String mediaSource) {
        settings(nativeObj).mediaSource = mediaSource;
    }

    @Implementation
    protected static void native_builder_setTargetSize(long nativeObj, int targetSizeWidth, int targetSizeHeight) {
        Settings settings = settings(nativeObj);
        settings.width = targetSizeWidth;
        settings.height = targetSizeHeight;
    }

    @Implementation
    protected static void native_builder_setTargetFps(long nativeObj, int targetFps) {
        settings(nativeObj).fps = targetFps;
    }

    @Implementation
    protected static void native_builder_setMediaOffset(long nativeObj, int mediaStartOffset, int mediaEndOffset) {
        Settings settings = settings(nativeObj);
        settings.mediaStart = mediaStartOffset;
        settings.mediaEnd = mediaEndOffset;
    }

    @Implementation
    protected static void native_builder_setFramesCursor(long nativeObj, FramesCursor framesCursor) {
        settings(nativeObj).framesCursor = framesCursor;
    }

    @Implementation
    protected long native_newMediaImport(long nativeObjMediaImportBuilder) {
        Settings settings = settings(nativeObjMediaImportBuilder);
        NativeHandles.remove(nativeObjMediaImportBuilder);
        if (settings == null || settings.outputPath == null || settings.mediaSource == null
                || settings.framesCursor == null || settings.width <= 0 || settings.height <= 0) {
            return 0;
        }
        return NativeHandles.put(new Import(settings, realObject));
    }

    @Implementation
    protected static void finalizer(long nativeObj) {
        NativeHandles.remove(nativeObj);
    }

    @Implementation
    protected static boolean native_isRunning(long nativeObj) {
        Import anImport = NativeHandles.get(nativeObj, Import.class);
        return anImport != null && anImport.thread != null && anImport.thread.isAlive();
    }

    @Implementation
    protected static int native_startImport(long nativeObj) {
        final Import anImport = NativeHandles.get(nativeObj, Import.class);
        if (anImport == null || anImport.thread != null) {
            return Common.ERROR_INVALID_STATE;
        }
        final FrameGrab video = openVideo(anImport);
        final Bitmap image = video != null ? null : ShadowFramesManager.decode(new File(anImport.settings.mediaSource));
        if (video == null && image == null) {
            anImport.settings.framesCursor.close();
            return Common.ERROR_DECODER_NOT_FOUND;
        }
        anImport.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ShadowProjectExport.call(anImport.wrapper, "native_call_onMediaImportStart", new Class<?>[0]);
                int result = video != null ? writeVideo(anImport, video) : write(anImport, image);
                ShadowProjectExport.call(anImport.wrapper, "native_call_onMediaImportEnd",
                        new Class<?>[]{int.class}, result);
            }
        }, "MediaImport");
        anImport.thread.start();
        return Common.ERROR_NO_ERROR;
    }

    @Implementation
    protected static void native_stopImport(long nativeObj) {
        Import anImport = NativeHandles.get(nativeObj, Import.class);
        if (anImport != null) {
            anImport.stopped = true;
        }
    }

    private static int write(Import anImport, Bitmap image) {
        Settings settings = anImport.settings;
        try {
            if (!settings.framesCursor.moveToFirst()) {
                return Common.ERROR_NO_FRAMES_AVAILABLE;
            }
            if (anImport.stopped) {
                return Common.ERROR_USER_CANCELED;
            }
            int result = save(settings, image);
            if (result == Common.ERROR_NO_ERROR) {
                ShadowProjectExport.call(anImport.wrapper, "native_call_onMediaImportProgress",
                        new Class<?>[]{int.class}, 100);
            }
            return result;
        } finally {
            settings.framesCursor.close();
        }
    }

    /** Fits image into the target size and saves it as the cursor's current frame. */
    private static int save(Settings settings, Bitmap image) {
        Bitmap frame = Bitmap.createBitmap(settings.width, settings.height, Bitmap.Config.ARGB_8888);
        float scale = Math.min((float) settings.width / image.getWidth(), (float) settings.height / image.getHeight());
        float left = (settings.width - image.getWidth() * scale) / 2;
        float top = (settings.height - image.getHeight() * scale) / 2;
        new Canvas(frame).drawBitmap(image, null, new RectF(left, top,
                left + image.getWidth() * scale, top + image.getHeight() * scale), new Paint(Paint.FILTER_BITMAP_FLAG));
        File file = new File(settings.outputPath, settings.framesCursor.getFrameId()
                + (1 == settings.imageFormat ? ".fci" : ".png"));
        return ShadowFramesManager.save(file, frame) ? Common.ERROR_NO_ERROR : Common.ERROR_SAVE_IMAGE_FAILED;
    }

    /** A frame grabber of the media source, its file kept open in video; null when jcodec can't read it as a video. */
    private static FrameGrab openVideo(Import anImport) {
        SeekableByteChannel channel = null;
        try {
            channel = NIOUtils.readableChannel(new File(anImport.settings.mediaSource));
            FrameGrab grab = FrameGrab.createFrameGrab(channel);
            anImport.video = channel;
            return grab;
        } catch (IOException | JCodecException e) {
            NIOUtils.closeQuietly(channel);
            return null;
        }
    }

    private static int writeVideo(Import anImport, FrameGrab video) {
        Settings settings = anImport.settings;
        try {
            int fps = Math.max(1, settings.fps);
            long end = settings.mediaEnd > settings.mediaStart ? settings.mediaEnd
                    : (long) (video.getVideoTrack().getMeta().getTotalDuration() * 1000);
            // As many frames as the caller made room for: trimmed ms x fps / 1000.
            long count = (end - settings.mediaStart) * fps / 1000;
            video.seekToSecondPrecise(settings.mediaStart / 1000.0);
            PictureWithMetadata shown = video.getNativeFrameWithMetadata();
            int done = 0;
            for (boolean more = settings.framesCursor.moveToFirst(); more && done < count && shown != null;
                 more = settings.framesCursor.moveToNext()) {
                if (anImport.stopped) {
                    return Common.ERROR_USER_CANCELED;
                }
                double time = (settings.mediaStart + (done + 0.5) * 1000.0 / fps) / 1000.0;
                while (shown != null && shown.getTimestamp() + shown.getDuration() <= time) {
                    shown = video.getNativeFrameWithMetadata();
                }
                if (shown != null) {
                    int result = save(settings, bitmap(shown.getPicture()));
                    if (result != Common.ERROR_NO_ERROR) {
                        return result;
                    }
                    done += 1;
                    ShadowProjectExport.call(anImport.wrapper, "native_call_onMediaImportProgress",
                            new Class<?>[]{int.class}, (int) (done * 100 / count));
                }
            }
            return done == 0 ? Common.ERROR_END_OF_FRAMES : Common.ERROR_NO_ERROR;
        } catch (IOException | JCodecException | RuntimeException e) {
            // jcodec tells of streams it can't decode with runtime exceptions too.
            return Common.ERROR_DECODER_FAILED;
        } finally {
            settings.framesCursor.close();
            NIOUtils.closeQuietly(anImport.video);
        }
    }

    /** A decoded picture (YUV, maybe cropped from a larger coded size) as an ARGB bitmap. */
    private static Bitmap bitmap(Picture picture) {
        Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        int width = picture.getCroppedWidth();
        int height = picture.getCroppedHeight();
        byte[] data = rgb.getPlaneData(0);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = 3 * ((y + picture.getStartY()) * picture.getWidth() + x + picture.getStartX());
                pixels[y * width + x] = 0xff000000 | (data[i] + 128) << 16 | (data[i + 1] + 128) << 8 | (data[i + 2] + 128);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
