/*
 * Runs hidden downloads through the Android DownloadManager into the app's external files
 * directory under "/Content/", and reports their progress and outcome to a DownloadListener.
 * download enqueues a request and records a DownloadTask keyed by the download id in
 * activeDownloads, which is shared by callers, the repeating progress poller and the completion
 * broadcast receiver. The poller compares each tracked file's length with its last reported size
 * and sends onProgress on a change. The receiver looks up the final status for a tracked id, drops
 * the task, stops the poller once nothing is tracked, then calls onComplete or onFailed.
 */
package com.calroto.sdk.transfer;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.calroto.sdk.json.FileUtils;
import com.calroto.sdk.json.SdkLog;
import com.calroto.sdk.internal.json.tasks.RepeatingTask;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class DownloadController {
    private static final SdkLog.Logger log = SdkLog.getLogger(DownloadController.class);

    private final DownloadManager downloadManager;
    private final Context context;
    private String downloadAction = DownloadManager.ACTION_DOWNLOAD_COMPLETE;
    private ConcurrentHashMap<Long, DownloadTask> activeDownloads = new ConcurrentHashMap<>();
    private IntentFilter completionFilter = new IntentFilter(downloadAction);
    private BroadcastReceiver completionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields 0, which is then checked like any other id against the
            // tracked downloads.
            Long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);

            // ignore downloads this controller does not track
            if (!activeDownloads.containsKey(downloadId)) {
                SdkLog.info(log, "Ignoring DownloadManager update for untracked download id " + downloadId);
                return;
            }
            DownloadTask downloadTask = activeDownloads.get(downloadId);

            // ACTION_DOWNLOAD_COMPLETE triggers once the file is downloaded/errored
            // query the download manager to determine the resolution
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            try {
                // A download removed or cancelled through the system has no row and counts as failed.
                boolean found = cursor.moveToFirst();
                int status = found ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) : DownloadManager.STATUS_FAILED;

                // The task is removed before any listener call, so a listener that starts a new
                // download of the same URL is not turned away as a duplicate.
                activeDownloads.remove(downloadId);
                if (activeDownloads.isEmpty()) {
                    progressPoller.stop();
                }

                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    String filename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    // Sends a last onProgress when the poller missed the final growth, for example
                    // seeing 7000 of 8192 bytes gives onProgress(8192, 8192) before onComplete.
                    if (downloadTask.getBytesDownloaded() != downloadTask.getExpectedSize()) {
                        downloadTask.getListener().onProgress(downloadTask.getExpectedSize(), downloadTask.getExpectedSize());
                    }
                    downloadTask.getListener().onComplete(filename);
                } else if (status == DownloadManager.STATUS_FAILED) {
                    int errorCode = found ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)) : DownloadManager.ERROR_UNKNOWN;
                    downloadTask.getListener().onFailed();
                } else {
                    // The task has already been removed above, so a download ending here gets no
                    // further listener calls from this controller.
                    SdkLog.info(log, "Ignoring DownloadManager reported status " + status + " for downloadId: " + downloadId);
                }
            } finally {
                cursor.close();
            }

        }
    };
    /**
     * One worker thread runs the progress poller, so progress callbacks arrive on that thread
     * rather than the caller's.
     */
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    private final RepeatingTask progressPoller = new RepeatingTask(scheduler) {
        @Override
        public void run() {
            // poll for progress updates
            for (DownloadTask downloadTask : activeDownloads.values()) {
                // Progress is taken as the current size of the destination file; a file not yet
                // created reads as 0 bytes.
                long bytesDownloaded = downloadTask.getFile().length();
                long expectedSize = downloadTask.getExpectedSize();
                // only notify if there's new progress
                if (downloadTask.getBytesDownloaded() != bytesDownloaded) {
                    downloadTask.setBytesDownloaded(bytesDownloaded);
                    downloadTask.getListener().onProgress(expectedSize, bytesDownloaded);
                }
            }
        }
    };

    /**
     * With a null context nothing is registered and the download manager stays null; download then
     * returns at once without calling the listener.
     */
    DownloadController(Context context) {
        this.context = context;
        if(this.context == null) {
            this.downloadManager = null;
        } else {
            downloadManager =
                    (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            context.registerReceiver(completionReceiver, completionFilter);
        }
    }

    public void deleteContent(final String url, String relativePath) {
        // deletes the downloaded content root, only while no download is active
        if (!activeDownloads.isEmpty()) {
            return;
        }
        // The root is found by stripping relativePath from the end of url. For example,
        // "/ext/Content/a/b" minus "a/b" gives "/ext/Content/".
        String absolutePath = url.endsWith(relativePath) ? url.substring(0, url.length() - relativePath.length()) : url;
        File rootFile = new File(absolutePath);
        boolean success = false;
        // Only an existing directory is deleted; a missing path or a plain file is left alone and
        // logged as a failed delete.
        if (rootFile.exists() && FileUtils.isDirectory(rootFile)) {
            success = FileUtils.deleteRecursively(rootFile);
        }

        if (!success) {
            SdkLog.warn(log, "Couldn't delete: " + absolutePath);
        }
    }

    public void download(final String url, final String relativePath, final long expectedSize, DownloadTask.DownloadListener callback) {

        if (this.context == null) {
            return;
        }

        // Duplicates are matched by URL; the later callback is dropped and only the first task's
        // listener hears about that download.
        for (DownloadTask downloadTask : activeDownloads.values()) {
            if (downloadTask.getUrl().equals(url)) {
                SdkLog.info(log, "Already downloading from " + url);
                // already pending download
                return;
            }
        }

        String relativeFilePath = "/Content/" + relativePath;
        File file = new File(context.getExternalFilesDir(null).getAbsolutePath() + relativeFilePath);
        // A file whose length equals expectedSize counts as done and onComplete runs at once on
        // the calling thread; any other length is deleted so the download starts fresh.
        if (file.exists()) {
            if (expectedSize == file.length()) {
                SdkLog.info(log, "Returning already downloaded file: " + file.getAbsolutePath());
                callback.onComplete(file.getAbsolutePath());
                return;
            } else {
                SdkLog.info(log, "Previously downloaded file: " + file.getAbsolutePath() + " has size: " + file.length() + " expecting size: " + expectedSize);
                file.delete();
            }
        }
        File parent = file.getParentFile();
        parent.mkdirs();
        SdkLog.info(log, "Starting downloading from " + url);

        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
        req.setVisibleInDownloadsUi(false);
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        // The destination is the same path as file, so the poller measures the very file
        // DownloadManager writes.
        req.setDestinationInExternalFilesDir(context, null, relativeFilePath);
        long downloadId = downloadManager.enqueue(req);
        DownloadTask downloadTask = new DownloadTask(url, downloadId, file, expectedSize, callback);
        activeDownloads.put(downloadId, downloadTask);

        if (!progressPoller.isRunning()) {
            // The poller is started with 250 only when not already running, so several downloads
            // share one polling loop.
            progressPoller.start(250);
        }

    }

    /**
     * Holds the per-download state the receiver and poller need; bytesDownloaded is the last size
     * reported to the listener and is updated only by the poller.
     */
    public static class DownloadTask {
        private final String url;
        private final Long downloadId;
        private final DownloadListener listener;
        private final File file;
        private final long expectedSize;

        private long bytesDownloaded = 0;

        public DownloadTask(String url, Long downloadId, File file, long expectedSize, DownloadListener listener) {
            this.url = url;
            this.downloadId = downloadId;
            this.listener = listener;
            this.file = file;
            this.expectedSize = expectedSize;
        }

        public String getUrl() {
            return url;
        }

        public void setBytesDownloaded(long bytes) {
            this.bytesDownloaded = bytes;
        }

        public DownloadListener getListener() {
            return listener;
        }

        public long getBytesDownloaded() {
            return bytesDownloaded;
        }

        public File getFile() {
            return file;
        }

        public long getExpectedSize() {
            return expectedSize;
        }

        public interface DownloadListener {
            void onProgress(long bytesExpected, long bytesDownloaded);

            void onComplete(String path);

            void onFailed();
        }
    }
}
