// Stand-in for the request type of the outside network library that PackEventWorker uses;
// app.network.NetworkClient does the sending.
package com.bytedance.sdk.open.aweme.core.net;

public final class OpenHostRequest {
    public final String url;
    public final OpenRequestBody body;

    OpenHostRequest(String url, OpenRequestBody body) {
        this.url = url;
        this.body = body;
    }

    public static final class Builder {
        private final String url;
        private OpenRequestBody body;

        public Builder(String url) {
            this.url = url;
        }

        public Builder post(OpenRequestBody body) {
            this.body = body;
            return this;
        }

        // The host app's common parameters have no counterpart here, so the flag changes nothing.
        public Builder addHostCommonParams(boolean add) {
            return this;
        }

        public OpenHostRequest build() {
            return new OpenHostRequest(url, body);
        }
    }
}
