/*
 * Wraps the signed-in Google account so AuthUser can carry it as its credential object.
 */
package com.zenratra.social.provider.google;

import com.zenratra.social.provider.Credential;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class GoogleCredential implements Credential {

    GoogleSignInAccount account;

    public GoogleCredential(GoogleSignInAccount account) {
        this.account = account;
    }
}
