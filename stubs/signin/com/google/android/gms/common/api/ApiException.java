/*
 * Stand-in for Google Sign-In (play-services-auth): a plain replacement for the sign-in service,
 * with only the members this SDK calls. It ships with no app; an app supplies the real SDK.
 */
package com.google.android.gms.common.api;

/**
 * A failed call, with its status code (12501: the user canceled the sign-in).
 */
public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
