/*
 * Wraps a JSON object as a POST body: its text encoded as UTF-8, with a matching JSON content
 * type.
 */
package app.request;

import com.bytedance.sdk.open.aweme.core.net.OpenRequestBody;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class JsonRequestBody extends OpenRequestBody {
    public JsonRequestBody(JSONObject json) {
        super("application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
