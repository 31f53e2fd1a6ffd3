/*
 * Drives Facebook login through the SDK's LoginManager and turns the resulting access token into
 * an AuthUser. login creates a fresh CallbackManager, opens either the data-access renewal or the
 * read-permission login screen, and registers a callback. Results arrive only after
 * onActivityResult is forwarded here. On success the name comes from the SDK's current Profile.
 * When no Profile exists, it comes from an asynchronous Graph "me" request whose name is cached
 * before buildUser runs. logout ends the SDK session and clears both cached fields.
 */
package com.zenratra.social.provider.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zenratra.auth.m.SType;
import com.zenratra.social.AuthUser;
import com.zenratra.social.LoginListener;
import com.zenratra.social.provider.LoginProvider;
import com.zenratra.utils.DLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FacebookLogin implements LoginProvider {
    private String tag = "[FBLogin] ";
    /**
     * Replaced on every login, so onActivityResult feeds only the latest attempt. It is null until
     * the first login.
     */
    private CallbackManager callbackManager;
    private AuthUser user;
    /**
     * Name from the last Graph request, used by buildUser when no Profile is available. It is
     * cleared on logout.
     */
    private String cachedName;

    /**
     * JVM class-initialization rules make this holder create the single instance lazily and
     * thread-safely on the first getInstance call.
     */
    static class InstanceHolder{
        static FacebookLogin instance = new FacebookLogin();
    }

    private FacebookLogin(){

    }

    //用token build AuthUser
    private AuthUser buildUser(AccessToken token){
        // A null or expired token produces a null user, and the callers still pass that null to
        // onSuccess.
        boolean isLoggedIn = token != null && !token.isExpired();

        AuthUser user = null;
        AccessToken curToken = AccessToken.getCurrentAccessToken();
        if(curToken != null){
            boolean iscurrentLoggedIn = token != null && !token.isExpired();
            if(DLog.isDebug()){
                DLog.d(tag + "currentAccessToken: "+curToken.getToken() +
                        "; iscurrentLoggedIn: " + iscurrentLoggedIn );
            }
        }

        if(isLoggedIn){
            user = new AuthUser();
            user.type = SType.FACEBOOK;
            user.id = token.getUserId();
            user.credential = new FacebookCredential(token);

            // Name precedence is the current Profile, then cachedName. If neither is available,
            // the user is returned with id and credential set but no name. For example, with no
            // Profile and an empty cachedName, the early return leaves name unset.
            Profile profile = Profile.getCurrentProfile();
            String profileName = null;
            if(profile != null){
                profileName = profile.getName( );
            }else if(!TextUtils.isEmpty(cachedName)){
                profileName = cachedName;
            }else {
                if(DLog.isDebug()){
                    DLog.d(tag + "profile is null " );
                }
                return user;
            }

            user.name=  profileName ;
        }else{
            if(DLog.isDebug()){
                DLog.d(tag + "isLoggedIn: "+isLoggedIn);
            }
        }

        return user;
    }

    private void requestProfile(final AccessToken token, final LoginListener listener){

        DLog.d(tag + " [requestProfile] start ");
        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if(object != null) {
                    // Cached before buildUser runs so it can fill the name while the SDK has no
                    // Profile. A null object leaves the previous cache in place, and success is
                    // still reported.
                    cachedName = object.optString("name");
                    if (DLog.isDebug()) {
                        DLog.d(tag + "graphRequest object: " + object.toString());
                    }
                }
                user = buildUser(token);

                if(listener != null){
                    listener.onSuccess(user);
                }
            }
        });

// Set query parameters.
        Bundle parameters = new Bundle();
        // Asks the "me" endpoint for these fields, though only name is read back.
        parameters.putString("fields", "id,name,email,first_name,last_name");
        request.setParameters(parameters);

// Execute the request
        request.executeAsync();
    }

    public static FacebookLogin getInstance(){
        return  InstanceHolder.instance;
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        if(callbackManager != null){
            if(DLog.isDebug()){
                DLog.d(tag + "onActivityResult");
            }
            callbackManager.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    public void login(Activity activity, final LoginListener listener) {
        // A new manager is created per attempt, and onActivityResult forwards only to the one
        // created last.
        callbackManager = CallbackManager.Factory.create();
        List<String> permissions = new ArrayList<>(3);
        permissions.add("name");
        permissions.add("email");
        permissions.add("public_profile");

        // Only one login screen starts: the data access renewal when the current token's data
        // access has expired, else the normal login.
        LoginManager loginManager = LoginManager.getInstance();
        AccessToken currentToken = AccessToken.getCurrentAccessToken();
        if (currentToken != null && currentToken.isDataAccessExpired()) {
            loginManager.reauthorizeDataAccess(activity);
        } else {
            loginManager.logInWithReadPermissions(activity, permissions);
        }

        // This callback fires only when onActivityResult hands the login screen's result to
        // callbackManager.
        loginManager.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        DLog.d(tag + hashCode() + " loginManager:onSuccess- " + loginResult.getAccessToken() );


                        //可能会出现依然无法获得ｐｒｏｆｉｌｅ，此时直接用ｇｒａｐｈ接口去获取
                        if(Profile.getCurrentProfile() == null){
                            requestProfile(loginResult.getAccessToken(),listener);
                        }else {
                            user = buildUser(loginResult.getAccessToken());

                            if(listener != null){
                                listener.onSuccess(user);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        DLog.d(tag + hashCode() + " loginManager:onCancel-");

                        if(listener != null){
                            listener.onCancel(SType.FACEBOOK);
                        }
                    }

                    @Override
                    public void onError(FacebookException error) {
                        DLog.e(tag +"loginManager:onError\n"  + error.getMessage());

                        if(listener != null){
                            // Code 4 marks a Facebook SDK error, distinct from the 3 used for
                            // unsupported types.
                            listener.onError(SType.FACEBOOK,4,error.getMessage());
                        }
                    }
                });
    }

    @Override
    public boolean logout() {
        // Any exception is logged and reported as false. On success the cached user and name are
        // cleared, so a later buildUser cannot reuse a stale name.
        try {
            if(DLog.isDebug()){
                DLog.d(tag +"logout");
            }
            LoginManager loginManager = LoginManager.getInstance();

            loginManager.logOut();
            user = null;
            cachedName = null;
            return true;
        }catch (Exception e){
            DLog.e(e);
            return false;
        }
    }
}
