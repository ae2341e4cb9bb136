// Stand-in for the Facebook SDK's GraphResponse (com.facebook): the answer of the stand-in graph
// (see GraphRequest), or why there is none.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    /** Null when the request failed. */
    public JSONObject getJSONObject() {
        return jsonObject;
    }

    @Override
    public String toString() {
        return "GraphResponse{" + (error == null ? jsonObject : "error: " + error) + "}";
    }
}
