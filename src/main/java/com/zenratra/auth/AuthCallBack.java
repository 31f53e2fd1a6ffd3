package com.zenratra.auth;

import com.zenratra.auth.m.YFUser;

/**
 * Receives the outcome of AuthManager.authenticate: the new current user, or an error code (404
 * offline, 400 a request that could not be built, 401 a reply that could not be handled, else the
 * HTTP status or -1).
 */
public interface AuthCallBack {
    void onSuccess(YFUser user);
    void onFailed(int errorCode, String errorMsg);
}
