/*
 * Stand-in for the native project export of the engine (libfc with ffmpeg), which can't be had
 * here: a Robolectric shadow of com.bravetro.fclib.io.ProjectExport. It runs on its own thread and
 * reports through the wrapper's native_call_ callbacks. OUTPUT_FORMAT_BACKUP writes <name>.fc, a
 * zip holding project.json (title, size, fps, layers and tracks state, frame ids in order) and the
 * project's background, frame layer images and audio folder, as ProjectImport reads it back.
 * OUTPUT_FORMAT_PNG_SEQ writes <name>.zip of the composited frames as PNG, OUTPUT_FORMAT_GIF an
 * animated <name>.gif through javax.imageio, OUTPUT_FORMAT_MP4 an H.264 <name>.mp4 at the project's
 * fps through jcodec. The movie has no sound: jcodec has no AAC encoder, and nothing here mixes the
 * project's audio tracks into one stream. No watermark is drawn (its art isn't here).
 */
package fclibstub;

import android.graphics.Bitmap;

import com.bravetro.fclib.Common;
import com.bravetro.fclib.io.FramesCursor;
import com.bravetro.fclib.io.ProjectExport;

import org.jcodec.api.transcode.PixelStore;
import org.jcodec.api.transcode.SinkImpl;
import org.jcodec.api.transcode.VideoFrameWithPacket;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.RgbToYuv420p;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

@Implements(ProjectExport.class)
public class ShadowProjectExport {

    static final class Settings {
        String projectRoot;
        int projectImageFormat;
        String outputDir;
        String outputFilename;
        int outputFormat;
        int outputWidth;
        int outputHeight;
        boolean backgroundDisabled;
        String title;
        int fps;
        String layersState;
        String audioTracksState;
        FramesCursor framesCursor;
    }

    static final class Export {
        final Settings settings;
        final ProjectExport wrapper;
        volatile Thread thread;
        volatile boolean stopped;

        Export(Settings settings, ProjectExport wrapper) {
            this.settings = settings;
            this.wrapper = wrapper;
        }
    }

    /** Thrown out of the export loop by stopExport. */
    private static final class Stopped extends Exception {
    }

    @RealObject
    private ProjectExport realObject;

    private static Settings settings(long builder) {
        return NativeHandles.get(builder, Settings.class);
    }

    @Implementation
    protected long native_newProjectExport(long builder) {
        Settings settings = settings(builder);
        NativeHandles.remove(builder);
        if (settings == null || settings.projectRoot == null || settings.outputDir == null
                || settings.outputFilename == null || settings.framesCursor == null) {
            return 0;
        }
        return NativeHandles.put(new Export(settings, realObject));
    }

    @Implementation
    protected static void finalizer(long nativeObj) {
        NativeHandles.remove(nativeObj);
    }

    @Implementation
    protected static long native_builder_newBuilder() {
        return NativeHandles.put(new Settings());
    }

    @Implementation
    protected static void native_builder_setOutput(long nativeBuilder, String outputDir, String outputFilename, int format) {
        Settings settings = settings(nativeBuilder);
        settings.outputDir = outputDir;
        settings.outputFilename = outputFilename;
        settings.outputFormat = format;
    }

    @Implementation
    protected static void native_builder_setVideoEncodePreset(long nativeBuilder, String videoEncodePreset) {
        // jcodec's H.264 encoder has no presets.
    }

    @Implementation
    protected static void native_builder_setVideoEncodeTune(long nativeBuilder, String videoEncodeTune) {
        // jcodec's H.264 encoder has no tunes.
    }

    @Implementation
    protected static void native_builder_setProjectRoot(long nativeBuilder, String projectRoot, long id, int frameFormat) {
        Settings settings = settings(nativeBuilder);
        settings.projectRoot = projectRoot;
        settings.projectImageFormat = frameFormat;
    }

    @Implementation
    protected static void native_builder_setOutputSize(long nativeBuilder, int outputWidth, int outputHeight) {
        Settings settings = settings(nativeBuilder);
        settings.outputWidth = outputWidth;
        settings.outputHeight = outputHeight;
    }

    @Implementation
    protected static void native_builder_setBackgroundDisabled(long nativeBuilder, boolean disabled) {
        settings(nativeBuilder).backgroundDisabled = disabled;
    }

    @Implementation
    protected static void native_builder_setWatermarkEnabled(long nativeBuilder, boolean enabled, int gravity,
                                                             float marginLeft, float marginTop,
                                                             float marginRight, float marginBottom) {
        // The watermark art is part of the native library and isn't here.
    }

    @Implementation
    protected static void native_builder_setTitle(long nativeBuilder, String title) {
        settings(nativeBuilder).title = title;
    }

    @Implementation
    protected static void native_builder_setFps(long builder, int fps) {
        settings(builder).fps = fps;
    }

    @Implementation
    protected static void native_builder_setLayersState(long builder, String layersState) {
        settings(builder).layersState = layersState;
    }

    @Implementation
    protected static void native_builder_setAudioTracksState(long builder, String audioTracksState) {
        settings(builder).audioTracksState = audioTracksState;
    }

    @Implementation
    protected static void native_builder_setFramesCursor(long builder, FramesCursor framesCursor) {
        settings(builder).framesCursor = framesCursor;
    }

    @Implementation
    protected static boolean native_isRunning(long nativeObj) {
        Export export = NativeHandles.get(nativeObj, Export.class);
        return export != null && export.thread != null && export.thread.isAlive();
    }

    @Implementation
    protected static boolean native_startExport(long nativeObj) {
        final Export export = NativeHandles.get(nativeObj, Export.class);
        if (export == null || export.thread != null) {
            return false;
        }
        export.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runExport(export);
            }
        }, "ProjectExport");
        export.thread.start();
        return true;
    }

    /** Stops the export; the caller reports the cancellation itself. */
    @Implementation
    protected static void native_stopExport(long nativeObj) {
        Export export = NativeHandles.get(nativeObj, Export.class);
        if (export != null) {
            export.stopped = true;
        }
    }

    static void call(Object wrapper, String method, Class<?>[] types, Object... args) {
        try {
            Method callback = wrapper.getClass().getDeclaredMethod(method, types);
            callback.setAccessible(true);
            callback.invoke(wrapper, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void progress(Export export, int done, int total) throws Stopped {
        if (export.stopped) {
            throw new Stopped();
        }
        call(export.wrapper, "native_call_onExportProgress", new Class<?>[]{int.class},
                total <= 0 ? 100 : done * 100 / total);
    }

    private static void runExport(Export export) {
        Settings settings = export.settings;
        call(export.wrapper, "native_call_onExportStart", new Class<?>[0]);
        int result;
        File output = null;
        try {
            List<Long> frameIds = new ArrayList<>();
            for (boolean more = settings.framesCursor.moveToFirst(); more; more = settings.framesCursor.moveToNext()) {
                frameIds.add(settings.framesCursor.getFrameId());
            }
            // The part after '?' carries contest parameters, not the file name.
            String name = settings.outputFilename;
            if (name.indexOf('?') >= 0) {
                name = name.substring(0, name.indexOf('?'));
            }
            if (frameIds.isEmpty()) {
                result = Common.ERROR_NO_FRAMES_AVAILABLE;
            } else if (ProjectExport.OUTPUT_FORMAT_BACKUP == settings.outputFormat) {
                output = new File(settings.outputDir, name + ".fc");
                writeBackup(export, frameIds, output);
                result = Common.ERROR_NO_ERROR;
            } else if (ProjectExport.OUTPUT_FORMAT_PNG_SEQ == settings.outputFormat) {
                output = new File(settings.outputDir, name + ".zip");
                writePngSequence(export, frameIds, output);
                result = Common.ERROR_NO_ERROR;
            } else if (ProjectExport.OUTPUT_FORMAT_GIF == settings.outputFormat) {
                output = new File(settings.outputDir, name + ".gif");
                writeGif(export, frameIds, output);
                result = Common.ERROR_NO_ERROR;
            } else if (ProjectExport.OUTPUT_FORMAT_MP4 == settings.outputFormat) {
                output = new File(settings.outputDir, name + ".mp4");
                writeMp4(export, frameIds, output);
                result = Common.ERROR_NO_ERROR;
            } else {
                result = Common.ERROR_ENCODER_NOT_FOUND;
            }
        } catch (Stopped e) {
            if (output != null) {
                output.delete();
            }
            return;
        } catch (IOException | JSONException e) {
            if (output != null) {
                output.delete();
            }
            result = Common.ERROR_FILE_WRITE_FAILED;
        } finally {
            settings.framesCursor.close();
        }
        call(export.wrapper, "native_call_onExportEnd", new Class<?>[]{int.class, String.class},
                result, result == Common.ERROR_NO_ERROR ? output.getAbsolutePath() : null);
    }

    private static String extension(int format) {
        return 1 == format ? ".fci" : ".png";
    }

    private static void writeBackup(Export export, List<Long> frameIds, File output)
            throws IOException, JSONException, Stopped {
        Settings settings = export.settings;
        String extension = extension(settings.projectImageFormat);
        JSONObject project = new JSONObject();
        project.put("title", settings.title);
        project.put("width", settings.outputWidth);
        project.put("height", settings.outputHeight);
        project.put("fps", settings.fps);
        project.put("layersState", settings.layersState);
        project.put("tracksState", settings.audioTracksState);
        project.put("frames", new JSONArray(frameIds));
        JSONArray layers = new JSONArray(settings.layersState == null || settings.layersState.isEmpty()
                ? "[]" : settings.layersState);
        File root = new File(settings.projectRoot);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(output))) {
            zip.putNextEntry(new ZipEntry("project.json"));
            zip.write(project.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            addFile(zip, new File(root, "bg" + extension), "bg" + extension);
            for (int i = 0; i < frameIds.size(); i++) {
                for (int l = 0; l < layers.length(); l++) {
                    String path = "l" + layers.getJSONObject(l).optInt("id", 0) + "/" + frameIds.get(i) + extension;
                    addFile(zip, new File(root, path), path);
                }
                progress(export, i + 1, frameIds.size());
            }
            File[] audio = new File(root, "audio").listFiles();
            if (audio != null) {
                for (File file : audio) {
                    addFile(zip, file, "audio/" + file.getName());
                }
            }
        }
    }

    private static void addFile(ZipOutputStream zip, File file, String path) throws IOException {
        if (file.isFile()) {
            zip.putNextEntry(new ZipEntry(path));
            Files.copy(file.toPath(), zip);
            zip.closeEntry();
        }
    }

    /** Composites one frame: background unless disabled, then the visible layers. */
    private static Bitmap render(Settings settings, long frameId, Bitmap frame) throws JSONException {
        String extension = extension(settings.projectImageFormat);
        List<String> paths = new ArrayList<>();
        List<Float> opacities = new ArrayList<>();
        if (!settings.backgroundDisabled) {
            paths.add(new File(settings.projectRoot, "bg" + extension).getAbsolutePath());
            opacities.add(1f);
        }
        JSONArray layers = new JSONArray(settings.layersState == null || settings.layersState.isEmpty()
                ? "[]" : settings.layersState);
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.getJSONObject(i);
            if (layer.optBoolean("visible", true)) {
                paths.add(new File(settings.projectRoot, "l" + layer.optInt("id", 0) + "/" + frameId + extension)
                        .getAbsolutePath());
                opacities.add((float) layer.optDouble("opacity", 1.0));
            }
        }
        float[] opacityArray = new float[opacities.size()];
        for (int i = 0; i < opacityArray.length; i++) {
            opacityArray[i] = opacities.get(i);
        }
        ShadowFramesManager.native_static_loadFrame(paths.toArray(new String[0]), opacityArray, frame);
        return frame;
    }

    private static Bitmap newFrame(Settings settings) {
        return Bitmap.createBitmap(Math.max(1, settings.outputWidth), Math.max(1, settings.outputHeight),
                Bitmap.Config.ARGB_8888);
    }

    private static void writePngSequence(Export export, List<Long> frameIds, File output)
            throws IOException, JSONException, Stopped {
        Bitmap frame = newFrame(export.settings);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(output))) {
            for (int i = 0; i < frameIds.size(); i++) {
                render(export.settings, frameIds.get(i), frame);
                zip.putNextEntry(new ZipEntry(String.format("%05d.png", i + 1)));
                frame.compress(Bitmap.CompressFormat.PNG, 100, zip);
                zip.closeEntry();
                progress(export, i + 1, frameIds.size());
            }
        }
    }

    private static void writeGif(Export export, List<Long> frameIds, File output)
            throws IOException, JSONException, Stopped {
        Settings settings = export.settings;
        Bitmap frame = newFrame(settings);
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(output)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < frameIds.size(); i++) {
                render(settings, frameIds.get(i), frame);
                frame.getPixels(pixels, 0, width, 0, 0, width, height);
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                image.setRGB(0, 0, width, height, pixels, 0, width);
                IIOMetadata metadata = writer.getDefaultImageMetadata(
                        ImageTypeSpecifier.createFromRenderedImage(image), null);
                gifTiming(metadata, settings.fps, i == 0);
                writer.writeToSequence(new IIOImage(image, null, metadata), null);
                progress(export, i + 1, frameIds.size());
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
    }

    /**
     * Frames go to jcodec's MP4 sink as studio-range BT.601 YUV, as players read H.264: its
     * SequenceEncoder would convert them with RgbToYuv420j, which weighs blue too low and gives
     * full-range samples. H.264 in 4:2:0 takes even sizes: an odd last column or row is left out.
     */
    private static void writeMp4(Export export, List<Long> frameIds, File output)
            throws IOException, JSONException, Stopped {
        Settings settings = export.settings;
        int fps = Math.max(1, settings.fps);
        Bitmap frame = newFrame(settings);
        int width = frame.getWidth() & ~1;
        int height = frame.getHeight() & ~1;
        int[] pixels = new int[width * height];
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        byte[] rgb = picture.getPlaneData(0);
        // Marked YUV420J, the only input the H.264 encoder takes; the samples are what counts.
        Picture yuv = Picture.create(width, height, ColorSpace.YUV420J);
        RgbToYuv420p toYuv = new RgbToYuv420p();
        try (SeekableByteChannel out = NIOUtils.writableChannel(output)) {
            SinkImpl sink = SinkImpl.createWithStream(out, Format.MOV, Codec.H264, null);
            sink.init();
            for (int i = 0; i < frameIds.size(); i++) {
                render(settings, frameIds.get(i), frame);
                frame.getPixels(pixels, 0, width, 0, 0, width, height);
                for (int p = 0; p < pixels.length; p++) {
                    rgb[3 * p] = (byte) ((pixels[p] >> 16 & 0xff) - 128);
                    rgb[3 * p + 1] = (byte) ((pixels[p] >> 8 & 0xff) - 128);
                    rgb[3 * p + 2] = (byte) ((pixels[p] & 0xff) - 128);
                }
                toYuv.transform(picture, yuv);
                sink.outputVideoFrame(new VideoFrameWithPacket(
                        Packet.createPacket(null, i, fps, 1, i, Packet.FrameType.KEY, null),
                        new PixelStore.LoanerPicture(yuv, 0)));
                progress(export, i + 1, frameIds.size());
            }
            sink.finish();
        }
    }

    /** Frame delay from fps, and on the first frame the loop-forever extension. */
    private static void gifTiming(IIOMetadata metadata, int fps, boolean first) throws IOException {
        String format = metadata.getNativeMetadataFormatName();
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
        IIOMetadataNode control = child(root, "GraphicControlExtension");
        control.setAttribute("disposalMethod", "restoreToBackgroundColor");
        control.setAttribute("delayTime", Integer.toString(Math.round(100f / Math.max(1, fps))));
        if (first) {
            IIOMetadataNode extension = new IIOMetadataNode("ApplicationExtension");
            extension.setAttribute("applicationID", "NETSCAPE");
            extension.setAttribute("authenticationCode", "2.0");
            extension.setUserObject(new byte[]{1, 0, 0});
            child(root, "ApplicationExtensions").appendChild(extension);
        }
        metadata.setFromTree(format, root);
    }

    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (name.equals(node.getNodeName())) {
                return (IIOMetadataNode) node;
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }
}
