package com.zenratra.social;

import com.zenratra.auth.m.SType;
import com.zenratra.social.provider.Credential;

/**
 * The account a social sign-in gave: its platform, id, display name and the platform's credential.
 */
public class AuthUser {
    public SType type;
    public String id;
    public String name;
    public Credential credential;
}
