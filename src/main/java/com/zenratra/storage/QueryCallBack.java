/*
 * Callback for a cloud archive query: onFailure gets an error message, and onSuccess gets the
 * fetched GStorage.
 */
package com.zenratra.storage;

import com.zenratra.storage.m.GStorage;

/**
 * 请求云档回调
 *
 */
public abstract class QueryCallBack {
    /**
     * @param errorMsg 出错原因
     */
    public abstract void onFailure(String errorMsg);

    public abstract void onSuccess(GStorage storage);
}
