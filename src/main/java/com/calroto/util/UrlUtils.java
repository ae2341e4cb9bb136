package com.calroto.util;

import java.net.MalformedURLException;
import java.net.URL;

public final class UrlUtils {

    /**
     * Turns a malformed URL into an unchecked exception, so callers need no checked handling.
     */
    public static URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Bad url " + url);
        }
    }

    public static URL resolve(URL base, String path) {
        String property = base.toString();
        try {
            boolean endWith = property.endsWith("/");
            boolean startWith = path.startsWith("/");
            String suffix;
            if (endWith) {
                suffix = "";
            } else {
                suffix = "/";
            }
            String baseUrl;
            if (startWith) {
                baseUrl = path.substring(1);
            } else {
                baseUrl = path;
            }
            return new URL(property + suffix + baseUrl);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Bad url " + base + "/" + path);
        }
    }
}
