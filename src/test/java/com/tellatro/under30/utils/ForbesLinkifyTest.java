/*
 * Checks link handling in text. `Utils.addCustomSpans` turns a web address into an
 * InternalURLSpan, adds an http scheme to it, and routes its click to the in-app browser, while
 * leaving a mail address as plain text. `ForbesLinkify.gatherLinks` chooses the scheme prefix for
 * each matched URL.
 */
package com.tellatro.under30.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.SpannableString;
import android.util.Patterns;
import android.widget.TextView;

import com.tellatro.under30.activity.ForbesBrowser;
import com.tellatro.under30.view.InternalURLSpan;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForbesLinkifyTest {

    @Test
    public void postLinksOpenInTheAppBrowserAndMailDomainsStayText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(activity);
        text.setText("Read www.forbes.com/under30 or write to jo@mail.com");

        Utils.addCustomSpans(text);

        Spanned shown = (Spanned) text.getText();
        InternalURLSpan[] links = shown.getSpans(0, shown.length(), InternalURLSpan.class);
        assertEquals(1, links.length);
        assertEquals("www.forbes.com/under30",
                shown.subSequence(shown.getSpanStart(links[0]), shown.getSpanEnd(links[0])).toString());
        assertEquals("http://www.forbes.com/under30", links[0].getURL());

        // Clicking the span must start ForbesBrowser with the full URL in the "URI" extra.
        links[0].onClick(text);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForbesBrowser.class.getName(), started.getComponent().getClassName());
        assertEquals("http://www.forbes.com/under30", started.getStringExtra("URI"));
    }

    @Test
    public void gatherLinksKeepsAGivenSchemeInLowerCase() {
        ArrayList<LinkSpec> links = new ArrayList<>();
        ForbesLinkify.gatherLinks(links, new SpannableString("see HTTPS://forbes.com/a and forbes.com/b"),
                Patterns.WEB_URL, new String[]{"http://", "https://"}, ForbesLinkify.sUrlMatchFilter, null);

        assertEquals(2, links.size());
        assertEquals("https://forbes.com/a", links.get(0).getUrl());
        assertEquals("http://forbes.com/b", links.get(1).getUrl());
    }
}
