/*
 * Collects static helpers shared across screens: date and relative-time formatting, Cloudinary URL
 * building and Picasso image loading, dialogs, navigation intents, Realm persistence of feed
 * posts, and an '@' mention tokenizer for text input. The post overflow menu ties several of them
 * together. bindOverFlowMenu builds the options dialog, and showConfirmDialog asks before
 * deleting. The remote delete callback then calls deletePost to remove the local Realm copies and
 * posts feed refresh events on the application bus. The only shared mutable state is the cached
 * screen size, filled on first use, and saveUserSubscriptions writes the comma-joined USER_SUBS
 * preference that isVipUser reads back.
 */
package com.tellatro.under30.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.NavUtils;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.cloudinary.Transformation;
import com.crashlytics.android.Crashlytics;
import com.tellatro.under30.BuildConfig;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.activity.LoginActivity;
import com.tellatro.under30.activity.MemberActivity;
import com.tellatro.under30.activity.PostActivity;
import com.tellatro.under30.event.RefreshFeedEvent;
import com.tellatro.under30.event.ReturnFeedEvent;
import com.tellatro.under30.fragment.MemberFragment;
import com.tellatro.under30.model.Badge;
import com.tellatro.under30.model.Media;
import com.tellatro.under30.model.Post;
import com.tellatro.under30.model.ProfilePost;
import com.tellatro.under30.model.RealmString;
import com.tellatro.under30.model.User;
import com.tellatro.under30.utils.realm.RealmUtils;
import com.tellatro.under30.view.GravityCompoundDrawable;
import com.google.android.gms.analytics.HitBuilders;

import io.realm.Realm;
import io.realm.RealmResults;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Utils {
    /**
     * Cached display size, null until the first getScreenSize call fills it; after that every
     * caller gets that same Point.
     */
    private static Point screenSize = null;

    /**
     * Reads the instant's wall-clock fields in the device's default zone and reinterprets them as
     * UTC, so the result moves by the zone offset: on a UTC+2 device, 14:00 local becomes an
     * instant whose UTC time is 14:00.
     */
    public static Date UTC(Date date) {
        LocalDateTime localDT = new LocalDateTime(date.getTime());
        DateTime dateTime = localDT.toDateTime(DateTimeZone.UTC);
        return dateTime.toDate();
    }

    /**
     * Wraps the current text in a SpannableString so URL spans can be attached. The text is
     * replaced only when ForbesLinkify reports that it added links, but the link movement method
     * is set either way, so any existing spans stay clickable.
     */
    public static void addCustomSpans(TextView tv) {
        SpannableString spannableString = new SpannableString(tv.getText());
        if (ForbesLinkify.addLinks(spannableString, Linkify.WEB_URLS)) {
            tv.setText(spannableString);
        }
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Cuts the text so the result, two dots included, is exactly maxLength characters: 'abcdefgh'
     * with maxLength 5 gives 'abc..'. Text at or under the limit is returned unchanged, and
     * maxLength must be at least 2 for substring to accept the end index.
     */
    public static String addEllipses(String text, int maxLength) {
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength - 2) + "..";
        }
        return text;
    }

    /**
     * The options list is built at tap time, so ownership is checked against the user logged in at
     * that moment rather than when the view was bound.
     */
    public static void bindOverFlowMenu(final View view, final Post post) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ForbesApplication.getDefaultTracker().send(getEventBuilder("View Post Options", "Tap", "..."));
                final List<String> options = new ArrayList<>();

                // The post's author is offered Delete and everyone else Mark as Spam, with Dismiss
                // appended last. equals is called on the post's user id, so that id must be
                // non-null.
                if (post.getUserId().equals(ForbesApplication.getClient().getCurrentUser().getId())) {
                    options.add("Delete");
                } else {
                    options.add("Mark as Spam");
                }

                options.add("Dismiss");
                final CharSequence[] charOptions = options.toArray(new CharSequence[options.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle("Post Options");
                builder.setItems(charOptions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(which <= charOptions.length) {
                            // Disables the menu so the same post cannot be acted on twice.
                            // Dismiss, Mark as Spam, Cancel or leaving the delete confirmation,
                            // or the delete result turns it back on.
                            view.setEnabled(false);
                            if ("Delete".equals(charOptions[which])) {
                                showConfirmDialog(post, view);
                            } else if("Dismiss".equals(charOptions[which])) {
                                view.setEnabled(true);
                            } else {
                                // Mark as Spam only records an analytics event here before
                                // re-enabling the menu.
                                ForbesApplication.getDefaultTracker().send(getEventBuilder("Spam Post Option Selected", "Tap", "Mark as Spam"));
                                view.setEnabled(true);
                            }
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Removes both local copies of a post inside one Realm transaction: the first ProfilePost
     * whose id contains the post's id as a substring, and the Post itself. The isValid check skips
     * a Post that is no longer managed, such as one already removed.
     */
    private static void deletePost(final Post post) {
        Realm realm = ForbesApplication.getRealm();

        realm.beginTransaction();

        ProfilePost toDelete = realm.where(ProfilePost.class).contains("id", post.getId()).findFirst();
        if(toDelete != null) {
            toDelete.removeFromRealm();
        }

        if(post.isValid()) {
            post.removeFromRealm();
        }

        ForbesApplication.getRealm().commitTransaction();
    }

    /**
     * Visits the list by index and passes each callback the item, its position and the list
     * itself, so callers can look at neighbours; the size is re-read on each pass.
     */
    public static <T> void each(List<T> list, ItemCallback<T> callback) {
        for(int i = 0; i < list.size(); i++) {
            callback.func(list.get(i), i, list);
        }
    }

    /**
     * Returns a listener that does nothing, for buttons that should only close their dialog;
     * showOkDialog uses it as its default.
     */
    public static DialogInterface.OnClickListener emptyListener() {

        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
    }

    /**
     * Returns the media name of the badge at index. It returns an empty string when the index is
     * negative or past the end, the list or badge is null, the badge has no media, or the name is
     * empty; for example, index 2 on a two-badge list gives an empty string.
     */
    public static String getBadgeName(List<Badge> badges, int index) {

        if ((index > -1 && badges != null) && badges.size() > index && (badges.get(index) != null && badges.get(index).get_media() != null && !badges.get(index).get_media().getName().isEmpty())) {
            return badges.get(index).get_media().getName();
        }

        return "";
    }

    /**
     * Names that contain 'http:' are treated as full URLs and returned unchanged. Any other value
     * is taken as a Cloudinary public id and turned into a jpg URL with the given transformation.
     */
    public static String getCloudinaryUrl(String name, Transformation transformation) {
        return name.indexOf("http:") < 0 ?
                ForbesApplication.cloudinary.url().format("jpg")
                        .transformation(transformation)
                        .generate(name) : name;
    }

    /**
     * Zero-pads the day of the month from the default calendar to two digits: the 7th gives '07'
     * and the 23rd gives '23'.
     */
    public static String getDayOfMonthFromDateFormatted(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        return day < 10 ? "0" + day : "" + day;
    }

    public static String getDomainName(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String domain = uri.getHost();
        if(domain != null) {
            return domain.startsWith("www.") ? domain.substring(4) : domain;
        }

        return "";
    }

    /**
     * Builds the parameter map for a Google Analytics event hit, which is passed to the tracker's
     * send as bindOverFlowMenu and showConfirmDialog do.
     */
    public static java.util.Map<String, String> getEventBuilder(String category, String action, String label) {
        return new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build();
    }

    /**
     * Parses the server's ISO timestamp and returns the display form split on spaces, for example
     * 'Monday', 'Mar', '05', '3:07PM' for weekday, month, day and time.
     */
    public static String[] getMDTimeStamp(String createdAt) throws ParseException {
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Date date = isoFormat.parse(createdAt);

        SimpleDateFormat mdFormat = new SimpleDateFormat("EEEE MMM dd h:mma");
        return mdFormat.format(date).split(" ");
    }

    /**
     * Formats the time elapsed since date as one compact unit, picking the largest nonzero one:
     * weeks from 7 days up, then days, hours and minutes.
     */
    public static String getMHDTimestamp(Date date) {

        // The date's local wall-clock fields are read as UTC, the same shift UTC() applies, and
        // compared against the current instant.
        LocalDateTime localDT = new LocalDateTime((date).getTime());
        DateTime createdTime = localDT.toDateTime(DateTimeZone.UTC);
        Date now = new DateTime().withZone(DateTimeZone.UTC).toDate();
        Date createdDate = createdTime.toDate();
        long elapsedMillis = now.getTime() - createdDate.getTime();

        // A creation time in the future is clamped to zero elapsed, which yields '0m'.
        if (elapsedMillis < 0)
            elapsedMillis = 0;

        // Each unit keeps only its remainder below the next unit, so 90 minutes gives minutes 30,
        // hours 1 and days 0, and the result is '1h'.
        long minutes = (elapsedMillis / 1000 / 60) % 60;
        long hours = (elapsedMillis / 1000 / 3600) % 24;
        long days = elapsedMillis / 1000 / 86400;

        //1D, 1H, 1M
        String humanDate = "0m";

        // Weeks are rounded down: 15 days gives floor(15 / 7.0) = 2, so '2w', while 6 days stays
        // '6d'. Anything under a minute keeps the default '0m'.
        if (days > 6) {
            //Convert to weeks
            humanDate = (int) Math.floor(days / 7.0) + "w";
        } else if (days > 0) {
            humanDate = days + "d";
        } else if (hours > 0) {
            humanDate = hours + "h";
        } else if (minutes > 0) {
            humanDate = minutes + "m";
        }

        return humanDate;
    }

    /**
     * Formats the abbreviated month in the default locale and keeps its first three characters in
     * upper case, so 'Mar' becomes 'MAR'. substring needs the locale's abbreviation to be at least
     * three characters long.
     */
    public static String getMonthFromDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM");
        String monthDateStr = sdf.format(date.getTime());
        String monthName = monthDateStr.substring(0, 3).toUpperCase();

        return monthName;
    }

    /**
     * Only the first call reads the display. Later calls ignore their context and return the size
     * from that first call, even if the window has changed since.
     */
    public static Point getScreenSize(Context context) {
        if(screenSize == null) {
            final Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            screenSize = new Point();
            display.getSize(screenSize);
        }

        return screenSize;
    }

    /**
     * Tokenizer for '@' mentions: a token runs from just after the nearest '@' before the cursor
     * up to the next space.
     */
    public static MultiAutoCompleteTextView.Tokenizer getTagTokenizer() {
        return new MultiAutoCompleteTextView.Tokenizer() {

            @Override
            public int findTokenStart(CharSequence text, int cursor) {
                // Walks back until the character before i is '@'. For 'hi @jo' with cursor 6 the
                // '@' is at index 3, so the token starts at 4. With no '@' before the cursor, the
                // check below returns the cursor itself, meaning there is no token.
                int i = cursor;

                while (i > 0 && text.charAt(i - 1) != '@') {
                    i--;
                }

                if (i < 1 || text.charAt(i - 1) != '@') {
                    return cursor;
                }

                return i;
            }

            @Override
            public int findTokenEnd(CharSequence text, int cursor) {
                // Returns the index of the first space at or after the cursor, or the text length
                // when no space follows.
                int i = cursor;
                int len = text.length();

                while (i < len) {
                    if (text.charAt(i) == ' ') {
                        return i;
                    } else {
                        i++;
                    }
                }

                return len;
            }

            @Override
            public CharSequence terminateToken(CharSequence text) {
                // The returned text ends with an added space so typing continues after the
                // completed mention. For Spanned input the spans are copied onto the new string so
                // completion styling survives.
                int i = text.length();

                while (i > 0 && text.charAt(i - 1) == ' ') {
                    i--;
                }

                if (i > 0 && text.charAt(i - 1) == ' ') {
                    return text;
                } else {
                    if (text instanceof Spanned) {
                        SpannableString sp = new SpannableString(text + " ");
                        TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                        return sp;
                    } else {
                        return text + " ";
                    }
                }
            }
        };
    }

    /**
     * Parses the server's ISO timestamp, matching the quoted 'Z' as literal text, then formats the
     * date with the caller's format. A string in any other shape throws ParseException.
     */
    public static String getTimeStamp(String createdAt, SimpleDateFormat format) throws ParseException {
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Date date = isoFormat.parse(createdAt);
        return format.format(date);
    }

    public static String getTimestamp(Date date, SimpleDateFormat format) {
        return format.format(date);
    }

    /**
     * Splits the build's version name on dots into integers, so '2.10.3' gives {2, 10, 3}. Any
     * count other than three is logged to Crashlytics and yields null, so callers must check for
     * null. A non-numeric part such as '3-beta' makes parseInt throw NumberFormatException before
     * that check is reached.
     */
    public static int[] getVersionParts() {
        int[] numbers;

        String[] versionParts = BuildConfig.VERSION_NAME.split("\\.");
        numbers = new int[versionParts.length];

        for (int i = 0; i < versionParts.length; i++) {
            numbers[i] = Integer.parseInt(versionParts[i]);
        }

        if (numbers.length != 3) {
            Crashlytics.log("Invalid version number, all version numbers need to match the pattern [0-9]+.[0-9]+.[0-9]+");
            numbers = null;
        }

        return numbers;
    }

    /**
     * Reports whether the comma-separated USER_SUBS preference, as saveUserSubscriptions writes
     * it, contains the value stored under VIP_KEY. If USER_SUBS was never written, the list is the
     * single entry 'N/A'. split drops trailing empty strings, so 'a,b,' still gives two entries.
     */
    public static boolean isVipUser(SharedPreferences prefs) {
        Boolean subscribed = false;
        String subs[] = prefs.getString("USER_SUBS", "N/A").split(",");
        for (String sub : subs) {
            if (sub.equals(prefs.getString("VIP_KEY", ""))) {
                subscribed = true;
                break;
            }
        }

        return subscribed;
    }

    /**
     * Calls the callback once per element in iteration order, without the index or the list.
     */
    public static <T> void map(List<T> list, Map<T> callback) {
        for(T t: list) {
            callback.func(t);
        }
    }

    /**
     * When the parent would otherwise need a new task, or when addChain forces it, a fresh back
     * stack is built from the parent's declared ancestors. Otherwise the app navigates up within
     * the current task.
     */
    public static void navigateToParent(Activity activity, boolean addChain) {
        Intent upIntent = NavUtils.getParentActivityIntent(activity);
        if (NavUtils.shouldUpRecreateTask(activity, upIntent) || addChain) {
            TaskStackBuilder.create(activity)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
        } else {
            NavUtils.navigateUpTo(activity, upIntent);
        }
    }

    /**
     * Clears the task so login becomes the only activity and Back cannot return to signed-in
     * screens. freshDeletePass adds the 'deletedUser' extra and must be non-null, since it is
     * unboxed.
     */
    public static void openLoginActivity(Context context, Boolean freshDeletePass) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if(freshDeletePass) {
            intent.putExtra("deletedUser", true);
        }

        context.startActivity(intent);
    }

    /**
     * Opens a member profile by user id. The name extra is added only when a name is given, and
     * isMainList adds FLAG_ACTIVITY_NEW_TASK.
     */
    public static void openMemberActivity(Context context, String userId, String userName, Boolean isMainList) {

        Intent intent = new Intent(context, MemberActivity.class);

        intent.putExtra(MemberFragment.INTENT_USER_ID, userId);

        if(userName != null) {
            intent.putExtra(MemberFragment.INTENT_USER_NAME, userName);
        }

        if(isMainList) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    public static void openPostActivity(Context context, String postId) {
        Intent intent = new Intent(context, PostActivity.class);

        intent.putExtra(PostActivity.BUNDLE_POST_ID, postId);

        context.startActivity(intent);
    }

    /**
     * Inside one Realm transaction, writes each post's user and user-like entry through RealmUtils
     * and calls the optional callback per post with its index. The posts themselves are saved by
     * RealmUtils only after that transaction commits, so the callback runs before they are stored.
     */
    public static void savePosts(final List<Post> posts, final ItemCallback<Post> callback) {
        ForbesApplication.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for(int i = 0; i < posts.size(); i++) {
                    Post p = posts.get(i);

                    if (p.getUser() != null) {
                        RealmUtils.get().update(p.getUser());
                    }

                    if (p.getUserLike() != null) {
                        RealmUtils.get().update(p.getUserLike());
                    }

                    if(callback != null) {
                        callback.func(p, i, posts);
                    }
                }
            }
        });

        RealmUtils.get().save(posts);
    }

    /**
     * Follows the same flow as savePosts, except that the user is updated without a null check, so
     * every profile post must carry a user.
     */
    public static void saveProfilePosts(final List<ProfilePost> posts, final ItemCallback<ProfilePost> callback) {
        ForbesApplication.getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (int i = 0; i < posts.size(); i++) {
                    ProfilePost p = posts.get(i);

                    RealmUtils.get().update(p.getUser());

                    if (p.getUserLike() != null) {
                        RealmUtils.get().update(p.getUserLike());
                    }

                    if(callback != null) {
                        callback.func(p, i, posts);
                    }
                }
            }
        });

        RealmUtils.get().save(posts);
    }

    /**
     * Joins every stored RealmString value with a comma after each one, so values a and b give
     * 'a,b,', and stores the result as USER_SUBS for isVipUser. apply makes the new value visible
     * in memory at once and writes it to disk in the background.
     */
    public static void saveUserSubscriptions(SharedPreferences prefs) {
        Realm realm = ForbesApplication.getRealm();
        RealmResults subs = realm.where(RealmString.class).findAll();

        StringBuilder builder = new StringBuilder();
        for (RealmString sub : (RealmResults<RealmString>) subs) {
            builder.append(sub.getVal() + ",");
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("USER_SUBS", builder.toString());
        editor.apply();
    }

    /**
     * Puts the drawable on the button's right side at the filter icon size. setBounds is needed
     * because setCompoundDrawables uses the drawable's bounds as given rather than its intrinsic
     * size.
     */
    public static void setCompoundDrawable(Button button, int drawableId) {
        Drawable icon = button.getContext().getResources().getDrawable(drawableId);
        int size = (int) button.getContext().getResources().getDimension(R.dimen.activity_event_filter_icon_size);
        int padding = (int) button.getContext().getResources().getDimension(R.dimen.activity_event_filter_padding);

        icon.setBounds(0, 0, size, size);
        button.setCompoundDrawables(null, null, icon, null);
        button.setCompoundDrawablePadding(padding);
    }

    /**
     * Places the icon on the left at the given pixel size and tints it with the accent color.
     * SRC_ATOP keeps the icon's alpha shape and replaces its colors.
     */
    public static void setCompoundDrawable(TextView textView, int drawableId, int size, int padding) {

        Drawable icon = textView.getContext().getResources().getDrawable(drawableId);
        icon.setBounds(0, 0, size, size);
        icon.setColorFilter(textView.getResources().getColor(R.color.app_general_accent_color), PorterDuff.Mode.SRC_ATOP);

        textView.setCompoundDrawables(icon, null, null, null);
        textView.setCompoundDrawablePadding(padding);
    }

    /**
     * Works like setCompoundDrawable but wraps the tinted icon in GravityCompoundDrawable, giving
     * both the wrapper and the icon bounds of the same size.
     */
    public static void setGravityCompoundDrawable(TextView textView, int drawableId) {
        Drawable icon = textView.getContext().getResources().getDrawable(drawableId);
        int size = (int) textView.getContext().getResources().getDimension(R.dimen.activity_edit_profile_icon_size);
        int padding = (int) textView.getContext().getResources().getDimension(R.dimen.activity_edit_profile_icon_padding);

        GravityCompoundDrawable center = new GravityCompoundDrawable(icon, size);

        icon.setBounds(0, 0, size, size);
        icon.setColorFilter(textView.getResources().getColor(R.color.app_general_accent_color), PorterDuff.Mode.SRC_ATOP);
        center.setBounds(0, 0, size, size);

        textView.setCompoundDrawables(center, null, null, null);
        textView.setCompoundDrawablePadding(padding);
    }

    public static void setImage(ImageView imageView, Media media) {
        setImage(imageView, media, "");
    }

    /**
     * Builds a Cloudinary jpg URL for the media at quality 70 and height 450, filled and cropped
     * around faces, with dimensions passed as the default image. It then loads the URL with
     * Picasso, using the URL as the cache key.
     */
    public static void setImage(ImageView imageView, Media media, String dimensions) {
        Utils.getScreenSize(imageView.getContext());

        String imageUrl = ForbesApplication.cloudinary.url().resourceType(media.getType()).format("jpg")
                .transformation(new Transformation().quality(70).
                        height(450).
                        defaultImage(dimensions).
                        crop("fill").
                        gravity("faces")).generate(media.getName());

        imageView.setVisibility(View.VISIBLE);

        //Clear from case it was missed on scroll
        Picasso.with(imageView.getContext()).cancelRequest(imageView);

        // fit() needs the view's measured size, so Picasso waits for layout before loading, and
        // centerCrop fills the whole view.
        Picasso.with(imageView.getContext()).load(imageUrl).
                noFade().
                stableKey(imageUrl).fit().
                centerCrop().
                into(imageView);
    }

    /**
     * Accepts either a full 'http:' URL, used as is, or a Cloudinary public id, which becomes an
     * 800 by 450 jpg at quality 50 cropped around faces.
     */
    public static void setImage(ImageView imageView, String imageUrl) {
        Utils.getScreenSize(imageView.getContext());
        imageUrl = imageUrl.indexOf("http:") < 0 ?
        ForbesApplication.cloudinary.url().format("jpg").
                transformation(new Transformation().quality(50)
                        .width(800)
                        .height(450)
                        .crop("fill")
                        .gravity("faces")).generate(imageUrl) : imageUrl;

        imageView.setVisibility(View.VISIBLE);

        //Clear from case it was missed on scroll
        Picasso.with(imageView.getContext()).cancelRequest(imageView);

        Picasso.with(imageView.getContext()).load(imageUrl).
                noFade().stableKey(imageUrl).
                fit().centerCrop().
                into(imageView);
    }

    /**
     * Builds a 100-pixel-high, face-cropped jpg URL, turning a null or empty name into an empty
     * public id. The profile placeholder string is set as the Cloudinary default image. The URL
     * doubles as the Picasso tag, and CircleTransform cuts the result into a circle.
     */
    public static void setImageCircular(String imageName, final ImageView imageView) {
        String name = TextUtils.isEmpty(imageName) ? "" : imageName;

        final String imageUrl = ForbesApplication.cloudinary.url()
                .transformation(new Transformation()
                        .quality(70)
                        .defaultImage(imageView.getContext().getString(R.string.profile_placeholder))
                        .crop("fill")
                        .gravity("face")
                        .height(100)).format("jpg").generate(name);

        Picasso.with(imageView.getContext())
                .load(imageUrl)
                .tag(imageUrl)
                .fit()
                .transform(new CircleTransform())
                .centerInside()
                .into(imageView);
    }

    /**
     * Works like the URL overload of setImage but produces a png with a fill crop and no face
     * gravity or size. It also omits noFade, so Picasso's fade-in runs.
     */
    public static void setImageNoFaces(ImageView imageView, String imageUrl) {
        imageUrl = imageUrl.indexOf("http:") < 0 ? ForbesApplication.cloudinary.url()
                .format("png").
                        transformation(new Transformation()
                                        .quality(50)
                                        .crop("fill")
                        ).generate(imageUrl) : imageUrl;

        imageView.setVisibility(View.VISIBLE);

        //Clear from case it was missed on scroll
        Picasso.with(imageView.getContext()).cancelRequest(imageView);

        Picasso.with(imageView.getContext()).load(imageUrl).
                stableKey(imageUrl).fit().
                centerCrop().
                into(imageView);
    }

    /**
     * Shows 'Title @ Organization' when both are set, otherwise whichever one is set. When neither
     * is set the text view is left unchanged, so a recycled view keeps its previous text.
     */
    public static void setOrganizationAndTitle(User user, TextView textView) {
        if ((!TextUtils.isEmpty(user.getOrganization()) && !TextUtils.isEmpty(user.getTitle()))) {
            textView.setText(user.getTitle() + " @ " + user.getOrganization());
        } else if (!TextUtils.isEmpty(user.getTitle())) {
            textView.setText(user.getTitle());
        } else if (!TextUtils.isEmpty(user.getOrganization())) {
            textView.setText(user.getOrganization());
        }
    }

    /**
     * Applies the same rule as the User overload, for callers that hold the two strings directly.
     */
    public static void setOrganizationAndTitle(String title, String organization, TextView textView) {
        if ((!TextUtils.isEmpty(organization) && !TextUtils.isEmpty(title))) {
            textView.setText(title + " @ " + organization);
        } else if (!TextUtils.isEmpty(title)) {
            textView.setText(title);
        } else if (!TextUtils.isEmpty(organization)) {
            textView.setText(organization);
        }
    }

    /**
     * Asks before deleting, and Remove sends the delete request. The overflow menu passed in is
     * re-enabled on Cancel, on backing out of the dialog, on a failed request and after a
     * successful delete.
     */
    public static void showConfirmDialog(final Post post, final View overflowMenu) {
        AlertDialog.Builder deleteConfirm = new AlertDialog.Builder(overflowMenu.getContext())
                .setMessage("Are you sure you want to delete this post?")
                .setTitle("Confirm")
                .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ForbesApplication.getDefaultTracker().send(getEventBuilder("Delete Post Options Selected", "Tap", "Delete"));
                        try {
                            ForbesApplication.getClient().getPostService().remove(post.getId(), new ResponseCallback() {

                                @Override
                                public void failure(RetrofitError error) {
                                    // A failure whose cause text contains EOFException is passed
                                    // to success and handled as a completed delete. Any other
                                    // failure, including a null error or null cause, shows a toast
                                    // and re-enables the menu.
                                    if(error == null || error.getCause() == null || !error.getCause().toString().contains("java.io.EOFException")) {
                                        Toast.makeText(overflowMenu.getContext(), "Unable to delete post", Toast.LENGTH_SHORT).show();
                                        overflowMenu.setEnabled(true);
                                    } else {
                                        success(null);
                                    }
                                }

                                @Override
                                public void success(Response response) {
                                    // Local copies are removed before the two bus events are
                                    // posted, so subscribers that refresh the feed no longer find
                                    // the post.
                                    deletePost(post);
                                    Toast.makeText(overflowMenu.getContext(), "Post deleted", Toast.LENGTH_SHORT).show();
                                    overflowMenu.setEnabled(true);
                                    ForbesApplication.getBus().post(new RefreshFeedEvent());
                                    ForbesApplication.getBus().post(new ReturnFeedEvent());
                                }
                            });
                        } catch (io.realm.exceptions.RealmException e) {
                            // A RealmException thrown while issuing the request shows the failure
                            // toast.
                            Toast.makeText(overflowMenu.getContext(), "Unable to delete post", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        overflowMenu.setEnabled(true);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        overflowMenu.setEnabled(true);
                    }
                });
        AlertDialog alert = deleteConfirm.create();
        alert.show();
    }

    /**
     * Shows the message with a single neutral button that only closes the dialog.
     */
    public static void showOkDialog(Context context, String message) {
        showOkDialog(context, message, emptyListener());
    }

    /**
     * The button label comes from the change_password_dialog_neutral string, and the given
     * listener runs when the button is tapped.
     */
    public static void showOkDialog(Context context, String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(context).setMessage(message)
                .setNeutralButton(context.getString(R.string.change_password_dialog_neutral), onClickListener)
                .create().show();
    }

    /**
     * Formats the time on a 12-hour clock with a zero-padded hour, so 15:07 gives '03:07 PM' in an
     * English locale.
     */
    public static String toAmPmTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        sdf.setTimeZone(Calendar.getInstance().getTimeZone());
        return sdf.format(date);
    }

    /**
     * Copies each field of the profile post into a Post created with new, which stays outside
     * Realm until it is saved. The user, media, poll, likes and comments are passed to the setters
     * as returned by the getters.
     */
    public static Post toPost(ProfilePost profilePost) {
        Post post = new Post();

        post.setId(profilePost.getId());
        post.setContent(profilePost.getContent());
        post.set_media(profilePost.get_media());
        post.set_poll(profilePost.get_poll());
        post.setDateCreated(profilePost.getDateCreated());
        post.setDateModified(profilePost.getDateModified());
        post.setEvent(profilePost.getEvent());
        post.setEventId(profilePost.getEventId());
        post.setIsSponsored(profilePost.isSponsored());
        post.setRespondents(profilePost.getRespondents());
        post.setVoted(profilePost.isVoted());
        post.setUserId(profilePost.getUserId());
        post.setUser(profilePost.getUser());
        post.setLikes(profilePost.getLikes());
        post.setComments(profilePost.getComments());
        post.set_tags(profilePost.get_tags());
        post.setCommentsCount(profilePost.getCommentsCount());
        post.setLikesCount(profilePost.getLikesCount());
        post.setUserLike(profilePost.getUserLike());

        return post;
    }

    /**
     * Converts the first character of the string, and each first character after a space
     * character, to title case, leaving all others untouched: 'hello wORLD' gives 'Hello WORLD'.
     */
    public static String toTitleCase(String str) {

        StringBuilder builder = new StringBuilder();
        boolean nextTitleCase = true;

        for (char c : str.toCharArray()) {
            if (Character.isSpaceChar(c)) {
                nextTitleCase = true;
            } else if (nextTitleCase) {
                c = Character.toTitleCase(c);
                nextTitleCase = false;
            }
            builder.append(c);
        }

        return builder.toString();
    }

    /**
     * Per-item callback used by each, savePosts and saveProfilePosts; it receives the item, its
     * index and the whole list.
     */
    public interface ItemCallback<T> {
       void func(T item, int index, List<T> list);
    }

    /**
     * Single-argument callback used by map. Inside this class it shadows java.util.Map, which is
     * why getEventBuilder names java.util.Map in full.
     */
    public interface Map<T> {
        void func(T item);
    }
}
