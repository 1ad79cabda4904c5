/*
 * Extracts every entry of a zip archive into a target directory, creating that directory and any
 * folders entries need, and returns false instead of throwing on the first error. Each entry path
 * is checked by resolveEntry against the target's canonical path before anything is created or
 * written for it.
 */
package com.raltaria.animator.videocreator.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility class for decompressing files
 */
public final class ZipUtils {

    public static boolean unzip(File zipFile, File targetDirectory) {
        final int BUFFER_SIZE = 8192;
        byte[] buffer = new byte[BUFFER_SIZE];

        // An existing directory is reused; false is returned only when it is missing and cannot be
        // created.
        if (!targetDirectory.exists() && !targetDirectory.mkdirs()) {
            return false;
        }

        try {
            FileInputStream fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    // Directory entries only create folders and carry no data.
                    File subdir = resolveEntry(targetDirectory, ze.getName());
                    if (!subdir.isDirectory()) {
                        subdir.mkdirs();
                    }
                    continue;
                }

                // Parent folders are created here, so an entry whose directory entry came
                // later or is absent is still written.
                File outFile = resolveEntry(targetDirectory, ze.getName());
                File parent = outFile.getParentFile();
                if (parent != null && !parent.isDirectory()) {
                    parent.mkdirs();
                }
                FileOutputStream fout = new FileOutputStream(outFile);
                int count;
                // -1 marks the end of the current entry, not of the archive; closeEntry then lets
                // getNextEntry move on.
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();

        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
            return false;
        }
        return true;
    }

    // Rejects entries whose path would end up outside the target directory
    private static File resolveEntry(File targetDirectory, String entryName) throws IOException {
        // Canonicalizing resolves ".." segments, so an entry named "../x" ends up outside the
        // target and is rejected.
        File file = new File(targetDirectory, entryName);
        // The trailing separator stops a sibling such as /data/out2 from passing the prefix check
        // for /data/out.
        String targetPath = targetDirectory.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(targetPath)) {
            throw new IOException("Zip entry outside target directory: " + entryName);
        }
        return file;
    }

}
