/*
 * Outcome of a cloud archive delete: success, or failure with reason.
 */
package com.zenratra.storage;

/**
 * 删除云档回调
 */
public abstract class DeleteCallBack {
    public abstract void onSuccess();

    /**
     * @param errorMsg 出错原因
     */
    public abstract void onFailure(String errorMsg);
}
