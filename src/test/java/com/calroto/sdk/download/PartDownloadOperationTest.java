/*
 * Checks that PartDownloadOperation continues a partial download instead of starting over. The
 * test uploads 100000 random bytes to the server for a message, writes the first 20000 of them at
 * the part's resolved file, then runs the download on an Engine with a logged-in client. The
 * progress callback records each offset and any cached file seen before the end. Afterwards the
 * file must equal the upload, the part must be complete and point at that file, and the first
 * reported offset must lie past what was already on disk.
 */
package com.calroto.sdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.calroto.Messaging;
import com.calroto.engine.core.Engine;
import com.calroto.sdk.internal.TaskExecutor;
import com.calroto.sdk.internal.db.content.ContentEntity;
import com.calroto.sdk.messaging.sync.MessagePart;
import com.calroto.sdk.transfer.ContentFiles;
import com.calroto.sdk.transfer.ContentHttpClient;
import com.calroto.sdk.transfer.PartTransferDispatcher;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
public class PartDownloadOperationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final TestRule server = Messaging.server();

    @Test
    public void resumesFromTheBytesAlreadyOnDisk() throws Exception {
        byte[] data = new byte[100000];
        // A fixed seed gives the same bytes on every run.
        new Random(3).nextBytes(data);
        UUID message = UUID.randomUUID();
        ContentHttpClient http = new ContentHttpClient(RuntimeEnvironment.getApplication(), "under30-test");
        File upload = folder.newFile();
        Files.write(upload.toPath(), data);
        // The whole payload goes up in one chunk from offset 0, so the server holds the full
        // content before the download begins.
        http.uploadChunk(upload, Messaging.URL + "/content/" + message + "/0", 0, new ContentEntity(upload, 0));

        File root = folder.newFolder();
        MessagePart part = new MessagePart(UUID.randomUUID(), Uri.parse("calroto://messages/" + message + "/parts/0"),
                null, "image/jpeg", data.length, new PartTransferDispatcher(new TaskExecutor()));
        File file = ContentFiles.resolveFile(root, part);
        // Seeds the local file with the first 20000 bytes, as if an earlier attempt had stopped
        // there.
        Files.write(file.toPath(), Arrays.copyOf(data, 20000));
        final List<Long> progress = new ArrayList<>();
        final List<File> recordedEarly = new ArrayList<>();
        Engine engine = new Engine();
        PartDownloadOperation download = new PartDownloadOperation(engine,
                (operation, messagePart, offset, length) -> {
                    progress.add(offset);
                    // Collects the cached file only while offset is below length, so a non-empty
                    // list means the part pointed at its file before the last byte arrived.
                    if (offset < length && part.getCachedFile() != null) recordedEarly.add(part.getCachedFile());
                },
                new PartDownloadOperation.DownloadParams(null, root, Messaging.login("vera"), http, message, 0, 1), part);

        download.start();
        // The assertions come after flush so that they see the finished transfer.
        engine.flush();

        assertTrue(download.isSuccess());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertTrue(part.isTransferComplete());
        assertEquals(file, part.getCachedFile());
        // A first offset above 20000 shows the bytes already on disk were not fetched again.
        assertTrue(progress.get(0) > 20000);
        assertEquals(100000L, (long) progress.get(progress.size() - 1));
        assertTrue(recordedEarly.isEmpty());
    }
}
