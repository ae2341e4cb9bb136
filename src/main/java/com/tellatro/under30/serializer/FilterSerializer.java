/*
 * Writes a FieldApiFilter as a JSON object with exactly two properties, _workExperiences and
 * _interests, each taken from the matching getter.
 */
package com.tellatro.under30.serializer;

import com.tellatro.under30.utils.FieldApiFilter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class FilterSerializer
        implements JsonSerializer<FieldApiFilter> {

    @Override
    public JsonElement serialize(FieldApiFilter filter, Type srcType, JsonSerializationContext context) {
        JsonObject result = new JsonObject();

        // addProperty turns a null value into JSON null, so both keys are always present in the
        // output.
        result.addProperty("_workExperiences", filter.get_workExperiences());
        result.addProperty("_interests", filter.get_interests());

        return result;
    }
}
