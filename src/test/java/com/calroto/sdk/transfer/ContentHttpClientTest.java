package com.calroto.sdk.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calroto.Messaging;
import com.calroto.sdk.internal.db.content.ContentEntity;
import com.calroto.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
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
        new Random(7).nextBytes(data);
        File whole = folder.newFile();
        File firstPart = folder.newFile();
        Files.write(whole.toPath(), data);
        Files.write(firstPart.toPath(), Arrays.copyOf(data, 4096));
        UUID message = UUID.randomUUID();
        String url = Messaging.URL + "/content/" + message + "/0";
        ContentHttpClient http = new ContentHttpClient(RuntimeEnvironment.getApplication(), "under30-test");

        assertEquals(0L, http.queryUploadOffset(url, (long) data.length));
        http.uploadChunk(firstPart, url, 0, new ContentEntity(firstPart, 0));
        long offset = http.queryUploadOffset(url, (long) data.length);
        assertEquals(4096L, offset);
        http.uploadChunk(whole, url, offset, new ContentEntity(whole, offset));
        assertEquals(10000L, http.queryUploadOffset(url, (long) data.length));

        String download = Messaging.login("uma").requestDownloadUrl(message, 0, 1).url;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        StreamUtils.copy(http.openRangeStream(download, data.length, 0), received);
        assertArrayEquals(data, received.toByteArray());
    }
}
