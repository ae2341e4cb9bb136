/*
 * Opens the system picker for videos in external media storage, as one MediaCreator action. The
 * chosen video comes back to the calling activity as an activity result, under the request code
 * that MediaCreator gives for the VIDEOS option.
 */
package com.tellatro.under30.media;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.activity.CreatePostActivity;
import com.tellatro.under30.utils.Utils;

public class MediaVideoPicker implements MediaCreator.MediaAction {

    private Activity activity;

    public MediaVideoPicker(Activity a) {
        activity = a;
    }

    @Override
    public void create() {

        // The analytics event is sent only when the host activity is the post-creation screen,
        // compared by simple class name with case ignored.
        if (activity.getClass().getSimpleName().equalsIgnoreCase(CreatePostActivity.class.getSimpleName())) {
            ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Add Image: Choose Video", "Tap", "Choose Video"));
        }

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, MediaCreator.getResultCode(MediaCreator.Option.VIDEOS));
    }
}
