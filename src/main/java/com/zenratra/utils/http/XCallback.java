package com.zenratra.utils.http;

/**
 * The outcome of one HttpUtils.post: a 2xx reply goes to onResponse, any other status to
 * onFailure with that status, and an I/O error to onFailure with -1.
 */
public interface XCallback {
    void onFailure(Response response, int errorCode, String errorMsg);

    void onResponse(Response response);
}
