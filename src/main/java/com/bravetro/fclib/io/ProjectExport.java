/*
 * Sets up and runs a native export job. Builder holds the settings in public fields. The private
 * constructor copies each field into a temporary native builder and keeps the handle of the native
 * export object built from it. Start, stop and running checks go straight to that handle. Native
 * code reports progress through three private methods, and each forwards to the ExportListener
 * only if one is set. The native object is freed only in finalize, so it lives as long as this
 * wrapper stays reachable.
 */
package com.bravetro.fclib.io;

import android.graphics.RectF;

public class ProjectExport {
    /**
     * Output format codes. Builder.setOutput stores one of these, and the constructor passes it to
     * native_builder_setOutput unchanged.
     */
    public static final int OUTPUT_FORMAT_MP4 = 0;
    public static final int OUTPUT_FORMAT_GIF = 1;
    public static final int OUTPUT_FORMAT_PNG_SEQ = 2;
    public static final int OUTPUT_FORMAT_BACKUP = 3;

    /**
     * Bit flags for watermarkGravity, combined with |. The Builder default is GRAVITY_LEFT |
     * GRAVITY_BOTTOM, which is 1 | 8 = 9.
     */
    public static final int GRAVITY_LEFT = 1 << 0;
    public static final int GRAVITY_TOP = 1 << 1;
    public static final int GRAVITY_RIGHT = 1 << 2;
    public static final int GRAVITY_BOTTOM = 1 << 3;

    /**
     * These callbacks are reached through the native_call_* methods below, which switch no thread.
     * They therefore run on whatever thread native code calls from.
     */
    public interface ExportListener {
        void onExportStart();

        void onExportProgress(int progress);

        void onExportEnd(int result, String filename);
    }
    /**
     * Handle to the native export object. It is nonzero once the constructor returns, and every
     * instance method passes it to native code.
     */
    private long mNativeObj;
    /**
     * Optional. While it is null, every native callback is dropped.
     */
    private ExportListener mExportListener;

    /**
     * Copies every Builder field into a new native builder in a fixed order, then asks native code
     * to create the export object from it.
     */
    private ProjectExport(Builder builder) throws InstantiationException {
        long nativeBuilder = native_builder_newBuilder();
        // Each setter below passes the field exactly as stored. A string the caller never set goes
        // through as null, and an unset int goes through as 0.
        native_builder_setVideoEncodePreset(nativeBuilder, builder.videoEncodePreset);
        native_builder_setVideoEncodeTune(nativeBuilder, builder.videoEncodeTune);
        native_builder_setProjectRoot(nativeBuilder, builder.projectRoot,
                builder.projectId, builder.projectImageFormat);
        native_builder_setOutput(nativeBuilder, builder.outputDir,
                builder.outputFilename, builder.outputFormat);
        native_builder_setOutputSize(nativeBuilder,
                builder.outputWidth, builder.outputHeight);
        native_builder_setBackgroundDisabled(nativeBuilder,
                builder.backgroundDisabled);
        // The padding RectF is split into four floats. The field is final and created in the
        // Builder constructor, so it is never null here.
        native_builder_setWatermarkEnabled(nativeBuilder, builder.watermarkEnabled,
                builder.watermarkGravity,
                builder.watermarkPadding.left, builder.watermarkPadding.top,
                builder.watermarkPadding.right, builder.watermarkPadding.bottom);
        native_builder_setTitle(nativeBuilder, builder.title);
        native_builder_setFps(nativeBuilder, builder.fps);
        native_builder_setLayersState(nativeBuilder, builder.layersState);
        native_builder_setAudioTracksState(nativeBuilder, builder.audioTracksState);
        native_builder_setFramesCursor(nativeBuilder, builder.framesCursor);

        // A zero handle means native creation failed. Throwing stops a wrapper with no native
        // object from being returned, and Builder.build() turns the exception into a null result.
        mNativeObj = native_newProjectExport(nativeBuilder);
        if (0 == mNativeObj) {
            throw new InstantiationException("Failed to create native object!");
        }
    }

    /**
     * The field is read each time a callback fires. A listener set after startExport therefore
     * gets the events that follow.
     */
    public void setExportListener(ExportListener exportListener) {
        mExportListener = exportListener;
    }

    public boolean isRunning() {
        return native_isRunning(mNativeObj);
    }

    /**
     * Returns native_startExport's boolean unchanged. Start, progress and end events reach the
     * listener through the native_call_* methods.
     */
    public boolean startExport() {
        return native_startExport(mNativeObj);
    }

    public void stopExport() {
        native_stopExport(mNativeObj);
    }

    /**
     * Frees the native object when the wrapper is collected. The finally block makes
     * super.finalize run even if the native finalizer throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            finalizer(mNativeObj);
        }
        finally {
            super.finalize();
        }
    }

    /**
     * A plain settings holder. Every setter only assigns, so no value is checked until native code
     * receives it in the ProjectExport constructor.
     */
    public static class Builder {
        public String videoEncodePreset;
        public String videoEncodeTune;
        public String projectRoot;
        public long projectId;
        public int projectImageFormat;
        public String outputDir;
        public String outputFilename;
        public int outputFormat;
        public int outputWidth;
        public int outputHeight;
        public boolean backgroundDisabled;
        public boolean watermarkEnabled;
        public int watermarkGravity;
        /**
         * Declared final, so the constructor's RectF is kept for good. setWatermarkPosition
         * overwrites its values in place and never replaces it.
         */
        public final RectF watermarkPadding;
        public String title;
        public int fps;
        public String layersState;
        public String audioTracksState;
        public FramesCursor framesCursor;

        /**
         * Sets defaults for the encoder preset and tune strings, image format 0, and a watermark
         * at bottom-left with padding left 0.05 and bottom 0.047. Every other field keeps its Java
         * default (null, 0 or false), so output, size, fps and title stay unset unless the caller
         * sets them.
         */
        public Builder() {
            videoEncodePreset = "medium";
            videoEncodeTune = "animation";
            projectImageFormat = 0;
            watermarkGravity = GRAVITY_LEFT | GRAVITY_BOTTOM;
            watermarkPadding = new RectF(0.05f, 0.0f, 0.0f, 0.047f);
        }

        public void setVideoEncodePreset(String preset) {
            videoEncodePreset = preset;
        }

        public void setVideoEncodeTune(String tune) {
            videoEncodeTune = tune;
        }

        public void setProjectRoot(String projectRoot,
                                   long projectId,
                                   int projectImageFormat) {
            this.projectRoot = projectRoot;
            this.projectId = projectId;
            this.projectImageFormat = projectImageFormat;
        }

        public void setOutput(String outputDir,
                              String outputFilename,
                              int format) {
            this.outputDir = outputDir;
            this.outputFilename = outputFilename;
            this.outputFormat = format;
        }

        public void setOutputSize(int outputWidth,
                                  int outputHeight) {
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;
        }

        public void setBackgroundDisabled(boolean backgroundDisabled) {
            this.backgroundDisabled = backgroundDisabled;
        }

        public void setWatermarkEnabled(boolean watermarkEnabled) {
            this.watermarkEnabled = watermarkEnabled;
        }

        /**
         * The four margins are stored in the RectF as left, top, right and bottom, in the order
         * given. They reach native code only at build time.
         */
        public void setWatermarkPosition(int gravity, float marginLeft, float marginTop,
                                         float marginRight, float marginBottom) {
            watermarkGravity = gravity;
            watermarkPadding.set(marginLeft, marginTop, marginRight, marginBottom);
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setFps(int fps) {
            this.fps = fps;
        }

        public void setLayersState(String layersState) {
            this.layersState = layersState;
        }

        public void setAudioTracksState(String audioTracksState) {
            this.audioTracksState = audioTracksState;
        }

        public void setFramesCursor(FramesCursor framesCursor) {
            this.framesCursor = framesCursor;
        }

        /**
         * Returns null instead of throwing when native creation fails. The exception is only
         * printed, so callers have to check for null.
         */
        public ProjectExport build() {
            ProjectExport projectExport = null;

            try {
                projectExport = new ProjectExport(this);
            } catch (InstantiationException e) {
                e.printStackTrace();
            }

            return projectExport;
        }
    }

    /**
     * It is the only instance native here; all the others are static. Native code therefore
     * receives this wrapper, which the native_call_* methods below need.
     */
    private native long native_newProjectExport(long builder);
    private static native void finalizer(long nativeObj);
    private static native long native_builder_newBuilder();
    private static native void native_builder_setOutput(long nativeBuilder, String outputDir,
                                                        String outputFilename, int format);
    private static native void native_builder_setVideoEncodePreset(long nativeBuilder, String videoEncodePreset);
    private static native void native_builder_setVideoEncodeTune(long nativeBuilder, String videoEncodeTune);
    private static native void native_builder_setProjectRoot(long nativeBuilder,
                                                             String projectRoot,
                                                             long id,
                                                             int frameFormat);
    private static native void native_builder_setOutputSize(long nativeBuilder,
                                                            int outputWidth,
                                                            int outputHeight);
    private static native void native_builder_setBackgroundDisabled(long nativeBuilder,
                                                                    boolean disabled);
    private static native void native_builder_setWatermarkEnabled(long nativeBuilder,
                                                                  boolean enabled,
                                                                  int gravity,
                                                                  float marginLeft,
                                                                  float marginTop,
                                                                  float marginRight,
                                                                  float marginBottom);
    private static native void native_builder_setTitle(long nativeBuilder, String title);
    private static native void native_builder_setFps(long builder, int fps);
    private static native void native_builder_setLayersState(long builder, String layersState);
    private static native void native_builder_setAudioTracksState(long builder,
                                                                  String audioTracksState);
    private static native void native_builder_setFramesCursor(long builder,
                                                              FramesCursor framesCursor);
    private static native boolean native_isRunning(long nativeObj);
    private static native boolean native_startExport(long nativeObj);

    private static native void native_stopExport(long nativeObj);

    // Called from native code
    private void native_call_onExportStart() {
        // The null check makes the listener optional.
        if (null != mExportListener) {
            mExportListener.onExportStart();
        }
    }

    // Called from native code
    private void native_call_onExportProgress(int progress) {
        // Passes the progress value through unchanged; its range is whatever native code sends.
        if (null != mExportListener) {
            mExportListener.onExportProgress(progress);
        }
    }

    // Called from native code
    private void native_call_onExportEnd(int result, String filename) {
        // Passes result and filename as native code supplies them; neither is interpreted here.
        if (null != mExportListener) {
            mExportListener.onExportEnd(result, filename);
        }
    }
}
