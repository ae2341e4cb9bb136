/*
 * Lists likes, one row per like showing the liking user's badge, with the divider under the last
 * row hidden.
 */
package com.tellatro.under30.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellatro.under30.R;
import com.tellatro.under30.model.Like;
import com.tellatro.under30.view.UserBadge;

public class LikesAdapter extends ListAdapter<Like> {

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Like like = getItem(position);
        LikeViewHolder likeViewHolder = (LikeViewHolder) holder;
        likeViewHolder.userBadge.render(like.getUser(), true, false);

        // Both branches set visibility because holders are reused: a row that was last would keep
        // GONE unless reset. With three likes, only position 2 hides its border.
        if (position == (getItemCount() - 1)) {
            likeViewHolder.borderBottom.setVisibility(View.GONE);
        } else {
            likeViewHolder.borderBottom.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.like_row, parent, false);
        return new LikeViewHolder(view);
    }

    private class LikeViewHolder extends RecyclerView.ViewHolder {

        UserBadge userBadge;
        View borderBottom;

        public LikeViewHolder(View itemView) {
            super(itemView);
            userBadge = (UserBadge) itemView.findViewById(R.id.like_row_user_badge);
            borderBottom = itemView.findViewById(R.id.like_row_border);
            // A tap anywhere on the row is passed to the badge's own click handling, so the whole
            // row responds as the badge does.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userBadge.onClick(v);
                }
            });
        }
    }
}
