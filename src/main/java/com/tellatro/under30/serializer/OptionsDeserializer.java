/*
 * Builds an Options object from a JSON array whose first element holds an "options" object. It
 * copies four optional strings, the summitLinks map, the summit filters and the subscriptions. The
 * three collections are always set, and are left empty when the array is empty or the lists are
 * absent.
 */
package com.tellatro.under30.serializer;

import com.tellatro.under30.model.Options;
import com.tellatro.under30.model.Subscription;
import com.tellatro.under30.model.SummitFilter;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OptionsDeserializer implements JsonDeserializer<Options> {

    @Override
    public Options deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The input must be a JSON array; only its first element is read, and any later elements
        // are ignored.
        JsonArray array = json.getAsJsonArray();
        Options options = new Options();
        HashMap<String, String> links = new HashMap<>();
        ArrayList<SummitFilter> filterList = new ArrayList<>();
        ArrayList<Subscription> subscriptionList = new ArrayList<>();
        // For an empty array, options is returned with only the empty links, filters and
        // subscriptions set.
        if (array.size() > 0) {
            JsonObject optionsObj = array.get(0).getAsJsonObject().get("options").getAsJsonObject();
            // Unlike the string keys below, "summitLinks" is read without a has-check, so the
            // options object is expected to contain it.
            JsonObject linksObj = optionsObj.get("summitLinks").getAsJsonObject();
            // Each of these four keys is optional; a missing key leaves the matching Options field
            // untouched.
            if (optionsObj.has("summitName")) {
                options.setSummitName(optionsObj.get("summitName").getAsString());
            }
            if (optionsObj.has("forcedUpdateLink")) {
                options.setForcedUpdateLink(optionsObj.get("forcedUpdateLink").getAsString());
            }
            if (optionsObj.has("vipKey")) {
                options.setVipKey(optionsObj.get("vipKey").getAsString());
            }
            if (optionsObj.has("vipHashtag")) {
                options.setVipHashtag(optionsObj.get("vipHashtag").getAsString());
            }
            // Every link value is read as a string, so the map keeps the keys and string values as
            // given, e.g. {"site":"x"} becomes site to x.
            for (Map.Entry<String, JsonElement> item : linksObj.entrySet()) {
                links.put(item.getKey(), item.getValue().getAsString());
            }
            // A missing "summitFilters" leaves filterList empty, and the same holds for
            // "subscriptions" below.
            if (optionsObj.get("summitFilters") != null) {
                JsonArray filterArray = optionsObj.get("summitFilters").getAsJsonArray();
                for (int i = 0; i < filterArray.size(); i++) {
                    SummitFilter filter = new SummitFilter();
                    JsonObject object = filterArray.get(i).getAsJsonObject();
                    JsonArray data = object.get("data").getAsJsonArray();
                    filter.setDescription(object.get("description").getAsString());
                    // Only the first entry of "data" supplies key, value and type. With an empty
                    // array the filter keeps just its description but is still added to the list.
                    if (0 < data.size()) {
                        // Reuses the variable for the data entry; the outer filter object is not
                        // needed after its description is read.
                        object = data.get(0).getAsJsonObject();
                        filter.setKey(object.get("key").getAsString());
                        filter.setValueToFilter(object.get("value").getAsString());
                        filter.setDataType(object.get("type").getAsString());
                    }
                    filterList.add(filter);
                }
            }
            if (optionsObj.get("subscriptions") != null) {
                JsonArray subArray = optionsObj.get("subscriptions").getAsJsonArray();
                for (int i = 0; i < subArray.size(); i++) {
                    Subscription subscription = new Subscription();
                    JsonObject object = subArray.get(i).getAsJsonObject();
                    // Each subscription entry must carry description, name and value.
                    subscription.setDescription(object.get("description").getAsString());
                    subscription.setName(object.get("name").getAsString());
                    subscription.setValue(object.get("value").getAsString());
                    subscriptionList.add(subscription);
                }
            }
        }
        // These run even when the array was empty, so callers get empty collections rather than
        // unset ones.
        options.setSummitLinks(links);
        options.setFilters(filterList);
        options.setSubscriptions(subscriptionList);
        return options;
    }
}
