/*
 * Shows one post with its comments and lets the user add comments with @-tags. onCreate shows a
 * stored copy of the post from Realm if there is one, then fetchComments asks the server for the
 * post with its user, likes, comments and event and writes it to Realm. initPollPost then either
 * binds the comment box or hides it for poll and event posts. Sending builds a comment, resolves
 * its tags, posts it to the server and stores it in Realm at once; a successful reply triggers a
 * refetch and updates any stored profile post. Bus events are received between onCreate and
 * onDestroy.
 */
package com.tellatro.under30.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.adapter.CommentsAdapter;
import com.tellatro.under30.adapter.TagAdapter;
import com.tellatro.under30.data.ApiClient;
import com.tellatro.under30.event.ReturnFeedEvent;
import com.tellatro.under30.model.Comment;
import com.tellatro.under30.model.Include;
import com.tellatro.under30.model.LBQuery;
import com.tellatro.under30.model.Like;
import com.tellatro.under30.model.Post;
import com.tellatro.under30.model.ProfilePost;
import com.tellatro.under30.model.Scope;
import com.tellatro.under30.model.Tag;
import com.tellatro.under30.model.Where;
import com.tellatro.under30.utils.Utils;
import com.tellatro.under30.utils.realm.RealmUtils;
import com.tellatro.under30.view.DelayAutoCompleteTextView;
import com.tellatro.under30.view.PollResponseView;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PostActivity extends AppCompatActivity {

    /**
     * Intent extra keys: the post id is read in onCreate, the keyboard flag in
     * openKeyboardRequest.
     */
    public static final String BUNDLE_POST_ID = "postId";
    public static final String BUNDLE_OPEN_KEYBOARD = "openKeyboard";

    private String postId;
    /**
     * Read from the "is_push" extra; when true, both the back button and the up arrow start
     * MainActivity before this screen closes.
     */
    private boolean isPush = false;

    /**
     * Tags picked from suggestions while typing; checkForTags prunes this same list in place when
     * a comment is sent.
     */
    private RealmList<Tag> tags;

    private TextView counterTextView;
    private ApiClient client;
    private Post post;
    private Realm realm;
    private DelayAutoCompleteTextView commentEditText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CommentsAdapter adapter;
    private ProgressBar progressBar;

    /**
     * Called from initPollPost only for posts that are neither polls nor events. The send key on
     * the soft keyboard is the only way a comment is submitted.
     */
    private void bindCommentInput() {
        commentEditText.setSingleLine();
        commentEditText.setImeActionLabel("Post", EditorInfo.IME_ACTION_SEND);
        commentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // Over-long text gets an error and is not sent. Accepted text loses trailing
                    // whitespace before sending, so "hi  " is sent as "hi", and the box is then
                    // cleared.
                    if (commentEditText.getText().toString().length() > ForbesApplication.MAX_COMMENT_LENGTH) {
                        commentEditText.setError("You have exceeded the maximum character count of 600");
                    } else {
                        CreateCommentEvent createCommentEvent = new CreateCommentEvent();
                        createCommentEvent.content = commentEditText.getText().toString().replaceAll( "\\s+$", "" );
                        sendComment(createCommentEvent);
                        commentEditText.setText("");
                        commentEditText.clearFocus();
                        ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Submit Comment ", "Keyboard", "Send/Return"));
                        handled = true;
                    }
                }
                // Returning false leaves other actions, and rejected text, to the editor's default
                // handling.
                return handled;
            }
        });
        // The keyboard is opened only after the input is bound, and only when the intent asked for
        // it.
        openKeyboardRequest();
    }

    /**
     * Example: content "Hi Ann and Ann" with one stored tag "Ann" gives two tags, with start
     * indexes 3 and 11. A tag whose text no longer appears in the content, such as one deleted
     * after it was picked, is first removed from tags.
     */
    private RealmList<Tag> checkForTags(String contentString) {
        Iterator<Tag> iterator = tags.iterator();
        while (iterator.hasNext()) {
            if (!contentString.contains(iterator.next().getText().toString())) {
                iterator.remove();
            }
        }
        // The set removes repeats, so a name picked twice is searched only once; each place it
        // occurs still becomes its own tag.
        HashSet<String> textTags = new HashSet<>();
        for (Tag tag : tags) {
            textTags.add(tag.getText());
        }
        RealmList<Tag> finalTags = new RealmList<>();
        //now lets loop through all of the tags to find the indexes and create the final tags
        for (String tag : textTags) {
            int index = 0;
            while (index != -1) {

                index = contentString.indexOf(tag, index);

                if (index != -1) {
                    // The lookup ignores case and returns the first match. setStartIndex changes
                    // that stored tag, so each occurrence is copied into the result to keep its
                    // own index.
                    Tag realmTag = getTagByName(tag);
                    if (realmTag != null) {
                        realmTag.setStartIndex(index);
                        finalTags.add(new Tag(realmTag));
                    }
                    // Searching again from the end of the match keeps one occurrence from being
                    // counted twice.
                    index += tag.length();
                }
            }
        }
        return finalTags;
    }

    private Comment createComment(String comment, String userId) {
        Comment newComment = new Comment();
        newComment.setUser(client.getCurrentUser());
        newComment.setUserId(userId);
        newComment.setPostId(postId);
        newComment.setContent(comment);
        newComment.setDateCreated(new Date());
        // The id is the current time in milliseconds, which gives the unsent comment a local key
        // before the server answers.
        newComment.setId(Long.toString(new Date().getTime()));
        return newComment;
    }

    /**
     * Builds a query for a single post id that also returns its user, likes, comments and event.
     * Comments come oldest first, each with its user. fetchComments passes the query to
     * getComments.
     */
    private static LBQuery createQuery(String postId) {
        LBQuery query = new LBQuery<>();
        query.where = new Where();
        query.where.id = postId;
        query.include = new Include[4];
        query.include[0] = new Include<>();
        query.include[1] = new Include<>();
        query.include[2] = new Include<>();
        query.include[3] = new Include<>();
        query.include[0].relation = "user";
        query.include[1].relation = "likes";
        query.include[2].relation = "comments";
        query.include[3].relation = "event";
        query.include[2].scope = new Scope<>();
        query.include[2].order = "dateCreated ASC";
        query.include[2].scope.include = new Include<>();
        ((Include) query.include[2].scope.include).relation = "user";
        return query;
    }

    private void fetchComments() {
        LBQuery query = createQuery(postId);
        client.getPostService().getComments(query, new Callback<List<Post>>() {
            @Override
            public void failure(RetrofitError error) {
                // On failure, only the spinner is hidden; the screen keeps whatever stored copy
                // onCreate loaded.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void success(final List<Post> posts, Response response) {
                if (adapter != null) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Only the first returned post is used. The counts are recomputed from
                            // the fetched lists. userLike is set to the first like whose userId
                            // matches the current user, ignoring case, and is left as returned
                            // when none matches.
                            if (posts != null && posts.size() > 0) {
                                posts.get(0).setCommentsCount(posts.get(0).getComments().size());
                                posts.get(0).setLikesCount(posts.get(0).getLikes().size());
                                for (Like like : posts.get(0).getLikes()) {
                                    if (like.getUserId().equalsIgnoreCase(client.getCurrentUser().getId())) {
                                        posts.get(0).setUserLike(like);
                                        break;
                                    }
                                }
                                setPost(posts.get(0));
                                RealmUtils.get().update(getPost());
                                realm.copyToRealmOrUpdate(getPost());
                                // The adapter is given the Realm-stored copy from getQuery, not
                                // the object that was fetched.
                                adapter.setPost(getQuery());
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    // Runs even when the reply held no post. post then keeps its earlier value,
                    // and if that is null the not-found dialog appears.
                    initPollPost();
                }
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private Post getQuery() {
        // A stored post with no user counts as missing, so onCreate leaves its setup to the fetch
        // reply.
        return realm.where(Post.class).equalTo("id", postId).isNotNull("user").findFirst();
    }

    private Tag getTagByName(String name) {

        for (int i = 0; i < tags.size(); i++) {
            if (name.equalsIgnoreCase(tags.get(i).getText().toString())) {
                return tags.get(i);
            }
        }
        return null;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
    }

    private void initPollPost() {
        // The dialog's button goes back through onBackPressed, so push handling still applies.
        // With post null, the next test also fails, so the comment input is still bound behind the
        // dialog.
        if (post == null) {
            Utils.showOkDialog(
                    PostActivity.this,
                    getString(R.string.post_not_found),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    }
            );
        }
        // Polls and events take no comments here. The input is hidden, and the list gets full-size
        // layout params with zero margins so it fills the freed space.
        if (post != null && (post.get_poll() != null || post.getEvent() != null)) {
            commentEditText.setVisibility(View.GONE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            params.setMargins(0, 0, 0, 0);
            recyclerView.setLayoutParams(params);
        } else {
            bindCommentInput();
        }
    }

    private void openKeyboard() {
        // Asks for the soft keyboard, shows it for the comment box, and then scrolls to the last
        // item after 400 ms.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT);
        scrollToBottom(400);
    }

    private void openKeyboardRequest() {
        Intent intent = getIntent();
        if (intent.getBooleanExtra(BUNDLE_OPEN_KEYBOARD, false)) {
            openKeyboard();
        }
    }

    /**
     * Stores the comment before the server confirms it, so post must not be null. sendComment
     * calls this right after starting the request, so the comment shows even if the request later
     * fails.
     */
    private void saveComment(Comment comment) {
        realm.beginTransaction();
        post.getComments().add(comment);
        realm.copyToRealmOrUpdate(post);
        realm.copyToRealmOrUpdate(comment);
        realm.commitTransaction();
        adapter.notifyDataSetChanged();
    }

    /**
     * The delay lets the keyboard and layout settle first. With one item or fewer nothing scrolls,
     * but focus still returns to the comment box.
     */
    private void scrollToBottom(int milis) {
        recyclerView.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (adapter.getItemCount() > 1) {
                            recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                        }
                        commentEditText.requestFocus();
                    }
                },
                milis);
    }

    private void setTokenizer(ArrayList<Tag> users) {
        TagAdapter adapter = new TagAdapter(commentEditText.getContext(), R.layout.user_badge, users);
        commentEditText.setAdapter(adapter);
        // A threshold of 1 shows suggestions after one typed character.
        commentEditText.setThreshold(1);
        commentEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Tag tag = (Tag) commentEditText.getAdapter().getItem(position);
                Tag realmTag = new Tag(tag);
                String taggedEditText = commentEditText.getText().toString();
                for (int index = 0; index < taggedEditText.length(); index++) {
                    // Example: with text "Hi @Ann", the start index becomes 3. replace removes
                    // every '@' in the text, not just this one. With no '@', the copied index and
                    // the text stay as they were. checkForTags recomputes all indexes when the
                    // comment is sent.
                    if (taggedEditText.charAt(index) == '@') {
                        realmTag.setStartIndex(index);
                        commentEditText.setText(taggedEditText.replace("@", ""));
                        break;
                    }
                }
                tags.add(realmTag);
                // setText moves the cursor back to the start, so it is put at the end again.
                commentEditText.setSelection(commentEditText.getText().length());
            }
        });
        commentEditText.setTokenizer(Utils.getTagTokenizer());
    }

    public Post getPost() {
        return post;
    }

    public void launchMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * When opened from a push, MainActivity is started before the default back behaviour closes
     * this screen.
     */
    public void onBackPressed() {
        if (isPush) {
            launchMainActivity();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_full);
        getSupportActionBar().setTitle("Post");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ForbesApplication.getBus().register(this);
        // is_push is read only when present; otherwise isPush stays false.
        if (getIntent() != null)
            if (getIntent().hasExtra("is_push"))
                isPush = getIntent().getBooleanExtra("is_push", false);

        postId = getIntent().getStringExtra(BUNDLE_POST_ID);
        realm = ForbesApplication.getRealm();
        client = ForbesApplication.getClient();
        tags = new RealmList<>();
        commentEditText = (DelayAutoCompleteTextView) findViewById(R.id.activity_post_full_input);
        counterTextView = (TextView) findViewById(R.id.activity_post_comment_counter_text);
        recyclerView = (RecyclerView) findViewById(R.id.activity_post_full);
        progressBar = (ProgressBar) findViewById(R.id.activity_post_full_progress);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new CommentsAdapter();
        recyclerView.setAdapter(adapter);
        // With no post id, nothing is fetched and the list is hidden. initPollPost never runs in
        // that case, so the comment input is not bound.
        if (!TextUtils.isEmpty(postId)) {
            post = getQuery();
            fetchComments();
            progressBar.setVisibility(View.VISIBLE);
            // A post not stored yet is set up, or found missing, once the fetch answers.
            if (post != null) initPollPost();
        } else {
            recyclerView.setVisibility(View.GONE);
        }
        setTokenizer(new ArrayList<Tag>());

        commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollToBottom(400);
                }
            }
        });

        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The colour changes only when the length is exactly MAX_COMMENT_LENGTH + 1 (red)
                // or exactly MAX_COMMENT_LENGTH (gray). This follows typing one character at a
                // time, but a paste that jumps past both values leaves the colour as it was.
                counterTextView.setText(String.valueOf(s.length()));

                if (s.length() == ForbesApplication.MAX_COMMENT_LENGTH + 1) {
                    counterTextView.setTextColor(Color.RED);
                }

                if (s.length() == ForbesApplication.MAX_COMMENT_LENGTH) {
                    counterTextView.setTextColor(Color.GRAY);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate; without it the bus would keep delivering
        // events to a destroyed activity.
        ForbesApplication.getBus().unregister(this);
    }

    @Subscribe
    public void onEvent(PostActivity.WriteComment event) {
        // Any WriteComment posted on the bus opens the keyboard on this screen.
        openKeyboard();
    }

    public static class WriteComment {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                if (PostActivity.this.isPush) {
                    launchMainActivity();
                }
                finish();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Subscribe
    public void onEvent(ReturnFeedEvent event) {
        // Without a post id, this closes the screen through the base back behaviour, which skips
        // the push handling in onBackPressed. If that throws IllegalStateException, finish is used
        // instead.
        if (!event.hasPostId()) {
            try {
                super.onBackPressed();
            }
            catch (IllegalStateException illegalStateException){
                finish();
            }
        }
    }

    @Subscribe
    public void onEvent(PollResponseView.RefreshPoll event) {
        // Re-reads the post from Realm after a poll answer. When the post is not stored, post
        // becomes null and the adapter keeps its current data.
        post = getQuery();
        if (post != null) {
            adapter.setPost(post);
            adapter.notifyDataSetChanged();
        }
    }

    public void openEventActivity() {
        Intent intent = new Intent(commentEditText.getContext(), EventActivity.class);
        // Needs post and its event to be non-null.
        intent.putExtra(EventActivity.BUNDLE_EVENT_ID, post.getEvent().getId());
        commentEditText.getContext().startActivity(intent);
    }

    /**
     * Carries the comment text to sendComment; it is passed directly and not posted on the bus.
     */
    private class CreateCommentEvent {
        String content;
    }

    public void sendComment(CreateCommentEvent commentEvent) {
        String userId = client.getCurrentUser().getId();
        final Comment comment = createComment(commentEvent.content, userId);
        // checkForTags also prunes the tags field, so tags that were picked but later deleted from
        // the text are dropped.
        comment.set_tags(checkForTags(commentEvent.content));
        client.getPostService().createComment(postId, comment, new Callback<Comment>() {

            @Override
            public void failure(RetrofitError error) {
                // Only HTTP and NETWORK errors show a toast; other kinds fail silently. The local
                // copy stored by saveComment stays in both cases.
                switch (error.getKind()) {
                    case HTTP:
                        Toast.makeText(PostActivity.this.getBaseContext(), R.string.network_error_try_again, Toast.LENGTH_SHORT).show();
                        break;
                    case NETWORK:
                        Toast.makeText(PostActivity.this.getBaseContext(), R.string.network_error_server, Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void success(Comment comment, Response response) {
                // The comment parameter here is the server's reply and hides the local one. The
                // refetch brings the stored post up to date with the server's list.
                fetchComments();
                updateProfilePosts(comment);
            }
        });
        // Runs as soon as the request is queued, not when it answers.
        saveComment(comment);
        hideKeyboard();
    }

    public void setPost(Post post) {
        this.post = post;
    }

    public void updateProfilePosts(Comment comment) {

        //adds the comment to the stored profile post, if there is one
        ProfilePost profilePost = realm.where(ProfilePost.class).equalTo("id", postId).findFirst();
        // Applies only when a ProfilePost with the same id is stored. Its count is taken from
        // post's comment list, which saveComment has already extended, not from the profile post's
        // own list.
        if (profilePost != null) {
            ForbesApplication.getRealm().beginTransaction();
            profilePost.getComments().add(comment);

            profilePost.setCommentsCount(post.getComments().size());

            ForbesApplication.getRealm().commitTransaction();
        }
    }
}
