/*
 * Sends resumable upload and ranged download requests over one shared Apache HttpClient, and hands
 * large downloads to a DownloadController when the app holds the needed permissions. Each network
 * method builds an anonymous ResultRequest or StreamRequest, whose buildRequest creates the HTTP
 * request and whose parseResponse or checkResponse turns the status code into a result or a
 * LayerException. execute and executeStream add the User-Agent header, run the request and release
 * the response body; execute always releases it, while executeStream leaves the open body stream
 * with the caller on success. The DownloadController is fixed at construction, and the download
 * methods throw when it is absent.
 */
package com.calroto.sdk.transfer;

import android.content.Context;
import android.content.pm.PackageManager;

import com.calroto.sdk.core.LayerException;
import com.calroto.sdk.internal.db.content.ContentEntity;
import com.calroto.sdk.json.SdkLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class ContentHttpClient {
    private static final SdkLog.Logger log = SdkLog.getLogger(ContentHttpClient.class);

    protected final HttpClient httpClient;
    private final DownloadController downloadController;
    private final String userAgent;
    private boolean closed = false;

    /**
     * Builds a pooled HTTP/1.1 client with 30000 ms connect and read timeouts and up to 20
     * connections per route; the thread-safe connection manager lets several threads share this
     * one client at once.
     */
    public ContentHttpClient(Context context, String userAgent) {
        this.userAgent = userAgent;
        HttpParams params = new BasicHttpParams();
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        params.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.DEFAULT_CONTENT_CHARSET);
        params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, true);
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(20));
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        httpClient = new DefaultHttpClient(manager, params);

        // A DownloadController is made only when the context is non-null and both permissions are
        // granted; otherwise the field stays null and deleteContent and download throw
        // IllegalStateException.
        DownloadController controller = null;
        if (context != null &&
            context.checkCallingOrSelfPermission("android.permission.DOWNLOAD_WITHOUT_NOTIFICATION") == PackageManager.PERMISSION_GRANTED &&
            context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            controller = new DownloadController(context);
        }
        downloadController = controller;
    }

    // Network operations

    public final long queryUploadOffset(final String uri, final Long expectedSize) throws IOException {
        return execute(new ResultRequest<Long>() {
            @Override
            public Long parseResponse(HttpResponse response) {
                int statusCode = response.getStatusLine().getStatusCode();
                switch (statusCode) {
                    // 200 or 201 means the server has the whole upload, so the full expectedSize
                    // is reported as the offset.
                    case 200:
                    case 201:
                        return expectedSize;
                    case 308: // Resumed
                        Header rangeHeader = response.getFirstHeader("Range");
                        if (rangeHeader == null) {
                            return 0L;
                        }
                        // The header's end value is the last stored byte, so the next offset is
                        // one past it: "bytes=0-999" splits into "bytes=0" and "999", giving 1000.
                        String[] rangeValues = rangeHeader.getValue().split("-");
                        long offset = Long.parseLong(rangeValues[1]) + 1;
                        return offset;
                    default:
                        throw errorFromResponse(response, statusCode);
                }
            }

            @Override
            public HttpRequestBase buildRequest() {
                HttpPut putRequest = new HttpPut(uri);
                putRequest.addHeader("Content-Range", String.format("bytes */%d", expectedSize));
                return putRequest;
            }
        });
    }

    /**
     * Returns the open body stream, which the caller must close to hand the connection back to the
     * pool.
     */
    public final InputStream openRangeStream(final String uri, final long length, final long offset) throws IOException {
        return executeStream(new StreamRequest() {
            @Override
            public void checkResponse(HttpResponse response) {
                int statusCode = response.getStatusLine().getStatusCode();
                switch (statusCode) {
                    // A 200 reply carries the body from its start, whatever offset was asked for,
                    // while 206 carries only the requested range.
                    case 200:
                    case 206:
                        return;
                    default:
                        throw errorFromResponse(response, statusCode);
                }
            }

            @Override
            public HttpRequestBase buildRequest() {
                HttpGet getRequest = new HttpGet(uri);
                // With offset 500 and length 2000 the header is "bytes=500-1999"; offset 0 sends a
                // plain GET for the whole body.
                if (offset > 0) {
                    getRequest.addHeader("Range", String.format("bytes=%d-%d", offset, length - 1));
                }
                return getRequest;
            }
        });
    }

    /**
     * The entity decides which bytes are sent; this method only labels them and maps the reply
     * status.
     */
    public final void uploadChunk(final File file, final String uri, final long offset, final ContentEntity entity) throws IOException {
        execute(new ResultRequest<Object>() {
            @Override
            public Object parseResponse(HttpResponse response) {
                int statusCode = response.getStatusLine().getStatusCode();
                switch (statusCode) {
                    case 200:
                    case 201:
                        return null;
                    default:
                        throw errorFromResponse(response, statusCode);
                }
            }

            @Override
            public HttpRequestBase buildRequest() {
                HttpPut putRequest = new HttpPut(uri);
                putRequest.setEntity(entity);

                // The range always ends at the file's last byte: offset 4096 on a 10000-byte file
                // gives "bytes 4096-9999/10000". Offset 0 sends no Content-Range.
                if (offset > 0) {
                    putRequest.addHeader("Content-Range", String.format("bytes %d-%d/%d", offset, file.length() - 1, file.length()));
                }
                return putRequest;
            }
        });
    }

    public final void deleteContent(final String url, String relativePath) {
        if(downloadController == null) {
            throw new IllegalStateException("Can not download using DownloadManager");
        }
        downloadController.deleteContent(url, relativePath);
    }


    public final void download(final String url, final String relativePath, final long expectedSize, DownloadController.DownloadTask.DownloadListener listener) {
        if(downloadController == null) {
            throw new IllegalStateException("Can not download using DownloadManager");
        }
        downloadController.download(url, relativePath, expectedSize, listener);
    }

    // Always reports DownloadManager downloads as unavailable
    public final boolean isAvailable() {
        return false;
    }

    //////////////////////////////////////////////////
    // Network operation internals
    //////////////////////////////////////////////////

    protected interface StreamRequest {
        void checkResponse(HttpResponse response);

        HttpRequestBase buildRequest();
    }

    /**
     * On success the response body stays open and its stream is returned; only when building,
     * executing or checking fails is the body released before the exception is passed on.
     */
    private InputStream executeStream(StreamRequest streamRequest) throws IOException {
        HttpRequestBase request = streamRequest.buildRequest();
        request.addHeader("User-Agent", userAgent);

        HttpResponse response = null;
        try {
            response = httpClient.execute(request);
            streamRequest.checkResponse(response);
            return response.getEntity().getContent();
        } catch (Exception e) {
            if (response != null) consumeEntity(response.getEntity());
            // LayerException from checkResponse is unchecked, so this rethrow lets it and any
            // IOException through unchanged.
            throw e;
        }
    }

    protected interface ResultRequest<T> {
        T parseResponse(HttpResponse response);

        HttpRequestBase buildRequest();
    }

    /**
     * The body is released in the finally block even on success, so parseResponse may read only
     * the status line and headers, never the content.
     */
    private <T> T execute(ResultRequest<T> request) throws IOException {
        HttpResponse response = null;
        try {
            HttpRequestBase requestBase = request.buildRequest();
            requestBase.addHeader("User-Agent", userAgent);
            response = httpClient.execute(requestBase);
            return request.parseResponse(response);
        } finally {
            if (response != null) consumeEntity(response.getEntity());
        }
    }

    /**
     * 401 and 403 map to UNAUTHORIZED and 404 to CONTENT_NOT_FOUND; every other code becomes
     * UNKNOWN with a detail such as "Server responded: Code: 500; Reason: \"Internal Server
     * Error\"".
     */
    protected static LayerException errorFromResponse(HttpResponse response, int statusCode) {
        switch (statusCode) {
            case 403:
            case 401:
                return new LayerException(LayerException.ErrorCode.UNAUTHORIZED);
            case 404:
                return new LayerException(LayerException.ErrorCode.CONTENT_NOT_FOUND);
        }
        String detail = "Server responded: ";
        StringBuilder responseString = new StringBuilder();
        StatusLine status = response.getStatusLine();
        if (status != null) {
            responseString.append("Code: ").append(status.getStatusCode());
            responseString.append("; Reason: \"").append(status.getReasonPhrase()).append("\"");
        } else {
            responseString.append("Unknown (").append(response.toString()).append(")");
        }
        detail += responseString.toString();
        return new LayerException(LayerException.ErrorCode.UNKNOWN, detail);
    }

    /**
     * Closing a streaming entity's content stream returns its connection to the pool; any error
     * here is only logged, so it never replaces the result or exception of the request being
     * cleaned up.
     */
    private static void consumeEntity(HttpEntity responseEntity) {
        try {
            if (responseEntity != null && responseEntity.isStreaming()) {
                InputStream instream = responseEntity.getContent();
                if (instream != null) instream.close();
            }
        } catch (Exception e) {
            SdkLog.error(log, "Exception", e);
        }
    }

}
