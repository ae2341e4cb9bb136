/*
 * Displays one poll response as a row with its text, a tinted progress bar and a percentage, and
 * lets the user vote by tapping the text or the bar. render picks the response by index and
 * computes its share of the total. Depending on canVote, it then either hides the percentage and
 * empties the bar or shows the result, animated when the post asks for it. A vote goes straight to
 * the posts service. On success, one Realm transaction marks the post voted, adds one to the
 * response count, records the current user as a respondent and posts a bus event so the owning
 * screen can refresh.
 */
package com.tellatro.under30.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.data.IPostsApi;
import com.tellatro.under30.event.RefreshFeedEvent;
import com.tellatro.under30.model.Post;
import com.tellatro.under30.model.Respondent;
import com.tellatro.under30.model.Response;
import com.tellatro.under30.utils.ProgressBarAnimation;

import io.realm.Realm;

import retrofit.ResponseCallback;
import retrofit.RetrofitError;

public class PollResponseView extends RelativeLayout implements View.OnClickListener{

    /**
     * Empty event posted after a vote when the poll is not shown in the full post view.
     */
    public static class RefreshPoll {}

    /**
     * Bar drawables chosen by bindProgress; their count sets the wrap-around.
     */
    private static int[] progressDrawable = new int[]{R.drawable.poll_red1,R.drawable.poll_red2,
                                                        R.drawable.poll_red3,R.drawable.poll_red4,
                                                        R.drawable.poll_red5,R.drawable.poll_red6};
    private ProgressBar  progressBar;
    private TextView percentage;
    private TextView text;
    /**
     * Copied from render; decides whether a tap votes or shows the already-voted toast.
     */
    private boolean canVote;
    private Response response;
    /**
     * Rounded percentage kept from bindPercentage as the progress value and animation target.
     */
    private int percentile;
    private Post post;
    /**
     * Chooses which bus event follows a successful vote.
     */
    private boolean openfullpost;
    private IPostsApi service = ForbesApplication.getClient().getPostService(); // Bypassing use of CancelableRequestFactory

    public PollResponseView(Context context) {
        super(context);
        init(context);
    }

    public PollResponseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PollResponseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * set the poll result.
     * @param total
     */
    private void bindPercentage(int total) {
        // The float cast avoids integer division: 3 votes of 8 gives 300 / 8 = 37.5, which rounds
        // to 38.
        percentile = Math.round(((float) response.getCount() * 100 / total));
        percentage.setText(percentile + "%");
    }

    /**
     * to set the color of progressBar.
     * @param pollsize
     * @param index
     */
    private void bindProgress(int pollsize, int index) {
        // Wrap the offset around the available drawables.
        int offset = pollsize - index;
        // The offset counts from the end of the list and runs from 1 to pollsize. With 4
        // responses, index 0 gives 4 and index 3 gives 1. With 8 responses, index 0 gives 8, which
        // wraps to 2.
        if (offset >= progressDrawable.length ) {
            offset = offset % progressDrawable.length;
        }
        progressBar.setProgressDrawable(ContextCompat.getDrawable(text.getContext(), progressDrawable[offset]));
    }

    /**
     * Setting the response text.
     * @param content
     */
    private void bindQuestion(String content) {
        // Empty or null content keeps whatever text the row already shows.
        if (!TextUtils.isEmpty(content)) {
            text.setText(content);
        }
    }

    /**
     * Inflating the layout of poll result.
     * @param context
     */
    private void init(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.response_row,this);
        progressBar = (ProgressBar) findViewById(R.id.poll_pb);
        text = (TextView) findViewById(R.id.poll_response_text);
        percentage = (TextView) findViewById(R.id.poll_response_percentage);
        // Both the text and the bar route taps to onClick; sendVote disables them while a vote is
        // in flight.
        text.setOnClickListener(this);
        progressBar.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (canVote) {
            sendVote();
        } else {
            Toast.makeText(text.getContext(), R.string.feed_poll_post_has_voted_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * renders the UI according post/post and their responses.
     * @param post
     * @param index
     * @param canVote
     * @param total
     */
    public void render(Post post, int index, boolean canVote, int total, boolean openfullpost) {
        // render must run before any tap, since onClick and sendVote use the post and response it
        // stores.
        this.canVote = canVote;
        this.openfullpost=openfullpost;
        response = post.get_poll().get_responses().get(index);
        this.post = post;
        int pollsize = post.get_poll().get_responses().size();

        // Render each part of the view.
        bindQuestion(response.getContent());
        bindPercentage(total);
        bindProgress(pollsize, index);

        // While voting is allowed the result is hidden: no percentage and an empty bar.
        if (canVote) {
            if (percentage.getVisibility() == View.VISIBLE) {
                percentage.setVisibility(View.GONE);
            }
            progressBar.setProgress(0);
        } else {
            if (percentage.getVisibility() == View.GONE) {
                percentage.setVisibility(View.VISIBLE);
            }
            // Animates the bar from 0 to the percentage over 600 ms when the post is flagged; a
            // successful vote sets that flag.
            if (post.getAnimate()) {
                ProgressBarAnimation ani = new ProgressBarAnimation(progressBar, 0, percentile);
                ani.setDuration(600);
                progressBar.startAnimation(ani);
            } else {
                progressBar.setProgress(percentile);
            }
        }
    }

    /**
     * Send the vote to the API.
     */
    public void sendVote() {
        // Disabling both tap targets keeps a second vote from being sent until the callback
        // re-enables them.
        progressBar.setEnabled(false);
        text.setEnabled(false);
        final Realm realm = ForbesApplication.getRealm();

        service.vote(post.getId(), response.getId(),
                new ResponseCallback() {
                    @Override
                    public void failure(RetrofitError error) {
                        progressBar.setEnabled(true);
                        text.setEnabled(true);
                        // A failure whose cause mentions java.io.EOFException is treated as a
                        // success with a null response; any other failure shows the vote error
                        // toast.
                        if(error!=null&&error.getCause()!=null){
                            if(error.getCause().toString().contains("java.io.EOFException")){
                                success(null);
                            }
                            else{
                                Toast.makeText(text.getContext(), R.string.feed_poll_post_vote_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            Toast.makeText(text.getContext(), R.string.feed_poll_post_vote_error, Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void success(retrofit.client.Response result) {
                        progressBar.setEnabled(true);
                        text.setEnabled(true);

                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                post.setVoted(true);
                                // Counts the new vote locally so the refreshed poll shows it
                                // without fetching again.
                                response.setCount(response.getCount() + 1);

                                Respondent respondent = new Respondent();
                                respondent.setPostId(post.getId());
                                respondent.setUserId(ForbesApplication.getClient().getCurrentUser().getId());
                                respondent.setUser(ForbesApplication.getClient().getCurrentUser());
                                post.getRespondents().add(respondent);
                                post.setAnimate(true);
                                // In the full post view a RefreshFeedEvent with the post id is
                                // sent; otherwise a plain RefreshPoll.
                                if (openfullpost) {
                                    ForbesApplication.getBus().post(new RefreshFeedEvent(post.getId()));
                                } else {
                                    ForbesApplication.getBus().post(new RefreshPoll());
                                }
                            }
                        });
                    }
                });


    }
}
