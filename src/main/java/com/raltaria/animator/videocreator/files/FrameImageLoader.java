package com.raltaria.animator.videocreator.files;

import android.graphics.Bitmap;
import android.net.Uri;

import com.bravetro.fclib.io.FramesManager;
import com.bravetro.fclib.io.ImageInfo;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;

import java.io.IOException;
import java.util.Arrays;

public final class FrameImageLoader extends BaseImageDecoder {

    /**
     * Created eagerly, and the constructor is private, so getInstance always returns this one
     * object.
     */
    private static FrameImageLoader INSTANCE = new FrameImageLoader();

    public static String buildFrameUri(long frameId, int[] layerIds,
                                       float[] opacities, boolean includeBackground) {

        if (!includeBackground && (null == layerIds || layerIds.length <= 0)) {
            return null;
        }

        final StringBuilder sb = new StringBuilder();

        sb.append("file://local?frameId=" + frameId + "&layerIds=");

        if (includeBackground) {
            // The background is encoded as layer id -1. Its opacity 1.0 is prepended only when
            // opacities are given, which keeps the opacities aligned by index with layerIds.
            sb.append("-" + 1);  // background
        }

        if (null != layerIds && layerIds.length > 0) {
            if (includeBackground) {
                sb.append(",");
            }
            // Arrays.toString gives "[2, 3]"; stripping brackets and spaces leaves "2,3".
            String layerString = Arrays.toString(layerIds);
            layerString = layerString.replace("[", "");
            layerString = layerString.replace("]", "");
            layerString = layerString.replace(" ", "");
            sb.append(layerString);
        }

        if (null != opacities && opacities.length > 0) {
            sb.append("&opacities=");
            if (includeBackground) {
                sb.append("1.0,");
            }
            String opacityString = Arrays.toString(opacities);
            opacityString = opacityString.replace("[", "");
            opacityString = opacityString.replace("]", "");
            opacityString = opacityString.replace(" ", "");
            sb.append(opacityString);
        }

        return sb.toString();
    }

    public static String buildSingleFrameUri(long frameId, int layerId, float opacity, boolean onionSkin) {
        return "file://local?frameId=" + frameId + "&layerIds=" + layerId + "&opacities=" + opacity;
    }

    public static FrameImageLoader getInstance() {
        return INSTANCE;
    }

    private FrameImageLoader() {
        super(false);
    }

    @Override
    public final Bitmap decode(ImageDecodingInfo imageDecodingInfo) throws IOException {
        final ImageSource imageSource = (ImageSource) imageDecodingInfo.getExtraForDownloader();

        final Uri uri = Uri.parse(imageDecodingInfo.getImageUri());
        final int reqWidth = imageDecodingInfo.getTargetSize().getWidth();

        if (null == imageSource) {
            return super.decode(imageDecodingInfo);
        }

        final float aspectRatio = imageSource.aspectRatio;

        Bitmap thumbnail = null;

        // Width is capped at 550 and height follows the aspect ratio. Example: reqWidth 800 and
        // aspect 1.5 give 550 x 367 (550 / 1.5 = 366.67).
        final int safeReqWidth = ((550 < reqWidth) ? 550 : reqWidth);
        final int safeReqHeight = Math.round(safeReqWidth / aspectRatio);

        thumbnail = Bitmap.createBitmap(safeReqWidth, safeReqHeight, Bitmap.Config.ARGB_8888);

        if (imageDecodingInfo.getImageUri().endsWith(".fci")) {
            boolean ok = FramesManager.loadFrame(new String[] { imageDecodingInfo.getImageUri() }, null, thumbnail);
            if (!ok) {
                thumbnail = null;
            }
        } else {
            // A missing frameId or layerIds parameter makes these parse calls throw.
            final long frameId = Long.parseLong(uri.getQueryParameter("frameId"));
            final String allLayerIds = uri.getQueryParameter("layerIds");
            final String[] layerIds = allLayerIds.split(",");

            final int layersCount = layerIds.length;
            final ImageInfo[] images = new ImageInfo[layersCount];
            final String opacitiesParam = uri.getQueryParameter("opacities");
            // Opacities are optional and default to 1.0. When present, they need at least as many
            // entries as layerIds, because each index i is read.
            final String[] allOpacities = opacitiesParam == null ? null : opacitiesParam.split(",");
            for (int i = 0; i < layersCount; i++) {
                if (allOpacities == null) {
                    images[i] = new ImageInfo(frameId, Integer.parseInt(layerIds[i]), 1.0f);
                } else {
                    images[i] = new ImageInfo(frameId, Integer.parseInt(layerIds[i]),
                            Float.parseFloat(allOpacities[i]));
                }
            }

            // Use the FramesManager to load the frame
            imageSource.frames.loadImages(images, thumbnail, true);
        }

        return thumbnail;
    }

    /**
     * Passed as the request's downloader extra. aspectRatio is width divided by height, since
     * decode computes height as width / aspectRatio.
     */
    public static final class ImageSource {

        public FramesManager frames;

        public float aspectRatio;

        public static ImageSource create(FramesManager frames, float aspect) {
            return new ImageSource(frames, aspect);
        }

        private ImageSource(FramesManager frames, float aspect) {
            this.frames = frames;
            this.aspectRatio = aspect;
        }
    }
}
