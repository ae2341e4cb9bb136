/*
 * Builds URLs from strings, turning MalformedURLException into an unchecked IllegalStateException,
 * and joins a base URL with a path.
 */
package com.calroto.util;

import java.net.MalformedURLException;
import java.net.URL;

public final class UrlUtils {

    public static URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Bad url " + url);
        }
    }

    public static URL resolve(URL base, String path) {
        String baseUrl = base.toString();
        try {
            // Puts one slash at the join: base .../a with path /b gets suffix "/" and loses the
            // leading slash, giving .../a/b, while base .../a/ with path b adds nothing.
            boolean endWith = baseUrl.endsWith("/");
            boolean startWith = path.startsWith("/");
            String suffix;
            if (endWith) {
                suffix = "";
            } else {
                suffix = "/";
            }
            String relativePath;
            if (startWith) {
                relativePath = path.substring(1);
            } else {
                relativePath = path;
            }
            return new URL(baseUrl + suffix + relativePath);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Bad url " + base + "/" + path);
        }
    }
}
