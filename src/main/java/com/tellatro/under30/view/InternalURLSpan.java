/*
 * Clickable span that wraps a URLSpan and opens its URL inside the app, in the ForbesBrowser
 * activity, passing the URL as the "URI" extra.
 */
package com.tellatro.under30.view;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.tellatro.under30.activity.ForbesBrowser;
import com.tellatro.under30.utils.NetworkUtil;
import com.tellatro.under30.utils.Utils;

public class InternalURLSpan extends ClickableSpan
{
    private URLSpan urlSpan;

    public InternalURLSpan(URLSpan span)
    {
        this.urlSpan = span;
    }

    public String getURL()
    {
        return urlSpan.getURL();
    }

    // Opens the link in the in-app browser, or shows a dialog when offline
    @Override
    public void onClick(View v)
    {
        Context ctx = v.getContext();

        // Only the not-connected status stops the click; any connection type lets the link open.
        if (NetworkUtil.getConnectivityStatus(ctx) == (NetworkUtil.TYPE_NOT_CONNECTED))
        {
            Utils.showOkDialog(ctx, "Could not connect to the internet.");
            return;
        }

        Intent intent = new Intent(ctx, ForbesBrowser.class);

        // The URL is read from the wrapped span at click time, the same value getURL returns.
        intent.putExtra("URI", urlSpan.getURL());
        ctx.startActivity(intent);

    }

}
