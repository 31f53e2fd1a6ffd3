/*
 * Plain mutable holder of one user; UserStore saves and reloads every field except lastAliveTime,
 * which setLastAliveTime stamps instead.
 */
package com.zenratra.auth.m;

/**
 * A signed-in user: the server's id and profile, the social account it came through and the app.
 */
public class YFUser {
    /**
     * UserStore treats a saved userid as the sign that a saved user exists at all.
     */
    private String userid;
    private String userName;
    private String userIcon;
    private String countryCode;
    /**
     * Null when no social account is attached; UserStore persists it by its enum constant name.
     */
    private SType stype;
    private String saccount;
    private String bundleid;
    /**
     * Wall-clock millis of the last setLastAliveTime call, 0 until then, and never written to
     * preferences.
     */
    private long lastAliveTime;

    public String getUserid() { return userid; }
    public void setUserid(String userid) { this.userid = userid; }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    public String getUserIcon() { return userIcon; }
    public void setUserIcon(String userIcon) { this.userIcon = userIcon; }

    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

    public SType getStype() { return stype; }
    public void setStype(SType stype) { this.stype = stype; }

    public String getSaccount() { return saccount; }
    public void setSaccount(String saccount) { this.saccount = saccount; }

    public String getBundleid() { return bundleid; }
    public void setBundleid(String bundleid) { this.bundleid = bundleid; }

    /**
     * Marks the user alive now.
     */
    public void setLastAliveTime() { this.lastAliveTime = System.currentTimeMillis(); }
}
