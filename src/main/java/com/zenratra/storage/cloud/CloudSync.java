/*
 * Talks to the archive server over HTTP to save changed archive entries, delete archives by key,
 * and fetch archives into a new GStorage. Each request is a protobuf message carrying the
 * logged-in user id, the platform and the bundle id. It is posted with an X-AppKey header, and the
 * caller's callback hears the result from an XCallback. init must run first, because it sets the
 * static context used for the network check and the app key used in headers. save sends values
 * GZIP-compressed and fetch decompresses them, and both record per-user, per-slot sync times in
 * LocalArchive.
 */
package com.zenratra.storage.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.zenratra.auth.YFAuthAgent;
import com.zenratra.storage.DeleteCallBack;
import com.zenratra.storage.QueryCallBack;
import com.zenratra.storage.SaveCallBack;
import com.zenratra.storage.m.GStorage;
import com.zenratra.storage.r.Storage;
import com.zenratra.t.GZIP;
import com.zenratra.utils.AppUtils;
import com.zenratra.utils.DLog;
import com.zenratra.utils.NetworkUtils;
import com.zenratra.utils.http.HttpUtils;
import com.zenratra.utils.http.Response;
import com.zenratra.utils.http.XCallback;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 与服务端同步存档，保存、获取、删除
 */

public class CloudSync {
    /**
     * Sent as X-AppKey. It stays empty until init sets it, and it keeps its earlier value if
     * reading the meta-data throws.
     */
    private static String appKey = "";
    /**
     * Application context kept by init for the NetworkUtils.isConnected checks.
     */
    private static Context context;

    /**
     * Builds a fresh header map for each request, holding only the X-AppKey entry.
     */
    private static Map<String, String> buildHeaders(String appKey) {
        Map<String, String> header = new HashMap<String, String>();
        header.put("X-AppKey", appKey);
        return header;
    }

    /**
     * In-memory copy of the cloud switch. init loads it from LocalArchive, setCloudOpened writes
     * both places, and save refuses to run while it is false.
     */
    private static boolean cloudOpened;

    /**
     * A null context fails fast with a RuntimeException before any state is touched.
     */
    public static void init(Context ctx) {
        if (ctx == null) {
            throw new RuntimeException("Context is null!");
        }
        cloudOpened = LocalArchive.readCloudOpened();
        // Keeps the application context instead of ctx, so an Activity passed in is not held by
        // this static field.
        context = ctx.getApplicationContext();
        try {
            String metaAppKey = AppUtils.getMetaDataInApp(ctx, "APP_KEY");
            // An APP_KEY meta-data entry wins; when it is missing or empty, the package name
            // becomes the app key.
            if (TextUtils.isEmpty(metaAppKey)) {
                appKey = ctx.getPackageName();
            } else {
                appKey = metaAppKey;
            }
        } catch (Exception e) {
            // A failed meta-data read is only logged, which leaves appKey at its previous value
            // (empty on the first init).
            DLog.e(e);
        }
    }

    /**
     * Uploads only the entries reported by getChangedArchives. Guards run in this order: network,
     * non-empty storage, logged-in user, cloud switch. The first one that fails reports through
     * onSavedFailed, and nothing is posted. If nothing has changed, it reports success without
     * sending a request.
     */
    public static void save(final String storageId, final int slot, final GStorage storage, final SaveCallBack callback, final boolean updateSyncTime) {

        if (!NetworkUtils.isConnected(context)) {
            if (callback != null) {
                callback.onSavedFailed("Network is unable!");
            }
            return;
        }
        // A null or empty archive set counts as a failure, not as a no-op success.
        if (storage == null || storage.getAllArchives() == null || storage.getAllArchives().size() == 0) {
            if (DLog.isDebug()) {
                DLog.e("[YiFans_Storage] http save game archive is null!");
            }
            if (callback != null) {
                callback.onSavedFailed("Failed, game archive is null!");
            }
            return;
        }
        final String currentUser = YFAuthAgent.getUserid();

        if (TextUtils.isEmpty(currentUser)) {
            if (callback != null) {
                callback.onSavedFailed("Failed, user has't login!");
            }
            return;
        }
        if (!CloudSync.isCloudOpened()) {
            if (DLog.isDebug()) {
                DLog.e("[YiFans_Storage] http save Failed, CloudArchive is not open");
            }
            if (callback != null) {
                callback.onSavedFailed("Failed, CloudArchive is not open");
            }
            return;
        }
        // Both response callbacks below read this same map object again, to reset or settle each
        // key's state.
        final HashMap<String, String> changed = storage.getChangedArchives();
        if (changed == null || changed.isEmpty()) {
            if (DLog.isDebug()) {
                DLog.d("[YiFans_Storage] http save success, no changed archives");
            }
            if (callback != null) {
                callback.onSavedSuccess();
            }
            return;
        }
        //待请求服务端的存档数据
        Map<String, ByteString> archives = new HashMap<String, ByteString>(changed.size() + 1);
        // Each changed value is compressed and its state set to "2" as it is queued. A key whose
        // compression throws is logged, left out of the request, and keeps its earlier state.
        Iterator<Entry<String, String>> iter = changed.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            try {
                String key = entry.getKey();
                String value = entry.getValue();
                archives.put(key, ByteString.copyFrom(GZIP.compress(value)));
                storage.updateArchiveState(key, "2");
            } catch (IOException e) {
                DLog.e(e);
            }
        }
        //前端存储的时间，用于网络请求不成功的情况下还原updateStorage的更新时间
        final long storageTime = storage.getTime();
        // now is captured once, so the "m" entry, the storage time set below and the sync time
        // saved on success all hold the same value.
        final long now = System.currentTimeMillis();
        try {
            // The current time is also sent, compressed, under key "m". If that compression fails,
            // the request goes out without it.
            archives.put("m", ByteString.copyFrom(GZIP.compress(String.valueOf(now))));
        } catch (IOException e1) {
            DLog.e(e1);
        }

        // Serialises a StorageSaveRequest holding the user, platform, bundle id and every
        // compressed entry.
        byte[] requestContent = Storage.StorageSaveRequest.newBuilder()
                .setUserId(currentUser)
                .setPlatform(ServerConfig.getPlatform())
                .setBundleId(StorageManager.getInstance().getBundleId())
                .putAllArchive(archives)
                .build().toByteArray();
        if (DLog.isDebug()) {
            try {
                DLog.d("[YiFans_Storage] http save requestContet=> " + new String(requestContent, "utf-8"));
            } catch (Exception e) {
            }
        }
        String httpUrl = ServerConfig.getUrl(ServerConfig.ApiAction.SAVE);
        try {

            XCallback xCallBack = new XCallback() {

                // On failure, every key in changed goes back to state "1". The storage time is
                // then restored to storageTime, the value read before now was written.
                @Override
                public void onFailure(Response response, int errorCode, String errorMsg) {
                    if (DLog.isDebug()) {
                        DLog.d("[YiFans_Storage] http save onFailure errorCode=> " + errorCode + "; errorMsg: " + errorMsg);
                    }

                    Iterator<Entry<String, String>> iter = changed.entrySet().iterator();
                    while (iter.hasNext()) {
                        Entry<String, String> entry = iter.next();
                        try {
                            String key = entry.getKey();
                            storage.updateArchiveState(key, "1");
                        } catch (Exception e) {

                        }
                    }

                    // Undoes the updateStorageTime(now) made before the post; for example, a
                    // storage stamped 1000 that was set to 2000 goes back to 1000.
                    storage.updateStorageTime(storageTime);

                    if (callback != null) {
                        callback.onSavedFailed("errorCode: " + errorCode + "; errorMsg: " + errorMsg);
                    }
                }

                // Any call to onResponse counts as a saved upload; the body is only logged, never
                // parsed.
                @Override
                public void onResponse(Response response) {
                    if (DLog.isDebug()) {
                        try {
                            DLog.d("[YiFans_Storage] http save response=> " + new String(response.responseContent, "utf-8"));
                        } catch (Exception e) {
                        }
                    }
                    try {

                        // Clears the user's save state in LocalArchive and stores now as this
                        // slot's sync time before the archive states are settled.
                        LocalArchive.clearSaveState(currentUser);
                        LocalArchive.saveTime(currentUser, slot, now);
                        Iterator<Entry<String, String>> iter = changed.entrySet().iterator();
                        while (iter.hasNext()) {
                            Entry<String, String> entry = iter.next();
                            try {
                                String key = entry.getKey();
                                // Reads the state stored under the key plus "_state". Only keys
                                // still at "2" move to "0"; any other value is left as it is.
                                String state = storage.getStringValue(key + "_state");
                                if ("2".equals(state)) {
                                    storage.updateArchiveState(key, "0");
                                }
                            } catch (Exception e) {
                            }

                        }

                        if (callback != null) {
                            callback.onSavedSuccess();
                        }
                    } catch (Exception e) {
                        // An exception in this bookkeeping turns the result into onSavedFailed
                        // with its message, even though onResponse was reached.
                        DLog.e(e);
                        if (callback != null) {
                            callback.onSavedFailed(e.getLocalizedMessage());
                        }
                    }

                }

            };
            // Set before the post, so that a failure answered at once still rolls the time back.
            //无论存档是否提交成功，都要更新storage的updateTime
            storage.updateStorageTime(now);

            // With updateSyncTime set, the last sync time moves forward as soon as the request is
            // sent, whatever the outcome.
            if (updateSyncTime) {
                //不管存档是否保存成功，只要发起了提交，就标记存档提交
                storage.updateLastSynTime();
            }
            // The result comes back later through xCallBack, not from this call.
            HttpUtils.post(
                    httpUrl,
                    ServerConfig.getCommonParams(),
                    null, true,
                    buildHeaders(appKey),
                    requestContent, xCallBack);
        } catch (Exception e) {
            // An exception thrown while posting is only logged. The callback is not told, the
            // storage time stays at now, and the queued keys stay at "2".
            DLog.e(e);
        }

    }

    /**
     * Asks the server to delete archives by key for the logged-in user. Only the network and login
     * are checked, not the cloud switch, and local storage is not touched. storageId and slot do
     * not enter the request.
     */
    public static void deleteArchives(final String storageId, final int slot, String[] keys, final DeleteCallBack callback) {
        if (!NetworkUtils.isConnected(context)) {
            if (callback != null) {
                callback.onFailure("Network is unable!");
            }
            return;
        }
        final String currentUser = YFAuthAgent.getUserid();

        if (TextUtils.isEmpty(currentUser)) {

            if (DLog.isDebug()) {
                DLog.e("[YiFans_Storage] http del currentUser is null");
            }

            if (callback != null) {
                callback.onFailure("Failed, currentUser is null!");
            }
            return;
        }

        Storage.StorageDeleteRequest.Builder requestBuild = Storage.StorageDeleteRequest.newBuilder()
                .setUserId(currentUser)
                .setPlatform(ServerConfig.getPlatform())
                .setBundleId(StorageManager.getInstance().getBundleId());

        // A null keys array sends a request with an empty key list.
        if (keys != null) {
            for (String key : keys) {
                requestBuild.addArchiveKeys(key);
            }
        }

        byte[] requestContent = requestBuild.build().toByteArray();
        if (DLog.isDebug()) {
            try {
                DLog.d("[YiFans_Storage] http del requestContet=> " + new String(requestContent, "utf-8"));
            } catch (Exception e) {

            }
        }

        String httpUrl = ServerConfig.getUrl(ServerConfig.ApiAction.DELETE);
        try {

            XCallback xCallBack = new XCallback() {

                @Override
                public void onFailure(Response response, int errorCode, String errorMsg) {
                    if (DLog.isDebug()) {
                        DLog.d("[YiFans_Storage] http del onFailure errorCode=> " + errorCode + "; errorMsg: " + errorMsg);
                    }
                    if (callback != null) {
                        callback.onFailure("errorCode: " + errorCode + "; errorMsg: " + errorMsg);
                    }
                }

                // Any response counts as success; the body is logged but not parsed.
                @Override
                public void onResponse(Response response) {
                    if (DLog.isDebug()) {
                        try {
                            DLog.d("[YiFans_Storage] http del response=> " + new String(response.responseContent, "utf-8"));
                        } catch (Exception e) {
                        }
                    }

                    // Only callback.onSuccess can throw here, and such an exception is then
                    // reported through onFailure on the same callback.
                    try {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } catch (Exception e) {
                        DLog.e(e);
                        if (callback != null) {
                            callback.onFailure(e.getLocalizedMessage());
                        }
                    }

                }

            };
            HttpUtils.post(
                    httpUrl,
                    ServerConfig.getCommonParams(),
                    null, true,
                    buildHeaders(appKey),
                    requestContent, xCallBack);
        } catch (Exception e) {
            DLog.e(e);
        }

    }

    /**
     * Fetches archives for the logged-in user, limited to keys when given, and returns them as a
     * new GStorage for storageId and slot. Like delete, it checks only the network and login.
     */
    public static void fetchArchives(final String storageId, final int slot, String[] keys, final QueryCallBack callback) {

        if (!NetworkUtils.isConnected(context)) {
            if (callback != null) {
                callback.onFailure("Network is unable!");
            }
            return;
        }
        final String currentUser = YFAuthAgent.getUserid();

        if (TextUtils.isEmpty(currentUser)) {

            if (DLog.isDebug()) {
                DLog.e("[YiFans_Storage] http query currentUser is null");
            }

            if (callback != null) {
                callback.onFailure("Failed, currentUser is null!");
            }
            return;
        }

        Storage.StorageFetchRequest.Builder requestBuild = Storage.StorageFetchRequest.newBuilder()
                .setUserId(currentUser)
                .setPlatform(ServerConfig.getPlatform())
                .setBundleId(StorageManager.getInstance().getBundleId());

        // With keys null, the request lists no keys.
        if (keys != null) {
            for (String key : keys) {
                requestBuild.addArchiveKeys(key);
            }
        }

        byte[] requestContent = requestBuild.build().toByteArray();
        if (DLog.isDebug()) {
            try {
                DLog.d(requestContent.length + "[YiFans_Storage] http query requestContet=> " + new String(requestContent, "utf-8"));
            } catch (Exception e) {

            }
        }

        String httpUrl = ServerConfig.getUrl(ServerConfig.ApiAction.FETCH);
        try {
            XCallback xCallBack = new XCallback() {

                @Override
                public void onFailure(Response response, int errorCode, String errorMsg) {
                    if (DLog.isDebug()) {
                        DLog.d("[YiFans_Storage] http query onFailure errorCode=> " + errorCode + "; errorMsg: " + errorMsg);
                    }
                    if (callback != null) {
                        callback.onFailure("errorCode: " + errorCode + "; errorMsg: " + errorMsg);
                    }
                }

                @Override
                public void onResponse(Response response) {
                    if (DLog.isDebug()) {
                        try {
                            DLog.d("[YiFans_Storage] http query response=> " + new String(response.responseContent, "utf-8"));
                        } catch (Exception e) {
                        }
                    }

                    try {
                        // A body that is not a valid StorageFetchResponse throws here and ends in
                        // onFailure with the parse message.
                        Storage.StorageFetchResponse fetchResponse = Storage.StorageFetchResponse.parseFrom(response.responseContent);

                        Map<String, String> archives = new HashMap<String, String>();
                        Map<String, ByteString> archivesMap = fetchResponse.getArchiveMap();
                        // Entries with an empty key or an empty value are skipped. An entry that
                        // fails to decompress is logged and dropped, so the GStorage may hold
                        // fewer entries than the response did.
                        if (archivesMap != null) {
                            //解压缩
                            for (Map.Entry<String, ByteString> entry : archivesMap.entrySet()) {
                                String key = entry.getKey();
                                ByteString val = entry.getValue();
                                if (TextUtils.isEmpty(key) || val == null || val.isEmpty()) {
                                    continue;
                                }

                                try {
                                    archives.put(key, GZIP.unCompress(val.toByteArray()));
                                } catch (IOException e) {
                                    DLog.e(e);
                                }
                            }

                            // The decompressed map becomes the GStorage. If its getTime result is
                            // positive, it is saved as this user's sync time for the slot; a time
                            // of 0 or less leaves LocalArchive alone.
                            GStorage storage = new GStorage(storageId, slot, archives);
                            long storageTime = storage.getTime();
                            if (storageTime > 0) {
                                LocalArchive.saveTime(currentUser, slot, storageTime);
                            }

                            if (callback != null) {
                                callback.onSuccess(storage);
                            }
                        } else {
                            // Reached only when getArchiveMap returns null.
                            if (callback != null) {
                                callback.onFailure("Failed, response has no archives! ");
                            }
                        }

                    } catch (Exception e) {
                        DLog.e(e);
                        if (callback != null) {
                            callback.onFailure(e.getLocalizedMessage());
                        }
                    }

                }
            };
            HttpUtils.post(
                    httpUrl,
                    ServerConfig.getCommonParams(),
                    null, true,
                    buildHeaders(appKey),
                    requestContent, xCallBack);
        } catch (Exception e) {
            DLog.e(e);
        }

    }

    /**
     * Updates the flag and persists it through LocalArchive, so the next init reads the same
     * value.
     */
    public static void setCloudOpened(boolean state) {
        cloudOpened = state;
        LocalArchive.saveCloudOpened(state);
    }

    public static boolean isCloudOpened() {
        return cloudOpened;
    }

}
