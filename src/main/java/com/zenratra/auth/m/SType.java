package com.zenratra.auth.m;

/**
 * A social sign-in platform; the name is the social type the auth server gets.
 */
public enum SType {
    FACEBOOK("facebook"),
    GOOGLE("google"),
    ;

    private final String name;
    private SType(String name) { this.name = name; }
    public String getName() { return name; }
}
