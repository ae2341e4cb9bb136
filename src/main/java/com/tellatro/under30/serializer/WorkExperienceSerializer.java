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
        // startDate must be non-null; its toString result is the value written.
        result.addProperty("startDate", exp.getStartDate().toString());
        // A null end date is added as JsonNull instead of calling toString on it.
        if (exp.getEndDate() != null)
            result.addProperty("endDate", exp.getEndDate().toString());
        else
            result.add("endDate", null);
        result.addProperty("description", exp.getDescription());
        return result;
    }
}
