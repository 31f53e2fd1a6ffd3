/*
 * Stand-in for Google Sign-In (play-services-auth): a plain replacement for the sign-in service,
 * with only the members this SDK calls. It ships with no app; an app supplies the real SDK.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /**
     * The sign-in screen, to start for a result; GoogleSignIn.getSignedInAccountFromIntent reads
     * its answer.
     */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra("requestEmail", options.email);
    }

    public void signOut() {
        GoogleSignIn.signedIn = null;
    }
}
