/*
 * Plain contest data plus where its pages live: getContestDataDir gives <external
 * cache>/contest/data, or null when no external cache exists.
 */
package com.raltaria.animator.videocreator.contest;

import android.content.Context;

import java.io.File;

public final class ContestInfo {
    public String version, content, template;
    public String contestId, hashtag;
    public boolean premium;
    public int pageCount;

    public static File getContestDataDir(Context ctx) {
        final File rootDir = ctx.getExternalCacheDir();
        if (rootDir != null) {
            final File cacheDir = new File(rootDir, "contest");
            return new File(cacheDir, "data");
        }
        return null;
    }
}
