/*
 * Shows a dialog of media sources (camera, photos, videos) and routes the results back. The caller
 * adds options, registers an OnMediaCreated for each, calls show, and forwards its
 * onActivityResult here. Choosing an entry runs that option's MediaAction; the gallery action
 * starts an activity with the option's ordinal as request code. onActivityResult maps that code
 * back to the option and resolves a file path. Camera results come from a URI stored in Realm as
 * CreatePostUri, while photo and video results are looked up through the content resolver.
 */
package com.tellatro.under30.media;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import com.crashlytics.android.Crashlytics;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.model.CreatePostUri;
import com.tellatro.under30.utils.Utils;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Associate special actions with user choices from a media source dialog box, including intercepting returned results.
 */
public class MediaCreator {

    /**
     * The ordinal doubles as the request code; for example PHOTOS gives 1, so reordering the enum
     * changes the codes.
     */
    public static int getResultCode(Option option) {
        return option.ordinal();
    }

    public interface OnMediaCreated {
        public void onMediaCreated(String path);
    }

    /**
     * List of applicable media sources. Ordering describes the order in which they are listed in the dialog box.
     */
    public enum Option {CAMERA, PHOTOS, VIDEOS}

    public interface MediaAction {
        public void create();
    }

    /**
     * Only options passed to addOption appear in the dialog; the list starts empty, sized for all
     * three.
     */
    private ArrayList<Option> options; // Options
    private Activity activity;

    private HashMap<Option, OnMediaCreated> onResult; // Callbacks for results
    private HashMap<Option, MediaAction> actions;

    private MediaCreator(Activity activity) {
        options = new ArrayList<Option>(MediaCreator.Option.values().length);

        this.activity = activity;
        onResult = new HashMap<Option, OnMediaCreated>();
        actions = new HashMap<Option, MediaAction>();
        // Every option has an action, so performAction always finds one.
        actions.put(Option.CAMERA, new MediaCameraPicker(activity));
        actions.put(Option.PHOTOS, new MediaGalleryPhotoPicker(activity));
        actions.put(Option.VIDEOS, new MediaVideoPicker(activity));
    }

    public static MediaCreator create(Activity activity) {
        return new MediaCreator(activity);
    }

    private AlertDialog.Builder createDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        dialog.setTitle("Select a Source");

        dialog.setItems(getChoices(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes the sorted list that getChoices built, so the dialog rows and this
                // lookup agree.
                Option option = options.get(which);
                performAction(option);
                dialog.dismiss();
            }
        });

        dialog.setNegativeButton("Cancel", Utils.emptyListener()).create();
        dialog.create();
        return dialog;
    }

    private void performAction(Option option) {
        actions.get(option).create();
    }

    private void galleryAddPic(String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

        File f = new File(path);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        activity.sendBroadcast(mediaScanIntent);
    }

    private CharSequence[] getChoices() {
        CharSequence[] choices;
        // Sorting by enum order makes the dialog order independent of the addOption order; for
        // example, adding VIDEOS then CAMERA still lists the camera first.
        Collections.sort(options);
        choices = new CharSequence[options.size()];

        for (int i = 0; i < choices.length; i++) {
            choices[i] = Utils.toTitleCase(options.get(i).name());
        }

        return choices;
    }

    private String getCreatePostUriPath() {
        CreatePostUri createPostUri = ForbesApplication.getRealm().where(CreatePostUri.class).findFirst();
        // Reads the first stored CreatePostUri; such a row must exist when a camera result
        // arrives.
        return Uri.parse(createPostUri.getUri()).getPath();
    }

    private String getPath(Uri uri, boolean isImage) {
        String path = null;
        // Queries only the file-path column of the image or video table.
        String contentColumn[] = {isImage ? MediaStore.Images.Media.DATA : MediaStore.Video.Media.DATA};
        Cursor cursor = activity.getContentResolver().query(uri, contentColumn, null, null, null);

        // A null cursor yields an empty path plus a log line, while an empty cursor leaves the
        // path null.
        if (cursor == null) {
            Crashlytics.log("MediaCreator: getPath: cursor null");
            path = "";
        } else {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(contentColumn[0]);
                path = cursor.getString(columnIndex);
            }

            cursor.close();
        }

        return path;
    }

    private void removeCreatePostUri() {

        ForbesApplication.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Clears every stored CreatePostUri row.
                ForbesApplication.getRealm().clear(CreatePostUri.class);
            }
        });
    }

    public MediaCreator addOption(Option option) {
        // Duplicates are rejected so that each option appears once in the dialog.
        if (options.contains(option))
            throw new IllegalArgumentException("Already specified " + option.name());

        options.add(option);

        return this;
    }

    public Option getOption(int code) {
        // A code outside the enum's ordinals throws ArrayIndexOutOfBoundsException.
        return Option.values()[code];
    }

    /**
     * resultCode must be the request code passed to startActivityForResult, which is the option's
     * ordinal.
     */
    public void onActivityResult(int resultCode, Intent data) {
        Option option = getOption(resultCode);
        String path = null;

        // For the camera, the path comes from the stored URI; the row is then cleared and a
        // media-scanner broadcast adds the file to the gallery.
        if (option == Option.CAMERA) {
            path = getCreatePostUriPath();
            removeCreatePostUri();
            galleryAddPic(path);
        } else {

            // Any option other than VIDEOS is queried as an image, and a missing result intent or
            // data URI gives an empty path.
            if (data != null && data.getData() != null)
                path = getPath(data.getData(), !(option == Option.VIDEOS));
            else
                path = "";
        }

        // A listener must already be registered for this option through setOnMediaCreatedListener.
        onResult.get(option).onMediaCreated(path);
    }

    public MediaCreator setOnMediaCreatedListener(Option option, OnMediaCreated listener) {
        onResult.put(option, listener);
        return this;
    }

    public void show() {
        createDialog().show();
    }
}
