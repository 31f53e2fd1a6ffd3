/*
 * Callbacks a provider uses to report the outcome of one login attempt.
 */
package com.zenratra.social;

import com.zenratra.auth.m.SType;

public interface LoginListener {
    void onSuccess(AuthUser user);
    void onCancel(SType type);
    void onError(SType type,int errorCode,String errorMessage);
}
