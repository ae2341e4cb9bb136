/*
 * Writes a FollowRelation to JSON with just its follower id, followee id and followee type,
 * ignoring any other state the relation holds.
 */
package com.tellatro.under30.serializer;

import com.tellatro.under30.model.FollowRelation;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class FollowSerializer
        implements JsonSerializer<FollowRelation> {

    @Override
    public JsonElement serialize(FollowRelation rel, Type srcType, JsonSerializationContext context) {
        JsonObject result = new JsonObject();

        // Null values still produce their keys as JSON null, because addProperty stores JsonNull.
        result.addProperty("followerId", rel.getFollowerId());
        result.addProperty("followeeId", rel.getFolloweeId());
        result.addProperty("followeeType", rel.getFolloweeType());

        return result;
    }
}
