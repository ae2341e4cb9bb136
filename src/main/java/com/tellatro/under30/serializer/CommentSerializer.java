/*
 * Writes a Comment to JSON with only userId, postId and content, adding _tags when the tag list
 * has entries. Tags go through the Gson context, so any adapter registered for their type applies.
 */
package com.tellatro.under30.serializer;

import com.tellatro.under30.model.Comment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class CommentSerializer
        implements JsonSerializer<Comment> {

    @Override
    public JsonElement serialize(Comment comment, Type srcType, JsonSerializationContext context) {
        JsonObject result = new JsonObject();

        result.addProperty("userId", comment.getUserId());
        result.addProperty("postId", comment.getPostId());
        result.addProperty("content", comment.getContent());
        // A null or empty tag list leaves out the "_tags" key entirely, rather than writing null
        // or an empty array.
        if (comment.get_tags() != null && !comment.get_tags().isEmpty()) {
            result.add("_tags", context.serialize(comment.get_tags()));
        }
        return result;
    }
}
