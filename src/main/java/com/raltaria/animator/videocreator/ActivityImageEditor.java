/*
 * Lets the user crop, flip and rotate an image, then saves the edited result as a PNG. The caller
 * supplies a source URI, a destination URI and a target ratio through the intent extras that
 * createIntent writes and onCreate reads. ImageLoadTask decodes the source off the main thread and
 * hands the bitmap to the ImageEditorView. Toolbar and button listeners change the view's two
 * matrices in step. ImageSaveTask writes the view's edited bitmap to the destination and returns
 * both URIs to the caller.
 */
package com.raltaria.animator.videocreator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.raltaria.animator.videocreator.widget.ImageEditorView;
import com.raltaria.animator.videocreator.widget.SimpleToolbar;
import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityImageEditor extends BaseStorageActivity
{

    /**
     * Key under which the save result intent carries the source URI. It differs from the
     * "imageSrc" key used for the incoming extras.
     */
    public static String imageSrcKey = "image_src";

    public static String imageDstKey = "image_dst";

    /**
     * Option 2 saves the current edit in the background, and the activity finishes when the save
     * ends. Option 0 finishes at once with RESULT_CANCELED. Any other option is ignored.
     */
    private SimpleToolbar.ToolbarListener toolbarListener = new SimpleToolbar.ToolbarListener() {

        @Override
        public final void onOptionSelected(int toolbarOption) {
            if (2 == toolbarOption) {
                new ImageSaveTask(ActivityImageEditor.this, ActivityImageEditor.this.sourceUri,
                        ActivityImageEditor.this.destUri, ActivityImageEditor.this.imageEditor.getEditedImageSource())
                        .executeOnExecutor(ImageSaveTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else if (toolbarOption == 0) {
                ActivityImageEditor.this.setResult(RESULT_CANCELED);
                ActivityImageEditor.this.finish();
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // Every transform is applied about the crop rectangle's centre. imageMatrix and
            // editMatrix always get the same operation so the two stay in step. invalidate() then
            // redraws the view.
            switch (view.getId()) {
                case R.id.actionScaleToFit:
                    ActivityImageEditor.this.imageEditor.updateCropRect();
                    return;

                case R.id.actionFlipH:
                    // A scale of (-1, 1) mirrors across the vertical line through the crop centre.
                    // Applying it twice returns the image to where it started.
                    imageEditor.imageMatrix.postScale(-1, 1.0F, imageEditor.cropRect.centerX(),
                            imageEditor.cropRect.centerY());
                    imageEditor.editMatrix.postScale(-1, 1.0F, imageEditor.cropRect.centerX(),
                            imageEditor.cropRect.centerY());
                    imageEditor.invalidate();
                    return;
                case R.id.actionFlipV:
                    imageEditor.imageMatrix.postScale(1.0F, -1, imageEditor.cropRect.centerX(),
                            imageEditor.cropRect.centerY());
                    imageEditor.editMatrix.postScale(1.0F, -1, imageEditor.cropRect.centerX(),
                            imageEditor.cropRect.centerY());
                    imageEditor.invalidate();
                    return;
                case R.id.actionRotateCW:
                    // rotation keeps a running total of quarter turns. For example, two clockwise
                    // taps from 0 give 180. It is never wrapped back into 0..359.
                    imageEditor.rotation = 90 + imageEditor.rotation;
                    imageEditor.imageMatrix.postRotate(90, imageEditor.cropRect.centerX(),
                            imageEditor.cropRect.centerY());
                    imageEditor.editMatrix.postRotate(90, imageEditor.cropRect.centerX(),
                            imageEditor.cropRect.centerY());
                    // updateMinScale runs before ensureMinScale, so the minimum it enforces is the
                    // one computed after the rotation. constrainImageToCrop then runs on the
                    // rescaled image.
                    imageEditor.updateMinScale();
                    imageEditor.ensureMinScale(imageEditor.cropRect.centerX(),
                            imageEditor.cropRect.centerY(), false);
                    imageEditor.constrainImageToCrop();
                    imageEditor.invalidate();
                    return;
                case R.id.actionRotateCCW:
                    // Mirrors the clockwise case with -90, so a CW tap followed by a CCW tap
                    // leaves rotation and both matrices where they began.
                    imageEditor.rotation -= 90;
                    imageEditor.imageMatrix.postRotate(-90, imageEditor.cropRect.centerX(),
                            imageEditor.cropRect.centerY());
                    imageEditor.editMatrix.postRotate(-90, imageEditor.cropRect.centerX(),
                            imageEditor.cropRect.centerY());
                    imageEditor.updateMinScale();
                    imageEditor.ensureMinScale(imageEditor.cropRect.centerX(),
                            imageEditor.cropRect.centerY(), false);
                    imageEditor.constrainImageToCrop();
                    imageEditor.invalidate();
                    return;

                default:
                    break;
            }
        }
    };

    private ImageEditorView imageEditor;

    private Uri sourceUri;

    private Uri destUri;

    /**
     * Packs the arguments under the extra keys that onCreate reads back. srcFromMediaStore is
     * always written as true, whatever value is passed in.
     */
    public static Intent createIntent(Context context, Uri imageSrc, boolean srcFromMediaStore, Uri imageDst,
                                      float targetRatio) {
        Intent intent = new Intent(context, ActivityImageEditor.class);
        intent.putExtra("imageSrc", imageSrc);
        intent.putExtra("srcFromMediaStore", true);
        intent.putExtra("imageDst", imageDst);
        intent.putExtra("targetRatio", targetRatio);
        return intent;
    }

    @Override
    public final void onStorageStateChanged(boolean storageIsAvailable) {
    }

    /**
     * Checks the extras first, then wires the listeners, and only then starts the asynchronous
     * load. The view already has its target ratio before the bitmap arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_editor);

        imageEditor = (ImageEditorView) findViewById(R.id.imageEditor);

        Intent intent = getIntent();
        sourceUri = intent.getParcelableExtra("imageSrc");
        destUri = intent.getParcelableExtra("imageDst");
        boolean flag = intent.getBooleanExtra("srcFromMediaStore", false);
        // -1 is the default when no ratio extra is present, so a missing ratio fails the check
        // below just as a missing URI does.
        float targetRatio = intent.getFloatExtra("targetRatio", -1.0F);

        if (sourceUri == null || destUri == null || -1.0F == targetRatio) {
            Toast.makeText(this, "Invalid params!", Toast.LENGTH_SHORT).show();
            // Uses -10 as its own result code, so the caller can tell bad parameters apart from
            // RESULT_OK and RESULT_CANCELED.
            setResult(-10);
            finish();
            return;
        }
        ((SimpleToolbar) findViewById(R.id.toolbar)).setOnSimpleToolbarListener(toolbarListener);
        findViewById(R.id.actionFlipH).setOnClickListener(clickListener);
        findViewById(R.id.actionFlipV).setOnClickListener(clickListener);
        findViewById(R.id.actionRotateCW).setOnClickListener(clickListener);
        findViewById(R.id.actionRotateCCW).setOnClickListener(clickListener);
        findViewById(R.id.actionScaleToFit).setOnClickListener(clickListener);
        imageEditor.setTargetRatio(targetRatio);
        ImageLoadTask task = new ImageLoadTask();
        task.sourceUri = sourceUri;
        task.fromMediaStore = flag;
        // The task reads its inputs from the fields set just above, so the empty URI array passed
        // to the executor is never used.
        task.executeOnExecutor(ImageLoadTask.THREAD_POOL_EXECUTOR, new Uri[0]);
    }

    /**
     * A static nested class, so it reaches the activity only through the reference given to its
     * constructor. The activity is finished on both completion and cancellation.
     */
    static final class ImageSaveTask extends AsyncTask<Void, Void, Integer> {

        private Activity activity;

        private Uri sourceUri;

        private Uri destUri;

        private Bitmap bitmap;

        private ProgressDialog progressDialog;

        /**
         * Filled only when the save succeeds. On failure it goes back to the caller empty, with
         * RESULT_CANCELED.
         */
        private Intent resultIntent;

        @Override
        protected final void onCancelled(Integer resultCode) {
            dismissProgress();
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }

        protected final void onPostExecute(Integer resultCode) {
            dismissProgress();
            activity.setResult(resultCode, resultIntent);
            activity.finish();
        }

        private ImageSaveTask(Activity activity, Uri sourceUri, Uri destUri, Bitmap bitmap) {
            this.activity = activity;
            this.sourceUri = sourceUri;
            this.destUri = destUri;
            this.bitmap = bitmap;
            this.resultIntent = new Intent();
        }

        protected final void onPreExecute() {
            progressDialog = new ProgressDialog(this.activity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(activity.getText(R.string.dialog_progress_saving));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        /**
         * Skips the dismiss once the activity is finishing or, on API 17 and above, destroyed. Any
         * exception thrown by dismiss is swallowed, so finishing the activity still goes ahead.
         */
        private void dismissProgress() {
            boolean isFinishing = activity.isFinishing();
            if (Build.VERSION.SDK_INT >= 17) {
                isFinishing |= activity.isDestroyed();
            }

            if (progressDialog.isShowing() && !isFinishing) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                } catch (Exception e) {
                    return;
                }
            }
        }

        /**
         * Runs on the background thread. It opens destUri's path as a file, writes the bitmap as
         * PNG, and reports RESULT_OK only if nothing threw. The stream is closed in finally
         * whether or not the write worked.
         */
        private Integer saveImage() {
            int resultCode = Activity.RESULT_CANCELED;
            FileOutputStream fileOutputStream = null;
            if (bitmap != null) {
                try {
                    fileOutputStream = new FileOutputStream(destUri.getPath());
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    resultIntent.putExtra(imageSrcKey, sourceUri);
                    resultIntent.putExtra(imageDstKey, destUri);
                    resultCode = Activity.RESULT_OK;
                } catch (Exception exception) {
                    Log.e("ActivityImageEditor", "", exception);
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException ioException) {
                        }
                    }
                }

                // The bitmap is recycled after every attempt, whether it succeeded or failed. The
                // editor's edited source is therefore unusable after a save.
                bitmap.recycle();
                bitmap = null;
            }

            return resultCode;
        }

        protected final Integer doInBackground(Void... params) {
            return Integer.valueOf(saveImage());
        }
    }

    /**
     * A non-static inner class, so it calls the activity's isFinishing, setResult and
     * getContentResolver directly. sourceUri and fromMediaStore must be set before execute.
     */
    final class ImageLoadTask extends AsyncTask<Uri, Void, Bitmap> {

        Uri sourceUri;

        boolean fromMediaStore;

        private ProgressDialog progressDialog;

        @Override
        protected final void onCancelled(Bitmap bitmap) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * Dismisses the dialog only while the activity is still alive. A null bitmap is the only
         * failure signal: it shows a toast and finishes the activity with RESULT_CANCELED.
         */
        protected final void onPostExecute(Bitmap bitmap) {
            boolean bool = isFinishing();
            if (Build.VERSION.SDK_INT >= 17)
                bool |= isDestroyed();

            if (progressDialog.isShowing() && !bool) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }

            if (bitmap == null) {
                Toast.makeText(getApplicationContext(), R.string.toast_error_load_image_failed, Toast.LENGTH_LONG)
                        .show();
                setResult(RESULT_CANCELED);
                finish();
            } else {
                imageEditor.setImageSource(bitmap);
            }
        }

        protected final void onPreExecute() {
            progressDialog = new ProgressDialog(ActivityImageEditor.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(ActivityImageEditor.this.getText(R.string.dialog_progress_loading));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        /**
         * The MediaStore branch catches I/O errors and leaves obj null. The other branch treats
         * the URI's path as a plain file, and BitmapFactory.decodeFile returns null when it cannot
         * decode it. Either way a failure reaches onPostExecute as null.
         */
        private Bitmap loadBitmap() {
            Object obj = null;
            if (fromMediaStore) {
                try {
                    obj = MediaStore.Images.Media.getBitmap(getContentResolver(), sourceUri);
                } catch (FileNotFoundException e) {
                    Log.w("ActivityImageEditor", "LoadImage.doInBackground()", e);
                } catch (IOException e) {
                    Log.w("ActivityImageEditor", "LoadImage.doInBackground()", e);
                }
            } else {
                obj = BitmapFactory.decodeFile(sourceUri.getPath());
            }
            return (Bitmap) obj;
        }

        /**
         * The params are ignored, because the inputs come from the task's fields.
         */
        protected final Bitmap doInBackground(Uri[] params) {
            return loadBitmap();
        }
    }
}
