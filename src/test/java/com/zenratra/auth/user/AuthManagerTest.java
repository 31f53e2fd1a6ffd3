/*
 * Drives AuthManager against a local StubServer under Robolectric, turning each asynchronous
 * callback into a CompletableFuture so that tests block with a timeout. setUp starts a server and
 * calls YFAuthAgent.init before each test, and tearDown logs out and stops it. server.requests
 * records the paths that were hit, so tests can check which calls reached the network and which
 * were answered locally or refused early.
 */
package com.zenratra.auth.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.zenratra.auth.AuthCallBack;
import com.zenratra.auth.AuthStateChangedListener;
import com.zenratra.auth.FetchUserInfosCallBack;
import com.zenratra.auth.UpdateUserInfoCallBack;
import com.zenratra.auth.YFAuthAgent;
import com.zenratra.auth.m.SType;
import com.zenratra.auth.m.YFUser;
import com.zenratra.auth.r.Auth;
import com.zenratra.auth.user.AuthApi.AuthAction;
import com.zenratra.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        YFAuthAgent.init(app);
    }

    @After
    public void tearDown() {
        AuthManager.logout();
        server.stop();
    }

    /** Runs one authenticate and gives the new user, or the error code it failed with. */
    public static Object auth(AuthAction action, String userId, SType stype, String saccount, String country) throws Exception {
        // Success completes with the YFUser and failure with the Integer code, so callers cast or
        // compare the Object; no callback within 10 s throws and fails the test.
        CompletableFuture<Object> result = new CompletableFuture<>();
        AuthManager.authenticate(action, userId, stype, saccount, country, new AuthCallBack() {
            @Override
            public void onSuccess(YFUser user) {
                result.complete(user);
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                result.complete(errorCode);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    public static YFUser register() throws Exception {
        // REGISTER needs only a country; the userid, social type and account stay null.
        return (YFUser) auth(AuthAction.REGISTER, null, null, null, "US");
    }

    /** Gives the fetched user names, or the failure message. */
    static Object fetch(List<String> ids, int retry) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        AuthManager.fetchUserInfos(ids, new FetchUserInfosCallBack() {
            @Override
            public void onFetchSuccess(List<Auth.AuthUserInfo> userInfos) {
                // Only the names are kept, in the order the callback lists them, so tests compare
                // plain strings.
                List<String> names = new ArrayList<>();
                for (Auth.AuthUserInfo info : userInfos) names.add(info.getUserName());
                result.complete(names);
            }

            @Override
            public void onFetchFailed(String errorMsg) {
                result.complete(errorMsg);
            }
        }, retry);
        // The longer 20 s wait leaves room for retried requests.
        return result.get(20, TimeUnit.SECONDS);
    }

    static Object update(String userId, String name, String icon, String country) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        AuthManager.updateUserInfo(userId, name, icon, country, new UpdateUserInfoCallBack() {
            @Override
            public void onUpdateSuccess() {
                // true marks success, telling it apart from a failure message string.
                result.complete(true);
            }

            @Override
            public void onUpdateFailed(String errorMsg) {
                result.complete(errorMsg);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void initRestoresTheSavedUserAndTakesTheAppKey() throws Exception {
        // Without an APP_KEY meta-data entry the app key equals the package name.
        assertEquals(app.getPackageName(), AuthManager.appKey);
        YFUser user = register();
        // Changed only in memory; the assert on a null name below shows that init reloads the
        // saved copy instead of keeping this object.
        user.setUserName("changed in memory only");

        Bundle metaData = new Bundle();
        metaData.putString("APP_KEY", "key-42");
        // Robolectric's package shadow gives the manifest an APP_KEY before the second init.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // The second init must both reload the user from preferences and read the key again.
        YFAuthAgent.init(app);

        assertEquals(user.getUserid(), YFAuthAgent.getUserid());
        assertEquals("US", AuthManager.getCurrentUser().getCountryCode());
        assertNull(AuthManager.getCurrentUser().getUserName());
        assertEquals("key-42", AuthManager.appKey);
        // saveUsers succeeding shows that the user cache is still usable after the second init.
        assertTrue(AuthManager.userDao.saveUsers(Collections.singletonList(UserDaoTest.info("x", "X"))));
    }

    @Test
    public void registerGivesANewUser() throws Exception {
        YFUser user = register();
        assertFalse(user.getUserid().isEmpty());
        assertEquals(app.getPackageName(), user.getBundleid());
        // Exactly one request was made, to the register path.
        assertEquals(Arrays.asList("/users/register"), server.requests);
        assertFalse(AuthManager.isLoggedIn());
    }

    @Test
    public void loginGivesTheServersUser() throws Exception {
        YFUser registered = register();
        // Stores a name and icon on the server so that the LOGIN reply below carries them.
        update(registered.getUserid(), "Neo", "neo.png", "");
        YFUser user = (YFUser) auth(AuthAction.LOGIN, registered.getUserid(), null, null, null);
        assertEquals("Neo", user.getUserName());
        assertEquals("neo.png", user.getUserIcon());
        assertTrue(AuthManager.isLoggedIn());
    }

    @Test
    public void loginOfAnUnknownUserFailsWithTheServersStatus() throws Exception {
        // The stub's 404 reaches onFailed as the code, and no current user is set.
        assertEquals(404, auth(AuthAction.LOGIN, "nobody", null, null, null));
        assertNull(AuthManager.getCurrentUser());
    }

    @Test
    public void socialLoginGivesTheUserBoundToTheAccount() throws Exception {
        // An empty userid with a social type and account; the repeat call with the same account
        // must give the same user.
        YFUser first = (YFUser) auth(AuthAction.SOCIAL_LOGIN, "", SType.GOOGLE, "g-1", "FR");
        YFUser again = (YFUser) auth(AuthAction.SOCIAL_LOGIN, "", SType.GOOGLE, "g-1", "FR");
        assertEquals(first.getUserid(), again.getUserid());
        assertEquals(SType.GOOGLE, again.getStype());
        assertEquals("FR", again.getCountryCode());
        assertTrue(AuthManager.isLoggedIn());
    }

    @Test
    public void bindAndUnbindASocialAccount() throws Exception {
        YFUser user = register();
        YFUser bound = (YFUser) auth(AuthAction.BIND, user.getUserid(), SType.FACEBOOK, "fb-7", null);
        assertEquals(SType.FACEBOOK, bound.getStype());
        // BIND keeps the registered country, and the later SOCIAL_LOGIN passing DE must still find
        // the same user.
        assertEquals("US", bound.getCountryCode());
        YFUser social = (YFUser) auth(AuthAction.SOCIAL_LOGIN, "", SType.FACEBOOK, "fb-7", "DE");
        assertEquals(user.getUserid(), social.getUserid());

        YFUser unbound = (YFUser) auth(AuthAction.UNBIND, user.getUserid(), SType.FACEBOOK, "fb-7", null);
        assertNull(unbound.getStype());
        // Unbinding an account that is no longer bound gets 404 from the server.
        assertEquals(404, auth(AuthAction.UNBIND, user.getUserid(), SType.FACEBOOK, "fb-7", null));
    }

    @Test
    public void updateUserInfoPatchesAndSavesTheCurrentUser() throws Exception {
        YFUser user = register();
        assertEquals(true, update(user.getUserid(), "Trinity", "", ""));
        // The second init reloads from preferences, so the new name must have been saved and not
        // only set in memory.
        YFAuthAgent.init(app);
        assertEquals("Trinity", AuthManager.getCurrentUser().getUserName());
        assertEquals("US", AuthManager.getCurrentUser().getCountryCode());
        // The fetch goes to the server, which must also hold the new name.
        assertEquals(Arrays.asList("Trinity"), fetch(Arrays.asList(user.getUserid()), 0));
    }

    @Test
    public void fetchUserInfosAsksTheServerOnlyForUsersNotCached() throws Exception {
        String a = register().getUserid();
        String b = register().getUserid();
        update(a, "Ann", "", "");
        update(b, "Bob", "", "");
        // Cleared so that only the fetch requests below are counted.
        server.requests.clear();

        assertEquals(Arrays.asList("Ann"), fetch(Arrays.asList(a), 0));
        // a comes from the cache and only b is requested; the third fetch finds both cached and
        // sends nothing, so its order is compared as a set.
        assertEquals(Arrays.asList("Ann", "Bob"), fetch(Arrays.asList(a, b), 0));
        assertEquals(new HashSet<>(Arrays.asList("Ann", "Bob")), new HashSet<>((List<?>) fetch(Arrays.asList(a, b), 0)));
        assertEquals(Arrays.asList("/users/fetch", "/users/fetch"), server.requests);
    }

    @Test
    public void anIncompleteFetchIsRetriedThenAnswered() throws Exception {
        String a = register().getUserid();
        update(a, "Ann", "", "");
        fetch(Arrays.asList(a), 0);
        server.requests.clear();
        // a comes from the cache; the request for "nobody" returns no one, is retried once, and
        // the answer keeps only Ann.
        assertEquals(Arrays.asList("Ann"), fetch(Arrays.asList(a, "nobody"), 1));
        assertEquals(Arrays.asList("/users/fetch", "/users/fetch"), server.requests);
    }

    @Test
    public void emptyIdsAndOfflineFailBeforeAnyRequest() throws Exception {
        // An empty id or list fails through the callback with a message before any network use.
        assertTrue(((String) update("", "n", "", "")).contains("userid is null"));
        assertTrue(((String) fetch(new ArrayList<>(), 0)).contains("array is null"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network NetworkUtils reports offline, so authenticate fails with 404 and
        // sends nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(404, auth(AuthAction.REGISTER, null, null, null, "US"));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void logoutClearsTheUserAndTellsListeners() throws Exception {
        YFUser user = register();
        List<YFUser> seen = new ArrayList<>();
        // Adds the old and new user of each event to one flat list.
        AuthStateChangedListener listener = (oldUser, newUser) -> seen.addAll(Arrays.asList(oldUser, newUser));
        AuthManager.addStateListener(listener);
        try {
            assertTrue(AuthManager.logout());
        } finally {
            // Removed in finally so that a failing assert leaves no listener registered on the
            // static AuthManager.
            AuthManager.removeStateListener(listener);
        }
        // One event, from the registered user to null.
        assertEquals(Arrays.asList(user, null), seen);
        assertNull(YFAuthAgent.getUserid());
        // After logout a fresh init finds no saved user.
        YFAuthAgent.init(app);
        assertNull(AuthManager.getCurrentUser());
    }

    @Test
    public void closeStorageClosesTheUserCache() {
        AuthManager.userDao.saveUsers(Collections.singletonList(UserDaoTest.info("x", "X")));
        assertTrue(AuthManager.closeStorage());
        // After closeStorage a lookup gives null instead of the saved user.
        assertNull(AuthManager.userDao.getUserById("x"));
    }
}
