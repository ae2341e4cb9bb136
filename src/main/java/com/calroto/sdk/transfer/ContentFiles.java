package com.calroto.sdk.transfer;

import android.content.Context;
import android.net.Uri;

import com.calroto.sdk.messaging.sync.MessagePart;

import java.io.File;
import java.util.UUID;

/**
 * Centralized rules and facilities for where, how, and what naming conventions content
 * is maintained on disk.
 */
public class ContentFiles {

    /**
     * Resolve a File for the given application's content caches and the ID's of the Message
     * and MessagePart that hold the content.
     */
    public static File getContentFile(Context context, UUID messageId, UUID messagePartId) {
        // The layout is <filesDir>/content/<messageId>/<messagePartId>.
        return new File(
                context.getFilesDir(),
                "content" + File.separator +
                        messageId + File.separator +
                        messagePartId);
    }

    /**
     * The part's cached file is preferred while it still exists. Otherwise a path under root is
     * built and its parent directories are created. IllegalArgumentException is thrown if they
     * cannot be made.
     */
    public static File resolveFile(File root, MessagePart part) {
        File file = part.getCachedFile();
        if (file != null && file.exists()) return file;

        String relativePath = getRelativePath(part);
        file = new File(root, relativePath);

        // Ensure dirs exist
        File parentFile = file.getParentFile();
        if (!parentFile.exists() && !parentFile.mkdirs()) {
            throw new IllegalArgumentException("Could not create directory: " + parentFile);
        }
        return file;
    }

    public static String getRelativePath(MessagePart part) {
        Uri uri = part.getUri();
        if (uri == null) {
            throw new IllegalArgumentException("MessagePart has no ID");
        }
        // The path is the URI host, a separator, then the URI path, with ".content" appended.
        return uri.getHost() + File.separator + uri.getPath() + ".content";
    }
}
