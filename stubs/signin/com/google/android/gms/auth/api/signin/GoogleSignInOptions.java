/*
 * Stand-in for Google Sign-In (play-services-auth): a plain replacement for the sign-in service,
 * with only the members this SDK calls. It ships with no app; an app supplies the real SDK.
 */
package com.google.android.gms.auth.api.signin;

/**
 * What a sign-in asks for: the id and profile always, the email when requested.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

    final boolean email;

    private GoogleSignInOptions(boolean email) {
        this.email = email;
    }

    public static class Builder {
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            email = options.email;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email);
        }
    }
}
