/*
 * Shows job items, one feed_job row per item, each held by a JobViewHolder that receives its item
 * on every bind.
 */
package com.tellatro.under30.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellatro.under30.R;
import com.tellatro.under30.model.RealmJob;
import com.tellatro.under30.viewholder.JobViewHolder;

public class JobAdapter extends ListAdapter<RealmJob> {

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only JobViewHolders, whatever the view
        // type.
        JobViewHolder jobViewHolder = (JobViewHolder) holder;
        jobViewHolder.setData(getItem(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feed_job, parent, false);
        return new JobViewHolder(view);
    }
}
