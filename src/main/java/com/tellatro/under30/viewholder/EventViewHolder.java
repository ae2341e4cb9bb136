/*
 * Binds one event row: a media image with a default, the title in a bold typeface, the start month
 * and day, a start-to-end time range, and a place line built from room and venue. setData stores
 * the event and fills the views. Tapping the row logs an analytics event and opens EventActivity
 * with that event's id, so setData must run before any tap.
 */
package com.tellatro.under30.viewholder;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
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

public class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private LinearLayout rootView;
    private ImageView imageView;
    private TextView eventTitleTextView, monthTextView, dateTextView, eventTimeTextView, timeAndLocationTextView;

    private Event event;

    public EventViewHolder(View view) {
        super(view);
        imageView = (ImageView) view.findViewById(R.id.event_feed_picture);
        monthTextView = (TextView) view.findViewById(R.id.event_feed_month);
        dateTextView = (TextView) view.findViewById(R.id.event_feed_date);
        eventTimeTextView = (TextView) view.findViewById(R.id.event_feed_time);
        eventTitleTextView = (TextView) view.findViewById(R.id.event_feed_title);
        timeAndLocationTextView = (TextView) view.findViewById(R.id.event_feed_time_location);
        rootView = (LinearLayout) view.findViewById(R.id.event_item_rootview);
        rootView.setOnClickListener(this);
    }


    /**
     * Both dates pass through Utils.UTC. The place line is emptied, then written when location and
     * meta exist. It reads "room, venue" when a room is set, otherwise the venue alone.
     */
    private void setEventDateTime(Event event) {
        Date startDate = Utils.UTC(event.getStartDate());
        Date endDate = Utils.UTC(event.getEndDate());
        monthTextView.setText(Utils.getMonthFromDate(startDate));

        dateTextView.setText(Utils.getDayOfMonthFromDateFormatted(startDate));
        // The range keeps any leading zeros and puts spaces around the dash, as in 09:00 AM -
        // 11:30 AM.
        eventTimeTextView.setText(Utils.toAmPmTime(startDate) + " - " + Utils.toAmPmTime(endDate));

        // Holders are reused, so without this clear a previous row's place would stay when this
        // event has no location or meta.
        timeAndLocationTextView.setText("");
        EventLocation location = event.getEventLocation();
        LocationMeta locationMeta = null;

        if (location != null) {
            locationMeta = location.getMeta();
            if (locationMeta != null) {
                String room = locationMeta.getRoom();
                String venue = locationMeta.getName();
                // A room Studio B and a venue Main Hall give Studio B, Main Hall; an empty room
                // gives Main Hall alone.
                if (TextUtils.isEmpty(room))
                    timeAndLocationTextView.setText(venue);
                else {
                    timeAndLocationTextView.setText(room + ", " + venue);
                }
            }
        }
    }

    /**
     * An empty name keeps the earlier title text; the typeface is set again on every bind.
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
        ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Event Selected: " + event.getId(), "Tap", "Event Cell"));
        Intent intent = new Intent(v.getContext(), EventActivity.class);
        intent.putExtra("eventId", event.getId());
        v.getContext().startActivity(intent);
    }

    public void setData(Event event) {
        this.event = event;
        // Missing media, or media with no name, is replaced by an image entry named event_default,
        // so a row without media still gets a picture.
        Media eventMedia = event.get_media();

        if (eventMedia == null || eventMedia.getName() == null || eventMedia.getName().isEmpty()) {
            eventMedia = new Media();
            eventMedia.setType("image");
            eventMedia.setName("event_default");
        }

        // Only image media are loaded, with event_default.png passed to Utils.setImage as the
        // fallback; any other type leaves the image view as it was.
        if (eventMedia.getType().equalsIgnoreCase("image")) {
            Utils.setImage(imageView, eventMedia, "event_default.png");
        }
        setEventName(event);
        setEventDateTime(event);
    }
}
