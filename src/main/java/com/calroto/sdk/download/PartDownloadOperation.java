/*
 * Downloads one message part into a local file and records that file on the part. The work runs
 * inside FileUtils.runOnFile on the resolved file. A file already as long as the part finishes at
 * once. Otherwise a missing or expired download URL is refreshed through the sync client and saved
 * on the part, and the bytes then come either from the external content client, awaited on a latch
 * and copied in, or from a ranged stream appended to the file. Progress goes to the operation's
 * ProgressCallback.
 */
package com.calroto.sdk.download;

import com.calroto.engine.core.Engine;
import com.calroto.sdk.internal.io.stream.ProgressOutputStream;
import com.calroto.sdk.internal.model.Message;
import com.calroto.sdk.internal.model.ModelEvent;
import com.calroto.sdk.internal.model.Transactions;
import com.calroto.sdk.messaging.sync.MessagePart;
import com.calroto.sdk.transfer.ContentFiles;
import com.calroto.sdk.transfer.ContentHttpClient;
import com.calroto.sdk.transfer.DownloadController;
import com.calroto.sdk.json.FileUtils;
import com.calroto.sdk.json.SdkLog;
import com.calroto.transport.protocol.content.DownloadUrl;
import com.calroto.model.SyncClient;
import com.calroto.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

/**
 * Extends the raw AbstractPartOperation type, so execute receives and returns Object, and its
 * argument must be a DownloadParams.
 */
public class PartDownloadOperation extends AbstractPartOperation {
    static final SdkLog.Logger LOG = SdkLog.getLogger(PartDownloadOperation.class);

    public PartDownloadOperation(Engine engine, ProgressCallback callback, DownloadParams args, MessagePart part) {
        super(engine, callback, args, part);
    }

    /**
     * Inputs for one part download: the target file, the two clients, and the uuid, part index and
     * part count that are sent when a download URL is requested. The message may be null, and then
     * no database is passed to Transactions.
     */
    public static class DownloadParams {
        private final Message message;
        private final File file;
        private final SyncClient client;
        private final ContentHttpClient contentClient;
        private final UUID uuid;
        private final int partIndex;
        private final int partCount;

        public DownloadParams(Message message, File file, SyncClient client, ContentHttpClient contentClient, UUID uuid, int partIndex, int partCount) {
            this.message = message;
            this.file = file;
            this.client = client;
            this.contentClient = contentClient;
            this.uuid = uuid;
            this.partIndex = partIndex;
            this.partCount = partCount;
        }

        public final File getFile() {
            return file;
        }

        public final SyncClient getClient() {
            return client;
        }

        public final ContentHttpClient getContentClient() {
            return contentClient;
        }

        public final UUID getUuid() {
            return uuid;
        }

        public final int getPartIndex() {
            return partIndex;
        }

        public final int getPartCount() {
            return partCount;
        }

        public final Message getMessage() {
            return message;
        }
    }

    /**
     * Carries no data, because failure is reported through setSuccess(false) or a thrown
     * exception.
     */
    public static class DownloadResult {}

    /**
     * SneakyThrows lets execute rethrow the checked exception returned by runOnFile without
     * declaring it.
     */
    @Override
    @SneakyThrows
    protected final Object execute(Object o) {
        final DownloadParams params = (DownloadParams) o;
        final MessagePart part = getPart();
        final DownloadResult result = new DownloadResult();
        Exception ex = FileUtils.runOnFile(ContentFiles.resolveFile(params.getFile(), part), (File file) -> {
            ProgressCallback callback = getCallback();
            long size = part.getSize();
            // The length already on disk is the resume offset. If it covers the part size, for
            // example 1000 bytes on disk for a 1000-byte part, no request is made: the file is
            // cached and full progress is reported.
            long bytesPreviouslyDownloaded = file.exists() ? file.length() : 0;
            if (bytesPreviouslyDownloaded >= size) {
                cacheFile(file, params, part);
                callback.onProgress(PartDownloadOperation.this, part, size, size);
                return;
            }

            // Get or refresh the url
            if (part.getUrl() == null || part.getUrlExpiration() == null || part.getUrlExpiration().before(new Date())) {
                // A URL is requested when none is stored, when no expiration is stored, or when
                // the stored expiration is earlier than now.
                DownloadUrl downloadUrl = params.getClient().requestDownloadUrl(params.getUuid(), params.getPartIndex(), params.getPartCount());
                String url = downloadUrl.url;
                // The long literal keeps the product in long arithmetic, so a seconds value near
                // two billion does not wrap.
                Date fileDownloadExpiration = new Date(downloadUrl.expiration * 1000L); // seconds to millis
                // The new URL and expiration are written through a transaction on the part. If the
                // transaction reports false, they are set directly on the in-memory part instead,
                // so the download below still uses them.
                if (!Transactions.run(params.getMessage() == null ? null : params.getMessage().getDatabase(), part.getId(), ModelEvent.Attribute.CONTENT, (message) -> {
                    ((MessagePart) message).updateUrl(url);
                    ((MessagePart) message).updateUrlExpiration(fileDownloadExpiration);
                    return true;
                })) {
                    SdkLog.warn(LOG, "Failed to transact partSetUrlDataCacheHelper");
                    part.setUrl(url);
                    part.setUrlExpiration(fileDownloadExpiration);
                }
            }

            if (params.getContentClient().isAvailable()) {
                // External content download
                final AtomicReference<String> externalFilePath = new AtomicReference<>(null);
                // Counted down by either onFailed or onComplete, so await returns after the first
                // of them. onFailed leaves the path null.
                final CountDownLatch latch = new CountDownLatch(1);

                String path = ContentFiles.getRelativePath(part);
                // Every "//" in the relative path is removed, for example "a//b" becomes "ab". The
                // same value is later passed to deleteContent.
                String relativePath = path.replaceAll("\\/\\/", "");
                params.getContentClient().download(part.getUrl(), relativePath, size, new DownloadController.DownloadTask.DownloadListener() {
                    @Override
                    public void onFailed() {
                        latch.countDown();
                    }

                    @Override
                    public void onProgress(long size, long position) {
                        callback.onProgress(PartDownloadOperation.this, part, position, size);
                    }

                    @Override
                    public void onComplete(String filePath) {
                        externalFilePath.set(filePath);
                        latch.countDown();
                    }
                });

                // Blocks this operation's thread until the external download ends.
                latch.await();

                if (externalFilePath.get() == null) {
                    setSuccess(false);
                } else {
                    File externalFile = new File(externalFilePath.get());
                    // A missing path, or one that is a directory, fails the operation.
                    if (!externalFile.exists() || externalFile.isDirectory()) {
                        SdkLog.warn(LOG, "External Content downloaded file doesn't exist: " + externalFilePath.get());
                        setSuccess(false);
                    } else {
                        try {
                            FileUtils.copy(externalFile, file);
                            cacheFile(file, params, part);

                            // The external copy is removed only after it has been copied and
                            // cached, and deleteContent is called only when the local delete
                            // succeeded.
                            if (!externalFile.delete()) {
                                SdkLog.warn(LOG, "External Content file couldn't be deleted: " + externalFilePath.get());
                            } else {
                                params.getContentClient().deleteContent(externalFile.getAbsolutePath(), relativePath);
                            }
                        } catch (IOException e) {
                            SdkLog.error(LOG, "External Content file couldn't be copied: " + externalFilePath.get(), e);
                            setSuccess(false);
                        }
                    }
                }
            } else {
                // Direct download, resumed from the bytes already on disk
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    // The stream starts at the bytes already on disk, and the FileOutputStream
                    // opens in append mode, so resumed bytes land after them.
                    inputStream = params.getContentClient().openRangeStream(part.getUrl(), size, bytesPreviouslyDownloaded);
                    ProgressOutputStream.Listener progressCallback = (position, totalSize) -> {
                        // Once the position reaches the reported size, the file is recorded on
                        // the part before progress is reported.
                        if (position >= totalSize) {
                            cacheFile(file, params, part);
                        }
                        callback.onProgress(PartDownloadOperation.this, part, position, totalSize);
                    };
                    outputStream = new ProgressOutputStream(new FileOutputStream(file, true), size, bytesPreviouslyDownloaded, progressCallback);
                    if (bytesPreviouslyDownloaded == 0) {
                        SdkLog.debug(LOG, String.format("MessagePart %s downloading %d bytes", part.getId(), part.getSize()));
                    } else {
                        SdkLog.debug(LOG, String.format("MessagePart %s resuming download from %d of %d bytes", part.getId(), bytesPreviouslyDownloaded, part.getSize()));
                    }
                    // Copies with a 32 KiB buffer (2 × 16 × 1024 = 32768 bytes) until the input
                    // ends.
                    StreamUtils.copyWithBuffer(inputStream, outputStream, new byte[2 * 16 * 1024]);
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            }
        });
        // An Exception that runOnFile hands back is logged and rethrown, so callers see it instead
        // of the empty result.
        if (ex != null) {
            SdkLog.error(LOG, "Exception", ex);
            throw ex;
        }

        return result;
    }

    /**
     * Records the downloaded file on the part through a transaction, and sets it on the in-memory
     * part when the transaction reports false. Called when the file is already complete, after an
     * external copy, and when direct progress reaches the total size.
     */
    private void cacheFile(File file, DownloadParams params, MessagePart part) {
        if (!Transactions.run(params.getMessage() == null ? null : params.getMessage().getDatabase(), part.getId(), ModelEvent.Attribute.CONTENT, (message) -> {
            ((MessagePart) message).updateFile(file);
            return true;
        })) {
            SdkLog.warn(LOG, "Failed to transact partSetFileCacheHelper");
            part.setFile(file);
        }
    }
}
