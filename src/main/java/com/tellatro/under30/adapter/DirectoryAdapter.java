/*
 * Binds directory members from the parent list adapter into square cells half the screen wide.
 * Each cell shows the member's bold upper-cased name, organization and title, and a photo fetched
 * through a Cloudinary URL with Picasso. Tapping the photo logs an event and opens the member's
 * screen.
 */
package com.tellatro.under30.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.cloudinary.Transformation;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.model.DirectoryUser;
import com.tellatro.under30.utils.Utils;

import java.util.Locale;

public class DirectoryAdapter extends ListAdapter<DirectoryUser>{


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.directory_item, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MemberViewHolder viewHolder = (MemberViewHolder) holder;
        final DirectoryUser user = getItem(position);
        Context context = viewHolder.picture.getContext();

        String format = "<b>%s</b>";

        String fullname = String.format(format, user.getUserName().toUpperCase(Locale.getDefault()));
        String url = user.getPicture();
        String badgeText = Utils.getBadgeName(user.get_badges(), user.getProfileBadgeId());

        // Half the screen width, e.g. 540 px on a 1080 px wide screen; it is used both as the
        // minimum size and as the resize target, so each cell's photo is square.
        int columnWidth = Utils.getScreenSize(context).x / 2;

        viewHolder.name.setText(Html.fromHtml(fullname));
        // The view is reset to a dark placeholder before loading, so a recycled cell does not keep
        // the previous member's photo while the new one loads.
        viewHolder.picture.setImageResource(android.R.drawable.screen_background_dark);
        viewHolder.picture.setMinimumWidth(columnWidth);
        viewHolder.picture.setMinimumHeight(columnWidth);
        viewHolder.picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForbesApplication.getDefaultTracker()
                        .send(Utils.getEventBuilder("Member Directory Grid Cell Selected", "Tap", "Grid Cell"));
                Utils.openMemberActivity(v.getContext(), user.getId(), user.getFullName(), false);
            }
        });

        // Requests a 360 by 360 fill crop centred on faces at quality 50; an empty picture id
        // falls back to the placeholder profile image, which is also set as Cloudinary's default
        // image.
        String cloudinaryUrl = ForbesApplication.cloudinary.url()
                .transformation(new Transformation().defaultImage(ForbesApplication.PLACEHOLDER_PROFILE).quality(50).crop("fill").gravity("faces").width(360).height(360))
                .generate(user.getPicture().isEmpty() ? ForbesApplication.PLACEHOLDER_PROFILE : user.getPicture());

        // Cancels any pending load for this recycled view so an older request cannot finish into
        // it after the new one.
        Picasso.with(context).cancelRequest(viewHolder.picture);
        Picasso.with(context).load(cloudinaryUrl)
                .placeholder(android.R.drawable.screen_background_dark)
                .tag(user)
                .resize(columnWidth, columnWidth)
                .into(viewHolder.picture);


        Utils.setOrganizationAndTitle(user.getTitle(), user.getOrganization(), viewHolder.title);

    }

    /**
     * Builds a 64 px high PNG URL for the given Cloudinary public id and lets Picasso fit the
     * image into the view.
     */
    private void setBadge(String publicId, ImageView imageView) {

        String cloudinaryUrl = ForbesApplication.cloudinary.url().transformation(new Transformation().height(64)).format("png").generate(publicId);

        Picasso.with(imageView.getContext())
                .load(cloudinaryUrl)
                .fit()
                .into(imageView);
    }

    /**
     * Holds a cell's views, looked up once for each inflated layout.
     */
    private class MemberViewHolder extends RecyclerView.ViewHolder{

        ImageView picture;
        TextView name;
        TextView title;
        View gradient;
        public ImageView badge;

        public MemberViewHolder(View itemView) {
            super(itemView);

            picture = (ImageView) itemView.findViewById(R.id.directory_member_picture);
            name = (TextView) itemView.findViewById(R.id.directory_member_name);
            title = (TextView) itemView.findViewById(R.id.directory_member_title);
            gradient = itemView.findViewById(R.id.directory_member_gradient);
            badge = (ImageView) itemView.findViewById(R.id.directory_member_badge);

        }
    }

}
