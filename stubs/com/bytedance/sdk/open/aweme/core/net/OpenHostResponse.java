// Stand-in for the response type of the outside network library that PackEventWorker uses.
package com.bytedance.sdk.open.aweme.core.net;

public final class OpenHostResponse {
    public final int code;
    public final String message;
    public final OpenResponseBody body;
    public final Throwable throwable;

    public OpenHostResponse(int code, String message, OpenResponseBody body, Throwable throwable) {
        this.code = code;
        this.message = message;
        this.body = body;
        this.throwable = throwable;
    }

    public boolean isSuccessful() {
        return throwable == null && code >= 200 && code < 300;
    }
}
