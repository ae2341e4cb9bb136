/*
 * Writes a WorkExperience to JSON with id, title, company, start and end dates and description.
 * The dates pass through the Gson context, and the end date is always written even when it is
 * absent.
 */
package com.tellatro.under30.serializer;

import com.tellatro.under30.model.WorkExperience;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class WorkExperienceSerializer
        implements JsonSerializer<WorkExperience> {

    @Override
    public JsonElement serialize(WorkExperience exp, Type srcType, JsonSerializationContext context) {
        JsonObject result = new JsonObject();

        result.addProperty("id", exp.getId());
        result.addProperty("title", exp.getTitle());
        result.addProperty("company", exp.getCompany());
        // Dates are written in the API's date format, the one the client's Gson is set to.
        result.add("startDate", context.serialize(exp.getStartDate()));
        // A null end date, for example a current position, is written as an explicit "endDate":
        // null; JsonObject.add turns null into JsonNull, so the key never disappears.
        if (exp.getEndDate() != null)
            result.add("endDate", context.serialize(exp.getEndDate()));
        else
            result.add("endDate", null);
        result.addProperty("description", exp.getDescription());
        return result;
    }
}
