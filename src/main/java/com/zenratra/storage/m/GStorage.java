/*
 * Holds one storage slot's entries in a ConcurrentHashMap built from the given map, so later
 * changes to the caller's map do not show here. Game values, their state entries and the "m" time
 * share this one map, and getAllArchives returns the live map itself, which LocalArchive writes
 * out whole. Typed getters parse on each read and fall back to the default; lastSynTime lives only
 * in memory and starts at 0.
 */
package com.zenratra.storage.m;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One archive as string entries: the game's keys; each key's state under key + "_state" ("1"
 * changed and not sent, "2" being sent, "0" in the cloud); the storage time under "m", in decimal
 * millis.
 */
public class GStorage {
    private final String storageId;
    private final int slot;
    private final Map<String, String> entries;
    private long lastSynTime;

    public GStorage(String storageId, int slot, Map<String, String> entries) {
        this.storageId = storageId;
        this.slot = slot;
        this.entries = new ConcurrentHashMap<String, String>(entries);
    }

    public String getStorageId() {
        return storageId;
    }

    public int getSlot() {
        return slot;
    }

    public boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    /**
     * Stores value under key and marks the key "1" when the value changed; returns whether it did.
     */
    public boolean set(String key, String value) {
        // put returns the old value, so an equal one means nothing changed and no state is marked;
        // value must not be null, since ConcurrentHashMap rejects nulls. For example "coins"
        // holding "4" and set to "5" gives true and "coins_state" = "1", while setting "5" again
        // gives false.
        if (value.equals(entries.put(key, value))) {
            return false;
        }
        updateArchiveState(key, "1");
        return true;
    }

    public String getStringValue(String key) {
        return entries.get(key);
    }

    public String getStringValue(String key, String defValue) {
        String value = entries.get(key);
        return value == null ? defValue : value;
    }

    public boolean getBooleanValue(String key, boolean defValue) {
        String value = entries.get(key);
        // Only a case-insensitive "true" or "false" counts; "yes", "1" or a missing key give
        // defValue.
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.parseBoolean(value);
        }
        return defValue;
    }

    public double getDoubleValue(String key, double defValue) {
        try {
            // A missing key passes null to parseDouble, which throws NullPointerException, so both
            // exceptions are caught.
            return Double.parseDouble(entries.get(key));
        } catch (NullPointerException | NumberFormatException e) {
            return defValue;
        }
    }

    public float getFloatValue(String key, float defValue) {
        try {
            return Float.parseFloat(entries.get(key));
        } catch (NullPointerException | NumberFormatException e) {
            return defValue;
        }
    }

    public int getIntValue(String key, int defValue) {
        try {
            // parseInt(null) throws NumberFormatException, so one catch covers a missing key;
            // "12.5" or a value beyond int range also gives defValue.
            return Integer.parseInt(entries.get(key));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public long getLongValue(String key, long defValue) {
        try {
            return Long.parseLong(entries.get(key));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * Every entry: game keys, their states and the storage time.
     */
    public Map<String, String> getAllArchives() {
        return entries;
    }

    /**
     * The game keys in state "1", with their values.
     */
    public HashMap<String, String> getChangedArchives() {
        HashMap<String, String> changed = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            // Each entry looks up its own "_state" key; state entries and "m" have none unless set
            // was called on such a key, so normally only marked game keys pass.
            if ("1".equals(entries.get(entry.getKey() + "_state"))) {
                changed.put(entry.getKey(), entry.getValue());
            }
        }
        return changed;
    }

    public void updateArchiveState(String key, String state) {
        entries.put(key + "_state", state);
    }

    public long getTime() {
        // A missing or unparsable "m" reads as 0.
        return getLongValue("m", 0);
    }

    public void updateStorageTime(long time) {
        // Stored as decimal text, for example 12345 becomes "12345", which getTime parses back.
        entries.put("m", String.valueOf(time));
    }

    public long getLastSynTime() {
        return lastSynTime;
    }

    public void updateLastSynTime() {
        // StorageManager compares this with syncCompareTime seconds to skip cloud fetches right
        // after a sync.
        lastSynTime = System.currentTimeMillis();
    }
}
