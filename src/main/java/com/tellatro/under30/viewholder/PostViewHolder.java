/*
 * Binds a regular post to a feed card and handles its interactions. setData fills the content, tag
 * spans, media, like and comment counts and the overflow menu, wires the click listeners and sets
 * the border. Likes go through the posts service. A like changes the button immediately and
 * updates the stored post, the matching profile post and the count when the server replies. An
 * unlike changes the stored state only after the server replies, and writes the like back into the
 * realm on failure. Both paths post RefreshFeedEvent on the app bus. Clicks on the card, the text
 * or the comment controls either open the full post or post a WriteComment event, depending on the
 * openFullPost flag.
 */
package com.tellatro.under30.viewholder;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.activity.HashTagActivity;
import com.tellatro.under30.activity.LikesListActivity;
import com.tellatro.under30.activity.PostActivity;
import com.tellatro.under30.data.CancelableCallback;
import com.tellatro.under30.data.CancelableRequestFactory;
import com.tellatro.under30.data.IPostsApi;
import com.tellatro.under30.event.RefreshFeedEvent;
import com.tellatro.under30.model.Like;
import com.tellatro.under30.model.Post;
import com.tellatro.under30.model.ProfilePost;
import com.tellatro.under30.model.Tag;
import com.tellatro.under30.model.User;
import com.tellatro.under30.utils.ColorTransformation;
import com.tellatro.under30.utils.Utils;
import com.tellatro.under30.view.PostMedia;
import com.tellatro.under30.view.UserBadge;

import io.realm.Realm;

import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final FrameLayout frameLayout;
    public final CardView layout;
    public final UserBadge user;
    public final TextView text;
    public final PostMedia media;
    public final ImageButton likeButton;
    public final TextView timeStamp;
    private final Button likeCountButton;
    private final ImageButton commentButton;
    private final Button commentCountButton;
    private final ImageView overflowMenu;

    /**
     * Fetched once in the constructor and used for every like and unlike call made from this
     * holder.
     */
    private IPostsApi service;
    private Post post;

    /**
     * Decides whether onClick opens the post screen or posts a WriteComment event.
     */
    private boolean openFullPost;

    public PostViewHolder(View view) {
        super(view);
        service = ForbesApplication.getClient().getPostService();

        frameLayout = (FrameLayout) view;
        layout = (CardView) view.findViewById(R.id.post_card_view);
        user = (UserBadge) view.findViewById(R.id.feed_user_badge);
        text = (TextView) view.findViewById(R.id.feed_post_content);
        media = (PostMedia) view.findViewById(R.id.feed_post_media);
        likeButton = (ImageButton) view.findViewById(R.id.feed_post_like_btn);
        likeCountButton = (Button) view.findViewById(R.id.feed_post_like_count_btn);
        commentButton = (ImageButton) view.findViewById(R.id.feed_post_comment_btn);
        commentCountButton = (Button) view.findViewById(R.id.feed_post_comment_count_btn);
        timeStamp = (TextView) view.findViewById(R.id.feed_timestamp);
        overflowMenu = (ImageView) view.findViewById(R.id.feed_post_menu_overflow);
        
        layout.setClickable(true);
        text.setClickable(true);
        layout.setCardBackgroundColor(layout.getResources().getColor(R.color.app_primary_gray));

    }

    /**
     * Each tag rebuilds a SpannableStringBuilder from the TextView's current text, so spans set
     * earlier (from addCustomSpans and from previous tags) carry over. A tag with start 10 and
     * length 5 gives end 15. It is applied only if the text has at least 15 characters; tags that
     * fall past the end are skipped without any message.
     */
    private void addUserTagSpans(TextView postContentTextView) {

        if (post.get_tags() != null && post.get_tags().size() > 0) {
            for (Tag tag : post.get_tags()) {
                CharSequence postContentWithoutTags = postContentTextView.getText();
                SpannableStringBuilder sb = new SpannableStringBuilder(postContentWithoutTags);

                int start = tag.getStartIndex();
                int end = start + tag.getLength();

                if (end <= postContentWithoutTags.length() &&
                        start < postContentWithoutTags.length()) {
                    sb.setSpan(new CustomClickableSpan(tag), start, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    postContentTextView.setText(sb);
                }
            }
        }
    }

    /**
     * The last format argument is the plural suffix: 1 comment gives "", while 0 or 2 give "s".
     */
    private void bindCommentCountButton() {
        Context context = layout.getContext();
        int comments = post.getCommentsCount();
        commentCountButton.setText(context.getString(R.string.post_comment_count,
                comments, comments == 1 ? "" : "s"));

    }

    /**
     * addUserTagSpans runs after addCustomSpans and reads the text that call produced, so the tag
     * spans are layered on top of the custom spans.
     */
    private void bindContent() {
        timeStamp.setText(Utils.getMHDTimestamp(post.getDateCreated()));
        text.setText(post.getContent());
        Utils.addCustomSpans(text);
        addUserTagSpans(text);
        user.render(post.getUser(), true, false);
    }

    /**
     * The realm is refreshed before the like state is read, so the button reflects the latest
     * committed data. The click listener reads post.getUserLike() at tap time, not at bind time,
     * so each tap toggles based on the current state.
     */
    private void bindLikeButton() {

        Realm realm = ForbesApplication.getRealm();
        realm.refresh();

        boolean isLiked = post.getUserLike() != null;
        setLikeButtonState(isLiked);

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Like userLike = post.getUserLike();
                if (userLike == null) {
                    sendPostLike();
                } else {
                    sendPostUnlike(userLike);
                }
            }
        });
    }

    /**
     * context is captured as final so the click listener can start the likes list activity with
     * it.
     */
    private void bindLikeCountButton() {

        final Context context = layout.getContext();
        int likes = post.getLikesCount();
        likeCountButton.setText(context.getString(R.string.post_likes_count, likes,
                likes == 1 ? "" : "s"));

        likeCountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Post View Likes List",
                        "Tap", "#Likes"));
                Intent showLikesIntent = new Intent(context, LikesListActivity.class);
                showLikesIntent.putExtra("postId", post.getId());
                context.startActivity(showLikesIntent);
            }
        });
    }

    /**
     * Without media, the like and comment buttons get a top margin of 0. With media, they get a
     * top margin of -20dp, which pulls them up over the media area. The media object is also
     * stored as the view's tag.
     */
    private void bindMediaContent() {
        if (post.get_media() == null) {
            media.setVisibility(View.GONE);
            setButtonsLayoutParams(commentButton, 0, 0, 7, 0);
            setButtonsLayoutParams(likeButton, 0, 0, 7, 0);
        } else {
            media.setVisibility(View.VISIBLE);
            media.render(post.get_media());
            media.setTag(post.get_media()); // tag to indicate what the media content represents
            setButtonsLayoutParams(commentButton, 0, -20, 7, 0);
            setButtonsLayoutParams(likeButton, 0, -20, 7, 0);
        }
    }

    private void bindOverflowMenu() {
        Utils.bindOverFlowMenu(overflowMenu, post);
    }

    /**
     * Routes the comment button, the comment count, the content layout and the text all to
     * onClick.
     */
    private void openPostActivity() {
        commentButton.setOnClickListener(this);
        commentCountButton.setOnClickListener(this);
        layout.findViewById(R.id.feed_post_content_layout).setOnClickListener(this);
        text.setOnClickListener(this);
    }

    /**
     * The button is set to liked and a refresh event is posted before the request is sent; the
     * like count is increased only when the server replies with success. This method opens its own
     * default Realm instance instead of using the application's shared realm.
     */
    private void sendPostLike() {
        ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Post Like", "Tap", "Round Like Icon"));

        final Realm realm = Realm.getDefaultInstance();
        final User user = ForbesApplication.getClient().getCurrentUser();
        final Like like = new Like();

        like.setPostId(post.getId());
        like.setUserId(user.getId());
        setLikeButtonState(true);
        ForbesApplication.getBus().post(new RefreshFeedEvent(post.getId()));
        CancelableCallback<Like> callback = CancelableRequestFactory.callback(
                new Callback<Like>() {
                    @Override
                    public void success(final Like serverLike, Response response) {
                        // Inside one write transaction, the count is incremented, the server's
                        // like is copied into the realm and linked to the post, and the profile
                        // post copy is updated, before the UI is rebound.
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                post.setLikesCount(post.getLikesCount() + 1);
                                post.setUserLike(realm.copyToRealm(serverLike));
                                updateProfilePosts(post);
                                // The final button state follows the server reply: a null like
                                // turns it back to unliked.
                                setLikeButtonState(serverLike != null);
                                bindLikeCountButton();
                                ForbesApplication.getBus().post(new RefreshFeedEvent(post.getId()));
                            }
                        });
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {

                    }
                }, Like.class);

        service.like(post.getId(), like, callback);
    }

    /**
     * Modifies managed realm objects, so it must be called inside a write transaction, as
     * sendPostLike does. If no ProfilePost has the same id, nothing changes. A match gets its
     * count increased by one and shares the post's like object.
     */
    public void updateProfilePosts(Post post) {
        ProfilePost profilePost = ForbesApplication.getRealm().where(ProfilePost.class).equalTo("id", post.getId()).findFirst();
        if (profilePost != null) {
            profilePost.setLikesCount(profilePost.getLikesCount() + 1);
            profilePost.setUserLike(post.getUserLike());
        }
    }

    /**
     * Nothing changes in the UI until the server replies. On success, the passed like is removed
     * from the realm. If that object is no longer valid, the like currently attached to the post
     * is removed instead. Then the user's like is cleared and the count is decreased by one.
     */
    private void sendPostUnlike(final Like like) {
        ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Post Unlike", "Tap", "Round Unlike Icon"));


        final Realm realm = ForbesApplication.getRealm();
        service.unlike(post.getId(), like.getId(), new ResponseCallback() {
            @Override
            public void success(Response response) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        if (like.isValid()) {
                            like.removeFromRealm();
                        } else {
                            Like userLike = post.getUserLike();
                            if(userLike != null) {
                                userLike.removeFromRealm();
                            }
                        }
                        setLikeButtonState(false);
                        post.setUserLike(null);
                        post.setLikesCount(post.getLikesCount() - 1);
                        bindLikeCountButton();
                        ForbesApplication.getBus().post(new RefreshFeedEvent(post.getId()));
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                // The check matches on the cause's string form. success(null) runs the same
                // transaction as a normal success, and that code never reads the response.
                if (error != null && error.getCause() != null
                        && error.getCause().toString().contains("java.io.EOFException")) {
                    // An EOFException here means the response body could not be read;
                    // the call is treated as successful
                    success(null);
                    return;
                }

                Toast.makeText(layout.getContext(), R.string.feed_post_unlike_error, Toast.LENGTH_SHORT).show();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // Writes the like back into the realm so the stored state still shows the
                        // post as liked after a failed unlike.
                        realm.copyToRealmOrUpdate(like);
                    }
                });
            }
        });
    }

    /**
     * The border is shown only when the channel equals one specific value. Otherwise the
     * background is cleared, so a recycled holder does not keep the border from a previous post.
     */
    private void setBorderIfVip() {
        if(!TextUtils.isEmpty(post.getChannel()) && post.getChannel().equals("under30:boston:oct16:vip")) {
            frameLayout.setBackground(layout.getContext().getResources().getDrawable(R.drawable.vip_card_bg));
        } else {
            frameLayout.setBackground(null);
        }
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating: at density 1.5,
     * 7dp becomes 10px and -20dp becomes -30px. The cast requires the view's parent to be a
     * RelativeLayout.
     */
    private void setButtonsLayoutParams(View view, int leftDp, int topDp, int rightDp, int bottomDp) {
        float scale = layout.getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
        int left = (int) (leftDp * scale);
        int top = (int) (topDp * scale);
        int right = (int) (rightDp * scale);
        int bottom = (int) (bottomDp * scale);
        layoutParams.setMargins(left, top, right, bottom);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Both states load the same like_on image. The liked state puts it on a gold circle tinted
     * white; the unliked state puts it on the plain circle tinted with the accent color.
     */
    private void setLikeButtonState(boolean like) {
        Context context = likeButton.getContext();
        RequestCreator request = Picasso.with(context)
                .load(R.drawable.like_on);

    
        if (like) {
            likeButton.setBackground(context.getResources().getDrawable(R.drawable.circle_like_btn_gold));
            request.transform(new ColorTransformation(context.getResources().getColor(R.color.md_white_1000)));
        } else {
            likeButton.setBackground(context.getResources().getDrawable(R.drawable.circle_like_btn));
            request.transform(new ColorTransformation(context.getResources().getColor(R.color.app_general_accent_color)));
        }

        request.into(likeButton);
    }

    /**
     * Taps on the comment button also add openKeyboard = true to the intent. Every other view
     * registered in openPostActivity opens the post without that extra.
     */
    @Override
    public void onClick(View view) {
        if (openFullPost) {
            ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Post Selected:" + post.getId(), "Tap", "Cell"));
            Intent openPostIntent = new Intent(view.getContext(), PostActivity.class);
            openPostIntent.putExtra("postId", post.getId());
            if (view.getId() == R.id.feed_post_comment_btn) {
                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Post Comment", "Tap", "Round Comment Icon"));
                openPostIntent.putExtra("openKeyboard", true);
            }
            view.getContext().startActivity(openPostIntent);
        } else {
            ForbesApplication.getBus().post(new PostActivity.WriteComment());
        }
    }

    /**
     * openFullPost is assigned after the bind steps, none of which read it, and before
     * openPostActivity wires the clicks that do.
     */
    public void setData(Post post, boolean openFullPost) {
        this.post = post;
        bindContent();
        bindMediaContent();
        bindLikeButton();
        bindLikeCountButton();
        bindCommentCountButton();
        bindOverflowMenu();
        this.openFullPost = openFullPost;
        openPostActivity();
        setBorderIfVip();
    }

    /**
     * A tag whose type is "hashtag" opens HashTagActivity with the tag text; any other type opens
     * the member screen for the user id in the tag's context. FLAG_ACTIVITY_NEW_TASK is set only
     * on the hashtag intent.
     */
    public static class CustomClickableSpan extends ClickableSpan {

        Tag tag;

        public CustomClickableSpan(Tag tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View widget) {
            if (tag.getType().equals("hashtag")) {
                Intent hashTag = new Intent(widget.getContext(), HashTagActivity.class);
                hashTag.putExtra("hash_tag_name", tag.getText());
                hashTag.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                widget.getContext().startActivity(hashTag);
            } else {
                Utils.openMemberActivity(widget.getContext(), tag.getContext().getUserId(), null, false);
            }
        }
    }
}
