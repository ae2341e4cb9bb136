/*
 * Renders each SavedMatch's user as a card showing name, category, shortened bio, interest chips,
 * title with organization and a face-cropped photo. getView reuses rows through a ViewHolder kept
 * as the view's tag and rebinds every field each time. The category row's visibility follows the
 * FeatureFlags record, which is read from Realm on every bind. The list passed in is used
 * directly, so addItems, addItemsBack and removeItem change it in place, and the two add methods
 * refresh the views.
 */
package com.tellatro.under30.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.cloudinary.Cloudinary;
import com.cloudinary.Transformation;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.model.FeatureFlags;
import com.tellatro.under30.model.Interest;
import com.tellatro.under30.model.SavedMatch;
import com.tellatro.under30.model.User;
import com.tellatro.under30.utils.InterestSpan;
import com.tellatro.under30.utils.Utils;

import io.realm.RealmList;

import java.util.List;

public class TinderCardAdapter extends BaseAdapter {

    private final List<SavedMatch> items;
    private final LayoutInflater inflater;

    public TinderCardAdapter(List<SavedMatch> items, Context context) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Builds one CharSequence of capitalized interest names, each wrapped in an InterestSpan with
     * grey background and white text and followed by a space. Blank names are skipped, so
     * ["music", "", "art"] gives "Music Art ". If every name is blank the TextView is left
     * untouched, which is why getView clears it first.
     */
    private void bindInterests(RealmList<Interest> interests, TextView tv){
        CharSequence text = "";
        Context context = tv.getContext();
        int bgColor = context.getResources().getColor(R.color.md_grey_400);
        int textColor = context.getResources().getColor(R.color.md_white_1000);

        for (int i=0; i< interests.size(); i++){
            String word = interests.get(i).getName();
            if (word.length() == 0) continue;
            String capitalized = word.substring(0, 1).toUpperCase() + word.substring(1);

            SpannableString sp = new SpannableString(capitalized);
            InterestSpan bgSpan = new InterestSpan(bgColor, textColor);
            sp.setSpan(bgSpan, 0, word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            text = TextUtils.concat(text, sp, " ");
        }

        if (!TextUtils.isEmpty(text))
            tv.setText(text);
    }

    private void checkForFeatureFlag(ViewHolder mViewHolder) {
        // Takes the first FeatureFlags row. With none stored, or the flag off, the category is
        // hidden.
        FeatureFlags featureFlags = ForbesApplication.getRealm().where(FeatureFlags.class).findFirst();
        if(featureFlags != null && featureFlags.isMemberDirectoryCategory()) {
            mViewHolder.category.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.category.setVisibility(View.GONE);
        }
    }

    public void addItems(List<SavedMatch> addedItems){
        items.addAll(addedItems);
        notifyDataSetChanged();
    }

    /**
     * Inserts each item at index 0, so the batch ends up reversed at the front: adding [a, b] to
     * [c] gives [b, a, c].
     */
    public void addItemsBack(List<SavedMatch> addedItems) {
        for (SavedMatch item : addedItems) {
            items.add(0, item);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public int getItemCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever addItemsBack or removeItem moves entries.
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        ViewHolder mViewHolder;
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.activity_tinder_item, parent, false);
            mViewHolder = new ViewHolder();
            mViewHolder.picture = (ImageView) contentView.findViewById(R.id.activity_tinder_item_picture);
            mViewHolder.category = (TextView) contentView.findViewById(R.id.activity_tinder_item_category);
            mViewHolder.name = (TextView) contentView.findViewById(R.id.activity_tinder_item_full_name);
            mViewHolder.title = (TextView) contentView.findViewById(R.id.activity_tinder_item_title);
            mViewHolder.bio = (TextView) contentView.findViewById(R.id.activity_tinder_item_bio);
            mViewHolder.interests = (TextView) contentView.findViewById(R.id.activity_tinder_item_interests);
            contentView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) contentView.getTag();
        }

        // Runs before the null check, so visibility is set even for a match with no user.
        checkForFeatureFlag(mViewHolder);
        User currentUser = ((SavedMatch) getItem(position)).getUser();
        // With no user, nothing below runs and a recycled card keeps the previous card's text and
        // photo.
        if(currentUser != null) {
            mViewHolder.name.setText(currentUser.getFullName());
            mViewHolder.category.setText(currentUser.getCategory());
            String bioText = currentUser.getBio();
            bioText = Utils.addEllipses(bioText, 100);
            mViewHolder.bio.setText(bioText);
            // Cleared first because bindInterests writes nothing when every name is blank, which
            // would otherwise leave a recycled card's interests showing.
            mViewHolder.interests.setText("");
            if(!currentUser.get_interests().isEmpty()){
                bindInterests(currentUser.get_interests(), mViewHolder.interests);
            }
            // Reads "Title @ Organization" only when an organization is set, for example "Founder
            // @ Studio"; otherwise just the title.
            if(!TextUtils.isEmpty(currentUser.getOrganization())) {
                mViewHolder.title.setText(currentUser.getTitle() + " @ " + currentUser.getOrganization());
            } else {
                mViewHolder.title.setText(currentUser.getTitle());
            }

            //setting typeface for each of the field

            mViewHolder.name.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_BOLD));
            mViewHolder.category.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_BOLD));
            mViewHolder.bio.setTypeface(ForbesApplication.getFontRes(ForbesApplication.Font.OSWALD_REGULAR));

            // Cloudinary transformation: quality 50, a thumbnail crop centred on detected faces at
            // 310 by 380 pixels. The profile_placeholder image is used when the source image is
            // missing.
            Transformation transformation = new Transformation()
                    .quality(50)
                    .defaultImage(inflater.getContext().getString(R.string.profile_placeholder))
                    .crop("thumb")
                    .gravity("faces")
                    .width(310)
                    .height(380);

            Cloudinary cloudinary = ForbesApplication.cloudinary;
            String pictureUrl = currentUser.getPicture();
            // An empty picture id is swapped for the app's placeholder, so the generated URL still
            // names an image.
            if(pictureUrl.isEmpty()) {
                pictureUrl = ForbesApplication.PLACEHOLDER_PROFILE;
            }

            String url = cloudinary.url()
                    .transformation(transformation)
                    .generate(pictureUrl);

            // fit() makes Picasso scale the download to the ImageView's measured size.
            Picasso.with(inflater.getContext()).load(url).fit().into(mViewHolder.picture);
        }

        return contentView;
    }

    /**
     * Removes the entry without calling notifyDataSetChanged, unlike the add methods.
     */
    public void removeItem(int position) {
        items.remove(position);
    }

    private class ViewHolder {

        public TextView bio;
        public TextView category;
        public ImageView picture;
        public TextView name;
        public TextView interests;
        public TextView title;

    }

}
