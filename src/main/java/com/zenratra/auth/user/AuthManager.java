/*
 * Static auth client that posts protobuf requests to the auth server and keeps the signed-in user
 * both in memory and in UserStore. init must run first: it sets the application context, loads the
 * saved user, opens the UserDao cache and resolves appKey, which each request sends as the
 * X-AppKey header. authenticate handles register, login, social login, bind and unbind; a parsed
 * reply replaces currentUser, saves it and tells registered listeners before the caller's callback
 * runs. updateUserInfo edits the server record and patches the local user when the ids match, and
 * fetchUserInfos serves profiles from the SQLite cache, asks the server only for missing ids and
 * retries when a reply is incomplete.
 */
package com.zenratra.auth.user;

import android.content.Context;
import android.text.TextUtils;

import com.zenratra.auth.AuthCallBack;
import com.zenratra.auth.AuthStateChangedListener;
import com.zenratra.auth.FetchUserInfosCallBack;
import com.zenratra.auth.UpdateUserInfoCallBack;
import com.zenratra.auth.YFAuthAgent;
import com.zenratra.auth.m.SType;
import com.zenratra.auth.m.YFUser;
import com.zenratra.auth.r.Auth;
import com.zenratra.auth.user.AuthApi.AuthAction;
import com.zenratra.t.task.FixCpuTaskService;
import com.zenratra.utils.AppUtils;
import com.zenratra.utils.DLog;
import com.zenratra.utils.NetworkUtils;
import com.zenratra.utils.http.HttpUtils;
import com.zenratra.utils.http.Response;
import com.zenratra.utils.http.XCallback;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AuthManager {
    /**
     * Set only by init; authenticate passes it to the connectivity check, so calling authenticate
     * before init passes a null context there.
     */
    static Context appContext;
    private static List<AuthStateChangedListener> stateListeners;
    private static YFUser currentUser;

    /**
     * Becomes true only after a parsed LOGIN or SOCIAL_LOGIN reply and false in logout; init does
     * not set it, so a user restored by UserStore.load still reads as not logged in until one of
     * those replies arrives.
     */
    private static boolean loggedIn = false;

    /**
     * Null until init runs; fetchUserInfos calls it without a null check, so init must come first.
     */
    public static UserDao userDao;

    public static YFUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Starts empty and is replaced in init by the APP_KEY meta-data, or by the package name when
     * that is empty; if reading the meta-data throws, it keeps its previous value.
     */
    public static String appKey = "";

    /**
     * A new map is built on each request, so a change to appKey takes effect on the next call.
     */
    private static Map<String, String> buildAuthHeaders(String appKey){
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-AppKey", appKey);
        return headers;
    }

    public static void init(Context context) {
        if (context == null)
            throw new RuntimeException("Context is null!");

        // The application context is kept rather than the caller's, so a short-lived Activity
        // passed here is not held by this static field.
        appContext = context.getApplicationContext();
        // Restores the user saved by an earlier authenticate or updateUserInfo, or whatever
        // UserStore returns when nothing was saved.
        currentUser = UserStore.load();

        userDao = new UserDao(appContext);

        try {
            appKey = AppUtils.getMetaDataInApp(appContext, "APP_KEY");
            // An empty or null meta-data value falls back to the package name, for example
            // "com.example.app" becomes the X-AppKey value.
            if(TextUtils.isEmpty(appKey)){
                appKey = appContext.getPackageName();
            }
        }catch (Exception e){
            DLog.e(e);
        }
    }

    /**
     * 添加状态监听器
     */
    public static void addStateListener(AuthStateChangedListener listener) {
        // The list is created lazily; the same listener added twice is kept twice and so is
        // notified twice per change.
        if (stateListeners == null) {
            stateListeners = new ArrayList<>();
        }
        stateListeners.add(listener);
    }

    /**
     * Sends one auth request. When the reply parses, currentUser is replaced and saved, listeners
     * are notified, then onSuccess is called. Being offline is reported as code 404, and a request
     * that cannot be built as code 400; neither sends a request. A parse error, or any exception
     * while handling the reply, is reported as code 401 with the exception message. If the post
     * itself throws, it is only logged and no callback fires.
     */
    public static void authenticate(AuthAction action, String userId,
                                    SType stype, String saccount,
                                    String countryCode, AuthCallBack callback) {

        if(!NetworkUtils.isConnected(appContext)){
            if (callback != null) {
                callback.onFailed(404, "Network has disconnected!");
            }
            return;
        }

        // A null stype is sent as an empty string, because generated protobuf setters throw on
        // null. The other string arguments used by the chosen action must be non-null, or
        // buildRequestBytes returns null and the request fails with code 400 before it is sent.
        byte[] requestContent = buildRequestBytes(action,
                userId, stype != null ? stype.getName() : "", saccount, YFAuthAgent.getBundleid(), countryCode);
        // buildRequestBytes returns null only when building the protobuf message threw, which it
        // logs first.
        if (requestContent == null) {
            if (callback != null) {
                callback.onFailed(400, "Failed to build the auth request!");
            }
            return;
        }

        // The body is protobuf, so the UTF-8 string is only a rough view for the log; any decoding
        // error is ignored.
        if (DLog.isDebug()){
            try {
                DLog.d("[Acme_Auth] auth requestContet=> " + new String(requestContent, "utf-8"));
            } catch(Exception e){}
        }

        String url = AuthApi.buildUrl(action);

        try {
            HttpUtils.post(url, AuthApi.getApiVersion(), null, true, buildAuthHeaders(appKey), requestContent,
                    new XCallback() {
                        @Override
                        public void onFailure(Response response, int errorCode, String errorMsg) {
                            if (DLog.isDebug())
                                DLog.d("[Acme_Auth] http auth onFailure errorCode=> " + errorCode + "; errorMsg: " + errorMsg);
                            //失败返回,传递 errorCode like 404, errorMsg
                            if (callback != null) {
                                callback.onFailed(errorCode, errorMsg);
                            }
                        }

                        @Override
                        public void onResponse(Response response) {
                            if (DLog.isDebug()){
                                try {
                                    DLog.d("[Acme_Auth] http auth response=> " + new String(response.responseContent, "utf-8"));
                                } catch(Exception e){}
                            }

                            try {
                                //创建一个新的 user 对象
                                YFUser newUser = new YFUser();
                                newUser.setStype(stype);
                                newUser.setSaccount(saccount);
                                newUser.setBundleid(YFAuthAgent.getBundleid());
                                newUser.setLastAliveTime();

                                // REGISTER takes the user id from the reply and the country code
                                // from the request; it leaves loggedIn unchanged.
                                if (action == AuthAction.REGISTER)
                                {//注册
                                    newUser.setUserid(Auth.AuthRegResponse.parseFrom(response.responseContent).getUserId());
                                    newUser.setCountryCode(countryCode);

                                } else if (action == AuthAction.LOGIN){//普通登录
                                    // parseFrom throws on a malformed body, which lands in the
                                    // catch below and reports code 401.
                                    Auth.AuthUserInfo userInfo = Auth.AuthUserInfo.parseFrom(response.responseContent);
                                    String responseUserId = userInfo.getUserId();
                                    //服务器未返回 userid 时沿用请求中的 userid
                                    newUser.setUserid(TextUtils.isEmpty(responseUserId) ? userId : responseUserId);
                                    newUser.setUserName(userInfo.getUserName());
                                    newUser.setUserIcon(userInfo.getUserIcon());
                                    newUser.setCountryCode(userInfo.getCountryCode());
                                    // Only LOGIN and SOCIAL_LOGIN set loggedIn; the flag is set
                                    // before currentUser is replaced, so a listener already sees
                                    // it as true.
                                    loggedIn = true;

                                } else if (action == AuthAction.SOCIAL_LOGIN){//第三方登录
                                    // Unlike LOGIN, the user id is taken from the reply even when
                                    // it is empty.
                                    Auth.AuthUserInfo userInfo = Auth.AuthUserInfo.parseFrom(response.responseContent);
                                    newUser.setUserid(userInfo.getUserId());
                                    newUser.setUserName(userInfo.getUserName());
                                    newUser.setUserIcon(userInfo.getUserIcon());
                                    newUser.setCountryCode(userInfo.getCountryCode());
                                    loggedIn = true;

                                } else if (action == AuthAction.BIND){//绑定
                                    // BIND does not parse the reply body; the user id comes from
                                    // the request and the name, icon and country code are copied
                                    // from the current user, so with no current user they stay
                                    // unset.
                                    newUser.setUserid(userId);
                                    if (currentUser != null) {
                                        newUser.setCountryCode(currentUser.getCountryCode());
                                        newUser.setUserName(currentUser.getUserName());
                                        newUser.setUserIcon(currentUser.getUserIcon());
                                    }
                                } else if (action == AuthAction.UNBIND){//解绑
                                    // UNBIND clears the social type and account set above, keeping
                                    // the rest of the current user; any other action, such as
                                    // UPDATE_USER_INFO or FETCH, matches no branch, so the new
                                    // user has only stype, saccount, bundle id and alive time.
                                    newUser.setUserid(userId);
                                    newUser.setStype(null);
                                    newUser.setSaccount(null);
                                    if(currentUser != null){
                                        newUser.setCountryCode(currentUser.getCountryCode());
                                        newUser.setUserName(currentUser.getUserName());
                                        newUser.setUserIcon(currentUser.getUserIcon());
                                    }
                                }
                                //老 user，为了发布状态刷新结果用
                                YFUser oldUser = currentUser;
                                //更新为新用户
                                currentUser = newUser;
                                // The order is save, then notify, then callback, so listeners and
                                // the caller both see the user already saved.
                                UserStore.save(currentUser);
                                //通知新老 user 状态
                                notifyStateChanged(oldUser, currentUser);

                                //在成功后，返回新用户
                                if (callback != null) {
                                    callback.onSuccess(currentUser);
                                }

                            } catch (Exception e) {
                                DLog.e(e);
                                if (callback != null) {
                                    callback.onFailed(401, e.getLocalizedMessage());
                                }
                            }
                        }
                    });
        } catch (Exception e){
            DLog.e(e);
        }
    }

    /**
     * 更新用户在服务器保存的信息，成功后若 userId 与当前用户一致，同时更新本地当前用户
     * @param userId      用户id
     * @param userName    用户名
     * @param userIcon    用户头像
     * @param countryCode 国家码缩写
     * @param callback    回调接口
     */
    public static void updateUserInfo(final String userId,
                                      String userName,
                                      String userIcon,
                                      String countryCode,
                                      final UpdateUserInfoCallBack callback){
        // A null or empty userId is rejected before any request is built; the callback gets a
        // message and no code.
        if(TextUtils.isEmpty(userId)){
            if (DLog.isDebug())
                DLog.e("[Acme_Auth] updateUserInfo Failed, userid is null!!!");
            if (callback != null) {
                callback.onUpdateFailed("updateUserInfo Failed, userid is null!!!");
            }
            return;
        }

        String url = AuthApi.buildUrl(AuthApi.AuthAction.UPDATE_USER_INFO);

        // The setters run outside any try, so userName, userIcon and countryCode must be non-null;
        // an empty string is allowed and leaves that field unchanged on the local user.
        byte[] requestContent = Auth.AuthUpdateRequest.newBuilder()
                .setPlatform(AuthApi.getPlatform())
                .setBundleId(YFAuthAgent.getBundleid())
                .setUserId(userId)
                .setUserName(userName)
                .setUserIcon(userIcon)
                .setCountryCode(countryCode)
                .build().toByteArray();

        if (DLog.isDebug()){
            try {
                DLog.d("[Acme_Auth] updateUserInfo requestContet=> " + new String(requestContent, "utf-8"));
            } catch(Exception e){}
        }

        try {
            HttpUtils.post(url, AuthApi.getApiVersion(), null, true, buildAuthHeaders(appKey), requestContent,
                    new XCallback() {
                        @Override
                        public void onFailure(Response response, int errorCode, String errorMsg) {
                            if (DLog.isDebug())
                                DLog.e("[Acme_Auth] updateUserInfo onFailure errorCode=> " + errorCode + "; errorMsg: " + errorMsg);
                            //失败返回,传递 errorCode like 404, errorMsg
                            if (callback != null) {
                                callback.onUpdateFailed("errorCode:" + errorCode +"; errorMsg: " + errorMsg);
                            }
                        }

                        @Override
                        public void onResponse(Response response) {
                            if (DLog.isDebug()){
                                try {
                                    DLog.d("[Acme_Auth] updateUserInfo response=> " + new String(response.responseContent, "utf-8"));
                                } catch(Exception e){}
                            }

                            // The reply body is not parsed; any response counts as success, and
                            // the local user is patched only when it is the user being updated.
                            if(!TextUtils.isEmpty(userId)
                                    && currentUser != null
                                    && userId.equals(currentUser.getUserid())){

                                // Each field is copied only when non-empty, so passing "" for one
                                // field, for example userIcon, keeps the current local value.
                                if(!TextUtils.isEmpty(userName)){
                                    currentUser.setUserName(userName);
                                }

                                if(!TextUtils.isEmpty(userIcon)){
                                    currentUser.setUserIcon(userIcon);
                                }

                                if(!TextUtils.isEmpty(countryCode)){
                                    currentUser.setCountryCode(countryCode);
                                }

                                // Saved only when the local user changed; onUpdateSuccess below is
                                // called either way.
                                UserStore.save(currentUser);
                            }

                            if (callback != null) {
                                callback.onUpdateSuccess();
                            }
                        }
                    });
        } catch (Exception e){
            DLog.e(e);
        }
    }

    /**
     * 根据用户id获取用户信息，先查本地缓存，缓存不足时向服务器请求缺少的部分
     * @param userids    需要获取的用户id
     * @param callback  回调接口
     * @param retry     返回结果不完整时的重试次数
     */
    public static void fetchUserInfos(final List<String> userids,
                                 final FetchUserInfosCallBack callback, final int retry){

        // Null and empty lists fail at once with no request and no cache lookup.
        if(userids == null || userids.size() == 0){
            if (DLog.isDebug())
                DLog.e("[Acme_Auth] fetchUserInfosByIds Failed, userid array is null!!!");
            if (callback != null) {
                callback.onFetchFailed("fetchUserInfosByIds Failed, userid array is null!!!");
            }
            return;
        }

        // A copy, so ids found in the cache can be removed without touching the caller's list, and
        // the full userids stays available for a retry.
        final ArrayList<String> remoteIds = new ArrayList<>(userids);

        // The cache query needs an array of all requested ids, taken before any are removed.
        String[] localIds = new String[remoteIds.size()];
        localIds = remoteIds.toArray(localIds);

        //先在缓存中查找，userids要全部满足
        List<Auth.AuthUserInfo> cachedUserInfos = userDao.getUsersByIds(localIds);
        // getUsersByIds returns null both when no row matches and when the query throws, so both
        // cases request every id from the server.
        if(cachedUserInfos != null && cachedUserInfos.size() > 0) {
            //完全满足
            if (cachedUserInfos.size() == remoteIds.size()) {
                if (DLog.isDebug())
                    DLog.d("[Acme_Auth] fetchUserInfosByIds Success, use the cached UserInfos");
                if (callback != null) {
                    callback.onFetchSuccess(cachedUserInfos);
                }
                return;

            } else {//缓存中有，但是无法满足 userids, 去掉已经有的
                // Example: userids [a, b, c] with only a cached leaves remoteIds [b, c]. The break
                // leaves the inner loop right after remove, so the loop does not go on over the
                // list it just changed, and only one copy of a duplicated id is removed per cached
                // row.
                for (Auth.AuthUserInfo userInfo : cachedUserInfos){
                    for (String id : remoteIds){
                        if (id.equals(userInfo.getUserId())){
                            if (DLog.isDebug())
                                DLog.d("[Acme_Auth] fetchUserInfosByIds, the cached had " + id);
                            remoteIds.remove(id);
                            break;
                        }
                    }
                }
            }
        } else {
            if (DLog.isDebug())
                DLog.d("[Acme_Auth_fetchUserInfosByIds] The cached has no fit UserInfos, will request remoto");
        }

        String url = AuthApi.buildUrl(AuthApi.AuthAction.FETCH);
        DLog.d("[Acme_Auth_fetchUserInfosByIds] " + url);

        // remoteIds now holds only the ids the cache could not supply, so the reply size is
        // compared with this smaller list below.
        byte[] requestContent = Auth.AuthFetchRequest.newBuilder()
                .setPlatform(AuthApi.getPlatform())
                .setBundleId(YFAuthAgent.getBundleid())
                .addAllUserIds(remoteIds)
                .build().toByteArray();

        if (DLog.isDebug()){
            try {
                DLog.d("[Acme_Auth] fetchUserInfosByIds requestContet=> " + new String(requestContent, "utf-8"));
            } catch(Exception e){}
        }

        try {
            HttpUtils.post(url, AuthApi.getApiVersion(), null, true, buildAuthHeaders(appKey), requestContent,
                    new XCallback() {
                        @Override
                        public void onFailure(Response response, int errorCode, String errorMsg) {
                            if (DLog.isDebug())
                                DLog.e("[Acme_Auth] fetchUserInfosByIds onFailure errorCode=> " + errorCode + "; errorMsg: " + errorMsg);
                            //失败返回,传递 errorCode like 404, errorMsg
                            if (callback != null) {
                                callback.onFetchFailed("errorCode:" + errorCode +"; errorMsg: " + errorMsg);
                            }
                        }

                        @Override
                        public void onResponse(Response response) {
                            if (DLog.isDebug()){
                                try {
                                    DLog.d("[Acme_Auth] fetchUserInfosByIds response=> " + new String(response.responseContent, "utf-8"));
                                } catch(Exception e){}
                            }

                            try {
                                List<Auth.AuthUserInfo> userInfosList =
                                        Auth.AuthFetchResponse.parseFrom(response.responseContent).getUserInfosList();
                                /*
                                先判断user是否合法，返回的userInfos必须满足请求的 userids
                                 */
                                final int remainingRetry = retry - 1;
                                // A reply is incomplete when it is empty or its count differs from
                                // remoteIds. While remainingRetry >= 0, all the userids are asked
                                // again after 5 seconds, checking the cache first. For
                                // example, retry = 2 allows two more attempts, three in all. Once
                                // retries run out, whatever came back, even an empty list, still
                                // goes to onFetchSuccess along with the cached users.
                                if (userInfosList == null || userInfosList.size() == 0 || userInfosList.size() != remoteIds.size()){
                                    // The retry calls fetchUserInfos with the original userids, so
                                    // the cache is checked again and already saved replies reduce
                                    // the next request.
                                    if(remainingRetry >= 0){
                                        DLog.d("[Acme_Auth] fetchUserInfosByIds request => Retry <=");

                                        //重传
                                        FixCpuTaskService.getInstance().scheduleTask(new Runnable() {
                                            @Override
                                            public void run() {
                                                fetchUserInfos(userids, callback, remainingRetry);
                                            }
                                        }, 5, TimeUnit.SECONDS);

                                        return;
                                    }
                                }

                                // Returned users are written to the cache only when the list is
                                // non-empty, even on a final incomplete reply.
                                if(userInfosList != null && userInfosList.size() > 0){
                                    userDao.saveUsers(userInfosList);
                                }

                                if (callback != null) {
                                    //缓存中已有的 user 与服务器返回的一起返回
                                    List<Auth.AuthUserInfo> allUserInfos = new ArrayList<>(userInfosList);
                                    if (cachedUserInfos != null) {
                                        allUserInfos.addAll(0, cachedUserInfos);
                                    }
                                    callback.onFetchSuccess(allUserInfos);
                                }

                            } catch (InvalidProtocolBufferException e) {
                                DLog.e("[Acme_Auth] updateUserInfo error: \n" + e.getLocalizedMessage());
                                if (callback != null) {
                                    callback.onFetchFailed(e.getLocalizedMessage());
                                }
                            }
                        }
                    });
        } catch (Exception e){
            DLog.e(e);
        }
    }

    /**
     * REGISTER and any action not matched by the branches, such as UPDATE_USER_INFO or FETCH, get
     * a register request. Each branch sends only the fields its message uses, for example LOGIN
     * ignores stype, saccount and countryCode.
     */
    private static byte[] buildRequestBytes(AuthAction action,
                                    final String userId,
                                    final String stype,
                                    final String saccount,
                                    final String bundleid,
                                    final String countryCode) {
        try {
            if (action == AuthAction.BIND) {
                return Auth.AuthBindRequest.newBuilder()
                        .setPlatform(AuthApi.getPlatform())
                        .setBundleId(bundleid)
                        .setUserId(userId)
                        .setSocialType(stype)
                        .setSocialAccount(saccount)
                        .build()
                        .toByteArray();

            } else if (action == AuthAction.LOGIN) {
                return Auth.AuthLoginRequest.newBuilder()
                        .setPlatform(AuthApi.getPlatform())
                        .setBundleId(bundleid)
                        .setUserId(userId)
                        .build()
                        .toByteArray();

            } else if (action == AuthAction.SOCIAL_LOGIN) {
                return Auth.AuthSocialRequest.newBuilder()
                        .setPlatform(AuthApi.getPlatform())
                        .setUserId(userId)
                        .setBundleId(bundleid)
                        .setSocialType(stype)
                        .setSocialAccount(saccount)
                        .setCountryCode(countryCode)
                        .build()
                        .toByteArray();
            } else if (action == AuthAction.UNBIND) {
                return Auth.AuthSocialLogoutRequest.newBuilder()
                        .setPlatform(AuthApi.getPlatform())
                        .setBundleId(bundleid)
                        .setSocialType(stype)
                        .setSocialAccount(saccount)
                        .build()
                        .toByteArray();

            } else {
                // Register sends no user id, since the server assigns one and authenticate reads
                // it from the reply.
                return Auth.AuthRegRequest.newBuilder()
                        .setPlatform(AuthApi.getPlatform())
                        .setBundleId(bundleid)
                        .setCountryCode(countryCode)
                        .build()
                        .toByteArray();
            }
        } catch (Exception e) {
            // Any exception from a builder, for example a null argument passed to a setter, is
            // logged and turned into the null return below.
            DLog.e(e);
        }

        return null;
    }

    public static void removeStateListener(AuthStateChangedListener listener) {
        if (stateListeners == null)
            return;

        try {
            // Removes the first matching entry only, so a listener added twice must be removed
            // twice.
            stateListeners.remove(listener);
        } catch (Exception e) {
            DLog.e(e);
        }
    }

    /**
     * Listeners are called in the order they were added, on whatever thread delivered the reply or
     * called logout; one that throws stops the rest.
     */
    private static void notifyStateChanged(YFUser oldUser, YFUser newUser) {
        if (stateListeners != null) {
            for (AuthStateChangedListener listener : stateListeners)
                listener.onStateChanged(oldUser, newUser);
        }
    }

    /**
     * Clears the in-memory user, the login flag and the saved user, then notifies with a null new
     * user; the UserDao cache is left as it is. It returns false only if one of these steps
     * throws, such as a listener.
     */
    public static boolean logout(){
        try {
            YFUser oldUser = currentUser;
            loggedIn = false;
            currentUser = null;
            UserStore.clear();
            notifyStateChanged(oldUser, null);
            return true;
        } catch (Exception e){
            DLog.e(e);
        }

        return false;
    }

    /**
     * 关闭本地用户数据库
     * @return  true
     */
    public static boolean closeStorage(){
        // Only closes the database handles; userDao keeps its reference, and the result is true
        // whether or not there was a DAO.
        if(userDao != null){
            userDao.close();
        }

        return true;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }
}
