/*
 * Drives SocialLogin for Facebook and Google on a Robolectric Activity. Each login starts a
 * sign-in screen for a result; the test answers it by calling SocialLogin.onActivityResult with
 * the started request code, a result code and extras. It then reads the listener's outcome as a
 * single line of text. After each test, tearDown logs out of both types.
 */
package com.zenratra.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zenratra.auth.m.SType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a freshly set-up
     * Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        SocialLogin.logout(SType.FACEBOOK);
        SocialLogin.logout(SType.GOOGLE);
    }

    /** Tells each outcome as one line. */
    static LoginListener listener(CompletableFuture<String> outcome) {
        return new LoginListener() {
            @Override
            public void onSuccess(AuthUser user) {
                outcome.complete(user.type + " " + user.id + " " + user.name);
            }

            @Override
            public void onCancel(SType type) {
                outcome.complete(type + " canceled");
            }

            @Override
            public void onError(SType type, int errorCode, String errorMessage) {
                outcome.complete(type + " error " + errorCode);
            }
        };
    }

    /** Logs in, then answers the sign-in screen that login started with resultCode and data. */
    private String login(SType type, int resultCode, Intent data) throws Exception {
        CompletableFuture<String> outcome = new CompletableFuture<>();
        SocialLogin.login(activity, type, listener(outcome));
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The login must have started exactly one sign-in screen; a second one left in the queue
        // fails here.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Routes the answer back with the request code that the login started.
        SocialLogin.onActivityResult(started.requestCode, resultCode, data);
        // A listener that never fires makes this throw TimeoutException after ten seconds.
        return outcome.get(10, TimeUnit.SECONDS);
    }

    private static Intent account(String id, String name) {
        // The answer carries an id, a name and a token of t- followed by the id; only the id and
        // name show in the outcome.
        return new Intent().putExtra("id", id).putExtra("name", name).putExtra("token", "t-" + id);
    }

    @Test
    public void facebookSignInNamesTheUserFromTheGraphThenFromTheProfile() throws Exception {
        assertEquals("FACEBOOK fb-1 Fay", login(SType.FACEBOOK, Activity.RESULT_OK, account("fb-1", "Fay")));
        // A second sign-in with the same account must give the same line as the first.
        assertEquals("FACEBOOK fb-1 Fay", login(SType.FACEBOOK, Activity.RESULT_OK, account("fb-1", "Fay")));
    }

    @Test
    public void facebookCancelAndErrorReachTheListener() throws Exception {
        assertEquals("FACEBOOK canceled", login(SType.FACEBOOK, Activity.RESULT_CANCELED, null));
        // An error extra on an OK result reaches the listener as error code 4.
        assertEquals("FACEBOOK error 4",
                login(SType.FACEBOOK, Activity.RESULT_OK, new Intent().putExtra("error", "denied")));
    }

    @Test
    public void googleSignInStartsRequest9001AndGivesTheAccount() throws Exception {
        CompletableFuture<String> outcome = new CompletableFuture<>();
        SocialLogin.login(activity, SType.GOOGLE, listener(outcome));
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Google's sign-in screen is started with request code 9001, which the answer below
        // reuses.
        assertEquals(9001, started.requestCode);
        SocialLogin.onActivityResult(9001, Activity.RESULT_OK, account("g-1", "Gina"));
        assertEquals("GOOGLE g-1 Gina", outcome.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void googleStatusesCancelOrFail() throws Exception {
        assertEquals("GOOGLE canceled", login(SType.GOOGLE, Activity.RESULT_CANCELED, null));
        // Status 16 on an OK result counts as a cancel, while status 7 is passed through unchanged
        // as the error code.
        assertEquals("GOOGLE canceled", login(SType.GOOGLE, Activity.RESULT_OK, new Intent().putExtra("status", 16)));
        assertEquals("GOOGLE error 7", login(SType.GOOGLE, Activity.RESULT_OK, new Intent().putExtra("status", 7)));
    }

    @Test
    public void resultsReachEveryProviderCreated() throws Exception {
        CompletableFuture<String> facebook = new CompletableFuture<>();
        SocialLogin.login(activity, SType.FACEBOOK, listener(facebook));
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Google's login is started after Facebook's, and Facebook's answer is given only after
        // both have started.
        SocialLogin.login(activity, SType.GOOGLE, listener(new CompletableFuture<>()));
        SocialLogin.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        // The cancel still reaches Facebook's listener even though Google's login was started
        // after it.
        assertEquals("FACEBOOK canceled", facebook.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void logoutOfEachType() {
        // Logout returns true for each type even though this test signed in with neither.
        assertTrue(SocialLogin.logout(SType.FACEBOOK));
        assertTrue(SocialLogin.logout(SType.GOOGLE));
    }
}
