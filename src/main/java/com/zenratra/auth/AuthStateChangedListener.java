package com.zenratra.auth;

import com.zenratra.auth.m.YFUser;

/**
 * Told each time AuthManager replaces or clears the current user; newUser is null after logout.
 */
public interface AuthStateChangedListener {
    void onStateChanged(YFUser oldUser, YFUser newUser);
}
