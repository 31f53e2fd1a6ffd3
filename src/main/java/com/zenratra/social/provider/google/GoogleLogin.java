/*
 * Runs Google sign-in through Play Services and converts the returned account into an AuthUser.
 * login stores the listener, builds a client that requests email on top of the default ID and
 * profile, and starts the sign-in screen with request code 9001. The listener hears nothing until
 * onActivityResult is forwarded here. The result handler reports success for an account with an
 * id. It maps two status codes to cancellation and every other failure to onError. The client is
 * static so logout can sign out the one built by the last login.
 */
package com.zenratra.social.provider.google;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.zenratra.auth.m.SType;
import com.zenratra.social.AuthUser;
import com.zenratra.social.LoginListener;
import com.zenratra.social.provider.LoginProvider;
import com.zenratra.utils.DLog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleLogin implements LoginProvider {
    /**
     * Null until the first login. In that state logout skips signOut but still reports success.
     */
    private static GoogleSignInClient client;
    private String tag = "[GoogleLogin] ";
    /**
     * Set by login and read by the later result handler, so a new login replaces the listener of
     * any pending attempt.
     */
    private LoginListener listener;
    private AuthUser user;

    static class InstanceHolder{
        static GoogleLogin instance = new GoogleLogin();
    }

    private GoogleLogin(){

    }

    public static GoogleLogin getInstance(){
        return InstanceHolder.instance;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // 9001 is the request code used by login()
        if (requestCode == 9001) {
            if(DLog.isDebug()){
                DLog.d(tag +"onActivityResult" );
            }

            // getResult throws ApiException for a failed sign-in, which skips the success path and
            // lands in the catch branch.
            try {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                GoogleSignInAccount account = task.getResult(ApiException.class);

                DLog.d(tag + "_account: "+account.getDisplayName() + "_"
                + account.getEmail()+"_"+account.getId());

                // An account without an id is reported as error 3, and no user is stored.
                if(account == null || TextUtils.isEmpty(account.getId())){
                    if(listener != null){
                        listener.onError(SType.GOOGLE,3,
                                "Can't get google account");
                    }
                    return;
                }

                GoogleCredential  credential = new GoogleCredential(account);
                AuthUser authUser = new AuthUser( );
                authUser.credential = credential;
                authUser.type = SType.GOOGLE;
                authUser.name = account.getDisplayName();
                authUser.id = account.getId();
                // Kept as the last signed-in user until logout clears it.
                user = authUser;
                if(listener != null){
                    listener.onSuccess(authUser);
                }
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                if(DLog.isDebug()){
                    DLog.d(tag +" error: " +  e.getStatusCode());
                }

                // Status 12501 and 16 both count as cancellation. Any other status is passed
                // through as the error code, so a status of 10 yields onError(GOOGLE, 10,
                // message).
                if(e.getStatusCode() == 12501 ||//ｓｉｇｎ　ｉｎ　ｃａｎｃｅｌ，
                        e.getStatusCode() == 16){
                    if(listener != null){
                        listener.onCancel(SType.GOOGLE);
                    }
                }else {
                    if(listener != null){
                        listener.onError(SType.GOOGLE,e.getStatusCode(),e.getMessage());
                    }
                }

            }
        }
    }


    @Override
    public void login(Activity activity, LoginListener callback) {
        this.listener = callback;
        // Configure sign-in to request the user's ID, email address, and basic
// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail() //需要这个字段
                .build();

        // Built from the application context and rebuilt on every login. The static field lets
        // logout reach the latest client.
        client = GoogleSignIn.getClient(activity.getApplicationContext(), gso);
        Intent signInIntent = client.getSignInIntent();
        // The result returns through onActivityResult with this request code, the only one that
        // handler accepts.
        activity.startActivityForResult(signInIntent, 9001);
    }

    @Override
    public boolean logout(){
        if(DLog.isDebug()){
            DLog.d(tag +"logout");
        }
        try {
            // With no login in this process there is nothing to sign out, yet the user is cleared
            // and true is returned.
            if(client != null){
                client.signOut();
            }
            user = null;
            return true;
        }catch (Exception e){
            DLog.e(e);
            return false;
        }
    }

}
