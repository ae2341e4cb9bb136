/*
 * An in-app browser built on ForbesWebView. onCreate turns on JavaScript and zoom, keeps every
 * link inside the view, and uses a chrome client that drives the progress bar, the action bar
 * title and subtitle, and the visibility of the share-post item. It then loads the URL passed as
 * an extra. When the "authenticate" extra is present, it reads the member email, the user's name
 * and id, and the first stored AuthToken. After each page that shares scheme, host and port with
 * the starting URL finishes loading, it exposes these to the page as the JavaScript globals
 * currentUser and accessToken. Long-press actions are registered into the web view by ID. The
 * options menu offers posting, copying the link, opening in an outside browser, and sharing.
 */
package com.tellatro.under30.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.media.ImageTasks;
import com.tellatro.under30.model.AuthToken;
import com.tellatro.under30.utils.NetworkUtil;
import com.tellatro.under30.utils.Utils;

import org.json.JSONObject;

import io.realm.Realm;

public class ForbesBrowser extends AppCompatActivity {

    /**
     * Shown while a page loads and hidden when progress reaches 100.
     */
    private ProgressBar progressBar;

    private ForbesWebView webView;

    public static final String INTENT_AUTHENTICATE = "authenticate";
    public static final String INTENT_URL_STRING = "URI";

    private String email;
    private String fullName;
    private String userId;
    private String tokenId;

    private MenuItem sharePost;

    /**
     * Set from whether the extra exists; the extra's value is never read.
     */
    private boolean shouldAuthenticate = false;

    /**
     * The starting URL's origin; it stays null when not authenticating or when no URL was given,
     * and isAuthenticatePage then returns false.
     */
    private Uri authenticateUri;

    /**
     * Fills ForbesWebView's action table under its ID constants. The long-press menu finds each
     * handler by menu item ID, so an ID with nothing registered here does nothing when tapped.
     */
    private void addContextActions() {
        final Activity activity = this;
        webView.addAction(ForbesWebView.ID_SAVEIMAGE, new ForbesWebView.BrowserAction() {
            @Override
            public void act(final String url, String title) {
                if (ensureNetwork()) {
                    // The file name is everything after the last '/'; for example, "a/b/pic.png"
                    // gives "pic.png". With no '/', lastIndexOf returns -1 and the whole URL is
                    // used.
                    String imageName = url.substring(url.lastIndexOf('/') + 1, url.length());

                    ImageTasks.OnComplete onComplete =
                            new ImageTasks.OnComplete() {
                                @Override
                                public void onComplete(final Object object) {
                                    // The completion may arrive off the UI thread, so the toast is
                                    // posted through runOnUiThread. A non-null result counts as a
                                    // successful download.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(webView.getContext(),
                                                    object != null ? "Image downloaded" : "Image not downloaded",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            };

                    ImageTasks.downloadImageTask().setOnComplete(onComplete).execute(url,
                            imageName);
                }
            }
        });

        webView.addAction(ForbesWebView.ID_SHARELINK_POST, new ForbesWebView.BrowserAction() {
            @Override
            public void act(final String url, String title) {
                createPostActivity(url);
            }
        });

        webView.addAction(ForbesWebView.ID_VIEWIMAGE, new ForbesWebView.BrowserAction() {
            @Override
            public void act(final String url, String title) {
                if (ensureNetwork()) {
                    webView.loadUrl(url);
                }
            }
        });

        webView.addAction(ForbesWebView.ID_SHARELINK_PUBLIC, new ForbesWebView.BrowserAction() {
            @Override
            public void act(final String url, String title) {
                publicShare(url, title);
            }
        });
    }

    private void changeProgressColor() {
        int progressColor = getResources().getColor(R.color.app_primary_gold);
        PorterDuff.Mode filter = PorterDuff.Mode.SRC_ATOP;
        // mutate() gives this bar its own drawable state, so the gold filter does not tint other
        // views that share the same drawable.
        progressBar.getProgressDrawable().mutate().setColorFilter(progressColor, filter);
    }

    /**
     * Called on every progress change. The share-post item is hidden only on the privacy policy
     * and terms pages; a null URL shows it.
     */
    private void checkHideSharePost() {
        if (getUrl() != null &&
                (getUrl().equals(getResources().getString(R.string.privacy_policy_link)) ||
                getUrl().equals(getResources().getString(R.string.terms_and_conditions_link)))) {
            toggleSharePostVisibility(false);
        } else {
            toggleSharePostVisibility(true);
        }
    }

    private void copyLink() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Link", getUrl()));
        Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    /**
     * checkImage decides asynchronously whether the URL is an image. True sends it to
     * CreatePostActivity as SHARE_IMAGE_URL, anything else as SHARE_LINK_POST_URL; either way the
     * same URL is passed.
     */
    private void createPostActivity(final String url) {
        if (ensureNetwork()) {
            final Activity activity = this;
            ImageTasks.OnComplete onComplete = new ImageTasks.OnComplete() {
                @Override
                public void onComplete(Object object) {
                    Boolean isImage = (Boolean) object;
                    Intent intent = new Intent(activity, CreatePostActivity.class);
                    intent.putExtra(isImage ? CreatePostActivity.SHARE_IMAGE_URL : CreatePostActivity.SHARE_LINK_POST_URL, url);
                    startActivity(intent);
                }
            };

            ImageTasks.checkImage().setOnComplete(onComplete).execute(url);
        }
    }

    /**
     * When there is no connection, shows a dialog and returns false, and callers skip their
     * network work.
     */
    private boolean ensureNetwork() {
        if (NetworkUtil.getConnectivityStatus(this) == NetworkUtil.TYPE_NOT_CONNECTED) {
            Utils.showOkDialog(this, "Could not connect to the network.");
            return false;
        } else {
            return true;
        }
    }

    private void openInBrowser() {
        Uri webpage = Uri.parse(getUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

        // Lets the browser reuse one window for links opened from this app
        intent.putExtra("com.android.browser.application_id", getPackageName());

        startActivity(intent);
    }

    /**
     * Adds no authenticate extra, so pages opened this way never receive the injected user data.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(context, ForbesBrowser.class);
        intent.putExtra(INTENT_URL_STRING, url);
        context.startActivity(intent);
    }

    /**
     * Runs once, in onCreate, so the injected values are the ones current when the screen opened.
     * The email falls back to "" if none is stored, and the token is the first AuthToken in the
     * default Realm.
     */
    private void prepareAuthenticateData(boolean shouldAuthenticate) {
        if (shouldAuthenticate) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            email = prefs.getString("memberEmail", "");

            fullName = ForbesApplication.getClient().getCurrentUser().getFullName();

            userId = ForbesApplication.getClient().getCurrentUser().getId();

            AuthToken token = Realm.getDefaultInstance().where(AuthToken.class).findFirst();

            tokenId = token.getId();

        }
    }

    private void publicShare(String url, String title) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    /**
     * sharePost is null until onCreateOptionsMenu runs, so progress changes before then do nothing
     * here. setVisible is called only when the state actually changes.
     */
    private void toggleSharePostVisibility(boolean visible) {
        if (sharePost != null && sharePost.isVisible() != visible) {
            sharePost.setVisible(visible);
        }
    }

    /**
     * Runs after finish() on both the back and up paths. When the intent carries "FROM", it starts
     * LoginActivity as a new task that clears the old one.
     */
    public void checkNavigateToLogin() {
        if (getIntent().hasExtra("FROM")) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public String getWebTitle() { return webView.getTitle(); }

    // Quotes a value as a JavaScript string literal
    private static String toJsString(String value) {
        // String.valueOf turns a null into the text "null". JSONObject.quote wraps the result in
        // double quotes and escapes quotes, backslashes and control characters, so a value cannot
        // end the literal early.
        return JSONObject.quote(String.valueOf(value));
    }

    // Whether a page has the same scheme, host and port as the page this browser was opened with
    private boolean isAuthenticatePage(String url) {
        // Scheme and host are compared ignoring case, the port exactly, and path and query not at
        // all. getPort gives -1 when no port is written, so a URL with an explicit ":443" does not
        // match one that omits it.
        if (authenticateUri == null || url == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        String scheme = authenticateUri.getScheme();
        String host = authenticateUri.getHost();
        return scheme != null && scheme.equalsIgnoreCase(page.getScheme())
                && host != null && host.equalsIgnoreCase(page.getHost())
                && authenticateUri.getPort() == page.getPort();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser);

        webView = (ForbesWebView) findViewById(R.id.activity_browser_webview);

        progressBar = (ProgressBar) findViewById(R.id.activity_browser_progress_bar);

        // Without this client, the system could hand clicked links to another app instead of
        // loading them here.
        webView.setWebViewClient(new ForbesWebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Each progress step rechecks share-post visibility and refreshes the title and
                // subtitle from the current page. The bar is shown again on every step and hidden
                // only at 100.
                super.onProgressChanged(view, progress);
                checkHideSharePost();
                progressBar.setProgress(progress);
                progressBar.setVisibility(View.VISIBLE);
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setTitle(getWebTitle());
                    getSupportActionBar().setSubtitle(getUrl());
                }
            }
        });

        String url = getIntent().getStringExtra(INTENT_URL_STRING);

        shouldAuthenticate = getIntent().hasExtra(INTENT_AUTHENTICATE);

        // Only the authenticate path records an origin; plain browsing leaves authenticateUri
        // null.
        if (shouldAuthenticate && url != null) {
            authenticateUri = Uri.parse(url);
        }

        // Fills the fields that ForbesWebClient.onPageFinished writes into matching pages.
        prepareAuthenticateData(shouldAuthenticate);

        // Without a URL there is nothing to show, so an error dialog is raised and the activity
        // finishes.
        if (url != null) {
            webView.loadUrl(url);
        } else {
            Utils.showOkDialog(this, "An error has occurred displaying this page.");
            finish();
        }

        // Makes a long press call ForbesWebView.onCreateContextMenu, which builds the menu whose
        // items call the actions added below.
        registerForContextMenu(webView);

        changeProgressColor();

        addContextActions();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_browser, menu);
        // Keeps the item so toggleSharePostVisibility can show or hide it later.
        sharePost = menu.findItem(R.id.activity_browser_share_post);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the web view's history first, and closes the screen only when no
        // earlier page is left.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                        checkNavigateToLogin();
                    }
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isActionHandled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                checkNavigateToLogin();
                break;
            case R.id.activity_browser_share_post:
                createPostActivity(getUrl());
                break;
            case R.id.activity_browser_copy_link:
                copyLink();
                break;
            case R.id.activity_browser_open_browser:
                openInBrowser();
                break;
            case R.id.activity_browser_share_to:
                // The subject is the activity's title, not the page title that the long-press
                // share uses.
                publicShare(getUrl(), (String) getTitle());
                break;
            default:
                isActionHandled = super.onOptionsItemSelected(item);
        }

        return isActionHandled;
    }

    public class ForbesWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in this view and returning true keeps all navigation inside the
            // in-app browser.
            view.loadUrl(url);

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Runs after every finished page whose origin matches, including pages reached again
            // by going back. It defines currentUser as an object with email, fullName and id, and
            // accessToken as a string, each quoted by toJsString.
            if (shouldAuthenticate && isAuthenticatePage(url)) {
                view.loadUrl("javascript:var currentUser = {\"email\":" + toJsString(email) + ",\"fullName" +
                        "\":" +
                        toJsString(fullName) + ",\"id\":" + toJsString(userId) +
                        "};var accessToken = " + toJsString(tokenId) + ";");
            }
        }
    }
}
