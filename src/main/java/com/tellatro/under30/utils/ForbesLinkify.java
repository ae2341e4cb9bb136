/*
 * Finds web URLs in a Spannable with Patterns.WEB_URL, turns each into a full URL, and marks the
 * text with InternalURLSpan wrappers. addLinks drives the flow: it checks the mask, collects
 * LinkSpecs through gatherLinks (which filters matches and builds URLs through makeUrl), and then
 * sets one span per LinkSpec. Spans already in the text are left in place.
 */
package com.tellatro.under30.utils;

import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;

import com.tellatro.under30.view.InternalURLSpan;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Like Linkify, but the links it adds are InternalURLSpans, which open in the in-app browser.
 */
public class ForbesLinkify {

    /**
     * Rejects a match right after an '@', which is the domain of an e-mail address.
     */
    public static final Linkify.MatchFilter sUrlMatchFilter = new Linkify.MatchFilter() {
        @Override
        public boolean acceptMatch(CharSequence s, int start, int end) {
            // start == 0 is tested first, so charAt(start - 1) never reads index -1.
            return start == 0 || s.charAt(start - 1) != '@';
        }
    };

    /**
     * Only Linkify.WEB_URLS is read from mask. Returns whether any link was added.
     */
    public static boolean addLinks(Spannable text, int mask) {
        if ((mask & Linkify.WEB_URLS) == 0) {
            return false;
        }
        ArrayList<LinkSpec> links = new ArrayList<>();
        gatherLinks(links, text, Patterns.WEB_URL, new String[]{"http://", "https://", "rtsp://"},
                sUrlMatchFilter, null);

        for (LinkSpec link : links) {
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the link outside it.
            text.setSpan(new InternalURLSpan(new URLSpan(link.getUrl())), link.getStart(), link.getEnd(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return !links.isEmpty();
    }

    /**
     * Adds a LinkSpec for every match of pattern that matchFilter (when given) accepts. The URL is
     * the match after transformFilter (when given), with a known scheme lower-cased, or with
     * schemes[0] put in front when it has none of them.
     */
    public static void gatherLinks(ArrayList<LinkSpec> links, Spannable s, Pattern pattern,
                                   String[] schemes, Linkify.MatchFilter matchFilter,
                                   Linkify.TransformFilter transformFilter) {
        Matcher m = pattern.matcher(s);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            // Matches are added in the order find returns them, which is text order.
            if (matchFilter == null || matchFilter.acceptMatch(s, start, end)) {
                String url = m.group(0);
                if (transformFilter != null) {
                    url = transformFilter.transformUrl(m, url);
                }
                links.add(new LinkSpec(makeUrl(url, schemes), start, end));
            }
        }
    }

    private static String makeUrl(String url, String[] schemes) {
        for (String scheme : schemes) {
            if (url.regionMatches(true, 0, scheme, 0, scheme.length())) {
                return scheme.toLowerCase(Locale.US) + url.substring(scheme.length());
            }
        }
        // schemes must hold at least one entry, or this line throws
        // ArrayIndexOutOfBoundsException.
        return schemes[0] + url;
    }
}
