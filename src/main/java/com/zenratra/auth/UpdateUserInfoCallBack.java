package com.zenratra.auth;

/**
 * Receives the outcome of AuthManager.updateUserInfo.
 */
public interface UpdateUserInfoCallBack {
    void onUpdateSuccess();
    void onUpdateFailed(String errorMsg);
}
