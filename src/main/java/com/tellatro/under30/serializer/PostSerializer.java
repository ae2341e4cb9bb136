/*
 * Writes a Post to JSON for sending: userId is always written, while content, channel, _media and
 * _tags are added only when they have a value. Media and tags are serialized through the Gson
 * context.
 */
package com.tellatro.under30.serializer;

import android.text.TextUtils;

import com.tellatro.under30.model.Post;
import com.tellatro.under30.view.PostMedia;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class PostSerializer
        implements JsonSerializer<Post> {

    @Override
    public JsonElement serialize(Post post, Type srcType, JsonSerializationContext context) {
        JsonObject result = new JsonObject();

        result.addProperty("userId", post.getUserId());
        // TextUtils.isEmpty is true for both null and "", so either one drops the "content" key;
        // "channel" below follows the same rule.
        if (!TextUtils.isEmpty(post.getContent()))
            result.addProperty("content", post.getContent());

        if (!TextUtils.isEmpty(post.getChannel())) {
            result.addProperty("channel", post.getChannel());
        }

        // PostMedia.hasMedia decides whether "_media" appears at all; when it is false the key is
        // omitted rather than written as null.
        if( PostMedia.hasMedia(post) ){
            result.add("_media", context.serialize(post.get_media()));
        }

        // A null or empty tag list omits "_tags" entirely.
        if (post.get_tags() != null && !post.get_tags().isEmpty()) {
            result.add("_tags", context.serialize(post.get_tags()));
        }

        return result;
    }
}
