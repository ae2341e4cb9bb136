/*
 * Shows a post followed by its comments in one RecyclerView list. Row 0 holds the post, drawn with
 * the event, poll or plain post holder depending on what the post carries, and each later row
 * holds one comment. setPost, or the constructor that takes a post, supplies the post and its
 * comments sorted oldest first; until then the list has no rows. Each comment row shows a
 * timestamp and one text line: the author's upper-cased name, which getSpannableString makes bold
 * and tappable to open the author's profile, then the comment with its tagged ranges made
 * clickable and underlined.
 */
package com.tellatro.under30.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.model.Comment;
import com.tellatro.under30.model.Post;
import com.tellatro.under30.model.Tag;
import com.tellatro.under30.model.User;
import com.tellatro.under30.utils.Utils;
import com.tellatro.under30.view.UnderlinelessClickableSpan;
import com.tellatro.under30.viewholder.EventPostViewHolder;
import com.tellatro.under30.viewholder.PollPostViewHolder;
import com.tellatro.under30.viewholder.PostViewHolder;

import java.util.Collections;
import java.util.List;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty so counting and binding work before setPost supplies a list; adapter rows 1..n
     * map to indices 0..n-1 here.
     */
    private List<Comment> comments = Collections.emptyList();

    /**
     * While this is null the adapter reports no rows, so the type and bind methods, which read it,
     * are never reached.
     */
    private Post post;

    public CommentsAdapter(Post post) {
        setHasStableIds(true);
        this.post = post;
    }

    /**
     * Leaves post null; setPost must be called before any row, including the post header, is
     * shown.
     */
    public CommentsAdapter() {

    }

    @Override
    public int getItemCount() {
        // One header row for the post plus one row per comment; e.g. 3 comments give 4 rows.
        return post == null ? 0 : comments.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 is the post itself; an event is checked before a poll, so a post carrying both
        // uses the event layout. The codes 0, 2 and 3 must match the cases in onCreateViewHolder.
        if (position == 0) {
            if (post.getEvent() != null) {
                return 2;
            } else if (post.get_poll() != null) {
                return 3;
            } else {
                return 0;
            }
        }
        // Every other row is a comment, type 1.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder class built by onCreateViewHolder rather than on the view type.
        if (holder instanceof PostViewHolder) {
            bindPostViewHolder((PostViewHolder) holder);
        } else if (holder instanceof EventPostViewHolder) {
            bindEventPostViewHolder((EventPostViewHolder) holder);
        } else if (holder instanceof PollPostViewHolder) {
            bindPollPostViewHolder((PollPostViewHolder) holder);
        } else {
            // Subtracts the header row, so adapter position 1 reads comments.get(0).
            bindCommentViewHolder((CommentViewHolder) holder, position - 1);
        }
    }

    private void bindPostViewHolder(PostViewHolder holder) {
        holder.setData(post, false);
    }

    private void bindEventPostViewHolder(EventPostViewHolder holder) {
        holder.setData(post);
    }

    private void bindPollPostViewHolder(PollPostViewHolder holder) {
        holder.setData(post, false);
    }

    /**
     * position is already an index into comments, past the header row.
     */
    private void bindCommentViewHolder(CommentViewHolder holder, int position) {
        Comment comment = comments.get(position);

        // A comment lacking an author name or text leaves the row's views as they are.
        if (comment.getUser() == null || TextUtils.isEmpty(comment.getUser().getFullName())
                || TextUtils.isEmpty(comment.getContent())) {
            return; // No user or no content = error condition
        }

        holder.timestamp.setText(Utils.getMHDTimestamp(comment.getDateCreated()));

        String nameText = comment.getUser().getFullName();
        // The line is built as the upper-cased name, one space, then the comment text, and the
        // spans below rely on that layout; e.g. name "Ann Lee" and text "hi" give "ANN LEE hi".
        String textWithUsername = nameText.toUpperCase() + " " + comment.getContent();

        holder.content.setText(getSpannableString(holder.content.getContext(), comment.getUser(), textWithUsername));

        // Tag spans are added after the custom spans and work on the text this call leaves in the
        // view.
        Utils.addCustomSpans(holder.content);
        // nameText.length() + 1 is where the comment text begins inside the combined string, past
        // the name and the space.
        addUserTagSpans(holder.content, position, nameText.length() + 1);
    }

    /**
     * Tag indexes count from the start of the comment content, so each is shifted by
     * commentNameSize; e.g. with name "Ann Lee" the shift is 8, and a tag at 3 of length 4 covers
     * 11 to 15.
     */
    private void addUserTagSpans(TextView textView, int position, int commentNameSize) {
        Comment comment = comments.get(position);

        if (comment.get_tags() == null || comment.get_tags().size() <= 0) {
            return;
        }

        for (Tag tag : comment.get_tags()) {
            // Each pass rereads the view's current text and copies it, spans included, into a
            // builder, so spans from earlier tags and from addCustomSpans are kept.
            CharSequence text = textView.getText();
            Spannable spannable = new SpannableStringBuilder(text);
            int tagStartIndex = tag.getStartIndex() + commentNameSize;
            int tagEndIndex = tagStartIndex + tag.getLength();
            // The clickable span makes the tag tappable and the underline marks it; both cover the
            // same range.
            spannable.setSpan(new PostViewHolder.CustomClickableSpan(tag), tagStartIndex, tagEndIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new UnderlineSpan(), tagStartIndex, tagEndIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for a view type outside 0 to 3.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_post, parent, false);
                holder = new PostViewHolder(view);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent, false);
                holder = new CommentViewHolder(view);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_event_post, parent, false);
                holder = new EventPostViewHolder(view);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_poll_post, parent, false);
                holder = new PollPostViewHolder(view);
                break;
        }

        return holder;
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder {

        public TextView timestamp;
        public TextView content;

        public CommentViewHolder(View itemView) {
            super(itemView);

            timestamp = (TextView) itemView.findViewById(R.id.comment_timestamp);
            content = (TextView) itemView.findViewById(R.id.comment_content);
        }
    }

    public void setPost(Post post) {
        this.post = post;
        if (this.post != null && this.post.getComments() != null && this.post.getComments().size() > 0) {
            // The list is replaced only when the post has at least one comment; otherwise the
            // previous list stays. It is a query on the post's comments sorted by dateCreated
            // ascending.
            this.comments = this.post.getComments().where().findAllSorted("dateCreated", true);
        }
    }

    /**
     * text is the whole "NAME content" string. The name range is clickable, black and bold,
     * and the rest uses a light sans-serif face.
     */
    private SpannableString getSpannableString(final Context context, final User user,
                                               String text) {
        String fullName = user.getFullName();

        Typeface tf = ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_BOLD);

        final SpannableString spannableString;

        spannableString = new SpannableString(text);
        int fullNameEnd = fullName.length();

        spannableString.setSpan(new UnderlinelessClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The tap is reported to the tracker first; the profile opens only when the user
                // has an id.
                ForbesApplication.getDefaultTracker()
                        .send(Utils.getEventBuilder("Comment Author Profile", "Tap", "Author Header"));
                if (user != null && user.getId() != null) {
                    Utils.openMemberActivity(context, user.getId(), user.getFullName(), false);
                }
            }
        }, 0, fullNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, fullNameEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, fullNameEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(tf, 0, fullNameEnd,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                /*
                    Description
                 */
        TypefaceSpan regularSpan = new TypefaceSpan("sans-serif-light");
        // Starts one past the name to skip the separating space; SPAN_EXCLUSIVE_INCLUSIVE lets the
        // face cover text added at the end.
        spannableString.setSpan(regularSpan, fullNameEnd + 1, text.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        return spannableString;

    }
}
