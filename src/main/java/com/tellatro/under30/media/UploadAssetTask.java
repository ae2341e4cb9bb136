/*
 * Uploads one local photo or video off the UI thread and hands it back as a Media model. Photos
 * and camera shots are decoded, scaled to 480 pixels tall, turned upright from EXIF data and
 * re-encoded before upload, while videos go up as the raw file. onPreExecute fires the load
 * callback, doInBackground uploads the single path argument, and onPostExecute builds Media from
 * the result map and passes it, or null, to the completion callback. Because of this, callbacks
 * must be set before execute.
 */
package com.tellatro.under30.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;

import com.tellatro.under30.model.Media;
import com.tellatro.under30.utils.CloudinaryUploader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class UploadAssetTask extends AsyncTask<String, Void, Map> implements ImageTasks.Task {
    private static final String TAG = UploadAssetTask.class.getSimpleName();

    private String publicId;

    private MediaCreator.Option mediaOption;
    private ImageTasks.OnComplete onComplete;
    private ImageTasks.OnLoad onLoad;

    public UploadAssetTask(MediaCreator.Option option) {
        mediaOption = option;
    }

    public UploadAssetTask(MediaCreator.Option option, String id) {
        this(option);
        publicId = id;
    }

    /**
     * Decodes the file and scales it so the height is exactly 480 pixels, keeping the width in
     * ratio, and enlarges small images too. For example, 3000x4000 gives a ratio of 0.12 and a
     * 360x480 result. Returns null when the file can't be decoded.
     */
    private Bitmap getBitmap(String pathName) {
        Bitmap b = BitmapFactory.decodeFile(pathName);

        if (b != null) {
            float ratio = ((float) 480) / (float) b.getHeight();
            int newWidth = (int) (b.getWidth() * ratio);
            int newHeight = (int) (b.getHeight() * ratio);
            return Bitmap.createScaledBitmap(b, newWidth, newHeight, false);
        }
        return b;
    }

    /**
     * Reads the EXIF orientation and turns the bitmap 90, 180 or 270 degrees. Any other
     * orientation, mirrored ones included, leaves it unturned. If EXIF can't be read, the input
     * bitmap is returned as is, without the mutable copy below.
     */
    private Bitmap rotateBitmap(Bitmap b, String pathName) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(pathName);
        } catch (IOException e) {
            return b;
        }

        int rotation = 0;
        switch (exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
        }

        if (rotation != 0) {
            int w = b.getWidth();
            int h = b.getHeight();

            Matrix mtx = new Matrix();
            mtx.preRotate(rotation);

            b = Bitmap.createBitmap(b, 0, 0, w, h, mtx, false);
        }

        // Returns a mutable ARGB_8888 copy even when no rotation was needed.
        b = b.copy(Bitmap.Config.ARGB_8888, true);

        return b;
    }

    private Map uploadAsset(String pathName) throws IOException {
        Map mediaMap = null;

        if (mediaOption == MediaCreator.Option.PHOTOS || mediaOption == MediaCreator.Option.CAMERA) {
            // get the bitmap
            Bitmap b = getBitmap(pathName);
            // The raw file stream is the fallback, so an image that can't be decoded is still
            // uploaded with its original bytes.
            InputStream inputStream = new FileInputStream(pathName);

            // rotate it if needed
            if (b != null) {
                b = rotateBitmap(b, pathName);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                // When decoding succeeded, the upload sends the scaled, rotated image re-encoded
                // as JPEG at quality 100 instead of the file.
                inputStream = new ByteArrayInputStream(stream.toByteArray());
            }

            // A public id given to the constructor sends the upload to the profile-picture call;
            // otherwise it is uploaded as an image post.
            if (getPublicId() != null) {
                mediaMap = CloudinaryUploader.uploadProfilePicture(inputStream, getPublicId());
            } else {
                mediaMap = CloudinaryUploader.uploadImagePost(inputStream);
            }

            // clean up
            if (b != null) {
                b.recycle();
            }

        } else if (mediaOption == MediaCreator.Option.VIDEOS) {
            mediaMap = CloudinaryUploader.uploadVideo(new File(pathName));
        }

        // Null for any option other than photos, camera or videos.
        return mediaMap;
    }

    @Override
    protected Map doInBackground(String... params) {
        // Exactly one path is expected. Any other count, or an IOException, yields null, which
        // onPostExecute turns into onComplete(null).
        if (params.length == 1) {
            try {
                return uploadAsset(params[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getPublicId() {
        return publicId;
    }

    public UploadAssetTask onComplete(ImageTasks.OnComplete onComplete) {
        this.onComplete = onComplete;
        return this;
    }

    public UploadAssetTask onLoad(ImageTasks.OnLoad onLoad) {
        this.onLoad = onLoad;
        return this;
    }

    @Override
    protected void onPostExecute(Map result) {
        super.onPostExecute(result);

        Media media = null;

        // construct Media with mediaMap
        if (result != null && result.containsKey("public_id")) {
            media = new Media();
            media.setName((String) result.get("public_id"));
            media.setType((String) result.get("resource_type"));
            media.setUrl((String) result.get("url"));
        }

        if (onComplete != null) {
            onComplete.onComplete(media);
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (onLoad != null) {
            // Signals the start with a placeholder object, on the UI thread before the upload
            // runs.
            onLoad.onLoad(new Object());
        }
    }

    @Override
    public void setOnComplete(ImageTasks.OnComplete onComplete) {
        this.onComplete = onComplete;
    }

    @Override
    public void setOnLoad(ImageTasks.OnLoad onLoad) {
        this.onLoad = onLoad;
    }
}
