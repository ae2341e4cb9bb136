package com.tellatro.under30.serializer;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tellatro.under30.utils.FieldApiFilter;

import org.junit.Test;

public class FilterSerializerTest {

    static class Filter {
        String order = "fullName";
        FieldApiFilter fields = new FieldApiFilter();
    }

    @Test
    public void fieldsFilterLeavesOutWorkExperiencesAndInterests() {
        Gson gson = new GsonBuilder().registerTypeAdapter(FieldApiFilter.class, new FilterSerializer()).create();
        Filter filter = new Filter();
        filter.fields.set_workExperiences(0);
        filter.fields.set_interests(0);

        assertEquals("{\"order\":\"fullName\",\"fields\":{\"_workExperiences\":0,\"_interests\":0}}",
                gson.toJson(filter));
    }
}
