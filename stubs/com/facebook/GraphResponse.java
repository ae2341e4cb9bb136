// Stand-in for the Facebook SDK's GraphResponse (com.facebook): the answer of the stand-in graph
// (see GraphRequest).
package com.facebook;

import org.json.JSONObject;

/**
 * Lacks the SDK's getError(); failure is just null JSON.
 */
public class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /** Null when the request failed. */
    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
