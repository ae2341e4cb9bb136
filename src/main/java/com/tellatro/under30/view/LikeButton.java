/*
 * Image button that, when rendered with a Post, keeps that post's id in postId.
 */
package com.tellatro.under30.view;

import android.content.Context;
import android.widget.ImageButton;

import com.tellatro.under30.model.Post;

public class LikeButton extends ImageButton implements Renderable<Post> {

    String postId = null;

    public LikeButton(Context context) {
        super(context);
    }

    @Override
    public void render(Post model) {
        // Each render overwrites the id from the previous post.
        postId = model.getId();
    }
}
