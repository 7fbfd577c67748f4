// Stand-in for the response body type of the outside network library that PackEventWorker uses.
package com.bytedance.sdk.open.aweme.core.net;

import org.json.JSONException;
import org.json.JSONObject;

public final class OpenResponseBody {
    private final String text;

    public OpenResponseBody(String text) {
        this.text = text;
    }

    /** The body as a JSON object, or null when it is not one. */
    public JSONObject jsonBody() {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }
}
