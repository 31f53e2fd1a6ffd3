/*
 * Stand-in for Google Sign-In (play-services-auth): a plain replacement for the sign-in service,
 * with only the members this SDK calls. It ships with no app; an app supplies the real SDK.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * The sign-in screen answers in the Intent of its activity result: the account in the extras
 * "id", "name" and "email" is a sign-in; a "status" extra is a failure with that status code; no
 * account (RESULT_CANCELED gives no Intent) is a cancel, status 12501.
 */
public class GoogleSignIn {
    static GoogleSignInAccount signedIn;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.hasExtra("status")) {
            return new Task<>(null, new ApiException(data.getIntExtra("status", 8), "sign-in failed"));
        }
        if (data == null || !data.hasExtra("id")) {
            return new Task<>(null, new ApiException(12501, "sign-in canceled"));
        }
        signedIn = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("name"),
                data.getStringExtra("email"));
        return new Task<>(signedIn, null);
    }
}
