/*
 * Sends each request as one HTTP POST with the request's content type and body. It then wraps the
 * status code, message and body text in an OpenHostResponse. Failures also come back as a response
 * rather than an exception, so callers check the code.
 */
package app.network;

import android.content.Context;

import com.bytedance.sdk.open.aweme.core.net.OpenHostRequest;
import com.bytedance.sdk.open.aweme.core.net.OpenHostResponse;
import com.bytedance.sdk.open.aweme.core.net.OpenResponseBody;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts requests with HttpURLConnection. The system property app.network.base (unset by default),
 * such as http://127.0.0.1:8080, replaces the scheme, host and port of every request's address.
 */
public final class NetworkClient {
    public static final String BASE_PROPERTY = "app.network.base";
    private static final NetworkClient INSTANCE = new NetworkClient();

    /**
     * Returns the one shared client; the context is not used.
     */
    public static NetworkClient getInstance(Context context) {
        return INSTANCE;
    }

    public OpenHostResponse execute(OpenHostRequest request) {
        try {
            URL url = new URL(request.url);
            String base = System.getProperty(BASE_PROPERTY);
            if (base != null) {
                // getFile keeps the path and query, so a path of /upload?x=1 is sent to the base
                // followed by /upload?x=1.
                url = new URL(base + url.getFile());
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.body.contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body.content);
                }
                int code = connection.getResponseCode();
                // Codes of 400 and up read the error stream, which can be null; a missing stream
                // gives an empty body.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return new OpenHostResponse(code, connection.getResponseMessage(), new OpenResponseBody(text), null);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // A bad URL or an I/O error gives code -1 with the exception attached, so isSuccessful
            // is false.
            return new OpenHostResponse(-1, e.getMessage(), null, e);
        }
    }
}
