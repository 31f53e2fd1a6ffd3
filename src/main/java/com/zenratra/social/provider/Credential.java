package com.zenratra.social.provider;

/**
 * A platform's proof of a sign-in, carried by AuthUser.
 */
public interface Credential {
}
