/*
 * Stand-in for the Facebook login SDK: a plain replacement for the sign-in service, with only the
 * members this SDK calls. It ships with no app; an app supplies the real SDK.
 */
package com.facebook;

/**
 * The token a sign-in gave, for the account with that user id and name.
 */
public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    final String name;
    private final long expires;

    public AccessToken(String token, String userId, String name, long expires) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * A profile of another account than the new token's, or of none, is dropped.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
        Profile profile = Profile.getCurrentProfile();
        if (token == null || profile != null && !profile.id.equals(token.userId)) {
            Profile.setCurrentProfile(null);
        }
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }

    /**
     * Data access is granted with the sign-in itself here and lasts as long as the token.
     */
    public boolean isDataAccessExpired() {
        return false;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
