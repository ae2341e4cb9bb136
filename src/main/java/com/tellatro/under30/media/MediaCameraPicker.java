/*
 * Handles the camera choice in the media source dialog. It sends an analytics tap event labelled
 * for the profile-edit or post-creation screen, matched by the hosting activity's simple class
 * name, then constructs CameraPicker.
 */
package com.tellatro.under30.media;

import android.app.Activity;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.activity.CreatePostActivity;
import com.tellatro.under30.activity.EditProfileActivity;
import com.tellatro.under30.utils.Utils;

public class MediaCameraPicker implements MediaCreator.MediaAction {

    private Activity activity;


    public MediaCameraPicker(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void create() {

        if (activity.getClass().getSimpleName().equalsIgnoreCase(EditProfileActivity.class.getSimpleName()))
            ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Change Profile Photo: Use Camera", "Tap", "Use Camera"));

        if (activity.getClass().getSimpleName().equalsIgnoreCase(CreatePostActivity.class.getSimpleName()))
            ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Add Image: Use Camera", "Tap", "Use Camera"));

        // Only the constructor call is made; the object is not kept.
        new CameraPicker(activity);
    }

}
