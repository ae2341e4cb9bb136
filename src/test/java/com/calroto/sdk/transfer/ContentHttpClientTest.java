/*
 * Runs ContentHttpClient against the local server and Robolectric's DownloadManager. One test
 * uploads content in two chunks, resuming at the offset the server reports, and reads it back by
 * range. One removes a system download and checks that the listener hears a failure. One checks
 * that deleteContent removes a Content root whose parent path repeats the part's own path.
 * downloads() grants the download permissions before building a client, while the first test
 * builds its client without them.
 */
package com.calroto.sdk.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;

import com.calroto.Messaging;
import com.calroto.sdk.internal.db.content.ContentEntity;
import com.calroto.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentHttpClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final TestRule server = Messaging.server();

    @Test
    public void resumesAnUploadWhereTheServiceStopped() throws Exception {
        byte[] data = new byte[10000];
        // A fixed seed, so the 10000 bytes are the same on every run.
        new Random(7).nextBytes(data);
        File whole = folder.newFile();
        File firstPart = folder.newFile();
        Files.write(whole.toPath(), data);
        // The first chunk is a separate file holding only bytes 0 to 4095.
        Files.write(firstPart.toPath(), Arrays.copyOf(data, 4096));
        UUID message = UUID.randomUUID();
        String url = Messaging.URL + "/content/" + message + "/0";
        ContentHttpClient http = new ContentHttpClient(RuntimeEnvironment.getApplication(), "under30-test");

        // Nothing has been uploaded yet, so the server reports offset 0 against the 10000-byte
        // total.
        assertEquals(0L, http.queryUploadOffset(url, (long) data.length));
        http.uploadChunk(firstPart, url, 0, new ContentEntity(firstPart, 0));
        long offset = http.queryUploadOffset(url, (long) data.length);
        assertEquals(4096L, offset);
        // The second chunk reads the whole file from the reported 4096, and ContentEntity gets the
        // same offset, so the server receives the missing 5904 bytes.
        http.uploadChunk(whole, url, offset, new ContentEntity(whole, offset));
        assertEquals(10000L, http.queryUploadOffset(url, (long) data.length));

        // Fetching needs a URL from a logged-in client, while the uploads above used the content
        // URL directly.
        String download = Messaging.login("uma").requestDownloadUrl(message, 0, 1).url;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Reading from offset 0 over the full length must yield exactly the bytes uploaded in two
        // parts.
        StreamUtils.copy(http.openRangeStream(download, data.length, 0), received);
        assertArrayEquals(data, received.toByteArray());
    }

    @Test
    public void aDownloadRemovedThroughTheSystemIsReportedFailed() throws Exception {
        final List<String> heard = new ArrayList<>();
        // 100 is passed as the size, and the listener records only completion and failure, so the
        // list shows which one fired.
        downloads().download(Messaging.URL + "/content/m/0", "m/0.content", 100, new DownloadController.DownloadTask.DownloadListener() {
            @Override
            public void onProgress(long bytesExpected, long bytesDownloaded) {
            }

            @Override
            public void onComplete(String path) {
                heard.add("complete");
            }

            @Override
            public void onFailed() {
                heard.add("failed");
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        // 0 is the id the system gave the first download
        app.getSystemService(DownloadManager.class).remove(0L);
        // Announcing completion for an id the manager no longer has must end in onFailed, not
        // onComplete.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // Idling the main looper delivers the broadcast and any callbacks it posts before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("failed"), heard);
    }

    @Test
    public void deletesTheContentRootUnderAFolderNamedLikeThePart() throws Exception {
        // The part path m/0.content appears twice in folder/m/0.content/Content/m/0.content, and
        // the root to delete is the Content folder between the two.
        File root = new File(folder.newFolder("m", "0.content"), "Content");
        File content = new File(root, "m/0.content");
        content.getParentFile().mkdirs();
        Files.write(content.toPath(), new byte[]{1});

        downloads().deleteContent(content.getAbsolutePath(), "m/0.content");

        // Only the removal of the Content folder is checked.
        assertFalse(root.exists());
    }

    private static ContentHttpClient downloads() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.DOWNLOAD_WITHOUT_NOTIFICATION", "android.permission.WRITE_EXTERNAL_STORAGE");
        return new ContentHttpClient(app, "under30-test");
    }
}
