/*
 * Stand-in for the Facebook login SDK: a plain replacement for the sign-in service, with only the
 * members this SDK calls. It ships with no app; an app supplies the real SDK.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);
    void onCancel();
    void onError(FacebookException error);
}
