/*
 * Outcome of saving an archive: saved, or failed with the reason.
 */
package com.zenratra.storage;

/**
 * 保存存档回调
 */
public abstract class SaveCallBack {
    public abstract void onSavedSuccess();

    /**
     * @param errorMsg 出错原因
     */
    public abstract void onSavedFailed(String errorMsg);
}
