/*
 * Shows a member profile. Adapter position 0 is a header bound to the user given by setUser, and
 * every later position shows a profile post shifted by getUserCount. Each post is converted
 * through Utils.toPost before binding, and its row kind depends on whether it carries a poll or an
 * event. The header reads its user at bind time, so setUser must be called before the header is
 * bound or the header receives null.
 */
package com.tellatro.under30.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellatro.under30.R;
import com.tellatro.under30.model.ProfilePost;
import com.tellatro.under30.model.ProfileUser;
import com.tellatro.under30.utils.Utils;
import com.tellatro.under30.viewholder.EventPostViewHolder;
import com.tellatro.under30.viewholder.MemberViewHolder;
import com.tellatro.under30.viewholder.PollPostViewHolder;
import com.tellatro.under30.viewholder.PostViewHolder;

public class MemberAdapter extends ListAdapter<ProfilePost> {
    private ProfileUser user;

    // 0: profile header, 1: post, 2: poll post, 3: event post
    @Override
    public int getItemViewType(int position) {
        // A poll takes precedence over an event, and an event row needs both getEvent and
        // getEventId to be non-null. For example, position 3 reads item 2. The header test uses 0
        // directly, which agrees with the offset only while getUserCount returns 1.
        return position == 0
                ? 0
                : getItem(position - getUserCount()).get_poll() != null
                ? 2
                : getItem(position - getUserCount()).getEvent() != null
                && getItem(position - getUserCount()).getEventId() != null
                ? 3
                : 1;
    }


    @Override
    public int getItemCount() {
        // The header row counts even with no posts, so an empty profile still has one row.
        return getUserCount() + getItems().size();
    }

    public int getUserCount() {
        return 1;
    }

    /**
     * Maps a list index to an adapter position; for example, a post at index 2 refreshes position
     * 3. Only the first matching id is refreshed, and an unknown id changes nothing.
     */
    public void notifyPostChanged(String postId) {
        for (int i = 0; i < getItems().size(); i++) {
            if (getItem(i).getId().equals(postId)) {
                notifyItemChanged(i + getUserCount());
                break;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0:
                MemberViewHolder profileViewHolder = (MemberViewHolder) holder;
                // init runs after setUser on every header bind, so the header is rebuilt for the
                // current user each time.
                profileViewHolder.setUser(user);
                profileViewHolder.init();
                break;
            case 1:
                PostViewHolder postViewHolder = (PostViewHolder) holder;
                postViewHolder.setData(Utils.toPost(getItem(position - getUserCount())), true);
                break;
            case 2:
                PollPostViewHolder pollPostViewHolder = (PollPostViewHolder) holder;
                pollPostViewHolder.setData(Utils.toPost(getItem(position - getUserCount())), true);
                break;
            case 3:
                EventPostViewHolder eventPostViewHolder = (EventPostViewHolder) holder;
                eventPostViewHolder.setData(Utils.toPost(getItem(position - getUserCount())));
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder result = null;
        // Each value that getItemViewType returns has a case here, and each layout matches the
        // holder cast used for that type in onBindViewHolder.
        switch (viewType) {
            case 0:
                View rowOne = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_member_profile_header, parent, false);
                result = new MemberViewHolder(rowOne);
                break;
            case 1:
                View rowTwo = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.feed_post, parent, false);
                result = new PostViewHolder(rowTwo);
                break;
            case 2:
                View rowThree = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.feed_poll_post, parent, false);
                result = new PollPostViewHolder(rowThree);
                break;
            case 3:
                View rowFour = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.feed_event_post, parent, false);
                result = new EventPostViewHolder(rowFour);
                break;
        }
        return result;
    }

    public void setUser(ProfileUser user) {
        this.user = user;
    }

}
