// Stand-in for the old Facebook Android SDK (com.facebook.android): parses a Graph API answer,
// turning an "error" object into a FacebookError.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        JSONObject json = new JSONObject(response);
        JSONObject error = json.optJSONObject("error");
        if (error != null)
            throw new FacebookError(error.optString("message", error.toString()));
        return json;
    }
}
