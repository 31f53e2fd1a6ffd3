/*
 * Static entry points for cloud archive storage, each handing straight through to the
 * StorageManager singleton. Every read and write uses the storage with id "1" and slot 1, so
 * callers never choose one. Each reader looks the storage up on every call. When the manager has
 * no storage, it returns the given default, or false for containsKey. onApploctionCreated is the
 * only shown path to initStorage, and it passes 10 as the sync compare time.
 */
package com.zenratra.storage;

import android.app.Application;

import com.zenratra.storage.cloud.StorageManager;
import com.zenratra.storage.m.GStorage;
import com.zenratra.utils.DLog;

/**
 *
 * 云档对外接口，封装一层方便调用
 */

public class YFStorageAgent {

    /**
     * Private, so outside code can only set up the manager through onApploctionCreated.
     */
    private static void initStorage(Application context, int syncCompareTime) {
        StorageManager.getInstance().init(context, syncCompareTime);
    }

    /**
     * Returns false rather than throwing when the manager has no storage for id "1", slot 1.
     */
    public static boolean containsKey(String key) {
        GStorage storage = StorageManager.getInstance().getStorage("1", 1);
        if (storage == null) {
            return false;
        }
        return storage.containsKey(key);
    }

    public static void exitApp() {
        StorageManager.getInstance().exit();
    }

    /**
     * The single-argument getters call their two-argument forms with defaults of false, 0 and the
     * empty string.
     */
    public static boolean getBooleanValue(String key) {
        return getBooleanValue(key, false);
    }

    public static boolean getBooleanValue(String key, boolean defValue) {
        GStorage storage = StorageManager.getInstance().getStorage("1", 1);
        if (storage == null) {
            return defValue;
        }
        return storage.getBooleanValue(key, defValue);
    }

    public static double getDoubleValue(String key) {
        return getDoubleValue(key, 0d);
    }

    public static double getDoubleValue(String key, double defValue) {
        GStorage storage = StorageManager.getInstance().getStorage("1", 1);
        if (storage == null) {
            return defValue;
        }
        return storage.getDoubleValue(key, defValue);
    }

    public static float getFloatValue(String key) {
        // The int literal 0 widens to 0.0f.
        return getFloatValue(key, 0);
    }

    public static float getFloatValue(String key, float defValue) {
        GStorage storage = StorageManager.getInstance().getStorage("1", 1);
        if (storage == null) {
            return defValue;
        }
        return storage.getFloatValue(key, defValue);
    }

    public static int getIntValue(String key) {
        return getIntValue(key, 0);
    }

    public static int getIntValue(String key, int defValue) {
        GStorage storage = StorageManager.getInstance().getStorage("1", 1);
        if (storage == null) {
            return defValue;
        }
        return storage.getIntValue(key, defValue);

    }

    public static long getLongValue(String key) {
        return getLongValue(key, 0l);
    }

    public static long getLongValue(String key, long defValue) {

        GStorage storage = StorageManager.getInstance().getStorage("1", 1);
        if (storage == null) {
            return defValue;
        }
        return storage.getLongValue(key, defValue);
    }

    public static String getStringValue(String key) {
        return getStringValue(key, "");
    }

    public static String getStringValue(String key, String defValue) {
        GStorage storage = StorageManager.getInstance().getStorage("1", 1);
        if (storage == null) {
            return defValue;
        }
        return storage.getStringValue(key, defValue);
    }

    public static String getVersion() {
        return StorageManager.getInstance().getVersion();
    }

    /**
     * Kept only as a deprecated pass-through to StorageManager.isAble.
     */
    @Deprecated
    public static boolean isAble() {
        return StorageManager.getInstance().isAble();
    }

    public static boolean isOpenedCloudArchive() {
        return StorageManager.getInstance().isCloudOpened();
    }

    public static void onApploctionCreated(Application app) {
        initStorage(app, 10);
    }

    public static void openCloudArchive(boolean isOpen) {
        StorageManager.getInstance().openCloudArchive(isOpen);
    }

    public static void save(SaveCallBack callBack) {
        StorageManager.getInstance().save(callBack);
    }

    /**
     * A null value is rejected with false and a debug log. Any other value is stored as
     * String.valueOf(value), so an Integer 5 is stored as "5" and a Boolean true as "true".
     */
    public static boolean set(String key, Object value) {
        if (value == null) {
            if (DLog.isDebug()) {
                DLog.d("YiFans_Storage_[set] Failed, value is null "
                );
            }
            return false;
        }
        return StorageManager.getInstance().set("1", 1, key, String.valueOf(value));
    }

    /**
     * Hands a complete GStorage to the manager for id "1", slot 1. The outcome comes back through
     * callBack.
     */
    public static void setStorage(GStorage storage, SaveCallBack callBack) {
        StorageManager.getInstance().setStorage("1", 1, storage, callBack);
    }

    /**
     * Asks the manager to sync-compare id "1", slot 1. The result comes back through callBack, not
     * as a return value.
     */
    public static void syncCompareStorage(SyncCallBack callBack) {
        StorageManager.getInstance().syncCompareStorage("1", 1, callBack);
    }


}
