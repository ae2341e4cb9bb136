/*
 * Handles the photo library choice in the media source dialog. It logs an analytics tap for the
 * profile or post screen, then opens the system picker over external images. The PHOTOS ordinal is
 * used as request code, so MediaCreator.onActivityResult can tell this result apart.
 */
package com.tellatro.under30.media;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.activity.CreatePostActivity;
import com.tellatro.under30.activity.EditProfileActivity;
import com.tellatro.under30.utils.Utils;

public class MediaGalleryPhotoPicker implements MediaCreator.MediaAction {

    private Activity activity;

    public MediaGalleryPhotoPicker(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void create() {
        // Screens are matched by simple class name, ignoring case, so activities with any other
        // name log nothing.
        if (activity.getClass().getSimpleName().equalsIgnoreCase(EditProfileActivity.class.getSimpleName()))
            ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Change Profile Photo: Choose from Library", "Tap", "Choose from Library"));

        if (activity.getClass().getSimpleName().equalsIgnoreCase(CreatePostActivity.class.getSimpleName()))
            ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Add Image: Choose from Library", "Tap", "Choose from Library"));


        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, MediaCreator.getResultCode(MediaCreator.Option.PHOTOS));
    }
}
