package com.zenratra.storage.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenratra.storage.m.GStorage;
import com.zenratra.utils.DLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * What the storage keeps on the device, in the SharedPreferences of the app that
 * StorageManager.init got: the cloud switch, each storage's entries, the cloud time per user and
 * slot, and whether a user has changes that exit() still has to send.
 */
class LocalArchive {

    private static SharedPreferences prefs() {
        return StorageManager.getInstance().app.getSharedPreferences("yStorage", Context.MODE_PRIVATE);
    }

    static boolean readCloudOpened() {
        return prefs().getBoolean("cloudOpened", false);
    }

    static void saveCloudOpened(boolean opened) {
        prefs().edit().putBoolean("cloudOpened", opened).commit();
    }

    /**
     * The entries saved for the storage, empty when none are.
     */
    static Map<String, String> readStorage(String storageId, int slot) {
        Map<String, String> entries = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(prefs().getString("storage_" + storageId + "_" + slot, "{}"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                entries.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            DLog.e(e);
        }
        return entries;
    }

    static void saveStorage(GStorage storage) {
        String json = new JSONObject(storage.getAllArchives()).toString();
        prefs().edit().putString("storage_" + storage.getStorageId() + "_" + storage.getSlot(), json).commit();
    }

    static long readTime(String userId, int slot) {
        return prefs().getLong("time_" + userId + "_" + slot, 0);
    }

    static void saveTime(String userId, int slot, long time) {
        prefs().edit().putLong("time_" + userId + "_" + slot, time).commit();
    }

    static boolean readSaveState(String userId) {
        return prefs().getBoolean("saveState_" + userId, false);
    }

    static void setSaveState(String userId) {
        prefs().edit().putBoolean("saveState_" + userId, true).commit();
    }

    static void clearSaveState(String userId) {
        prefs().edit().remove("saveState_" + userId).commit();
    }
}
