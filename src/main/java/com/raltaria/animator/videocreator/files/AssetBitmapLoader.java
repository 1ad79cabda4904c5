/*
 * Decodes an image stored in the app's assets into a Bitmap. On any failure it logs the error and
 * returns null instead of throwing. The two overloads differ only in how the asset path is built.
 */
package com.raltaria.animator.videocreator.files;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public final class AssetBitmapLoader {
    /**
     * Joins folder and file with a slash, so "icons" and "a.png" open "icons/a.png".
     */
    public static Bitmap loadBitmap(Context context, String assetFolder, String fileName, BitmapFactory.Options opts) {
        AssetManager am = context.getAssets();

        Bitmap result = null;
        InputStream is = null;
        try {
            is = am.open(assetFolder + "/" + fileName);
            result = BitmapFactory.decodeStream(is, null, null);
        } catch (Exception e) {
            Log.e("Assets", "getAssetImage()", e);
            result = null;
        } finally {
            // Closing in finally releases the stream on both paths; a close failure is ignored so
            // it cannot replace the result.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // Ignore
            }
        }

        return result;
    }

    /**
     * fileName is the full path relative to the assets root.
     */
    public static Bitmap loadBitmap(Context context, String fileName, BitmapFactory.Options opts) {
        AssetManager am = context.getAssets();

        Bitmap result = null;
        InputStream is = null;
        try {
            is = am.open(fileName);
            result = BitmapFactory.decodeStream(is, null, null);
        } catch (Exception e) {
            Log.e("Assets", "getAssetImage()", e);
            result = null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // Ignore
            }
        }

        return result;
    }
}
