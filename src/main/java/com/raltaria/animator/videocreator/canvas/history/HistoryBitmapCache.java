/*
 * Holds the single BitmapCache, created when the class loads and rooted at the app's history
 * directory, plus the id counter that bitmap references draw from.
 */
package com.raltaria.animator.videocreator.canvas.history;

import android.util.Log;

import com.raltaria.animator.videocreator.App;
import com.raltaria.animator.videocreator.files.FileManager;
import com.bravetro.smasher.BitmapCache;

import java.io.File;

public class HistoryBitmapCache {
  private static HistoryBitmapCache instance = new HistoryBitmapCache();

  /**
   * BitmapRef increments this before reading it, under its class lock, so the first id handed out
   * is 1.
   */
  public int nextId = 0;
  public final BitmapCache cache;

  public static HistoryBitmapCache getInstance() {
    return instance;
  }

  private HistoryBitmapCache() {
    File historyDir = FileManager.getHistoryDir(App.getAppContext());
    if (historyDir != null) {
      cache = new BitmapCache(historyDir.getAbsolutePath());
    } else {
      // With no history directory the cache stays null, and BitmapRef checks for null and skips
      // caching.
      cache = null;
      Log.e(HistoryBitmapCache.class.getSimpleName(),
          "HistoryBitmapCache() -> External storage not available!");
    }
  }
}
