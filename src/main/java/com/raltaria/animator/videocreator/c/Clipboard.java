/*
 * Keeps one process-wide clipboard item and notifies registered listeners when it changes. init
 * must run first: it creates the single instance, whose constructor clears the clipboard directory
 * on a background thread, and until then every other static method only logs an error. Items are
 * passed by duplicate. setItem stores its own copy and releases the previous one, and getItem
 * hands back a new copy, so each caller owns and must release the item it holds.
 */
package com.raltaria.animator.videocreator.c;

import android.content.Context;
import android.util.Log;

import com.raltaria.animator.videocreator.files.FileManager;
import com.raltaria.animator.videocreator.util.FileUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Clipboard
{
  private static final String TAG = "a";
  private static Clipboard instance = null;
  private ClipboardItem item;
  private final Set<ClipboardListener> listeners = new HashSet<>();

  private Clipboard(Context context)
  {
    final File clipboardDir = FileManager.getClipboardDir(context);
    if (clipboardDir != null)
    {
      new Thread(new Runnable()
      {
        @Override
        public final void run()
        {
          FileUtils.deleteDir(clipboardDir, false);
        }
      }).start();
      return;
    }
    Log.e(TAG, "External storage not accessible!");
  }

  public static void addListener(ClipboardListener listener)
  {
    if (instance != null)
    {
      instance.listeners.add(listener);
      return;
    }
    Log.e(TAG, "Must call Clipboard.init() before usage!");
  }

  public static boolean containsType(int type)
  {
    // Types are bit flags, so a mask matches when it shares a bit with the stored item's type; for
    // example, a mask of 9 (1 | 8) matches a bitmap or text item but not frames (2).
    if (instance != null)
      return (instance.item != null) && ((type & instance.item.getType()) != 0);
    Log.e(TAG, "Must call Clipboard.init() before usage!");
    return true;
  }

  public static ClipboardItem getItem()
  {
    if (instance != null)
    {
      if (instance.item != null)
        return instance.item.duplicate();
    }
    else
      Log.e(TAG, "Must call Clipboard.init() before usage!");
    return null;
  }

  public static synchronized void init(Context context)
  {
    if (instance == null)
    {
      instance = new Clipboard(context);
      return;
    }
    Log.e(TAG, "Already initialized!");
  }

  public static void removeListener(ClipboardListener listener)
  {
    if (instance != null)
    {
      instance.listeners.remove(listener);
      return;
    }
    Log.e(TAG, "Must call Clipboard.init() before usage!");
  }

  public static void setItem(ClipboardItem newItem)
  {
    if (instance != null)
    {
      if (instance.item != null)
      {
        // Releasing drops this clipboard's reference to the shared state before the new duplicate
        // replaces it.
        instance.item.release();
        instance.item = null;
      }
      instance.item = newItem.duplicate();
      for (ClipboardListener listener : instance.listeners)
        listener.onChanged();
    }
    else
    {
      Log.e(TAG, "Must call Clipboard.init() before usage!");
    }
  }

  public static abstract interface ClipboardListener
  {
    public abstract void onChanged();
  }
}
