// Stand-in for the request body type of the outside network library that PackEventWorker uses.
package com.bytedance.sdk.open.aweme.core.net;

public class OpenRequestBody {
    public final String contentType;
    public final byte[] content;

    public OpenRequestBody(String contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }
}
