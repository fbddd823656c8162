// Stand-in for the Facebook SDK's GraphResponse (sign-in service, not served here): only the members the app calls.
package com.facebook;

import org.json.JSONObject;

/** The answer to one GraphRequest: a JSON object, or an error. */
public final class GraphResponse {

    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + jsonObject + ", error: " + error + "}";
    }
}
