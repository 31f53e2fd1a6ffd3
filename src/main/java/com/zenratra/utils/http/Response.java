package com.zenratra.utils.http;

/**
 * One HTTP reply: its status and body. An I/O error gives code -1 and an empty body.
 */
public class Response {
    public final int code;
    public final byte[] responseContent;

    public Response(int code, byte[] responseContent) {
        this.code = code;
        this.responseContent = responseContent;
    }
}
