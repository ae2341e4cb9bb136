/*
 * The constructor alone starts the capture. It names a file in the app's external pictures folder
 * and saves that file's URI as the only stored CreatePostUri. It then opens the camera with that
 * file as the output target, under MediaCreator's request code for the camera option.
 */
package com.tellatro.under30.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.model.CreatePostUri;

import io.realm.Realm;

import java.io.File;

/**
 * Opens the camera on a new picture file. The file's URI is stored as the only CreatePostUri, where
 * MediaCreator reads it back when the camera returns.
 */
public class CameraPicker {

    public CameraPicker(Activity activity) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Named "IMG_", the current time in milliseconds, then ".jpg", so two pictures taken in
        // different milliseconds get different files.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        final CreatePostUri createPostUri = new CreatePostUri();
        createPostUri.setUri(Uri.fromFile(file).toString());

        ForbesApplication.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Clearing and adding happen in one transaction, so exactly one CreatePostUri
                // exists afterwards and any earlier one is gone.
                realm.clear(CreatePostUri.class);
                realm.copyToRealm(createPostUri);
            }
        });

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT asks the camera to write the full-size picture to this file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, MediaCreator.getResultCode(MediaCreator.Option.CAMERA));
    }
}
