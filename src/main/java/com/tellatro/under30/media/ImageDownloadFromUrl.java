/*
 * Downloads one image over HTTP GET into a folder on external storage, with params[0] as the URL
 * and params[1] as the file name. The copy runs in 1 KB chunks on the background thread. After
 * each chunk it reports progress through OnLoad, and at the end it reports the saved path, or null
 * on any failure, through OnComplete, so both callbacks run off the UI thread. doInBackground
 * returns null, so onPostExecute carries no result.
 */
package com.tellatro.under30.media;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ImageDownloadFromUrl extends AsyncTask<String, Void, Bitmap> implements ImageTasks.Task {

    private ImageTasks.OnComplete onComplete;
    private ImageTasks.OnLoad onLoad;

    private void downloadImagesToSdCard(String downloadUrl,String imageName)
    {
        try
        {
            URL url = new URL(downloadUrl);

            String dir = Environment.getExternalStorageDirectory().toString() + File.separator + "Forbes30Under30";
            File fileDir = new File(dir);
            // mkdir creates only the last folder level, under the external storage root.
            if (!fileDir.exists()) {
                fileDir.mkdir();
            }
            File file = new File(dir,imageName);
            URLConnection ucon = url.openConnection();

            InputStream is = null;

            // The cast expects an http or https URL; any other scheme throws a ClassCastException,
            // which the catch below reports as null.
            HttpURLConnection httpConn = (HttpURLConnection) ucon;
            httpConn.setRequestMethod("GET");
            httpConn.connect();

            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                is = httpConn.getInputStream();
            }
            else
            {
                // Any status other than 200 ends the download with a null result before the output
                // file is opened.
                throw new IOException("HTTP " + httpConn.getResponseCode());
            }

            FileOutputStream fos = new FileOutputStream(file);

            // Returns -1 when the server sends no length.
            int totalSize = httpConn.getContentLength();
            int downloadedSize = 0;

            //create a buffer...
            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            // read returns -1 at the end of the stream, and the loop also stops on 0.
            while ( (bufferLength = is.read(buffer)) > 0 )
            {
                fos.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
                Log.i("Progress:","downloadedSize:"+downloadedSize+"totalSize:"+ totalSize) ;
                if(onLoad != null)
                    onLoad.onLoad(new Double((double) downloadedSize / totalSize));
            }
            fos.close();

            // Also called on the background thread, with the saved file's path. On any exception
            // it is called with null instead.
            if(onComplete != null)
                onComplete.onComplete(file.getPath());
        }

        catch (Exception e)
        {
            e.printStackTrace();
            if(onComplete != null)
                onComplete.onComplete(null);
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        downloadImagesToSdCard(params[0],params[1]);
        return null;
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
