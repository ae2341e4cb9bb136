// Stand-in for the Facebook SDK's GraphRequest (com.facebook), answered here for the signed-in
// local identity instead of by Facebook's Graph API: GET "me" gives its id, and a POST to
// "me/feed" or "me/photos" is kept in the list below (newest last) and gives the new post's id.
// Only the current access token is accepted. The callback runs on the main thread, as in the SDK.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    /** What was posted, oldest first. */
    public static final List<GraphRequest> posted = Collections.synchronizedList(new ArrayList<GraphRequest>());

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public String getGraphPath() {
        return graphPath;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void executeAsync() {
        // The answer is made at once on the calling thread and only the callback is posted,
        // whereas the SDK runs the request on a background task and returns that task.
        final GraphResponse response = execute();
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onCompleted(response);
                }
            });
        }
    }

    private GraphResponse execute() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (accessToken == null || current == null || !accessToken.getToken().equals(current.getToken())) {
            return new GraphResponse(null);
        }
        try {
            JSONObject result = new JSONObject();
            if (httpMethod == HttpMethod.GET && graphPath.equals("me")) {
                result.put("id", accessToken.getUserId());
            } else if (httpMethod == HttpMethod.POST && (graphPath.equals("me/feed") || graphPath.equals("me/photos"))) {
                synchronized (posted) {
                    posted.add(this);
                    result.put("id", accessToken.getUserId() + "_" + posted.size());
                }
            } else {
                return new GraphResponse(null);
            }
            return new GraphResponse(result);
        } catch (JSONException e) {
            return new GraphResponse(null);
        }
    }
}
