/*
 * Static file helpers: work under a per-path lock, copying, a directory test and depth-first
 * deletion.
 */
package com.calroto.sdk.json;

import com.calroto.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers for content on disk.
 */
public final class FileUtils {
    private FileUtils() {
    }

    public interface FileFn {
        void run(File file) throws Exception;
    }

    /**
     * Runs fn on the file, one caller per file at a time, and returns what it threw, or null.
     */
    public static Exception runOnFile(File file, FileFn fn) {
        // Interning the absolute path gives every File naming the same path one shared monitor;
        // paths spelled differently, such as with "..", lock separately because the path is not
        // canonicalised.
        synchronized (file.getAbsolutePath().intern()) {
            try {
                fn.run(file);
                return null;
            } catch (Exception e) {
                return e;
            }
        }
    }

    public static void copy(File from, File to) throws IOException {
        StreamUtils.copy(new FileInputStream(from), new FileOutputStream(to));
    }

    public static boolean isDirectory(File file) {
        return file.isDirectory();
    }

    public static boolean deleteRecursively(File file) {
        // listFiles returns null for a plain file or on an I/O error, so those go straight to
        // delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        // Children are deleted first because File.delete fails on a non-empty directory; the
        // result reports only this file.
        return file.delete();
    }
}
