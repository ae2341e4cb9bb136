/*
 * Shows a user's circular profile picture, name and an optional badge image in an inflated layout,
 * and opens that user's member screen when the picture or name is tapped. render copies the user's
 * id, name, picture key and badge key into a private UserBadgeInfo. setPicture and setUserBadge
 * then turn those keys into Cloudinary URLs that Picasso loads. That info field is shared state,
 * so render must run before setPicture or a tap can use it.
 */
package com.tellatro.under30.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.cloudinary.Transformation;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.model.Badge;
import com.tellatro.under30.model.ProfileUser;
import com.tellatro.under30.model.User;
import com.tellatro.under30.utils.CircleTransform;
import com.tellatro.under30.utils.Utils;

import io.realm.RealmList;

public class UserBadge extends LinearLayout implements View.OnClickListener {
    TextView fullName;
    ImageView picture, badge;
    private UserBadgeInfo info;

    public UserBadge(Context context) {
        super(context);
        init(context);
    }

    public UserBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserBadge(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every constructor ends here, so the layout is inflated and the child views are found before
     * any render call; only the picture and the name get this click listener.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.user_badge, this);

        picture = (ImageView) findViewById(R.id.user_picture);
        fullName = (TextView) findViewById(R.id.user_full_name);

        badge = (ImageView) findViewById(R.id.user_badge_image);

        fullName.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_BOLD));

        picture.setOnClickListener(this);
        fullName.setOnClickListener(this);
    }

    /**
     * A null or empty badge key becomes an empty string before generate is called. The URL asks
     * for a PNG scaled to 64 pixels high, and fit() makes Picasso wait for the view's size before
     * resizing into it.
     */
    private void setUserBadge() {
        String badgeKey = TextUtils.isEmpty(info.getBadge()) ? "" : info.getBadge();

        String badgeUrl = ForbesApplication.cloudinary.url()
                .transformation(
                        new Transformation()
                                .height(64)
                )
                .format("png")
                .generate(badgeKey);

        Picasso.with(getContext()).load(badgeUrl).fit().into(badge);
    }

    @Override
    public void onClick(View v) {
        // An analytics event goes out only when the clicked view's id matches one of these two
        // ids. Navigation below runs either way, but only once render has stored info with a
        // non-null id.
        switch (v.getId()) {
            case R.id.like_row_user_badge:
                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Speakers Selected","Tap","Speakers"));
                break;
            case R.id.feed_user_badge:
                ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Post Author Profile","Tap","Author Header"));
                break;
        }
        if (info != null) {
            if (info.getId() != null) {
                Utils.openMemberActivity(v.getContext(), info.getId(), info.getFullName(), true);
            }
        }

    }

    public void render(User user, boolean showName, boolean showBadge) {
        // info is replaced on every call, and setPicture and setUserBadge both read it, so it must
        // be built before either runs.
        info = new UserBadgeInfo(user.getId(), user.getUserName(), user.getPicture(), user.get_badges(),user.getProfileBadgeId());
        if (showName) {
            fullName.setText(info.getFullName());
        }
        setPicture();

        if (showBadge) {
            badge.setVisibility(View.VISIBLE);
            setUserBadge();
        } else {
            badge.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Fills the badge with fixed text and the bundled placeholder cut to a circle; info is left as
     * is, so a later tap uses whatever user render last stored.
     */
    public void renderEvent() {
        fullName.setText("UPCOMING EVENT");
        badge.setVisibility(View.VISIBLE);
        RequestCreator request = Picasso.with(getContext()).load(R.drawable.placeholder_profile);
        request.transform(new CircleTransform());
        request.fit();
        request.centerInside();
        request.into(picture);
    }

    public void setPicture() {
        // A missing picture key falls back to ForbesApplication.PLACEHOLDER_PROFILE; the Realm
        // lookup below runs only if the key is still empty after that.
        String pictureKey = TextUtils.isEmpty(info.getPicture()) ? ForbesApplication.PLACEHOLDER_PROFILE : info.getPicture();

        if (TextUtils.isEmpty(pictureKey)) {
            ProfileUser profile = ForbesApplication.getRealm().where(ProfileUser.class).equalTo("id", info.getId()).findFirst();
            if (profile != null) {
                pictureKey = profile.getPicture().isEmpty() ? ForbesApplication.PLACEHOLDER_PROFILE : profile.getPicture();

            }
        }

        // The URL crops to fill a 100-pixel-high frame centred on a detected face at quality 70.
        // It names the placeholder as the server-side default when the key has no image.
        String pictureUrl = ForbesApplication.cloudinary.url()
                .transformation(
                        new Transformation()
                                .defaultImage(ForbesApplication.PLACEHOLDER_PROFILE)
                                .quality(70)
                                .crop("fill")
                                .gravity("face")
                                .height(100)
                )
                .generate(pictureKey);

        // The request is tagged with its own URL so it can be paused or cancelled by that tag,
        // then fitted, cut to a circle and centred.
        Picasso.with(getContext()).load(pictureUrl).tag(pictureUrl).fit().transform(new CircleTransform()).centerInside().into(picture);
    }

    public void setTextColorWhite(){
        fullName.setTextColor(getResources().getColor(R.color.app_detail_bold_text_color));
    }

    private class UserBadgeInfo {
        private String id;
        private String fullName;
        private String picture;
        private String badge;

        public UserBadgeInfo(String id, String fullName, String picture, RealmList<Badge> badges, int profileBadgeId) {
            this.id = id;
            this.fullName = fullName;
            // picture must not be null here. When it is empty, the stored User with the same id
            // supplies it; if no such User exists, picture and badge both stay null.
            if (picture.isEmpty()) {
                User user = ForbesApplication.getRealm().where(User.class).equalTo("id", id).findFirst();
                if (user != null) {
                    this.picture = user.getPicture().isEmpty() ? ForbesApplication.PLACEHOLDER_PROFILE : user.getPicture();
                    setBadge(badges, profileBadgeId);
                }
            } else {
                this.picture = picture;
                setBadge(badges, profileBadgeId);
            }
        }

        private void setBadge(RealmList<Badge> badges, int profileBadgeId) {
            badge = Utils.getBadgeName(badges, profileBadgeId);
        }

        public String getBadge() {
            return badge;
        }

        public String getFullName() {
            return fullName;
        }

        public String getId() {
            return id;
        }

        public String getPicture() {
            return picture;
        }
    }

}
