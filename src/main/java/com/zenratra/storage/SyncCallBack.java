package com.zenratra.storage;

import com.zenratra.storage.m.GStorage;

/**
 * 同步存档回调
 */
public abstract class SyncCallBack {
    /**
     * Receives the storage that is in use after the sync.
     */
    public abstract void onSuccess(GStorage storage);

    /**
     * @param errorMsg 出错原因
     */
    public abstract void onFailure(String errorMsg);
}
