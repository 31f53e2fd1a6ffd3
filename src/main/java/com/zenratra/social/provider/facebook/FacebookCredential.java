/*
 * Wraps the access token of a successful Facebook login so AuthUser can carry it.
 */
package com.zenratra.social.provider.facebook;

import com.facebook.AccessToken;
import com.zenratra.social.provider.Credential;

public class FacebookCredential implements Credential {
    AccessToken token;

    public FacebookCredential(AccessToken token){
        this.token = token;
    }
}
