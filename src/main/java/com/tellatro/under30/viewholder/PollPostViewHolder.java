/*
 * Binds a poll post to a feed card: the timestamp, question text and author badge, the overflow
 * menu, one response row per poll answer, and a header that shows the summed response count.
 * setData is the only entry point and fixes the order of the steps. bindResponseView must run
 * before bindPollHeader, because it fills totalResponseCount and the header text reads that field.
 * Response rows are reused across binds, and surplus rows are hidden rather than removed. Taps on
 * the content area open the full post only when the holder was bound with openFullPost set to
 * true.
 */
package com.tellatro.under30.viewholder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.activity.PostActivity;
import com.tellatro.under30.model.Poll;
import com.tellatro.under30.model.Post;
import com.tellatro.under30.utils.Utils;
import com.tellatro.under30.view.PollResponseView;
import com.tellatro.under30.view.UserBadge;

/**
 * Acts as its own click listener for the content area, so onClick always sees the post from the
 * latest setData call.
 */
public class PollPostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final CardView layout;
    public final UserBadge user;
    public final TextView text;
    public final TextView timeStamp;

    /**
     * Holds PollResponseView children whose index matches the response position in the poll.
     */
    private final LinearLayout responseLayout;
    private final ImageView overflowMenu;
    public final TextView pollHeader;

    private Post post;
    private Poll poll;

    /**
     * Set on every bind; it gates onClick and is passed to each response row.
     */
    private boolean openFullPost;
    /**
     * Sum of all response counts, recomputed at the start of bindResponseView and read by the rows
     * and by the header.
     */
    private int totalResponseCount;

    public PollPostViewHolder(View view) {
        super(view);
        layout = (CardView) view;
        user = (UserBadge) view.findViewById(R.id.feed_poll_user_badge);
        text = (TextView) view.findViewById(R.id.feed_poll_post_content);
        timeStamp = (TextView) view.findViewById(R.id.feed_poll_timestamp);
        overflowMenu = (ImageView) view.findViewById(R.id.feed_poll_post_menu_overflow);
        pollHeader = (TextView) view.findViewById(R.id.feed_poll_header);
        responseLayout = (LinearLayout) view.findViewById(R.id.response_layout);
        // The background and clickability do not depend on the post, so they are set once here and
        // not on each bind.
        layout.setCardBackgroundColor(layout.getResources().getColor(R.color.app_primary_gray));
        layout.setClickable(true);
    }

    private void bindContent() {
        timeStamp.setText(Utils.getMHDTimestamp(post.getDateCreated()));
        text.setText(poll.getQuestion());
        Utils.addCustomSpans(text);
        user.render(post.getUser(), true, false);
    }

    private void bindOverflowMenu() {
        Utils.bindOverFlowMenu(overflowMenu, post);
    }

    private void bindPollHeader() {
        String pollPostHeaderLabel = pollHeader.getContext().getString(R.string.poll_post_header_label);
        // With a label of "Poll" and 12 responses, this builds "Poll ( 12 total responses )".
        String headerText = pollPostHeaderLabel + " ( " + totalResponseCount + " total responses )";
        pollHeader.setText(getSpannableString(pollHeader.getContext(),pollPostHeaderLabel,headerText));
        Utils.addCustomSpans(pollHeader);
    }

    /**
     * Styles the label part (index 0 up to the label length) and the tail part (from label length
     * + 1 to the end) differently; the + 1 skips the space that follows the label. For "Poll ( 12
     * total responses )", which is 27 characters long, the label spans cover 0–4 and the tail
     * spans cover 5–27, starting at "(".
     */
    private SpannableString getSpannableString(Context context,String pollPostHeaderLabel,String headerText) {
        Typeface boldFont = ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_BOLD);

        SpannableString spannableString = new SpannableString(headerText);

        //color
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, pollPostHeaderLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //bold span
        spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                0,
                pollPostHeaderLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //custom typeface (bold font) span
        spannableString.setSpan(boldFont, 0,
                pollPostHeaderLabel.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);


        //custom typeface (normal font) span
        spannableString.setSpan(new TypefaceSpan("sans-serif-light"),
                pollPostHeaderLabel.length( )+1,
                headerText.length( ), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        spannableString.setSpan(new StyleSpan(Typeface.ITALIC),
                pollPostHeaderLabel.length()+1,
                headerText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * A row is appended only when the child count equals pos, so getChildAt(pos) always exists.
     * With 4 responses and 2 existing children, rows 2 and 3 are added. With 3 responses and 5
     * children, rows 0–2 are rendered and rows 3–4 are hidden.
     */
    private void bindResponseView() {
        calculateTotalResponse();
        for (int pos = 0; pos < poll.get_responses().size(); pos++) {
            if (responseLayout.getChildCount() == pos) {
                responseLayout.addView(new PollResponseView(layout.getContext()));
            }

            PollResponseView responseView = (PollResponseView) responseLayout.getChildAt(pos);
            if (responseView.getVisibility() == View.GONE) {
                responseView.setVisibility(View.VISIBLE);
            }
            // canVote is evaluated once per row, and each call may write to the realm.
            responseView.render(post, pos,canVote(), totalResponseCount,openFullPost);
        }

        for (int pos = poll.get_responses().size(); pos < responseLayout.getChildCount(); pos++) {
            responseLayout.getChildAt(pos).setVisibility(View.GONE);
        }

        // The animate flag is cleared only after every row has been rendered with this post. The
        // change to the stored post sits between the realm's beginTransaction() and
        // commitTransaction() calls.
        if (post.getAnimate()) {
            ForbesApplication.getRealm().beginTransaction();
            post.setAnimate(false);
            ForbesApplication.getRealm().commitTransaction();
        }
    }

    /**
     * The count is reset to 0 first so that rebinding the same holder does not add to the old
     * total; counts of 3, 5 and 4 give 12.
     */
    private void calculateTotalResponse() {
        totalResponseCount = 0;
        for (int pos = 0; pos < poll.get_responses().size(); pos++) {
            totalResponseCount += poll.get_responses().get(pos).getCount();
        }
    }

    /**
     * Returns false right away if the post is already marked as voted. Otherwise it scans the
     * respondents for the current user's id. On a match it stores voted = true inside a realm
     * transaction, so later calls stop at the first check, and returns false. Returns true only
     * when no match is found, which includes the case of an empty respondents list.
     */
    private boolean canVote() {

        String currentUserId = ForbesApplication.getClient().getCurrentUser().getId();
        if (!post.getVoted()) {
            for (int pos = 0; pos < post.getRespondents().size(); pos++) {
                if (post.getRespondents().get(pos).getUserId().equals(currentUserId)) {
                    ForbesApplication.getRealm().beginTransaction();
                    post.setVoted(true);
                    ForbesApplication.getRealm().commitTransaction();
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Only registers this holder as the click listener of the content layout; the activity is
     * started in onClick.
     */
    private void openPostActivity() {
        layout.findViewById(R.id.feed_poll_post_content_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // When openFullPost is false, a tap does nothing.
        if (openFullPost) {

            Intent openPostIntent = new Intent(view.getContext(), PostActivity.class);
            openPostIntent.putExtra("postId", post.getId());
            view.getContext().startActivity(openPostIntent);
        }
    }

    /**
     * openFullPost and post are assigned before any bind step, because the response rows and the
     * click handling read them.
     */
    public void setData(Post post, boolean openFullPost) {
        this.openFullPost = openFullPost;
        this.post = post;
        poll = post.get_poll();
        bindContent();
        bindOverflowMenu();
        bindResponseView();
        bindPollHeader();
        openPostActivity();
    }
}
