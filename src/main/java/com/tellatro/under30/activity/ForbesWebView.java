/*
 * A WebView that builds its own long-press menu from the kind of element under the touch. Images
 * get Save Image, View Image and Share to; links get Share via Post and Share to; any other
 * element gets no items. Choosing an item looks up the BrowserAction registered with addAction
 * under that item's ID and calls it with the element's URL and the page title. ForbesBrowser does
 * the registering, so the menu does nothing useful until it has.
 */
package com.tellatro.under30.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.webkit.WebView;

import java.util.HashMap;

public class ForbesWebView extends WebView {
    class ContextMenuCreator {

        public ContextMenuCreator() {
        }

        /**
         * Both item sets share one listener, which tells actions apart only by item ID.
         */
        public void show(ContextMenu menu, final HitTestResult result) {

            MenuItem.OnMenuItemClickListener menuItemClickListener =
                    new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            final String pageTitle = getTitle();
                            // For both image and link hits, getExtra holds the target URL,
                            // which actions receive as url.
                            final String url = result.getExtra();

                            boolean actionHandled = false;

                            // An ID with no registered action returns false, leaving the system
                            // free to handle the item.
                            BrowserAction action = actions.get(item.getItemId());

                            if (action != null) {
                                actionHandled = true;
                                action.act(url, pageTitle);
                            }
                            return actionHandled;
                        }
                    };
            // An image inside a link counts as an image here, so it gets the image items and no
            // Share via Post.
            if (result.getType() == HitTestResult.IMAGE_TYPE ||
                    result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                menu.setHeaderTitle(result.getExtra());
                MenuItem download = menu.add(0, ID_SAVEIMAGE, 0, "Save Image");
                download.setOnMenuItemClickListener(menuItemClickListener);
                MenuItem viewImage = menu.add(0, ID_VIEWIMAGE, 0, "View Image");
                viewImage.setOnMenuItemClickListener(menuItemClickListener);
                MenuItem share = menu.add(0, ID_SHARELINK_PUBLIC, 0, "Share to...");
                share.setOnMenuItemClickListener(menuItemClickListener);
            } else if ((result.getType() == HitTestResult.SRC_ANCHOR_TYPE ||
                    result.getType() == HitTestResult.ANCHOR_TYPE)
                    ) {
                menu.setHeaderTitle(result.getExtra());
                MenuItem shareLink = menu.add(0, ID_SHARELINK_POST, 0, "Share via Post");
                shareLink.setOnMenuItemClickListener(menuItemClickListener);
                MenuItem share = menu.add(0, ID_SHARELINK_PUBLIC, 0, "Share to...");
                share.setOnMenuItemClickListener(menuItemClickListener);
            }
        }
    }

    private ContextMenuCreator contextMenuCreator = new ContextMenuCreator();

    /**
     * Used both as menu item IDs and as keys into actions, so each must stay unique and match what
     * callers pass to addAction.
     */
    public static final int ID_SAVEIMAGE = 0;
    public static final int ID_VIEWIMAGE = 1;
    public static final int ID_SHARELINK_POST = 2;
    public static final int ID_SHARELINK_PUBLIC = 3;

    /**
     * One handler per ID; registering an ID again replaces the earlier handler.
     */
    private HashMap<Integer, BrowserAction> actions =
            new HashMap<>();

    public ForbesWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForbesWebView(Context context) {
        super(context);
    }

    public void addAction(int actionId, BrowserAction action) {
        actions.put(actionId, action);
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);

        // getHitTestResult describes the element last touched, which here is the long-pressed one.
        contextMenuCreator.show(menu, getHitTestResult());
    }

    interface BrowserAction {
        void act(String url, String title);
    }
}
