package com.raltaria.animator.videocreator.util;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Hashtable;

public final class TypefaceCache {

    @NonNull
    private static Hashtable<String, Typeface> cache = new Hashtable<>();

    /**
     * Loads a Typeface from asset directory.
     *
     * @param context The application context.
     * @param name    The name of the typeface (ex: myfont.ttf).
     */
    @Nullable
    public synchronized static Typeface loadTypefaceFromAsset(@NonNull Context context, @Nullable String name) {
        // A null name returns null without touching the cache.
        if (name == null) {
            return null;
        }

        // Failed loads are not cached, so a missing font is retried on every call.
        if (!cache.containsKey(name)) {
            try {
                Typeface t = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
                if (t != null) {
                    cache.put(name, t);
                }
                // Returns directly so a fresh load skips the second map lookup.
                return t;
            } catch (RuntimeException e) {
                // typeface not found
                e.printStackTrace();
            }
        }

        // Reached on a cache hit, or after an exception when the cache still has no entry, giving
        // null.
        return cache.get(name);
    }

    /**
     * Loads a Typeface based on a file Uri
     * <p/>
     * Example: asset:///fonts/myfont.ttf will load the font from asset
     *
     * @param context for obtaining the asset manager
     * @param uri     with scheme 'asset' or 'file'
     * @return A font object or null for a null uri or any other scheme
     */
    @Nullable
    public synchronized static Typeface loadTypefaceFromUri(@NonNull Context context, @Nullable Uri uri) {
        // Not cached, so each call creates a new Typeface.
        if (uri == null) {
            return null;
        } else if (uri.getScheme().equals("asset")) {
            return Typeface.createFromAsset(context.getAssets(), uri.toString().substring(8).replaceFirst("^/", ""));
        } else if (uri.getScheme().equals("file")) {
            return Typeface.createFromFile(uri.getPath());
        } else {
            return null;
        }
    }

}
