// Stand-in for cloudinary-android's uploader strategy (com.cloudinary.android), which Cloudinary's
// core finds by this name; cloudinary-android itself is served only with androidx. It posts the
// signed upload parameters and the file as multipart/form-data over HttpURLConnection, which works
// on Android (the core's Apache HttpClient modules clash with Android's own org.apache.http).
package com.cloudinary.android;

import com.cloudinary.ProgressCallback;
import com.cloudinary.Util;
import com.cloudinary.strategies.AbstractUploaderStrategy;
import com.cloudinary.utils.ObjectUtils;
import com.cloudinary.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

public class UploaderStrategy extends AbstractUploaderStrategy {

    @Override
    @SuppressWarnings("rawtypes")
    public Map callApi(String action, Map<String, Object> params, Map options, Object file,
                       ProgressCallback progressCallback) throws IOException {
        boolean returnError = ObjectUtils.asBoolean(options.get("return_error"), false);
        if (requiresSigning(action, options)) {
            uploader.signRequestParams(params, options);
        } else {
            Util.clearEmpty(params);
        }

        String boundary = "cloudinary" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // Each value is sent with toString(), so a Collection goes as one field;
        // cloudinary-android sends each element as its own key[] field.
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (StringUtils.isNotBlank(param.getValue().toString())) {
                writeField(out, boundary, param.getKey(), param.getValue().toString());
            }
        }
        // The app uploads a File or a stream, which is read to its end and closed.
        if (file instanceof File) {
            // The whole file is read into memory before sending; cloudinary-android streams it.
            writeFile(out, boundary, ((File) file).getName(), Files.readAllBytes(((File) file).toPath()));
        } else if (file instanceof InputStream) {
            try (InputStream in = (InputStream) file) {
                writeFile(out, boundary, "file", in.readAllBytes());
            }
        } else if (file != null) {
            throw new IOException("Unrecognized file parameter " + file);
        }
        out.writeBytes("--" + boundary + "--\r\n");

        HttpURLConnection connection = (HttpURLConnection) new URL(buildUploadUrl(action, options)).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("User-Agent", cloudinary().getUserAgent());
            connection.setFixedLengthStreamingMode(body.size());
            connection.getOutputStream().write(body.toByteArray());
            int code = connection.getResponseCode();
            InputStream response = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return processResponse(returnError, code, response == null ? "" : StringUtils.read(response));
        } finally {
            connection.disconnect();
        }
    }

    private static void writeField(DataOutputStream out, String boundary, String name, String value) throws IOException {
        out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
        out.write(value.getBytes(StandardCharsets.UTF_8));
        out.writeBytes("\r\n");
    }

    private static void writeFile(DataOutputStream out, String boundary, String filename, byte[] data) throws IOException {
        out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"");
        out.write(filename.getBytes(StandardCharsets.UTF_8));
        out.writeBytes("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        out.write(data);
        out.writeBytes("\r\n");
    }
}
