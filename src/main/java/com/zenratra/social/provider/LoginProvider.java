/*
 * Login, logout and activity-result contract that SocialLogin dispatches to for each supported
 * sign-in type.
 */
package com.zenratra.social.provider;

import android.app.Activity;
import android.content.Intent;

import com.zenratra.social.LoginListener;

public interface LoginProvider {
    void login(Activity activity, LoginListener listener);
    boolean logout();
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
