/*
 * Checks asynchronously whether a URL serves an image. On a background thread it opens a
 * connection and reads the Content-Type header, then reports true or false through OnComplete on
 * the UI thread. Run it through ImageTasks.checkImage, which sets the callback before executing.
 */
package com.tellatro.under30.media;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class CheckImage extends AsyncTask<String, Void, Map> implements ImageTasks.Task {

    private ImageTasks.OnComplete onComplete;
    private ImageTasks.OnLoad onLoad;

    private boolean isImage(String url) {
        URL urlObject;
        try {
            urlObject = new URL(url);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        URLConnection uc;
        try {
            uc = urlObject.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Reading a header makes the connection send the request. Example: "image/png" passes,
        // while "text/html" or a missing header fails.
        String contentType = uc.getHeaderField("Content-Type");
        return contentType != null && contentType.startsWith("image/");
    }

    @Override
    protected Map doInBackground(String... params) {
        Map result = new HashMap();
        result.put("isImage", isImage(params[0]));
        return result;
    }

    @Override
    protected void onPostExecute(Map result) {
        super.onPostExecute(result);

        // onComplete must be set before execute; TaskBuilder.execute does this.
        if((boolean) result.get("isImage")){
            onComplete.onComplete(true);
        }else {
            onComplete.onComplete(false);
        }
    }

    @Override
    public void setOnComplete(ImageTasks.OnComplete onComplete){
        this.onComplete = onComplete;
    }

    @Override
    public void setOnLoad(ImageTasks.OnLoad onLoad){
        this.onLoad = onLoad;
    }
}
