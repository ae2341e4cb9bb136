/*
 * Binds one member profile into a RecyclerView row: picture, bio, category, name, city, social
 * links, interests, work history, badges, follower and following counts, and follow and message
 * buttons. Views are looked up once in the constructor, and each bind needs setUser followed by
 * init, because init does nothing while the user is null. Follow and unfollow clicks call the user
 * API asynchronously. On success, updateFollowState shifts the shown follower count by one, saves
 * the follow flag in a Realm transaction and redraws the button. The holder is also the Retrofit
 * callback for both count fetches, and success(LBCount, Response) routes each result by its
 * request URL.
 */
package com.tellatro.under30.viewholder;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.cloudinary.Transformation;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.activity.AtlasMessagesScreen;
import com.tellatro.under30.activity.FollowListActivity;
import com.tellatro.under30.activity.ForbesBrowser;
import com.tellatro.under30.activity.PhotoViewerActivity;
import com.tellatro.under30.data.IUserApi;
import com.tellatro.under30.model.Badge;
import com.tellatro.under30.model.FeatureFlags;
import com.tellatro.under30.model.FollowRelation;
import com.tellatro.under30.model.Interest;
import com.tellatro.under30.model.LBCount;
import com.tellatro.under30.model.Media;
import com.tellatro.under30.model.ProfileUser;
import com.tellatro.under30.model.WorkExperience;
import com.tellatro.under30.utils.ColorTransformation;
import com.tellatro.under30.utils.Utils;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.model.Conversation;

import io.realm.RealmList;

import java.text.SimpleDateFormat;
import java.util.List;

import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements Callback<LBCount> so the holder itself can be handed to the follower and following
 * count requests.
 */
public class MemberViewHolder extends RecyclerView.ViewHolder implements Callback<LBCount> {

    /**
     * Root of the row, used for every view lookup and as the context source when badge and work
     * rows are inflated.
     */
    private final View view;
    private ImageView imageView;
    private TextView bioTextView,
            categoryTextView,
            fullNameTextView,
            cityTextView,
            facebookTextView,
            twitterTextView,
            instagramTextView,
            linkedinTextView,
            websiteTextView,
            categoriesTextView,
            companyTitleTextView,
            aboutTextView,
            followerCount,
            followingCount,
            workLabel,
            badgeLabel;
    private ImageView caratButton;
    private ImageButton followButton, messageButton;
    private LinearLayout toggleLayout, followerCountHolder, followingCountHolder, workContainer, workLayout, badgeContainer, badgeLayout;
    private ProfileUser user;
    private TextView recentLabel;
    /**
     * Taken from the application-wide client when the holder is built, so that client must exist
     * before any row is created.
     */
    private IUserApi client = ForbesApplication.getClient().getUserService();

    public MemberViewHolder(View itemView) {
        super(itemView);
        this.view = itemView;
        initViews();

    }

    /**
     * When the expand_profile resource is true, the carat is hidden and the details stay open with
     * no toggle listener. Otherwise each carat tap flips toggleLayout between GONE and VISIBLE and
     * loads the matching carat image.
     */
    private void bindCaratButton() {
        Boolean expandProfile = view.getResources().getBoolean(R.bool.expand_profile);

        if (expandProfile) {
            caratButton.setVisibility(View.GONE);
            toggleLayout.setVisibility(View.VISIBLE);

        } else {
            caratButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean expandLayout = false;
                    // Only GONE counts as collapsed, so a layout that is VISIBLE or INVISIBLE
                    // collapses on the tap.
                    if (toggleLayout.getVisibility() == View.GONE) {
                        expandLayout = true;
                    }
                    RequestCreator drawableRequest = expandLayout ? Picasso.with(view.getContext()).load(R.drawable.carat_expanded):Picasso.with(view.getContext()).load(R.drawable.carat_collapsed);

                    toggleLayout.setVisibility(expandLayout ? View.VISIBLE : View.GONE);

                    drawableRequest.into(caratButton);
                }
            });
        }
    }

    /**
     * The follow and message buttons are shown only when this profile is not the signed-in user's
     * own; for one's own profile they keep their layout visibility.
     */
    private void bindFollowButton() {
        if (!user.getId().equals(ForbesApplication.getClient().getCurrentUser().getId()))
        {
            followButton.setVisibility(View.VISIBLE);
            messageButton.setVisibility(View.VISIBLE);
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button stays disabled until the request's failure callback or
                    // updateFollowState enables it again, so repeated taps cannot send duplicate
                    // requests.
                    followButton.setEnabled(false);
                    // The stored follow flag picks the direction: a followed user is unfollowed,
                    // anyone else is followed.
                    if (user.getIsFollowing())
                        unfollowUser();
                    else
                        followUser();

                }
            });
            setFollowButtonText();
        }
    }

    /**
     * Draws an accent-tinted inbox icon on a round background. A tap opens the messages screen
     * with either an existing conversation or the data needed to start a new one.
     */
    private void bindMessageButton() {
        Context cxt = messageButton.getContext();
        RequestCreator drawableRequest =  Picasso.with(cxt).load(R.drawable.ic_tab_inbox);
        messageButton.setBackground(cxt.getResources().getDrawable(R.drawable.circle_like_btn));
        drawableRequest.transform(new ColorTransformation(cxt.getResources().getColor(R.color.app_general_accent_color)));

        drawableRequest.into(messageButton);

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), AtlasMessagesScreen.class);
                LayerClient layerClient = ForbesApplication.getLayerApi().getLayerClient();
                // With no messaging client, the tap does nothing and no screen opens.
                if (layerClient != null) {
                    List<Conversation> conversations = layerClient.getConversationsWithParticipants(new String[]{user.getId()});
                    // No conversation with this user yet: the extras ask the messages screen to
                    // create one for this id and name.
                    if (conversations.size() == 0) {
                        intent.putExtra("conversation.new", true);
                        intent.putExtra("user.id", user.getId());
                        intent.putExtra("user.name", user.getUserName());

                    } else {
                        // When several conversations include this user, the first one returned is
                        // opened.
                        intent.putExtra("conversation.uri", conversations.get(0).getUri().toString());
                    }
                    view.getContext().startActivity(intent);
                }
            }
        });
    }

    /**
     * Runs last in init so it can override the category visibility set by setMemberCategory; with
     * no FeatureFlags row stored, that visibility is left as is.
     */
    private void checkForFeatureFlag() {

        FeatureFlags flags = ForbesApplication.getRealm().where(FeatureFlags.class).findFirst();
        if (flags != null) {
            if (flags.isMemberDirectoryCategory()) {
                categoryTextView.setVisibility(View.VISIBLE);
            } else {
                categoryTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the relation from the signed-in user to this profile; the followee type string tells
     * the API that the followee is a user.
     */
    private FollowRelation createFollowRealtion() {
        FollowRelation followRelation = new FollowRelation();

        followRelation.setFollowerId(ForbesApplication.getClient().getCurrentUser().getId());
        followRelation.setFolloweeId(user.getId());
        followRelation.setFolloweeType("UserModel");
        return followRelation;
    }

    private void followUser() {
        FollowRelation followRealtion = createFollowRealtion();

        // A failure only re-enables the button and leaves flag, icon and count unchanged; success
        // goes through updateFollowState(true).
        client.createFollow(followRealtion, new ResponseCallback() {
            @Override
            public void failure(RetrofitError error) {
                followButton.setEnabled(true);
            }

            @Override
            public void success(Response response) {
                updateFollowState(true);
            }
        });
    }

    /**
     * Looks up every child view by id and applies fonts and compound icons once per holder, so
     * later binds only change text, visibility and listeners.
     */
    private void initViews() {
        imageView = (ImageView) view.findViewById(R.id.activity_member_profile_feed_picture);

        bioTextView = (TextView) view.findViewById(R.id.activity_member_profile_feed_bio);
        categoryTextView = (TextView) view.findViewById(R.id.activity_member_profile_category);
        fullNameTextView = (TextView) view.findViewById(R.id.activity_member_profile_feed_full_name);
        cityTextView = (TextView) view.findViewById(R.id.activity_member_profile_feed_city);

        toggleLayout = (LinearLayout) view.findViewById(R.id.activity_member_profile_feed_carat_toggle_layout);
        caratButton = (ImageView) view.findViewById(R.id.activity_member_profile_feed_carat);

        facebookTextView = (TextView) view.findViewById(R.id.activity_member_profile_feed_facebook);
        twitterTextView = (TextView) view.findViewById(R.id.activity_member_profile_feed_twitter);
        instagramTextView = (TextView) view.findViewById(R.id.activity_member_profile_feed_instagram);
        linkedinTextView = (TextView) view.findViewById(R.id.activity_member_profile_feed_linkedin);
        websiteTextView = (TextView) view.findViewById(R.id.activity_member_profile_feed_website);
        categoriesTextView = (TextView) view.findViewById(R.id.activity_member_profile_feed_categories);
        companyTitleTextView = (TextView) view.findViewById(R.id.activity_member_profile_feed_title_company);

        aboutTextView = (TextView) view.findViewById(R.id.activity_member_profile_feed_about);

        followerCount = (TextView) view.findViewById(R.id.activity_member_profile_follower_count);
        followingCount = (TextView) view.findViewById(R.id.activity_member_profile_following_count);

        followerCountHolder = (LinearLayout) view.findViewById(R.id.activity_member_profile_follower_count_holder);
        followingCountHolder = (LinearLayout) view.findViewById(R.id.activity_member_profile_following_count_holder);

        followButton = (ImageButton) view.findViewById(R.id.activity_member_profile_feed_follow);
        messageButton = (ImageButton) view.findViewById(R.id.activity_member_profile_feed_message);

        workContainer = (LinearLayout) view.findViewById(R.id.profile_work_container);
        workLayout = (LinearLayout) view.findViewById(R.id.profile_work_layout);
        workLabel = (TextView) view.findViewById(R.id.profile_work_label);

        badgeContainer = (LinearLayout) view.findViewById(R.id.profile_badge_container);
        badgeLayout = (LinearLayout) view.findViewById(R.id.profile_badge_layout);
        badgeLabel = (TextView) view.findViewById(R.id.profile_badge_label);
        recentLabel = (TextView) view.findViewById(R.id.profile_badge_recent_activity);

        recentLabel.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));
        badgeLabel.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));
        Utils.setGravityCompoundDrawable(bioTextView, R.drawable.profile_info_icon);
        // getDimension returns pixels as a float, and the cast truncates it: 24.75 becomes 24.
        int endIconSize = (int) view.getContext().getResources().getDimension(R.dimen.activity_edit_profile_icon_size);
        int endIconPadding = (int) view.getContext().getResources().getDimension(R.dimen.activity_edit_profile_icon_padding);
        Utils.setCompoundDrawable(categoryTextView, R.drawable.profile_category_icon, endIconSize, endIconPadding);
        Utils.setCompoundDrawable(cityTextView, R.drawable.profile_location_icon, endIconSize, endIconPadding);
        Utils.setCompoundDrawable(facebookTextView, R.drawable.profile_facebook_icon, endIconSize, endIconPadding);
        Utils.setCompoundDrawable(twitterTextView, R.drawable.profile_twitter_icon, endIconSize, endIconPadding);
        Utils.setCompoundDrawable(instagramTextView, R.drawable.profile_instagram_icon, endIconSize, endIconPadding);
        Utils.setCompoundDrawable(linkedinTextView, R.drawable.profile_linkedin_icon, endIconSize, endIconPadding);
        Utils.setCompoundDrawable(websiteTextView, R.drawable.profile_website_icon, endIconSize, endIconPadding);
        Utils.setCompoundDrawable(categoriesTextView, R.drawable.profile_interests_icon, endIconSize, endIconPadding);

        aboutTextView.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));

    }

    /**
     * Clears the container first so a recycled holder does not append the previous member's
     * badges. The label shows the count, for example "Badges(3)", and the section is hidden when
     * there are no badges.
     */
    private void setBadges() {
        badgeContainer.removeAllViews();
        badgeLabel.setText("Badges(" + user.get_badges().size() + ")");

        for (int x = 0; x < user.get_badges().size(); x++) {
            Badge badge = user.get_badges().get(x);
            // Each row is inflated without a parent and then added to the container at the end of
            // the iteration.
            View view = LayoutInflater.from(this.view.getContext()).inflate(R.layout.badge_row,null);
            final TextView title = (TextView) view.findViewById(R.id.profile_badge_title);
            final TextView awardedDate = (TextView) view.findViewById(R.id.profile_badge_date);
            final ImageView image = (ImageView) view.findViewById(R.id.profile_badge_image);
            title.setText(badge.getName());
            title.setTextColor(view.getContext().getResources().getColor(R.color.app_detail_bold_text_color));
            title.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));
            awardedDate.setTextColor(view.getContext().getResources().getColor(R.color.app_detail_text_color));

            StringBuilder dateBuilder = new StringBuilder();
            // Gives the month name and four-digit year. When a location is present, " | " and the
            // location follow.
            String date = Utils.getTimestamp(badge.getDateAwarded(), new SimpleDateFormat("MMMM yyyy"));
            dateBuilder.append(date);
            if (badge.getLocation() != null && !TextUtils.isEmpty(badge.getLocation())) {
                dateBuilder.append(" | ").append(badge.getLocation());
            }
            awardedDate.setText(dateBuilder.toString());
            setUserBadge(image, badge.get_media());

            // Hides the divider under the last row only; with a single badge that row is also the
            // last.
            if (x == user.get_badges().size() - 1) {
                view.findViewById(R.id.badge_row_border).setVisibility(View.GONE);
            }
            badgeContainer.addView(view);
        }
        badgeLayout.setVisibility(user.get_badges().size() == 0 ? View.GONE : View.VISIBLE);
        badgeContainer.setVisibility(user.get_badges().size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Needs both city and state. For example, "Austin" and "TX" give "Austin, TX", and a state
     * containing "n/a" in any case shows the city alone. If either is empty, the city view and
     * carat are left untouched.
     */
    private void setCity() {

        if (!TextUtils.isEmpty(user.getLocationCity()) && !TextUtils.isEmpty(user.getLocationState())) {
            if (!user.getLocationState().toLowerCase().contains("n/a")) {
                cityTextView.setText(user.getLocationCity() + ", " + user.getLocationState());
            } else {
                cityTextView.setText(user.getLocationCity());
            }
            cityTextView.setVisibility(View.VISIBLE);
            // The carat is revealed here, but bindCaratButton runs later in init and hides it
            // again when expand_profile is true.
            caratButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shown only when a Facebook value exists; a tap opens the view's text as the link.
     */
    private void setFacebook() {
        if (!TextUtils.isEmpty(user.getFacebook())) {
            facebookTextView.setText(user.getFacebook());
            facebookTextView.setVisibility(View.VISIBLE);
            facebookTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The text is opened as it is: the editor and FacebookActivity store a full link.
                    String facebookLink = ((TextView) view).getText().toString();
                    ForbesBrowser.openUrl(view.getContext(), facebookLink);
                }
            });
        }
    }

    /**
     * Sets the button's icon, not its text. A followed user gets the active icon tinted white on a
     * gold circle; otherwise the inactive icon is tinted in the accent color on the plain circle.
     * It runs at bind time and after each successful follow change.
     */
    private void setFollowButtonText() {
        Context cxt = followButton.getContext();
        RequestCreator drawableRequest;
        if (user.getIsFollowing()) {
            drawableRequest =  Picasso.with(cxt).load(R.drawable.follow_active);
            followButton.setBackground(cxt.getResources().getDrawable(R.drawable.circle_like_btn_gold));
            drawableRequest.transform(new ColorTransformation(cxt.getResources().getColor(R.color.md_white_1000)));

        } else {

            drawableRequest =  Picasso.with(cxt).load(R.drawable.follow_inactive);
            followButton.setBackground(cxt.getResources().getDrawable(R.drawable.circle_like_btn));
            drawableRequest.transform(new ColorTransformation(cxt.getResources().getColor(R.color.app_general_accent_color)));
        }

        drawableRequest.into(followButton);
    }

    /**
     * The tap opens the follow list for this user with followType "followers"; setFollowingCount
     * does the same with "following".
     */
    private void setFollowerCount() {
        setTextNumber(followerCount, user.getFollowerCount());

        followerCountHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), FollowListActivity.class);
                intent.putExtra("userId", user.getId());
                intent.putExtra("followType", "followers");
                view.getContext().startActivity(intent);
            }
        });
    }

    private void setFollowingCount() {
        setTextNumber(followingCount, user.getFollowingCount());

        followingCountHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), FollowListActivity.class);
                intent.putExtra("userId", user.getId());
                intent.putExtra("followType", "following");
                view.getContext().startActivity(intent);
            }
        });
    }

    private void setFullName() {
        if (!TextUtils.isEmpty(user.getUserName())) {
            fullNameTextView.setText(user.getUserName());
        }
    }

    private void setInstagram() {
        if (!TextUtils.isEmpty(user.getInstagram())) {
            instagramTextView.setText(user.getInstagram());
            instagramTextView.setVisibility(View.VISIBLE);
            instagramTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String profileName = ((TextView) view).getText().toString().replace("@", "");
                    String instagramLink = view.getContext().getString(R.string.instagram_link) + profileName;

                    ForbesBrowser.openUrl(view.getContext(), instagramLink);
                }
            });
        }
    }

    /**
     * Joins interest names with ", " and no trailing separator, so Music and Tech give "Music,
     * Tech". An empty list leaves the view's text as it was.
     */
    private void setInterests() {

        if (user.get_interests().size() != 0) {
            StringBuilder interests = new StringBuilder("");
            RealmList<Interest> interestsArray = user.get_interests();

            for (int x = 0; x < interestsArray.size(); x++) {
                interests.append(interestsArray.get(x).getName());
                if (x != interestsArray.size() - 1)
                    interests.append(", ");
            }

            categoriesTextView.setText(interests.toString());
        }
    }

    /**
     * The shown value is opened as the link exactly as stored.
     */
    private void setLinkedin() {
        if (!TextUtils.isEmpty(user.getLinkedin())) {
            linkedinTextView.setText(user.getLinkedin());
            linkedinTextView.setVisibility(View.VISIBLE);
            linkedinTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String profileLink = ((TextView) view).getText().toString();
                    ForbesBrowser.openUrl(view.getContext(), profileLink);
                }
            });
        }
    }

    /**
     * Title and organization are combined and shown by the shared Utils helper.
     */
    private void setOrganization() {
        Utils.setOrganizationAndTitle(user.getTitle(), user.getOrganization(), companyTitleTextView);
    }

    private void setPicture() {
        // Builds a face-centred thumbnail URL, 480 high at quality 70. An empty picture id falls
        // back to the placeholder id, and the defaultImage setting covers ids the image service
        // cannot find.
        String url = ForbesApplication.cloudinary.url().transformation(
                new Transformation()
                        .defaultImage(ForbesApplication.PLACEHOLDER_PROFILE)
                        .quality(70).crop("thumb").gravity("face").height(480))
                .generate(user.getPicture().isEmpty() ? ForbesApplication.PLACEHOLDER_PROFILE : user.getPicture());

        Picasso.with(imageView.getContext())
                .load(url)
                .into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The full-size view uses a 720-high fill crop in jpg. The URL is built at tap
                // time, so it reflects the user bound when the tap happens.
                String url = ForbesApplication.cloudinary.url().transformation(
                        new Transformation()
                                .quality(70).crop("lfill").height(720)).format("jpg")
                        .generate(user.getPicture().isEmpty() ? ForbesApplication.PLACEHOLDER_PROFILE : user.getPicture());
                Intent viewImageIntent = new Intent(view.getContext(), PhotoViewerActivity.class);
                viewImageIntent.putExtra("url", url);
                view.getContext().startActivity(viewImageIntent);
            }
        });
    }

    /**
     * A failed count request leaves the counts as setTextNumber last wrote them.
     */
    @Override
    public void failure(RetrofitError error) {

    }

    /**
     * Needs setUser first. The result arrives in success(LBCount, Response), which this fetch
     * shares with fetchFollowingCount.
     */
    public void fetchFollowerCount() {
        client.getFollowerCount(user.getId(), this);
    }

    public void fetchFollowingCount() {
        client.getFollowingCount(user.getId(), this);
    }

    /**
     * The order matters: setCity can show the carat before bindCaratButton may hide it,
     * checkForFeatureFlag overrides setMemberCategory, and setFollowerCount puts a number in
     * followerCount before any follow click can parse it.
     */
    public void init() {

        if (user != null) {
            setPicture();
            setBio();
            setMemberCategory();
            setFullName();
            setCity();
            setFacebook();
            setTwitter();
            setInstagram();
            setLinkedin();
            setWebsite();
            setInterests();
            setWorkExperiences();
            setBadges();
            setOrganization();
            setFollowerCount();
            setFollowingCount();
            bindFollowButton();
            bindMessageButton();
            bindCaratButton();
            checkForFeatureFlag();
        }
    }

    /**
     * The about heading is shown together with the bio, and only when a bio exists.
     */
    public void setBio() {
        if (!TextUtils.isEmpty(user.getBio())) {
            bioTextView.setText(user.getBio());
            bioTextView.setVisibility(View.VISIBLE);
            aboutTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The visibility chosen here can still be changed by checkForFeatureFlag at the end of init.
     */
    public void setMemberCategory() {
        if (!TextUtils.isEmpty(user.getCategory())) {
            categoryTextView.setText(user.getCategory());
            categoryTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Normalises a count string through int, so "007" shows "7". Null, non-numeric or out-of-range
     * values show "0", which keeps the text parseable for updateFollowState.
     */
    private void setTextNumber(TextView textView, String number) {
        try {
            Integer value = Integer.parseInt(number);
            textView.setText(value.toString());
        } catch (NumberFormatException ex) {
            textView.setText("0");
        }
    }

    private void setTwitter() {
        if (!TextUtils.isEmpty(user.getTwitter())) {
            twitterTextView.setText(user.getTwitter());
            twitterTextView.setVisibility(View.VISIBLE);

            final String twitterName = user.getTwitter();

            if (twitterName.length() > 1 && twitterName.charAt(0) == '@') {

                twitterTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String twitterName = ((TextView) view).getText().toString();
                        // Drops only the first character, which the branch test guarantees is "@".
                        String twitterLink = view.getContext().getString(R.string.twitter_link) + twitterName.substring(1, twitterName.length());

                        ForbesBrowser.openUrl(view.getContext(), twitterLink);
                    }
                });
            } else {
                twitterTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String twitterName = ((TextView) view).getText().toString();
                        String twitterLink = view.getContext().getString(R.string.twitter_link) + twitterName;
                        ForbesBrowser.openUrl(view.getContext(), twitterLink);
                    }
                });
            }

        }
    }

    /**
     * Uses the media name as the image id and requests it as png. The image is tinted in the
     * accent color and fit() scales it to the ImageView's measured size.
     */
    private void setUserBadge(ImageView image, Media media) {
        String name = TextUtils.isEmpty(media.getName()) ? "" : media.getName();
        String url = ForbesApplication.cloudinary.url().format("png").generate(name);

        Picasso.with(image.getContext())
                .load(url)
                .transform(new ColorTransformation(image.getContext().getResources().getColor(R.color.app_general_accent_color)))
                .fit().into(image);
    }

    private void setWebsite() {
        if (!TextUtils.isEmpty(user.getWebsite())) {
            websiteTextView.setText(user.getWebsite());
            websiteTextView.setVisibility(View.VISIBLE);
            websiteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String websiteName = ((TextView) view).getText().toString();
                    String websiteLink = !websiteName.toLowerCase().contains("http") ? "http://" + websiteName : websiteName;

                    ForbesBrowser.openUrl(view.getContext(), websiteLink);
                }
            });
        }
    }

    /**
     * Clears earlier rows, labels the section with the count, for example "Work Experiences(2)",
     * and hides the section when the list is empty.
     */
    private void setWorkExperiences() {
        workContainer.removeAllViews();
        workLabel.setText("Work Experiences(" + user.get_workExperiences().size() + ")");
        for (int x = 0; x < user.get_workExperiences().size(); x++) {
            WorkExperience experience = user.get_workExperiences().get(x);
            View view = LayoutInflater.from(this.view.getContext()).inflate(R.layout.work_experience_row, null);
            final ImageView image = (ImageView) view.findViewById(R.id.profile_work_image);
            final TextView title = (TextView) view.findViewById(R.id.profile_work_title);
            final TextView date = (TextView) view.findViewById(R.id.profile_work_date);
            final TextView description = (TextView) view.findViewById(R.id.profile_work_description);
            // Renders "title at company" as HTML, with the company in bold.
            title.setText(Html.fromHtml(experience.getTitle() + " at <b>" + experience.getCompany() + "</b>"));
            title.setTextColor(view.getContext().getResources().getColor(R.color.app_detail_bold_text_color));
            title.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));
            date.setTextColor(view.getContext().getResources().getColor(R.color.app_detail_text_color));
            description.setText(experience.getDescription());
            description.setTextColor(view.getContext().getResources().getColor(R.color.app_detail_bold_text_color));

            String dateStr = Utils.getTimestamp(experience.getStartDate(), new SimpleDateFormat("MMMM yyyy"));

            // Only the first row keeps its image. Later rows are INVISIBLE, not GONE, so they keep
            // the image's space and their text lines up with the first row.
            if (x != 0) {
                image.setVisibility(View.INVISIBLE);
            }

            dateStr += " - ";
            // A null end date marks an ongoing role, giving "<start> - Current Position";
            // otherwise both dates use the same month-and-year format.
            if (experience.getEndDate() != null) {
                dateStr += Utils.getTimestamp(experience.getEndDate(), new SimpleDateFormat("MMMM yyyy"));
            } else {
                dateStr += "Current Position";
            }
            date.setText(dateStr);
            workContainer.addView(view);
        }

        workLayout.setVisibility(user.get_workExperiences().size() == 0 ? View.GONE : View.VISIBLE);
        workContainer.setVisibility(user.get_workExperiences().size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Only stores the reference; nothing is shown until init runs.
     */
    public void setUser(ProfileUser user) {
        this.user = user;

    }

    private void unfollowUser() {
        // The follow is removed by follower id and followee id, not by a relation object as in
        // followUser.
        client.removeFollow(ForbesApplication.getClient().getCurrentUser().getId(), user.getId(), new ResponseCallback() {
            @Override
            public void failure(RetrofitError error) {
                followButton.setEnabled(true);
            }

            @Override
            public void success(Response response) {
                updateFollowState(false);
            }
        });
    }

    /**
     * Re-enables the button and shifts the shown follower count by one from its current text: "12"
     * becomes "13" after a follow and "11" after an unfollow. It then saves the flag and redraws
     * the icon.
     */
    private void updateFollowState(boolean followState) {
        followButton.setEnabled(true);
        // Relies on followerCount holding an integer, which setTextNumber and the count callback
        // both write.
        Integer currentFollowCount = Integer.parseInt(followerCount.getText().toString());

        Integer updateFollowCount = followState ? currentFollowCount + 1 : currentFollowCount - 1;

        followerCount.setText(updateFollowCount.toString());
        // The follow flag is changed inside a Realm write transaction, and the icon is redrawn
        // from the new value afterwards.
        ForbesApplication.getRealm().beginTransaction();
        user.setIsFollowing(followState);
        ForbesApplication.getRealm().commitTransaction();
        setFollowButtonText();
    }

    @Override
    public void success(LBCount count, Response response) {

        // Follower and following count requests share this callback; the request URL tells them apart.
        if (response.getUrl().indexOf("follower") > -1)
            followerCount.setText("" + count.getCount());
        else
            followingCount.setText("" + count.getCount());
    }
}
