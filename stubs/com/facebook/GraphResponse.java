/*
 * Stand-in for the Facebook SDK's GraphResponse (com.facebook): a Graph reply's JSON, or its
 * error (then the JSON is null).
 */
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    private final JSONObject json;
    private final FacebookRequestError error;

    GraphResponse(JSONObject json, FacebookRequestError error) {
        this.json = json;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
