/*
 * Writes a Like to JSON as an object holding only its userId and postId; a null id is written as
 * JSON null.
 */
package com.tellatro.under30.serializer;

import com.tellatro.under30.model.Like;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class LikeSerializer
        implements JsonSerializer<Like> {

    @Override
    public JsonElement serialize(Like like, Type srcType, JsonSerializationContext context) {
        JsonObject result = new JsonObject();

        result.addProperty("userId", like.getUserId());
        result.addProperty("postId", like.getPostId());

        return result;
    }
}
