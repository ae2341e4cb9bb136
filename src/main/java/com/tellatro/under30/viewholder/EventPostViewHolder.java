/*
 * Binds a feed post that announces an event to a card: the author badge with name but no badge
 * image, the post timestamp, an overflow menu, the event title, weekday, day of month, a date line
 * and a start-to-end time line. setData saves the post and its event, then binds the content, the
 * overflow menu and a click listener on the card's content area, in that order. A tap on that area
 * logs an analytics event and opens EventActivity with the stored event's id.
 */
package com.tellatro.under30.viewholder;

import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.activity.EventActivity;
import com.tellatro.under30.model.Event;
import com.tellatro.under30.model.Post;
import com.tellatro.under30.utils.Utils;
import com.tellatro.under30.view.UserBadge;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventPostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final CardView layout;
    public final UserBadge user;
    public final TextView timeStamp;
    private final ImageView overflowMenu;
    private final TextView eventTitle;
    /**
     * Bound to the view with id feed_event_post_month, but filled with the weekday name.
     */
    private final TextView weekDayTextView;
    private final TextView dayTextView;
    private final TextView timeTextView;
    private final TextView dateTextView;

    private Post post;
    private Event event;

    public EventPostViewHolder(View itemView) {
        super(itemView);
        layout = (CardView) itemView;

        user = (UserBadge) itemView.findViewById(R.id.feed_event_user_badge);
        timeStamp = (TextView) itemView.findViewById(R.id.feed_event_timestamp);
        overflowMenu = (ImageView) itemView.findViewById(R.id.feed_event_post_menu_overflow);

        eventTitle = (TextView) itemView.findViewById(R.id.feed_event_post_title);
        weekDayTextView = (TextView) itemView.findViewById(R.id.feed_event_post_month);
        dayTextView = (TextView) itemView.findViewById(R.id.feed_event_post_day);
        timeTextView = (TextView) itemView.findViewById(R.id.feed_event_post_time);
        dateTextView = (TextView) itemView.findViewById(R.id.feed_event_post_date);

        eventTitle.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_BOLD));

        layout.setClickable(true);

        layout.setCardBackgroundColor(layout.getResources().getColor(R.color.app_primary_gray));
    }

    private void bindContent() {
        // Renders the author with the name shown and the badge hidden. The timestamp comes from
        // the post's creation date, not the event's.
        timeStamp.setText(Utils.getMHDTimestamp(post.getDateCreated()));
        user.render(post.getUser(), true, false);
        setEventName(event);
        setEventDateTimeText(event);
    }

    private void bindOverflowMenu() {
        Utils.bindOverFlowMenu(overflowMenu, post);
    }

    /**
     * This only registers the listener on the content layout; the activity is opened later, in
     * onClick.
     */
    private void openEventActivity() {
        View view = layout.findViewById(R.id.feed_event_post_content_layout);
        view.setOnClickListener(this);
    }

    /**
     * Locale.US keeps month and weekday names in English whatever the device locale. Both dates
     * pass through Utils.UTC. weekDay holds the full weekday name from "EEEE", and dayOfMonth
     * holds the unpadded day of month from "d".
     */
    private void setEventDateTimeText(Event event) {
        SimpleDateFormat dfDate = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
        SimpleDateFormat dfWeekDay = new SimpleDateFormat("EEEE", Locale.US);
        SimpleDateFormat dfDay = new SimpleDateFormat("d", Locale.US);

        Date startDate = Utils.UTC(event.getStartDate());
        Date endDate = Utils.UTC(event.getEndDate());

        String date = "DATE: " + (dfDate.format(startDate));
        // Leading zeros are stripped from each time, so a start of 09:00 AM and an end of 11:30 AM
        // give TIME: 9:00 AM-11:30 AM, with no spaces around the dash.
        String time = "TIME: " + (Utils.toAmPmTime(startDate).replaceFirst("^0+", "") + "-" + Utils.toAmPmTime(endDate).replaceFirst("^0+", ""));

        String weekDay = dfWeekDay.format(startDate);
        String dayOfMonth = dfDay.format(startDate);

        weekDayTextView.setText(weekDay); //weekday
        dayTextView.setText(dayOfMonth); //day
        dateTextView.setText(date);
        timeTextView.setText(time);
    }

    /**
     * An empty name leaves the title with whatever text it held before.
     */
    private void setEventName(Event event) {
        if (!TextUtils.isEmpty(event.getName())) {
            eventTitle.setText(event.getName());
        }
    }

    @Override
    public void onClick(View v) {
        // Needs setData to have stored event first; the event id goes into the analytics category.
        ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Event Post Selected for Event: " + event.getId(),"Tap","Event Post Cell"));
        Intent intent = new Intent(v.getContext(), EventActivity.class);
        intent.putExtra("eventId", event.getId());
        v.getContext().startActivity(intent);
    }

    /**
     * event comes from the post. bindContent, bindOverflowMenu and openEventActivity all read the
     * fields set here, so they must follow these two assignments.
     */
    public void setData(Post post) {
        this.post = post;
        this.event = post.getEvent();
        bindContent();
        bindOverflowMenu();
        openEventActivity();
    }
}
