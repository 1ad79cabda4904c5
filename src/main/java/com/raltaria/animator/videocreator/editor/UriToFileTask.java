/*
 * Copies the content behind a Uri into a file under a given directory on a background thread,
 * while an indeterminate, non-cancelable progress dialog is shown. start stores the listener and
 * output directory and runs the task on the thread-pool executor. doInBackground picks the file
 * extension from the MIME type and streams the data across. onPostExecute reports the result to
 * the listener and deletes the partial file on failure; a cancelled run goes to onCancelled
 * instead, which only deletes the file. release cancels the task, drops the dialog and clears the
 * context.
 */
package com.raltaria.animator.videocreator.editor;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.sketch3d.animationmaker.paint.draw.creator.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class UriToFileTask
  extends AsyncTask<Uri, Void, Boolean>
{
  private Context context;
  private File outputDir;
  private File outputFile;
  private OnFileReadyListener listener;
  private ProgressDialog progressDialog;

  public UriToFileTask(Context context)
  {
    this.context = context;
    this.progressDialog = new ProgressDialog(this.context);
    this.progressDialog.setIndeterminate(true);
    this.progressDialog.setCancelable(false);
    this.progressDialog.setMessage(context.getString(R.string.dialog_progress_loading));
  }

  private void dismissProgress()
  {
    if (this.progressDialog != null)
    {
      if (this.progressDialog.isShowing())
        this.progressDialog.dismiss();
      // Setting the field to null makes later dismiss or show calls do nothing.
      this.progressDialog = null;
    }
  }

  public final void release()
  {
    cancel(true);
    dismissProgress();
    this.context = null;
  }

  public final void start(Uri uri, File outputDir, OnFileReadyListener listener)
  {
    this.listener = listener;
    this.outputDir = outputDir;
    // Only the first Uri is read by doInBackground.
    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[] { uri });
  }

  @Override
  protected final Boolean doInBackground(Uri[] uris)
  {
    ContentResolver contentResolver = this.context.getContentResolver();
    String type = contentResolver.getType(uris[0]);
    String extension;
    // Anything other than MPEG or MP4 audio, including an unknown (null) type, becomes mp4; for
    // example, "audio/mpeg" yields media.mp3. The name is fixed, so each run overwrites the
    // previous file in outputDir.
    if ("audio/mpeg".equalsIgnoreCase(type))
      extension = "mp3";
    else if ("audio/mp4".equalsIgnoreCase(type))
      extension = "m4a";
    else
      extension = "mp4";
    this.outputFile = new File(this.outputDir, "media." + extension);
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try
    {
      inputStream = contentResolver.openInputStream(uris[0]);
      outputStream = new FileOutputStream(this.outputFile);
      byte[] buffer = new byte[1024];
      int read;
      while ((read = inputStream.read(buffer)) != -1)
      {
        outputStream.write(buffer, 0, read);
        // the partially written file is removed in onCancelled()
        if (isCancelled())
          return Boolean.valueOf(false);
      }
      outputStream.flush();
      return Boolean.valueOf(true);
    }
    catch (Exception exception)
    {
      // Any failure, including failure to open the stream, returns false so that onPostExecute
      // deletes the output.
      Log.e("UriToFileAsyncTask", "copyAssetToFile()", exception);
      return Boolean.valueOf(false);
    }
    finally
    {
      if (inputStream != null)
      {
        try
        {
          inputStream.close();
        }
        catch (IOException ignored)
        {
        }
      }
      if (outputStream != null)
      {
        try
        {
          outputStream.close();
        }
        catch (IOException ignored)
        {
        }
      }
    }
  }

  @Override
  protected final void onCancelled()
  {
    dismissProgress();
    if ((this.outputFile != null) && (this.outputFile.exists()))
    {
      if (this.outputFile.exists())
        this.outputFile.delete();
      this.outputFile = null;
    }
  }

  @Override
  protected final void onPostExecute(Boolean success)
  {
    dismissProgress();
    // On failure the file is deleted and the listener receives null.
    if ((!success.booleanValue()) && (this.outputFile != null))
    {
      if (this.outputFile.exists())
        this.outputFile.delete();
      this.outputFile = null;
    }
    this.listener.onFileReady(success.booleanValue(), this.outputFile);
  }

  @Override
  protected final void onPreExecute()
  {
    if (this.progressDialog != null)
      this.progressDialog.show();
  }

  public static abstract interface OnFileReadyListener
  {
    public abstract void onFileReady(boolean success, File file);
  }
}
