/*
 * Lets a user write a post, attach a picked photo, video or linked page, mark hashtags and
 * mentions while typing, and submit it to the post service while passing the same text to a
 * sharing fragment. Text comes from the compose box, from an ACTION_SEND intent or from the two
 * share-URL extras. Every text change re-scans for the first web URL to preview and updates the
 * hashtag-tracking counters. Picked media lands in selectedImagePath through MediaCreator
 * callbacks, while a found link goes to the PostMedia preview and clears that path. On submit,
 * createPost chooses upload-then-post, post-with-link or plain post, rebuilds tag positions
 * against the final text, stores the returned post in Realm and signals the feed over the event
 * bus.
 */
package com.tellatro.under30.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.adapter.TagAdapter;
import com.tellatro.under30.event.FragmentReselectedEvent;
import com.tellatro.under30.event.RefreshFeedEvent;
import com.tellatro.under30.fragment.SocialMediaFragment;
import com.tellatro.under30.media.ImageTasks;
import com.tellatro.under30.media.MediaCreator;
import com.tellatro.under30.model.Context;
import com.tellatro.under30.model.Media;
import com.tellatro.under30.model.Post;
import com.tellatro.under30.model.Tag;
import com.tellatro.under30.model.User;
import com.tellatro.under30.utils.ForbesLinkify;
import com.tellatro.under30.utils.LinkSpec;
import com.tellatro.under30.utils.Utils;
import com.tellatro.under30.view.DelayAutoCompleteTextView;
import com.tellatro.under30.view.PostMedia;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CreatePostActivity extends AppCompatActivity implements MediaCreator.OnMediaCreated {

    private DelayAutoCompleteTextView composeEditText;
    private ImageView previewImageView;
    private View previewImageHolder;
    private PostMedia previewPostMedia;
    private MediaCreator mediaCreator;
    private ProgressDialog progressDialog;
    /**
     * Local path of a picked photo or video to upload on submit; attachMedia sets it back to null
     * when a link preview takes over.
     */
    private String selectedImagePath;
    /**
     * Hashtags and mentions collected while typing; checkForTags prunes and re-positions them
     * against the final content before sending.
     */
    private RealmList<Tag> tags;
    /**
     * Picker option that produced the current media, derived from the request code and handed to
     * the upload task.
     */
    private MediaCreator.Option option;
    /**
     * True when the activity was opened by an ACTION_SEND share; passed to Utils.navigateToParent
     * on cancel and on success.
     */
    private boolean hasEmptyStack;
    /**
     * Kept so the failure callback can re-enable the post button that was disabled on submit.
     */
    private MenuItem postButton;
    private SocialMediaFragment socialMediaFragment;
    Spannable mspanable;
    /**
     * Watcher state: hashTagIsComing is set once a '#' is typed, mcount counts characters typed
     * after it, and beforeTextChangeLength lets afterTextChanged detect deletions.
     */
    boolean hashTagIsComing = false;
    int beforeTextChangeLength = 0;
    int mcount = 0;
    /**
     * Intent extra keys for opening the screen prefilled with a URL; the image key wins when both
     * are present.
     */
    public static final String SHARE_IMAGE_URL = "share_image_url";
    public static final String SHARE_LINK_POST_URL = "share_link_post_url";

    public boolean getHasEmptyStack() {
        return hasEmptyStack;
    }

    public void setHasEmptyStack(boolean hasEmptyStack) {
        this.hasEmptyStack = hasEmptyStack;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The sharing fragment gets the result first, so its own request codes reach it whatever
        // the picker logic below decides.
        Fragment shareFragment = getSupportFragmentManager().findFragmentById(R.id.share_buttons);
        if (shareFragment != null) {
            shareFragment.onActivityResult(requestCode, resultCode, data);
        }

        // Picker request codes are the Option ordinals, so a code matches an option only when it
        // equals that ordinal and the result is RESULT_OK; any other code is ignored here.
        for (MediaCreator.Option option : MediaCreator.Option.values()) {
            if (requestCode == option.ordinal() && resultCode == RESULT_OK) {
                mediaCreator.onActivityResult(requestCode, data);
                this.option = MediaCreator.Option.values()[requestCode];
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        socialMediaFragment = new SocialMediaFragment();
        socialMediaFragment.setContext(this);
        transaction.add(R.id.share_buttons, socialMediaFragment);
        transaction.commit();

        getSupportActionBar().setTitle(getString(R.string.activity_create_post_title));

        previewImageHolder = findViewById(R.id.activity_create_post_preview_holder);
        composeEditText = (DelayAutoCompleteTextView) findViewById(R.id.activity_create_post_compose);
        previewImageView = (ImageView) findViewById(R.id.activity_create_post_preview);
        previewPostMedia = (PostMedia) findViewById(R.id.activity_create_post_preview_link);
        composeEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // The dialog is created once and hidden straight away, so the upload callback can just
        // show it and both post callbacks can dismiss it.
        progressDialog = ProgressDialog.show(this, "Please wait...", "Uploading", true);
        progressDialog.setCancelable(false);
        progressDialog.hide();

        tags = new RealmList<>();

        mediaCreator = MediaCreator.create(this)
                .addOption(MediaCreator.Option.CAMERA)
                .addOption(MediaCreator.Option.VIDEOS)
                .addOption(MediaCreator.Option.PHOTOS);
        // Registers the media callbacks before the picker can be opened from the menu.
        defineOnMediaCreated();

        // Starts the suggestion adapter with an empty list; the tokenizer and adapter produce
        // suggestions once text is typed.
        setTokenizer(new ArrayList<Tag>());

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();


        // A plain-text share fills the compose box and previews its first link; other MIME types
        // only mark the stack as empty.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            setHasEmptyStack(true);

            if ("text/plain".equals(type)) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText != null) {
                    composeEditText.setText(sharedText);

                    String mediaUrl = getMediaUrl(sharedText);
                    attachMedia(mediaUrl);
                }
            }
        } else if (intent.hasExtra(SHARE_LINK_POST_URL) || intent.hasExtra(SHARE_IMAGE_URL)) {
            // The chosen URL becomes both the post text and the link preview.
            String sharedUrl = intent.hasExtra(SHARE_IMAGE_URL) ? intent.getStringExtra(SHARE_IMAGE_URL) : intent.getStringExtra(SHARE_LINK_POST_URL);
            composeEditText.setText(sharedUrl);
            String mediaUrl = getMediaUrl(sharedUrl);
            attachMedia(mediaUrl);
        }
        // The watcher is added after any prefilled text is set, so that setText does not run the
        // hashtag counters.
        composeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Length before the edit; afterTextChanged compares it with the new length to tell
                // a deletion from an insertion.
                beforeTextChangeLength = composeEditText.getText().length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Layout is null before the view is first measured, so the dropdown offset is only
                // adjusted once it exists.
                Layout layout = composeEditText.getLayout();
                if (layout != null) {
                    // Get the baseline for the bottom of the text
                    int line = layout.getLineForOffset(composeEditText.getSelectionStart());
                    int base = layout.getLineBaseline(line);

                    // Get the height of the EditText widget
                    int height = composeEditText.getHeight();

                    // Set the offset to a negative amount of the dropdown height less the baseline
                    composeEditText.setDropDownVerticalOffset(base - height);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                int currentLength = composeEditText.getText().length();
                int hashtagIndex = text.lastIndexOf("#");
                int spaceIndex = text.lastIndexOf(" ");

                // Clearing the field resets the hashtag tracking.
                if (currentLength == 0) {
                    mcount = 0;
                    hashTagIsComing = false;
                } else {
                    String lastWord = Character.toString(text.charAt(text.length() - 1));

                    // Any deletion while a hashtag is being typed lowers the count by one, never
                    // below zero, and stops tracking until another '#' is typed.
                    if (beforeTextChangeLength > currentLength) {
                        if (hashTagIsComing) {
                            mcount = mcount <= 1 ? 0 : (mcount - 1);
                            hashTagIsComing = false;
                        }
                    }

                    if (lastWord.equals("#"))
                        hashTagIsComing = true;

                    // The '#' itself is not counted, but every later character is, including the
                    // closing space; typing "#ab " goes 0, 1, 2, 3.
                    if (hashTagIsComing) {
                        if (!lastWord.equals("#"))
                            mcount++;
                    }
                    // A hashtag is only closed when the newest character is a space at the very
                    // end of the text.
                    if (spaceIndex == (currentLength - 1)) {
                        if (hashTagIsComing) {
                            // With "#ab " the count is 3 and the last '#' is at 0, so
                            // addHashTag(text, 0, 3) underlines and records "#ab"; with "# " the
                            // count is 1 and tracking is dropped with no tag.
                            if (mcount > 1) {
                                //add span
                                if (spaceIndex > hashtagIndex) {
                                    addHashTag(composeEditText.getText().toString(), hashtagIndex, spaceIndex);
                                    hashTagIsComing = false;
                                    mcount = 0;
                                }
                            } else if (mcount == 1) {

                                hashTagIsComing = false;
                                mcount = 0;
                            }
                        }
                    }

                    // Runs on every edit; getMediaUrl returns "" when there is no link or the
                    // first link is already previewed, and attachMedia then does nothing.
                    String mediaUrl = getMediaUrl(text);
                    attachMedia(mediaUrl);
                }
            }
        });
    }

    /**
     * Underlines start to end in the compose text and records a lowercase "hashtag" tag with that
     * offset and length; a negative start, as when lastIndexOf finds no '#', is clamped to 0.
     */
    private void addHashTag(String hashTag, int start, int end) {
        start = start < 0 ? 0 : start;
        mspanable = composeEditText.getText();
        mspanable.setSpan(new UnderlineSpan(),
                start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String tagName = hashTag.substring(start, end).toLowerCase();
        Tag tag = new Tag();
        tag.setText(tagName);
        tag.setType("hashtag");
        tag.setStartIndex(start);
        tag.setLength(end - start);
        Context context = new Context();
        context.setHashtag(tagName);
        tag.setContext(context);
        tags.add(tag);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_create_post, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressDialog.dismiss();
    }

    /**
     * Camera and photo results go to this activity's onMediaCreated; videos get a separate
     * listener that previews a generated thumbnail instead of loading the file as an image.
     */
    private void defineOnMediaCreated() {
        mediaCreator.setOnMediaCreatedListener(MediaCreator.Option.CAMERA, this);
        mediaCreator.setOnMediaCreatedListener(MediaCreator.Option.PHOTOS, this);
        mediaCreator.setOnMediaCreatedListener(MediaCreator.Option.VIDEOS, new MediaCreator.OnMediaCreated() {
            @Override
            public void onMediaCreated(String mediaUri) {
                // Null or empty results from the picker are ignored, leaving any earlier selection
                // in place.
                if (mediaUri != null && !mediaUri.isEmpty()) {
                    selectedImagePath = mediaUri;

                    Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(mediaUri, MediaStore.Images.Thumbnails.MINI_KIND);
                    previewImageView.setImageBitmap(thumbnail);
                    showImagePreview(true);
                }
            }
        });
    }

    @Override
    public void onMediaCreated(final String mediaUri) {
        // Shows the picked image with Picasso and makes the preview open a full photo view of the
        // same file when tapped.
        if (mediaUri != null && !mediaUri.isEmpty()) {
            final File mediaFile = new File(mediaUri);

            selectedImagePath = mediaUri;
            Picasso.with(this).load(mediaFile).fit().into(previewImageView);
            showImagePreview(true);

            previewImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PostMedia.openPhotoView(v.getContext(), mediaFile.toString());
                }
            });
        }
    }

    /**
     * A hashtag typed at the very end without a closing space is still open at submit time; with
     * text "hi #ab" and a count of 2, it records the tag from the last '#' to the end, "#ab".
     */
    private void checkForLastHashTag() {
        if (hashTagIsComing) {
            if (mcount >= 1) {
                String text = composeEditText.getText().toString();
                addHashTag(text, text.lastIndexOf("#"), text.length());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button cancels without posting.
                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Cancel Create Post", "Tap", "<"));
                Utils.navigateToParent(this, getHasEmptyStack());
                return true;
            case R.id.action_create_post_add_image:
                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Add Images from Camera Roll", "Tap", "Camera Icon"));
                mediaCreator.show();
                break;

            case R.id.action_create_post:
                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Submit Create Post", "Tap", "Post"));

                // The last open hashtag has to be recorded before createPost, because the tags are
                // read from the text and tag list as they stand then.
                postButton = item;
                checkForLastHashTag();

                createPost();
                if (postButton != null) {
                    // Disabled after submitting so it is not pressed twice; the failure callback
                    // turns it back on.
                    item.setEnabled(false);
                }

                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Switches the preview area to the link view and drops any picked file, so createPost sends
     * the link rather than an upload.
     */
    private void attachMedia(String mediaUrl) {
        if (!TextUtils.isEmpty(mediaUrl)) {
            showImagePreview(false);
            previewPostMedia.previewLink(mediaUrl);
            selectedImagePath = null;
        }
    }

    /**
     * Returns the first http or https URL found in text, or "" when there is none or it matches,
     * ignoring case, the URL already previewed, so an unchanged link is not reloaded on every
     * keystroke.
     */
    private String getMediaUrl(String text) {
        String mediaUrl = "";

        Spannable textToCheck = new SpannableString(text);
        ArrayList<LinkSpec> linkSpecs = new ArrayList<>();

        ForbesLinkify.gatherLinks(linkSpecs, textToCheck, Patterns.WEB_URL,
                new String[]{"http://", "https://"},
                ForbesLinkify.sUrlMatchFilter, null);

        if (linkSpecs.size() > 0
                && (previewPostMedia.getMedia() == null ||
                !previewPostMedia.getMedia().getUrl().equalsIgnoreCase(linkSpecs.get(0).getUrl()))) {
            mediaUrl = linkSpecs.get(0).getUrl();
        }

        return mediaUrl;
    }

    /**
     * Picks one of three paths: a picked file is uploaded and the post is created in the upload's
     * completion callback; otherwise a previewed link's media is attached; otherwise the post is
     * text only.
     */
    private void createPost() {
        if (!TextUtils.isEmpty(selectedImagePath)) {
            ImageTasks.uploadAssetTask(option).setOnComplete(new ImageTasks.OnComplete() {
                @Override
                public void onComplete(Object result) {
                    Media media = (Media) result;
                    CreatePostActivity.this.createPost(composeEditText.getText().toString(), media);
                }
            }).setOnLoad(new ImageTasks.OnLoad() {
                @Override
                public void onLoad(Object loadedContent) {
                    // The dialog is shown when the upload task reports loading, and both post
                    // callbacks dismiss it.
                    progressDialog.show();
                }
            }).execute(selectedImagePath);
            // The sharing fragment receives the text and file straight away, separate from the
            // upload callback above.
            File file = new File(selectedImagePath);
            socialMediaFragment.post(composeEditText.getText().toString(), file);
        } else if (previewPostMedia.getMedia() != null) {
            this.createPost(composeEditText.getText().toString(), previewPostMedia.getMedia());
            socialMediaFragment.post(composeEditText.getText().toString());
        } else {
            this.createPost(composeEditText.getText().toString());
            socialMediaFragment.post(composeEditText.getText().toString());
        }
    }

    private void createPost(String content) {
        createPost(content, null);
    }

    /**
     * Builds the Post from content, current user, rebuilt tags and optional media, sends it
     * through the post service and handles the asynchronous result.
     */
    void createPost(String content, Media media) {
        final User user = ForbesApplication.getClient().getCurrentUser();
        final Post post = new Post();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isUserVip = Utils.isVipUser(preferences);
        String tag = preferences.getString("VIP_HASHTAG", "");
        boolean isVipPost = socialMediaFragment.isPostVip();
        // For a VIP post with a stored hashtag, " #" plus the tag is appended and recorded as a
        // hashtag; e.g. content "hello" and tag "abc" give "hello #abc", and addHashTag gets start
        // 10 - 4 = 6 and end 10.
        if (isVipPost && !TextUtils.isEmpty(tag)) {
            String vipHashtag = "#" + tag;
            content += " ";
            content += vipHashtag;
            composeEditText.setText(content);
            addHashTag(content, content.length() - vipHashtag.length(), content.length());
        }
        // The channel is set only when both the stored user flag and the fragment's VIP choice are
        // true.
        if (isUserVip && isVipPost) {
            post.setChannel(preferences.getString("VIP_KEY", ""));
        }
        post.setContent(content);
        post.setUserId(user.getId());
        post.setUser(user);
        post.set_tags(checkForTags(content));

        if (media != null) {
            post.set_media(media);
        }

        ForbesApplication.getClient().getPostService().createPost(post, new retrofit.Callback<Post>() {
            @Override
            public void success(final Post remotePost, Response response) {
                // The returned post's user object is replaced by the local user only when its user
                // id matches, ignoring case.
                if (user.getId().equalsIgnoreCase(remotePost.getUserId())) {
                    remotePost.setUser(user);
                }

                // copyToRealmOrUpdate stores the returned post as new or replaces an existing one
                // with the same primary key.
                ForbesApplication.getRealm().executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm bgRealm) {
                        bgRealm.copyToRealmOrUpdate(remotePost);
                    }
                });

                com.squareup.otto.Bus bus = ForbesApplication.getBus();
                // Asks the feed to reload and selects fragment index 0 before returning to the
                // parent screen with RESULT_OK.
                bus.post(new RefreshFeedEvent());
                bus.post(new FragmentReselectedEvent(0));
                setResult(RESULT_OK);
                progressDialog.dismiss();
                Utils.navigateToParent(CreatePostActivity.this, getHasEmptyStack());
            }

            @Override
            public void failure(RetrofitError error) {
                if (postButton != null)
                    postButton.setEnabled(true);
                Toast.makeText(getBaseContext(), "Could not create the post", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Drops collected tags whose text no longer appears in the content, ignoring case, then emits
     * one copy per occurrence of each distinct tag text, with startIndex set to where it appears.
     */
    private RealmList<Tag> checkForTags(String content){
        content = content.toLowerCase();
        for (Iterator<Tag> it = tags.iterator(); it.hasNext(); ) {
            String name = it.next().getText().toString().toLowerCase();
            if (!content.contains(name)) {
                it.remove();
            }
        }
        HashSet<String> uniqueTags = new HashSet<>();
        for (Tag tag : tags) {
            uniqueTags.add(tag.getText().toLowerCase());
        }

        RealmList<Tag> updatedTags = new RealmList<>();
        // With tag "#ab" and content "#ab x #ab", the search finds 0, skips ahead by 3, finds 6,
        // then gets -1, giving two tags at 0 and 6; the order across different tag texts follows
        // the HashSet, not the text position.
        for (String uniqueTag : uniqueTags) {
            int pos = 0;

            while (pos != -1) {
                pos = content.indexOf(uniqueTag, pos);
                if (pos != -1) {
                    Tag tag = getTagByName(uniqueTag);
                    if (tag != null) {
                        // This also overwrites startIndex on the stored tag; the copy made next
                        // carries the found position.
                        tag.setStartIndex(pos);
                        updatedTags.add(new Tag(tag));
                    }

                    pos += uniqueTag.length();
                }
            }
        }

        return updatedTags;
    }

    /**
     * Returns the first collected tag whose text matches name ignoring case, or null when none
     * does.
     */
    private Tag getTagByName(String name) {
        int i = 0;
        while (i < tags.size()) {
            if (name.equalsIgnoreCase(tags.get(i).getText().toString())) {
                return tags.get(i);
            }
            i++;
        }

        return null;
    }

    /**
     * Only one of the two preview areas is visible at a time: true shows the picked image or
     * thumbnail, false shows the link preview.
     */
    private void showImagePreview(boolean enable) {
        if (enable) {
            previewImageHolder.setVisibility(View.VISIBLE);
            previewPostMedia.setVisibility(View.GONE);
        } else {
            previewPostMedia.setVisibility(View.VISIBLE);
            previewImageHolder.setVisibility(View.GONE);
        }
    }

    private void setTokenizer(ArrayList<Tag> tags) {

        composeEditText.setAdapter(new TagAdapter(composeEditText.getContext(),
                R.layout.user_badge,
                tags));
        // A threshold of 1 lets the dropdown appear after a single typed character.
        composeEditText.setThreshold(1);
        composeEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Tag selectedTag = (Tag) composeEditText.getAdapter().getItem(position);
                Tag tag = new Tag(selectedTag);
                Spannable textToModify = new SpannableString(composeEditText.getText());
                // The copy's start index is set to the first '@' in the text, while the underline
                // and removal below use the last '@'; without any '@' the text is left unchanged
                // and the tag keeps the index it was copied with.
                for (int i = 0; i < textToModify.length(); i++) {
                    if (textToModify.charAt(i) == '@') {
                        tag.setStartIndex(i);
                        SpannableStringBuilder builder = new SpannableStringBuilder(textToModify);

                        int lastIndex = textToModify.toString().lastIndexOf("@");
                        builder.setSpan(new UnderlineSpan(),
                                lastIndex, textToModify.length() - 1,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Removes the '@' marker after the span is set, so the visible mention no
                        // longer shows it.
                        builder.replace(lastIndex, lastIndex + 1, "");
                        composeEditText.setText(builder);

                        break;
                    }
                }
                // The mention is stored in the same list as hashtags, so checkForTags prunes and
                // re-positions it on submit.
                CreatePostActivity.this.tags.add(tag);
                composeEditText.setSelection(composeEditText.getText().length());
            }
        });
        composeEditText.setTokenizer(Utils.getTagTokenizer());
    }
}
