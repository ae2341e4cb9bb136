/*
 * Lists notifications. Each row shows a message with the sender's name bolded and upper-cased, a
 * timestamp from Utils.getMHDTimestamp and the sender's badge. Tapping a row sends a tracker event
 * and then opens a post screen or a member screen, depending on the notification's context type.
 * Context in this file is the model class; screen contexts come from views.
 */
package com.tellatro.under30.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.activity.PostActivity;
import com.tellatro.under30.model.Content;
import com.tellatro.under30.model.Context;
import com.tellatro.under30.model.Notification;
import com.tellatro.under30.utils.Utils;
import com.tellatro.under30.view.UserBadge;

import java.util.Locale;

public class NotificationsAdapter extends ListAdapter<Notification> {


    // Replaces the leading user name of the message with a bold, upper-case copy
    private String getFormattedMessage(String user, String message) {
        // Assumes the message starts with the name and drops that many characters. For example,
        // user "ana" with message "ana liked your post" gives "<b>ANA</b>  liked your post", and
        // HTML rendering collapses the double space. A message no longer than the name is kept
        // whole, after the bold name.
        Locale locale = Locale.getDefault();
        String formattedUserName = user.toUpperCase(locale);
        String formattedMessage;
        int length = user.length();
        if (message.length() > length) {
            formattedMessage = message.substring(length, message.length());
        } else {
            formattedMessage = message;
        }
        return String.format("<b>%s</b> %s", formattedUserName, formattedMessage);
    }

    private void openPostActivity(View view, String postId) {
        Intent intent = new Intent(view.getContext(), PostActivity.class);
        // The opened activity receives the post id under the extra key "postId".
        intent.putExtra("postId", postId);
        view.getContext().startActivity(intent);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        NotificationViewHolder notificationViewHolder = (NotificationViewHolder) viewHolder;
        final Notification notification = getItem(position);
        Content content = notification.getContent();
        // A period is added after the formatted message, and Html.fromHtml turns the b tags into
        // bold text.
        String text = getFormattedMessage(content.getUser().getUserName(), content.getMessage()) + ".";
        notificationViewHolder.message.setText(Html.fromHtml(text));

        String mhdTimestamp = Utils.getMHDTimestamp(notification.getDateCreated());

        notificationViewHolder.timestamp.setText(mhdTimestamp);
        notificationViewHolder.userBadge.render(content.getUser(), false, false);

        // The listener is replaced on each bind and captures this row's notification, so a reused
        // row never opens an earlier item.
        notificationViewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForbesApplication.getDefaultTracker()
                        .send(Utils.getEventBuilder("Notification Selected: " + notification.get_id(), "Tap", "Cell"));

                Context context = notification.getContent().getContext();
                if (context != null) {
                    // Types are compared to the lowercased enum names "post" and "user"; a null
                    // context or any other type, including "follower", opens nothing after the
                    // tracker event is sent.
                    if (context.getType().equals(NotificationType.POST.toString().toLowerCase())) {
                        openPostActivity(v, context.getId());

                    } else if (context.getType().equals(NotificationType.USER.toString().toLowerCase())) {
                        Utils.openMemberActivity(v.getContext(), context.getId(), null, false);
                    }
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_item, parent, false);

        return new NotificationViewHolder(view);
    }

    public enum NotificationType {
        POST, USER, FOLLOWER
    }


    private class NotificationViewHolder extends RecyclerView.ViewHolder {

        public UserBadge userBadge;
        public TextView message;
        public TextView timestamp;
        public LinearLayout rootLayout;

        public NotificationViewHolder(View view) {
            super(view);
            userBadge = (UserBadge) view.findViewById(R.id.notification_user_badge);
            message = (TextView) view.findViewById(R.id.notification_message);
            timestamp = (TextView) view.findViewById(R.id.notification_timestamp);
            rootLayout = (LinearLayout) view.findViewById(R.id.notification_item_root_layout);
        }
    }
}
