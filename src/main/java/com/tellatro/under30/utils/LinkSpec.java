/*
 * Record built by ForbesLinkify.gatherLinks, with no setters; start and end are the matcher's
 * bounds, and end is exclusive. Only getUrl is public, and the range getters are package-private.
 */
package com.tellatro.under30.utils;

/**
 * A link found in a text: its URL and the range of the text it covers.
 */
public class LinkSpec {
    private String url;
    private int start;
    private int end;

    public LinkSpec(String url, int start, int end) {
        this.url = url;
        this.start = start;
        this.end = end;
    }

    public String getUrl() {
        return url;
    }

    int getStart() {
        return start;
    }

    int getEnd() {
        return end;
    }
}
