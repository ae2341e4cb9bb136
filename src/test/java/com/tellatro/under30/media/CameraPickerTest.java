package com.tellatro.under30.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.model.CreatePostUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CameraPickerTest {

    @Test
    public void cameraPictureComesBackAsTheStoredFilePath() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] created = new String[1];
        MediaCreator creator = MediaCreator.create(activity).addOption(MediaCreator.Option.CAMERA)
                .setOnMediaCreatedListener(MediaCreator.Option.CAMERA, new MediaCreator.OnMediaCreated() {
                    @Override
                    public void onMediaCreated(String path) {
                        created[0] = path;
                    }
                });

        new MediaCameraPicker(activity).create();

        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        creator.onActivityResult(camera.requestCode, null);

        assertEquals(output.getPath(), created[0]);
        assertNull(ForbesApplication.getRealm().where(CreatePostUri.class).findFirst());
    }
}
