/*
 * Shows feed posts in three row kinds, normal, poll and event. The view type picked for each item
 * selects both the inflated layout and the holder bound to it.
 */
package com.tellatro.under30.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellatro.under30.R;
import com.tellatro.under30.model.Post;
import com.tellatro.under30.viewholder.EventPostViewHolder;
import com.tellatro.under30.viewholder.PollPostViewHolder;
import com.tellatro.under30.viewholder.PostViewHolder;

public class PostsAdapter extends ListAdapter<Post> {


    /**
     * These are the values getItemViewType returns and both switches below match on; adding a kind
     * needs a case in each.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_POLL = 1;
    public static final int TYPE_EVENT = 2;

    @Override
    public int getItemViewType(int position) {
        // A poll wins even when the post also has an event; an event row needs getEvent and
        // getEventId both non-null, and otherwise the post is normal.
        return getItem(position).get_poll() != null
                ? TYPE_POLL
                : getItem(position).getEvent() != null
                && getItem(position).getEventId() != null
                ? TYPE_EVENT
                : TYPE_NORMAL;
    }

    /**
     * Items whose isValid is false are skipped before their id is read. Only the first post with
     * the id is refreshed, at its own position, since no header precedes the posts.
     */
    public void notifyPostChanged(String postId) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).isValid()) {
                if (getItem(i).getId().equals(postId)) {
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Normal and poll holders receive true as a second argument, while the event holder
        // receives only the post.
        switch (getItemViewType(position)) {
            case TYPE_NORMAL:
                ((PostViewHolder) holder).setData(getItem(position), true);
                break;
            case TYPE_POLL:
                ((PollPostViewHolder) holder).setData(getItem(position), true);
                break;
            case TYPE_EVENT:
                ((EventPostViewHolder) holder).setData(getItem(position));
                break;
            default:
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder result = null;
        switch (viewType) {
            case TYPE_NORMAL:
                View postRow = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.feed_post, parent, false);
                result = new PostViewHolder(postRow);
                break;
            case TYPE_POLL:
                View pollPostRow = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.feed_poll_post, parent, false);
                result = new PollPostViewHolder(pollPostRow);
                break;
            case TYPE_EVENT:
                View eventPostRow = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.feed_event_post, parent, false);
                result = new EventPostViewHolder(eventPostRow);
                break;
        }
        return result;
    }
}
