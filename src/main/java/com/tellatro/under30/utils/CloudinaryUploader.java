/*
 * Three static wrappers around the shared ForbesApplication.cloudinary uploader. Each passes a
 * different option map and returns Cloudinary's result Map untouched, and an IOException goes
 * straight to the caller.
 */
package com.tellatro.under30.utils;

import com.cloudinary.utils.ObjectUtils;
import com.tellatro.under30.ForbesApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Uploads media through the app's Cloudinary client and returns Cloudinary's answer (public_id,
 * resource_type, url, ...). Each call blocks until the upload is done, so callers run it off the
 * main thread.
 */
public class CloudinaryUploader {

    /**
     * The picture replaces the one stored under the same public id, which is the user's id.
     */
    public static Map uploadProfilePicture(InputStream inputStream, String publicId) throws IOException {
        // overwrite replaces the image stored under this public id, and invalidate asks Cloudinary
        // to drop cached copies of the old one.
        return ForbesApplication.cloudinary.uploader().upload(inputStream,
                ObjectUtils.asMap("public_id", publicId, "overwrite", true, "invalidate", true));
    }

    /**
     * Cloudinary names the image.
     */
    public static Map uploadImagePost(InputStream inputStream) throws IOException {
        return ForbesApplication.cloudinary.uploader().upload(inputStream, ObjectUtils.emptyMap());
    }

    public static Map uploadVideo(File file) throws IOException {
        // resource_type video is needed because Cloudinary treats an upload as an image unless
        // told otherwise.
        return ForbesApplication.cloudinary.uploader().upload(file, ObjectUtils.asMap("resource_type", "video"));
    }
}
