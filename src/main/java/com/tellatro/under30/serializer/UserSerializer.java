/*
 * Writes a User's profile to JSON as a fixed set of keys: plain string and flag properties, plus
 * the date of birth, work experiences and interests serialized through the Gson context. Every key
 * is written, even when its value is null.
 */
package com.tellatro.under30.serializer;

import com.tellatro.under30.model.User;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UserSerializer
        implements JsonSerializer<User> {

    @Override
    public JsonElement serialize(User user, Type srcType, JsonSerializationContext context) {
        JsonObject result = new JsonObject();

        // addProperty stores a null getter result as JSON null, so each key below is always
        // present instead of being omitted.
        result.addProperty("fullName", user.getFullName());
        result.addProperty("email", user.getEmail());
        result.addProperty("picture", user.getPicture());
        result.addProperty("title", user.getTitle());
        result.addProperty("category", user.getCategory());
        result.addProperty("organization", user.getOrganization());
        result.addProperty("locationCity", user.getLocationCity());
        result.addProperty("locationState", user.getLocationState());
        result.addProperty("locationCountry", user.getLocationCountry());
        result.addProperty("bio", user.getBio());
        result.addProperty("facebook", user.getFacebook());
        result.addProperty("twitter", user.getTwitter());
        result.addProperty("instagram", user.getInstagram());
        result.addProperty("linkedin", user.getLinkedin());
        result.addProperty("skipOnboarding", user.getSkipOnboarding());
        // These three go through context.serialize, so the formats come from the Gson instance,
        // such as its date format and any adapter registered for work experiences.
        result.add("dateOfBirth", context.serialize(user.getDateOfBirth()));
        result.add("_workExperiences", context.serialize(user.get_workExperiences()));
        result.add("_interests", context.serialize(user.get_interests()));
        result.addProperty("website", user.getWebsite());
        return result;
    }
}
