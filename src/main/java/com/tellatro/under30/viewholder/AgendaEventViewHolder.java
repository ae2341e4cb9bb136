/*
 * Binds one agenda row to an Event: the title in a bold typeface, the start month and day, and a
 * line with the start time plus the venue when one is known. setData stores the event and fills
 * the views. A tap on the row logs an analytics event and opens EventActivity with the stored
 * event's id, so setData must run before any tap.
 */
package com.tellatro.under30.viewholder;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.activity.EventActivity;
import com.tellatro.under30.model.Event;
import com.tellatro.under30.model.EventLocation;
import com.tellatro.under30.model.LocationMeta;
import com.tellatro.under30.model.Media;
import com.tellatro.under30.utils.Utils;

import java.util.Date;

public class AgendaEventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private LinearLayout rootView;
    private TextView eventTitleTextView, monthTextView, dateTextView, timeAndLocationTextView;

    private Event event;

    public AgendaEventViewHolder(View view) {
        super(view);
        monthTextView = (TextView) view.findViewById(R.id.agenda_event_feed_month);
        dateTextView = (TextView) view.findViewById(R.id.agenda_event_feed_date);
        eventTitleTextView = (TextView) view.findViewById(R.id.agenda_event_feed_title);
        timeAndLocationTextView = (TextView) view.findViewById(R.id.agenda_event_feed_time_location);
        rootView = (LinearLayout) view.findViewById(R.id.agenda_event_item_rootview);
        // Only the root layout listens for taps, so the whole row opens the event.
        rootView.setOnClickListener(this);
    }


    /**
     * The start date passes through Utils.UTC before formatting. The time line reads "time at
     * venue" when the event has a location with meta and a venue, otherwise just the time.
     */
    private void setEventDateTime(Event event) {
        Date date = Utils.UTC(event.getStartDate());
        monthTextView.setText(Utils.getMonthFromDate(date));

        dateTextView.setText(Utils.getDayOfMonthFromDateFormatted(date));

        // The time alone is written first, so it stays when the event has no location or meta; the
        // venue branch below overwrites it.
        timeAndLocationTextView.setText(Utils.toAmPmTime(date));
        EventLocation location = event.getEventLocation();
        LocationMeta locationMeta = null;

        if (location != null) {
            locationMeta = location.getMeta();
            if (locationMeta != null) {
                String room = locationMeta.getRoom();
                String venue = locationMeta.getName();

                // With a venue such as Main Hall and a time string of 7:00 PM, the line reads 7:00
                // PM at Main Hall; an empty venue leaves the time alone.
                if (TextUtils.isEmpty(venue)) {
                    timeAndLocationTextView.setText(Utils.toAmPmTime(date));
                } else {
                    timeAndLocationTextView.setText(Utils.toAmPmTime(date) + " at " + venue);
                }
            }
        }
    }

    /**
     * An empty name leaves the title view with its earlier text; the typeface is set again on
     * every bind.
     */
    private void setEventName(Event event) {
        if (!TextUtils.isEmpty(event.getName())) {
            eventTitleTextView.setText(event.getName());
        }
        Typeface oswald = ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_BOLD);
        eventTitleTextView.setTypeface(oswald);
    }

    @Override
    public void onClick(View v) {
        // The event id is part of the analytics category, so each event is counted separately.
        ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Event Selected: " + event.getId(), "Tap", "Event Cell"));
        Intent intent = new Intent(v.getContext(), EventActivity.class);
        intent.putExtra("eventId", event.getId());
        v.getContext().startActivity(intent);
    }

    /**
     * Stores the event for onClick before filling the title and the date lines.
     */
    public void setData(Event event) {
        this.event = event;
        Media eventMedia = event.get_media();

        if (eventMedia == null || eventMedia.getName() == null || eventMedia.getName().isEmpty()) {
            eventMedia = new Media();
            eventMedia.setType("image");
            eventMedia.setName("event_default");
        }
        setEventName(event);
        setEventDateTime(event);
    }
}
