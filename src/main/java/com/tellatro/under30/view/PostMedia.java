/*
 * Shows a post's media (an image, a link preview or a video thumbnail) and opens the matching full
 * screen on tap. render copies the media into the view's own Media through setMedia and resets the
 * play icon and link panel. It then fills the view according to the type string, compared without
 * case; an unknown type hides the whole view. The image click handler, set again on every render,
 * starts the video player, the browser or the photo viewer with URLs built by the image service
 * client. previewLink fetches media for a URL through a cancelable callback tied to this class and
 * renders the result.
 */
package com.tellatro.under30.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cloudinary.Transformation;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.R;
import com.tellatro.under30.activity.ForbesBrowser;
import com.tellatro.under30.activity.PhotoViewerActivity;
import com.tellatro.under30.activity.VideoPlayerActivity;
import com.tellatro.under30.data.CancelableCallback;
import com.tellatro.under30.data.CancelableRequestFactory;
import com.tellatro.under30.model.Media;
import com.tellatro.under30.model.Post;
import com.tellatro.under30.utils.PaddingBackgroundColorSpan;
import com.tellatro.under30.utils.Utils;

import java.net.URISyntaxException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PostMedia extends RelativeLayout implements View.OnClickListener, Renderable<Media> {

    /**
     * Shared image transform: quality 50, filled to 360 by 203 and cropped around faces.
     */
    public static final Transformation TRANSFORMATION = new Transformation().quality(50).width(360).height(203).crop("fill").gravity("faces");
    /**
     * Type strings matched without case in render and in the click handler.
     */
    public static final String IMAGE = "image";
    private static final String LINK = "link";
    public static final String VIDEO = "video";

    ImageView image;
    ImageView playIcon;
    LinearLayout linkHolder;
    TextView linkWebsite;
    TextView linkDescription;
    ProgressBar progressBar;
    Media media;

    public PostMedia(Context context) {
        super(context);
        init(context);
    }

    public PostMedia(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PostMedia(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * True when the post has media with a non-empty name or URL; null media counts as none.
     */
    public static boolean hasMedia(Post post) {
        return post.get_media() != null &&
                (!TextUtils.isEmpty(post.get_media().getName()) ||
                 !TextUtils.isEmpty(post.get_media().getUrl()));
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.post_media, this);

        image = (ImageView) findViewById(R.id.post_content_image);
        playIcon = (ImageView) findViewById(R.id.post_content_play_icon);
        linkHolder = (LinearLayout) findViewById(R.id.post_content_link);
        linkWebsite = (TextView) findViewById(R.id.post_content_link_website);
        linkDescription = (TextView) findViewById(R.id.post_content_link_description);
        progressBar = (ProgressBar) findViewById(R.id.post_content_progress);
    }

    /**
     * Opens the photo viewer with the image URL in the "url" extra.
     */
    public static void openPhotoView(Context context, String imageUrl) {
        Intent intent = new Intent(context, PhotoViewerActivity.class);
        intent.putExtra("url", imageUrl);
        context.startActivity(intent);
    }

    /**
     * Null or blank text hides the view. Otherwise it is shown, white on a black
     * background padded by 10, and the shadow colour is fully transparent.
     */
    private void styleTextView(TextView textView, String text) {
        // Text made only of whitespace counts as blank too.
        if (text == null || TextUtils.isEmpty(text.trim())) {
            textView.setVisibility(GONE);
        } else {
            textView.setVisibility(VISIBLE);
            textView.setText("");
            textView.setShadowLayer(10, 0, 0, Color.TRANSPARENT);
            textView.setPadding(10, 10, 10, 10);
            textView.setTextSize(20);

            Spannable spannable = new SpannableString(text);
            // Both spans cover the whole string, so every character is white on the padded black
            // background.
            spannable.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannable.setSpan(new PaddingBackgroundColorSpan(Color.BLACK, 10), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
        }
    }

    public Media getMedia() {
        return media;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * A blank URL does nothing. Any earlier preview request registered for this class is cancelled
     * first, so only the latest URL's result is rendered. The progress bar stays visible until
     * success or failure.
     */
    public void previewLink(String url) {
        if (!TextUtils.isEmpty(url)) {
            progressBar.setVisibility(VISIBLE);
            CancelableRequestFactory.cancelAllCallbacks(getClass());
            CancelableCallback<Media> cb = CancelableRequestFactory.callback(new Callback<Media>() {
                @Override
                public void success(Media media, Response response) {
                    progressBar.setVisibility(GONE);
                    render(media);
                }

                @Override
                public void failure(RetrofitError error) {
                    progressBar.setVisibility(GONE);
                }
            }, getClass());
            ForbesApplication.getClient().getPostService().mediaPreview(url, cb);
        }

    }

    @Override
    public void render(final Media postMedia) {
        playIcon.setVisibility(GONE);
        linkHolder.setVisibility(GONE);
        // From here on media is the copy made by setMedia and is never null; a null argument
        // yields empty name, type and URL, which match no type and hide the view.
        setMedia(postMedia);
        if (media.getType().equalsIgnoreCase(IMAGE)) {
            Utils.setImage(image, media); // Normal behavior
        } else if (media.getType().equalsIgnoreCase(LINK)) {
            linkHolder.setVisibility(VISIBLE);
            if (!TextUtils.isEmpty(media.getMeta().getImage())) {
                Utils.setImage(image, media.getMeta().getImage());
            }
            styleTextView(linkDescription, media.getMeta().getTitle());
            try {
                // Shows the domain of the meta URL. An empty domain hides the label but keeps its
                // space, and a malformed URL shows the raw URL instead.
                String name = Utils.getDomainName(media.getMeta().getUrl());
                if (!TextUtils.isEmpty(name)) {
                    linkWebsite.setText(name);
                    linkWebsite.setVisibility(VISIBLE);
                } else {
                    linkWebsite.setVisibility(INVISIBLE);
                }
            } catch (URISyntaxException e1) {
                linkWebsite.setText(media.getMeta().getUrl());
            }
        } else if (media.getType().equalsIgnoreCase(VIDEO)) {
            Utils.setImage(image, media);
            playIcon.setVisibility(VISIBLE);
        } else {
            this.setVisibility(GONE);
        }
        // The handler reads the media field at tap time, so it follows the latest render.
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (media.getType().equalsIgnoreCase(VIDEO)) {
                    ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Post Play Video:" + media.getName(), "Tap", "Round Play Icon"));

                    Intent intent = new Intent(view.getContext(), VideoPlayerActivity.class);
                    // Video URLs request webm at quality 70 and height 480 for the media name.
                    String url = ForbesApplication.cloudinary.url().resourceType("video")
                            .transformation(new Transformation().fetchFormat("webm").quality(70).height(480)).generate(media.getName());
                    intent.putExtra("url", url);
                    view.getContext().startActivity(intent);
                } else if (media.getType().equalsIgnoreCase(LINK)) {
                    ForbesApplication.getDefaultTracker().send(Utils.getEventBuilder("Post Link:" + media.getUrl(), "Tap", media.getMeta().getTitle()));
                    // The browser opens only when postMedia is held by Realm.
                    if (postMedia.isValid()) {
                        ForbesBrowser.openUrl(getContext(), media.getUrl());
                    }
                } else if (media.getType().equalsIgnoreCase(IMAGE)) {
                    // The full image is requested as jpg, height 1536, quality 80.
                    String imageUrl = ForbesApplication.cloudinary.url().transformation(new Transformation().fetchFormat("jpg").height(1536).quality(80))
                            .generate(media.getName());
                    openPhotoView(getContext(), imageUrl);
                }
            }
        });
    }

    /**
     * Copies the name, type and URL into a new Media and shares the meta object, so later changes
     * to those fields of the argument do not reach this view. A null argument gives empty strings
     * and no meta. When the name is empty and the meta has a title, the title becomes the name,
     * which the video URL and analytics then use.
     */
    public void setMedia(Media media) {
        Media temp = new Media();
        if (media != null) {
            temp.setName(media.getName());
            temp.setType(media.getType());
            temp.setUrl(media.getUrl());
            temp.setMeta(media.getMeta());
        } else {
            temp.setName("");
            temp.setType("");
            temp.setUrl("");
        }
        this.media = temp;
        if (TextUtils.isEmpty(this.media.getName()) &&
                this.media.getMeta() != null && this.media.getMeta().getTitle() != null) {
            this.media.setName(this.media.getMeta().getTitle());
        }
    }
}
