/*
 * Stand-in for the Facebook login SDK: a plain replacement for the sign-in service, with only the
 * members this SDK calls. It ships with no app; an app supplies the real SDK.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
