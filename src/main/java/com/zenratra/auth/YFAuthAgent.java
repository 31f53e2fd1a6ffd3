package com.zenratra.auth;

import android.content.Context;

import com.zenratra.auth.m.YFUser;
import com.zenratra.auth.user.AuthManager;

/**
 * The auth facade. An app calls init once, from its Application or first Activity, before any
 * other auth, storage or social call.
 */
public class YFAuthAgent {
    private static String bundleid;

    public static void init(Context context) {
        bundleid = context.getPackageName();
        AuthManager.init(context);
    }

    public static String getBundleid() {
        return bundleid;
    }

    /**
     * The current user's id, or null when nobody is signed in.
     */
    public static String getUserid() {
        YFUser user = AuthManager.getCurrentUser();
        return user == null ? null : user.getUserid();
    }
}
