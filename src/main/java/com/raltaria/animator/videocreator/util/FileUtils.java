package com.raltaria.animator.videocreator.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Recursive delete and copy of folders. The boolean of the delete calls tells whether the given
 * folder itself goes too, or only its content.
 */
public final class FileUtils {

    /**
     * Deletes everything inside dir, and dir itself when deleteSelf. Returns false when anything
     * could not be deleted.
     */
    public static boolean deleteDir(File dir, boolean deleteSelf) {
        boolean result = true;
        // null when dir is missing, not a folder or can't be read. Then only deleting dir itself
        // is tried.
        final File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // &= keeps going after a failure, so as much as possible is deleted.
                result &= child.isDirectory() ? deleteDir(child, true) : child.delete();
            }
        }
        // A dir that is already gone counts as deleted.
        if (deleteSelf && dir.exists()) {
            result &= dir.delete();
        }
        return result;
    }

    public static boolean clearDir(File dir, boolean deleteSelf) {
        return deleteDir(dir, deleteSelf);
    }

    /**
     * Deletes the plain files inside dir, leaving its sub folders, and dir itself when deleteSelf.
     */
    public static boolean clearFiles(File dir, boolean deleteSelf) {
        boolean result = true;
        final File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    result &= child.delete();
                }
            }
        }
        // Deleting dir itself fails while any sub folder is left inside it.
        if (deleteSelf && dir.exists()) {
            result &= dir.delete();
        }
        return result;
    }

    /**
     * Deletes one file; a folder is deleted with its content only when recursive.
     */
    public static boolean deleteFile(File file, boolean recursive) {
        if (recursive && file.isDirectory()) {
            return deleteDir(file, true);
        }
        return file.delete();
    }

    /**
     * Copies the content of source into target, folders included. Files already in target are
     * replaced only when overwrite.
     */
    public static void copyDirectory(File source, File target, boolean overwrite) throws IOException {
        // Existing folders are merged into, never emptied first.
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Unable to create " + target);
        }
        final File[] children = source.listFiles();
        if (children == null) {
            throw new IOException("Unable to list " + source);
        }
        final byte[] buffer = new byte[8192];
        for (File child : children) {
            final File out = new File(target, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, out, overwrite);
            } else if (overwrite || !out.exists()) {
                // An IOException stops the copy and leaves what was copied so far.
                try (InputStream is = new FileInputStream(child);
                     OutputStream os = new FileOutputStream(out)) {
                    int read;
                    while ((read = is.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                    }
                }
            }
        }
    }
}
