/*
 * Lists the followers in a set of follow relations; each row shows the follower's badge and a
 * follow toggle for the signed-in user. Tapping the toggle disables it and sends a create or
 * remove follow request, chosen by the follower's stored isFollowing flag. The response callback
 * re-enables the button and, on success, writes the new flag to Realm and redraws the icon. Each
 * holder keeps its current follower in a field that binding sets and that the click handler and
 * callbacks read.
 */
package com.tellatro.under30.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.model.FollowRelation;
import com.tellatro.under30.model.User;
import com.tellatro.under30.utils.ColorTransformation;
import com.tellatro.under30.view.UserBadge;

import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EventFollowsAdapter extends ListAdapter<FollowRelation> {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.attending_row, parent, false);
        return new FollowerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final FollowRelation relation = getItem(position);
        FollowerViewHolder followerViewHolder = (FollowerViewHolder) holder;

        // Remove bottom border from the last row.
        if (position == getItemCount() - 1) {
            // Both branches set visibility because rows are recycled; a row that was once last
            // would otherwise keep its border hidden.
            followerViewHolder.borderBottom.setVisibility(View.GONE);
        } else {
            followerViewHolder.borderBottom.setVisibility(View.VISIBLE);
        }

        // Rows whose relation has no follower are not rebound.
        if (relation.getFollower() != null) {
            followerViewHolder.setFollower(relation.getFollower());
            followerViewHolder.userBadge.render(relation.getFollower(), true, false);
            // The icon state comes from the follower's stored isFollowing flag.
            followerViewHolder.setFollowButtonState(relation.getFollower().getIsFollowing());
        }
    }

    private class FollowerViewHolder extends RecyclerView.ViewHolder {

        /**
         * The user this row currently shows; replaced on each bind and read when the button is
         * tapped.
         */
        User follower;

        UserBadge userBadge;
        View borderBottom;
        ImageButton userFollowButton;

        public FollowerViewHolder(View view) {
            super(view);

            this.userBadge = (UserBadge) view.findViewById(R.id.attending_row_user_badge);
            this.borderBottom = view.findViewById(R.id.attending_row_border);
            this.userFollowButton = (ImageButton) view.findViewById(R.id.user_follow_btn);

            userFollowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays disabled until the request answers, so repeated taps cannot send
                    // overlapping requests; both callbacks enable it again.
                    userFollowButton.setEnabled(false);

                    if (follower.getIsFollowing()) {
                        unfollowUser();
                    } else {
                        followUser();
                    }
                }
            });
        }

        public void setFollower(User follower) {
            this.follower = follower;

            // The signed-in user gets no follow button on their own row.
            if (!follower.getId().equals(ForbesApplication.getClient().getCurrentUser().getId())) {
                userFollowButton.setVisibility(View.VISIBLE);
            } else {
                userFollowButton.setVisibility(View.GONE);
            }
        }

        private FollowRelation createFollowRealtion() {
            FollowRelation followRelation = new FollowRelation();
            // The signed-in user is the follower and this row's user the followee, sent with the
            // followee type "UserModel".
            followRelation.setFollowerId(ForbesApplication.getClient().getCurrentUser().getId());
            followRelation.setFolloweeId(follower.getId());
            followRelation.setFolloweeType("UserModel");
            return followRelation;
        }

        private void followUser() {
            // Captures the tapped user, since the holder may be rebound to another follower before
            // the response arrives.
            final User user = follower;
            FollowRelation followRelation = createFollowRealtion();

            ForbesApplication.getClient().getUserService().createFollow(followRelation,
                    new ResponseCallback() {
                        @Override
                        public void success(Response response) {
                            updateFollowState(user, true);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            userFollowButton.setEnabled(true);
                        }
                    });
        }

        private void unfollowUser() {
            final User user = follower;
            // Removal is keyed by the signed-in user's id and the followee's id.
            ForbesApplication.getClient().getUserService().removeFollow(
                    ForbesApplication.getClient().getCurrentUser().getId(),
                    follower.getId(),
                    new ResponseCallback() {
                        @Override
                        public void success(Response response) {
                            updateFollowState(user, false);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            userFollowButton.setEnabled(true);
                        }
                    });
        }

        private void updateFollowState(User user, boolean isFollowing) {
            userFollowButton.setEnabled(true);

            // The stored flag is changed inside a Realm write transaction.
            ForbesApplication.getRealm().beginTransaction();
            user.setIsFollowing(isFollowing);
            ForbesApplication.getRealm().commitTransaction();

            // The button changes only after the stored flag has been updated, and only while the
            // row still shows the user that was tapped.
            if (user.getId().equals(follower.getId())) setFollowButtonState(isFollowing);
        }

        /**
         * Followed shows the gold circle background with the on icon tinted white; not followed
         * shows the plain circle with the off icon tinted gold. The drawable is loaded through
         * Picasso so the ColorTransformation can tint it before it is set on the button.
         */
        private void setFollowButtonState(boolean hasFollowed){
            Context context = userFollowButton.getContext();

            RequestCreator request;

            if (hasFollowed) {
                request = Picasso.with(context).load(R.drawable.follow_icon_on);
            } else {
                request = Picasso.with(context).load(R.drawable.follow_icon_off);
            }

            if (hasFollowed) {
                userFollowButton.setBackground(context.getResources().getDrawable(R.drawable.circle_like_btn_gold));
                request.transform(new ColorTransformation(context.getResources().getColor(R.color.md_white_1000)));

            } else {
                userFollowButton.setBackground(context.getResources().getDrawable(R.drawable.circle_like_btn));
                request.transform(new ColorTransformation(context.getResources().getColor(R.color.app_primary_gold)));

            }
            request.into(userFollowButton);
        }
    }
}
