/*
 * Binds users into RecyclerView rows. Each row has a UserBadge, a bottom divider hidden on the
 * last row, and a follow toggle hidden on the signed-in user's own row. onBindViewHolder stores
 * the row's user in the holder's follower field. The click handler reads that field to choose
 * between creating and removing a follow relation on the server. The button stays disabled until
 * the request answers: success writes isFollowing to Realm inside a transaction and redraws the
 * button, while failure only re-enables it.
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

public class UserAdapter extends ListAdapter<User> {

    /**
     * internal class, cached views
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {
        UserBadge userBadge;
        View borderBottom;
        ImageButton userFollowButton;
        /**
         * User the row currently shows. It is replaced on every bind, so request callbacks work on
         * a copy taken when the request started.
         */
        User follower;

        public UserViewHolder(View itemView) {
            super(itemView);

            userBadge = (UserBadge) itemView.findViewById(R.id.attending_row_user_badge);
            borderBottom = itemView.findViewById(R.id.attending_row_border);
            userFollowButton = (ImageButton) itemView.findViewById(R.id.user_follow_btn);

            userFollowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled until the server answers, so repeated taps send no further
                    // requests.
                    userFollowButton.setEnabled(false);
                    // The stored flag decides the direction: a followed user is unfollowed, any
                    // other is followed.
                    if (follower.getIsFollowing()) {
                        unfollowUser();
                    } else {
                        followUser();
                    }

                }
            });

            // set the listeners
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap anywhere on the row acts like a tap on the badge.
                    userBadge.onClick(v);
                }
            });
        }

        /**
         * Relation from the signed-in user to the row's user, typed as "UserModel".
         */
        private FollowRelation createFollowRealtion() {
            FollowRelation follow = new FollowRelation();
            follow.setFollowerId(ForbesApplication.getClient().getCurrentUser().getId());
            follow.setFolloweeId(follower.getId());
            follow.setFolloweeType("UserModel");
            return follow;
        }

        private void followUser() {
            // Captured now because follower may be rebound to another user before the response
            // arrives.
            final User user = follower;
            FollowRelation follow = createFollowRealtion();
            ForbesApplication.getClient().getUserService().createFollow(follow, new ResponseCallback() {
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

        /**
         * true shows the on icon tinted white on the gold circle. false shows the off icon tinted
         * with the primary gold on the plain circle. The tint is added to the Picasso request
         * before into() starts the load.
         */
        private void setFollowButtonState(boolean state) {
            Context context = userFollowButton.getContext();
            RequestCreator request;
            if (state) {
                request = Picasso.with(context).load(R.drawable.follow_icon_on);
            } else {
                request = Picasso.with(context).load(R.drawable.follow_icon_off);
            }

            if (state) {
                userFollowButton.setBackground(context.getResources().getDrawable(R.drawable.circle_like_btn_gold));
                request.transform(new ColorTransformation(context.getResources().getColor(R.color.md_white_1000)));
            } else {
                userFollowButton.setBackground(context.getResources().getDrawable(R.drawable.circle_like_btn));
                request.transform(new ColorTransformation(context.getResources().getColor(R.color.app_primary_gold)));
            }
            request.into(userFollowButton);
        }

        private void unfollowUser() {
            final User user = follower;
            // Removes the follow identified by the signed-in user's id and the row user's id.
            ForbesApplication.getClient().getUserService().removeFollow(ForbesApplication.getClient().getCurrentUser().getId(), follower.getId(), new ResponseCallback() {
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

        /**
         * Reached only from a successful response, so the stored flag and the button change only
         * after the server accepts the request; the button only while the row shows that user.
         */
        private void updateFollowState(User user, boolean state) {
            userFollowButton.setEnabled(true);
            ForbesApplication.getRealm().beginTransaction();
            user.setIsFollowing(state);
            ForbesApplication.getRealm().commitTransaction();
            if (user.getId().equals(follower.getId())) setFollowButtonState(state);
        }

        public void setFollower(User user) {
            follower = user;
            // Compared by id, so a different User object for the same account still hides the
            // button.
            if (!user.getId().equals(ForbesApplication.getClient().getCurrentUser().getId())) {
                userFollowButton.setVisibility(View.VISIBLE);
            } else {
                userFollowButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        User user = getItem(position);

        UserViewHolder vh = (UserViewHolder) holder;
        vh.userBadge.render(user, true, false);


        // Only the last index gets no divider: with 3 users, position 2 hides it while 0 and 1
        // show it.
        if (position == getItemCount() - 1) {
            vh.borderBottom.setVisibility(View.GONE);
        } else {
            vh.borderBottom.setVisibility(View.VISIBLE);
        }

        // setFollower must run on every bind, because the click handler reads follower. The button
        // is then drawn from the bound user's stored flag.
        vh.setFollower(user);
        vh.setFollowButtonState(user.getIsFollowing());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached, since RecyclerView attaches
        // it itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.attending_row, parent, false);
        UserViewHolder vh = new UserViewHolder(v);
        return vh;
    }
}
