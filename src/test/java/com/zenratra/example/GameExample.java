/*
 * Runs a game's whole flow once and prints each outcome instead of asserting it. The flow starts
 * the stub server and the SDK, registers a user and turns on the cloud archive. It then sets and
 * saves two values, syncs them back, signs in with Google through the Activity result path, binds
 * that account to the registered user and logs in with it. The stub server is started first
 * because its start() sets the system properties holding the server addresses. Each asynchronous
 * call reports through a callback that completes a CompletableFuture, and the test blocks on that
 * future for up to ten seconds.
 */
package com.zenratra.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zenratra.auth.AuthCallBack;
import com.zenratra.auth.YFAuthAgent;
import com.zenratra.auth.m.SType;
import com.zenratra.auth.m.YFUser;
import com.zenratra.auth.user.AuthManager;
import com.zenratra.auth.user.AuthApi.AuthAction;
import com.zenratra.social.AuthUser;
import com.zenratra.social.LoginListener;
import com.zenratra.social.SocialLogin;
import com.zenratra.storage.SaveCallBack;
import com.zenratra.storage.SyncCallBack;
import com.zenratra.storage.YFStorageAgent;
import com.zenratra.storage.m.GStorage;
import com.zenratra.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * How a game starts the SDK from its Activity, against the servers' stand-in. Run it with
 * mvn -q test -Dtest=GameExample (the default test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void game() throws Exception {
        StubServer server = StubServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YFAuthAgent.init(activity);
        YFStorageAgent.onApploctionCreated(activity.getApplication());

        // Registering passes no user id, type or account; the id of the returned user is used
        // later by BIND.
        YFUser user = authenticate(AuthAction.REGISTER, null, null, null);
        // Cloud saving is switched on before save; StorageTest shows that save otherwise fails
        // with "CloudArchive is not open".
        YFStorageAgent.openCloudArchive(true);

        // Set keeps the values locally and marks them changed; save then sends only the changed
        // keys.
        YFStorageAgent.set("gold", 120);
        YFStorageAgent.set("hero", "Zed");
        // Both callbacks complete the same future with a message, so a failed save is printed
        // rather than thrown.
        CompletableFuture<Object> saved = new CompletableFuture<>();
        YFStorageAgent.save(new SaveCallBack() {
            @Override
            public void onSavedSuccess() {
                saved.complete("saved gold and hero");
            }

            @Override
            public void onSavedFailed(String errorMsg) {
                saved.complete("save failed: " + errorMsg);
            }
        });
        // Waits at most ten seconds and throws TimeoutException if neither callback fires.
        System.out.println("save: " + saved.get(10, TimeUnit.SECONDS));

        CompletableFuture<Object> synced = new CompletableFuture<>();
        YFStorageAgent.syncCompareStorage(new SyncCallBack() {
            @Override
            public void onSuccess(GStorage storage) {
                // The default of 0 stands in when gold is missing or does not parse as an int.
                synced.complete("gold=" + storage.getIntValue("gold", 0) + " hero=" + storage.getStringValue("hero"));
            }

            @Override
            public void onFailure(String errorMsg) {
                synced.complete("sync failed: " + errorMsg);
            }
        });
        System.out.println("sync: " + synced.get(10, TimeUnit.SECONDS));

        // Cancel and error complete the future exceptionally, so google.get below throws
        // ExecutionException and the run ends there.
        CompletableFuture<AuthUser> google = new CompletableFuture<>();
        SocialLogin.login(activity, SType.GOOGLE, new LoginListener() {
            @Override
            public void onSuccess(AuthUser account) {
                google.complete(account);
            }

            @Override
            public void onCancel(SType type) {
                google.completeExceptionally(new IllegalStateException(type + " sign-in canceled"));
            }

            @Override
            public void onError(SType type, int errorCode, String errorMessage) {
                google.completeExceptionally(new IllegalStateException(type + " error " + errorCode));
            }
        });
        // The stand-in's sign-in screen answers; the Activity forwards its result.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // Answers with the request code read from the started intent; the id and name extras come
        // back as the account's id and name, printed as g-1001 (Gina).
        SocialLogin.onActivityResult(requestCode, Activity.RESULT_OK,
                new Intent().putExtra("id", "g-1001").putExtra("name", "Gina"));
        AuthUser account = google.get(10, TimeUnit.SECONDS);
        System.out.println("google: account " + account.id + " (" + account.name + ")");

        // BIND ties the Google account's type and id to the registered user's id.
        authenticate(AuthAction.BIND, user.getUserid(), account.type, account.id);
        // SOCIAL_LOGIN passes an empty user id and looks the user up by the bound account; the
        // stub answers it with the user that the binding made in the previous step names.
        authenticate(AuthAction.SOCIAL_LOGIN, "", account.type, account.id);
        // Stops the stub and releases its port.
        server.stop();
    }

    /**
     * Runs one AuthManager.authenticate call with country code US and waits up to ten seconds; on
     * failure it prints the code and message and returns null instead of throwing.
     */
    private static YFUser authenticate(AuthAction action, String userId, SType type, String account) throws Exception {
        CompletableFuture<YFUser> result = new CompletableFuture<>();
        AuthManager.authenticate(action, userId, type, account, "US", new AuthCallBack() {
            @Override
            public void onSuccess(YFUser user) {
                System.out.println(action.getName() + ": user " + user.getUserid() + " " + user.getCountryCode()
                        + (user.getStype() == null ? "" : " bound to " + user.getStype().getName() + " " + user.getSaccount()));
                result.complete(user);
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                System.out.println(action.getName() + " failed: " + errorCode + " " + errorMsg);
                result.complete(null);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }
}
