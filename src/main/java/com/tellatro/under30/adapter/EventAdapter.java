/*
 * Shows a list of events with one of two row designs, chosen once when the adapter is built: the
 * agenda layout and holder when the flag is set, the plain event layout and holder otherwise.
 * Every row uses the same choice, so creation and binding cast to matching holders.
 */
package com.tellatro.under30.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellatro.under30.R;
import com.tellatro.under30.model.Event;
import com.tellatro.under30.viewholder.AgendaEventViewHolder;
import com.tellatro.under30.viewholder.EventViewHolder;

public class EventAdapter extends ListAdapter<Event> {

    /**
     * Fixed after construction; the no-argument constructor keeps the plain design.
     */
    private boolean isUnder30 = false;

    public EventAdapter() {

    }

    public EventAdapter(boolean useUnder30DesignSpec) {
        isUnder30 = useUnder30DesignSpec;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(isUnder30 ? R.layout.feed_agenda_event : R.layout.feed_event, parent, false);

        return (isUnder30) ? new AgendaEventViewHolder(view) : new EventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (isUnder30)
            ((AgendaEventViewHolder)holder).setData(getItem(position));
        else
            ((EventViewHolder)holder).setData(getItem(position));
    }


}
