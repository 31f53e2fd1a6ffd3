/*
 * Routes login and logout requests by SType to a provider singleton, but only when that provider's
 * SDK class is present at runtime. createProvider resolves the provider into the shared
 * currentProvider field. It reuses that field when it already matches the requested type, and it
 * records every resolved provider in activeProviders. The host activity's onActivityResult must be
 * forwarded to this class. It fans the call out to every recorded provider, and that forwarded
 * result is how both providers' login callbacks get triggered. Unsupported types or missing SDKs
 * yield error code 3 on login and false on logout.
 */
package com.zenratra.social;

import android.app.Activity;
import android.content.Intent;

import com.zenratra.auth.m.SType;
import com.zenratra.social.provider.LoginProvider;
import com.zenratra.social.provider.facebook.FacebookLogin;
import com.zenratra.social.provider.google.GoogleLogin;
import com.zenratra.t.ClassExistence;
import com.zenratra.utils.DLog;

import java.util.ArrayList;
import java.util.List;

public class SocialLogin {
    private static String tag = "[SocialLogin] ";
    /**
     * Last provider resolved by createProvider. It is shared by login, logout and the reuse check,
     * so asking for another type replaces it.
     */
    private static LoginProvider currentProvider;
    /**
     * Every provider resolved so far, without duplicates. It is created lazily, so it stays null
     * until a supported type is first resolved.
     */
    private static List<LoginProvider> activeProviders;

    //把onActivityResult分发给所有已创建的provider
    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        // Nothing to dispatch before any provider has been resolved.
        if(activeProviders == null){
            return;
        }

        for(LoginProvider provider : activeProviders){
            provider.onActivityResult(requestCode,resultCode,data);
        }
    }

    public static void login(Activity activity,SType type, LoginListener callback){

        currentProvider = createProvider(type);

        if(currentProvider != null){
            DLog.d(tag + "login Instace " + currentProvider.hashCode());
        }

        if(currentProvider != null){
            currentProvider.login(activity,callback);
        }else {
            if(callback != null){
                // Code 3 marks an unsupported type or missing SDK, whereas the Facebook provider
                // reports SDK failures with 4.
                callback.onError(type,3,"The SType is not supported");
            }
        }
    }

    public static boolean logout(SType type){

        currentProvider = createProvider(type);

        if(currentProvider == null){
            DLog.e(tag + "logout The SType is not supported");
            return false;
        }

        return currentProvider.logout();
    }

    private static LoginProvider createProvider(SType type){
        // Switching on a null enum throws NullPointerException, so type must not be null.
        switch (type){
            case FACEBOOK:
                //do not create FacebookLogin instance when it has already been created
                if(DLog.isDebug()){
                    DLog.d(tag +"createInstance FACEBOOK" );
                }
                // The singleton is kept only when the last resolved provider already has the
                // requested type. Otherwise the SDK presence is checked again.
                if(currentProvider != null && currentProvider instanceof FacebookLogin){
                    break;
                }
                //check the ｆａｃｅｂｏｏｋ　ｓｄｋ is integrate
                boolean isIntegrate =  ClassExistence.checkClass("com.facebook.login.LoginManager");

                if(isIntegrate){
                    currentProvider = FacebookLogin.getInstance();
                }else{
                    currentProvider = null;
                    DLog.e(tag +
                            "App has not integrated 'facebook-login' SDK");
                }
                break;
            case GOOGLE:
                if(DLog.isDebug()){
                    DLog.d(tag +"createInstance GOOGLE" );
                }

                if(currentProvider != null && currentProvider instanceof GoogleLogin){
                    break;
                }
                //check the google SDK is integrate
               isIntegrate =  ClassExistence.checkClass("com.google.android.gms.auth.api.signin.GoogleSignIn");

                if(isIntegrate){
                    currentProvider = GoogleLogin.getInstance();
                }else {
                    currentProvider = null;
                    DLog.e(tag +"App has not integrated google 'play-services-auth' SDK");
                }
                break;
            default:
                currentProvider = null;
                break;

        }

        if(currentProvider != null){
            if(activeProviders == null){
                activeProviders = new ArrayList<LoginProvider>();
            }

            // getInstance returns the same singleton each time, so contains keeps each provider in
            // the list once. This way onActivityResult reaches it only once.
            if(!activeProviders.contains(currentProvider)){
                activeProviders.add(currentProvider);
            }
        }

        return currentProvider;
    }
}
