/*
 * Persists the current user as string entries in the private "yUser" preferences file, one key per
 * YFUser field. save and clear commit synchronously, and load rebuilds a YFUser only when a userid
 * key exists.
 */
package com.zenratra.auth.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenratra.auth.m.SType;
import com.zenratra.auth.m.YFUser;

/**
 * Keeps the signed-in user in the SharedPreferences of the context that AuthManager.init keeps,
 * so that init restores it after a restart.
 */
class UserStore {

    private static SharedPreferences prefs() {
        // Reads AuthManager.appContext on every call, so AuthManager.init must have set it first.
        return AuthManager.appContext.getSharedPreferences("yUser", Context.MODE_PRIVATE);
    }

    /**
     * The saved user, alive from now on, or null when none is saved.
     */
    static YFUser load() {
        SharedPreferences prefs = prefs();
        // The userid key alone decides; any other key that is missing loads as null.
        if (!prefs.contains("userid")) {
            return null;
        }
        YFUser user = new YFUser();
        user.setUserid(prefs.getString("userid", null));
        user.setUserName(prefs.getString("userName", null));
        user.setUserIcon(prefs.getString("userIcon", null));
        user.setCountryCode(prefs.getString("countryCode", null));
        String stype = prefs.getString("stype", null);
        // save writes SType.name(), so valueOf maps it back; a saved null stays null.
        user.setStype(stype == null ? null : SType.valueOf(stype));
        user.setSaccount(prefs.getString("saccount", null));
        user.setBundleid(prefs.getString("bundleid", null));
        user.setLastAliveTime();
        return user;
    }

    static void save(YFUser user) {
        prefs().edit()
                .putString("userid", user.getUserid())
                .putString("userName", user.getUserName())
                .putString("userIcon", user.getUserIcon())
                .putString("countryCode", user.getCountryCode())
                .putString("stype", user.getStype() == null ? null : user.getStype().name())
                .putString("saccount", user.getSaccount())
                .putString("bundleid", user.getBundleid())
                .commit();
    }

    static void clear() {
        // Wipes the whole "yUser" file, not just the userid, so load returns null afterwards.
        prefs().edit().clear().commit();
    }
}
