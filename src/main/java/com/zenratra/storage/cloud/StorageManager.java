package com.zenratra.storage.cloud;

import android.app.Application;
import android.text.TextUtils;

import com.zenratra.auth.YFAuthAgent;
import com.zenratra.storage.QueryCallBack;
import com.zenratra.storage.SaveCallBack;
import com.zenratra.storage.SyncCallBack;
import com.zenratra.storage.m.GStorage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each storage in memory once loaded, writes it through LocalArchive and syncs it with
 * CloudSync. init must run first; before it getStorage gives null and set false.
 */
public class StorageManager {
    private static final StorageManager instance = new StorageManager();

    Application app;
    private int syncCompareTime;
    private final Map<String, GStorage> storages = new ConcurrentHashMap<String, GStorage>();

    public static StorageManager getInstance() {
        return instance;
    }

    /**
     * @param syncCompareTime seconds after a sync in which syncCompareStorage asks the cloud nothing
     */
    public void init(Application app, int syncCompareTime) {
        this.app = app;
        this.syncCompareTime = syncCompareTime;
        storages.clear();
        CloudSync.init(app);
    }

    public boolean isAble() {
        return app != null;
    }

    public String getVersion() {
        return "1.0.0";
    }

    public String getBundleId() {
        return app.getPackageName();
    }

    public GStorage getStorage(String storageId, int slot) {
        if (app == null) {
            return null;
        }
        String name = storageId + "_" + slot;
        GStorage storage = storages.get(name);
        if (storage == null) {
            storage = new GStorage(storageId, slot, LocalArchive.readStorage(storageId, slot));
            storages.put(name, storage);
        }
        return storage;
    }

    /**
     * Stores the value and writes the storage locally. A changed value is marked "1", and for a
     * signed-in user it leaves a save state that exit() acts on.
     */
    public boolean set(String storageId, int slot, String key, String value) {
        GStorage storage = getStorage(storageId, slot);
        if (storage == null) {
            return false;
        }
        String user = YFAuthAgent.getUserid();
        if (storage.set(key, value) && !TextUtils.isEmpty(user)) {
            LocalArchive.setSaveState(user);
        }
        LocalArchive.saveStorage(storage);
        return true;
    }

    /**
     * Writes every loaded storage locally and sends its changes to the cloud.
     */
    public void save(SaveCallBack callBack) {
        if (app == null || storages.isEmpty()) {
            if (callBack != null) {
                callBack.onSavedFailed("Failed, no storage is loaded!");
            }
            return;
        }
        for (GStorage storage : storages.values()) {
            LocalArchive.saveStorage(storage);
            CloudSync.save(storage.getStorageId(), storage.getSlot(), storage, callBack, true);
        }
    }

    public void setStorage(String storageId, int slot, GStorage storage, SaveCallBack callBack) {
        storages.put(storageId + "_" + slot, storage);
        LocalArchive.saveStorage(storage);
        CloudSync.save(storageId, slot, storage, callBack, true);
    }

    /**
     * Within syncCompareTime seconds of the last sync the local storage is answered as it is.
     * Else the cloud archive is fetched: when it is newer than the cloud time last seen for this
     * user and slot it takes the local one's place, otherwise the local changes are sent.
     */
    public void syncCompareStorage(final String storageId, final int slot, final SyncCallBack callBack) {
        final GStorage local = getStorage(storageId, slot);
        if (local == null) {
            callBack.onFailure("Failed, storage is not initialized!");
            return;
        }
        if (System.currentTimeMillis() - local.getLastSynTime() < syncCompareTime * 1000L) {
            callBack.onSuccess(local);
            return;
        }
        final long cloudTime = LocalArchive.readTime(YFAuthAgent.getUserid(), slot);
        CloudSync.fetchArchives(storageId, slot, null, new QueryCallBack() {
            @Override
            public void onFailure(String errorMsg) {
                callBack.onFailure(errorMsg);
            }

            @Override
            public void onSuccess(GStorage cloud) {
                if (cloud.getTime() > cloudTime) {
                    cloud.updateLastSynTime();
                    storages.put(storageId + "_" + slot, cloud);
                    LocalArchive.saveStorage(cloud);
                    callBack.onSuccess(cloud);
                    return;
                }
                CloudSync.save(storageId, slot, local, new SaveCallBack() {
                    @Override
                    public void onSavedSuccess() {
                        callBack.onSuccess(local);
                    }

                    @Override
                    public void onSavedFailed(String errorMsg) {
                        callBack.onFailure(errorMsg);
                    }
                }, true);
            }
        });
    }

    public void openCloudArchive(boolean isOpen) {
        CloudSync.setCloudOpened(isOpen);
    }

    public boolean isCloudOpened() {
        return CloudSync.isCloudOpened();
    }

    /**
     * Writes every loaded storage locally and, when the signed-in user has changes not yet sent,
     * sends them.
     */
    public void exit() {
        if (app == null) {
            return;
        }
        String user = YFAuthAgent.getUserid();
        boolean pending = !TextUtils.isEmpty(user) && LocalArchive.readSaveState(user);
        for (GStorage storage : storages.values()) {
            LocalArchive.saveStorage(storage);
            if (pending) {
                CloudSync.save(storage.getStorageId(), storage.getSlot(), storage, null, true);
            }
        }
    }
}
