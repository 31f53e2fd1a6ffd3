/*
 * Checks YFStorageAgent's typed local store and its cloud save and sync against the stub server.
 * setUp starts the stub, initialises auth, registers a user through AuthManagerTest and starts
 * storage with the cloud archive switched on. It then clears the recorded request paths, so each
 * test sees only its own requests; tearDown logs out and stops the server. Callbacks complete a
 * CompletableFuture that the helpers wait on for up to ten seconds. Local state is read through
 * StorageManager and the cloud's copy through CloudSync, both with the arguments "1" and 1.
 */
package com.zenratra.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.zenratra.auth.YFAuthAgent;
import com.zenratra.auth.user.AuthManager;
import com.zenratra.auth.user.AuthManagerTest;
import com.zenratra.storage.cloud.CloudSync;
import com.zenratra.storage.cloud.StorageManager;
import com.zenratra.storage.m.GStorage;
import com.zenratra.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * Robolectric's application; the sync test clears its "yStorage" preferences to stand for a
     * device that has nothing kept.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        YFAuthAgent.init(app);
        AuthManagerTest.register();
        YFStorageAgent.onApploctionCreated(app);
        YFStorageAgent.openCloudArchive(true);
        // Drops the paths recorded during registration so that assertions on server.requests count
        // only this test's calls.
        server.requests.clear();
    }

    @After
    public void tearDown() {
        AuthManager.logout();
        server.stop();
    }

    private static GStorage local() {
        // Each key k stored here has a companion k_state, which is "1" after set and "0" after a
        // successful save, as the save test checks.
        return StorageManager.getInstance().getStorage("1", 1);
    }

    /** Completes with "saved", or the failure message. */
    static SaveCallBack saveCallBack(CompletableFuture<String> result) {
        return new SaveCallBack() {
            @Override
            public void onSavedSuccess() {
                result.complete("saved");
            }

            @Override
            public void onSavedFailed(String errorMsg) {
                result.complete(errorMsg);
            }
        };
    }

    /**
     * Saves through the agent and returns "saved" or the failure message once the callback
     * answers.
     */
    static String save() throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        YFStorageAgent.save(saveCallBack(result));
        return result.get(10, TimeUnit.SECONDS);
    }

    /** The storage the sync answered, or the failure message. */
    static Object sync() throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        YFStorageAgent.syncCompareStorage(new SyncCallBack() {
            @Override
            public void onSuccess(GStorage storage) {
                result.complete(storage);
            }

            @Override
            public void onFailure(String errorMsg) {
                result.complete(errorMsg);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    /** The cloud's archive for the keys (all when null). */
    static GStorage fetch(String... keys) throws Exception {
        CompletableFuture<GStorage> result = new CompletableFuture<>();
        CloudSync.fetchArchives("1", 1, keys, new QueryCallBack() {
            @Override
            public void onFailure(String errorMsg) {
                // The failure becomes an AssertionError, so get throws ExecutionException and the
                // test fails.
                result.completeExceptionally(new AssertionError(errorMsg));
            }

            @Override
            public void onSuccess(GStorage storage) {
                result.complete(storage);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void initMakesTheStorageAble() {
        assertTrue(YFStorageAgent.isAble());
        assertEquals("1.0.0", YFStorageAgent.getVersion());
    }

    @Test
    public void valuesAreKeptLocallyAndReadBackTyped() {
        assertTrue(YFStorageAgent.set("coins", 5));
        YFStorageAgent.set("score", 12345678901L);
        YFStorageAgent.set("ratio", 2.5f);
        YFStorageAgent.set("sound", true);
        YFStorageAgent.set("hero", "Zed");
        // A null value is refused and nothing is stored, as containsKey below confirms.
        assertFalse(YFStorageAgent.set("none", null));
        // Calling init again before the reads shows the values outlive a fresh start of the agent.
        YFStorageAgent.onApploctionCreated(app);

        assertEquals(5, YFStorageAgent.getIntValue("coins"));
        assertEquals(12345678901L, YFStorageAgent.getLongValue("score"));
        assertEquals(2.5f, YFStorageAgent.getFloatValue("ratio"), 0);
        // The float 2.5 is exact in binary, so reading it as a double gives exactly 2.5.
        assertEquals(2.5, YFStorageAgent.getDoubleValue("ratio"), 0);
        assertTrue(YFStorageAgent.getBooleanValue("sound"));
        assertEquals("Zed", YFStorageAgent.getStringValue("hero"));
        assertTrue(YFStorageAgent.containsKey("hero"));
        assertFalse(YFStorageAgent.containsKey("none"));
    }

    @Test
    public void gettersFallBackToTheDefaultOnAMissingOrUnparsableValue() {
        YFStorageAgent.set("hero", "Zed");
        // "Zed" does not parse as any number, so each numeric getter gives the default 7.
        assertEquals(7, YFStorageAgent.getIntValue("hero", 7));
        assertEquals(7L, YFStorageAgent.getLongValue("missing", 7L));
        assertEquals(7f, YFStorageAgent.getFloatValue("hero", 7f), 0);
        assertEquals(7.0, YFStorageAgent.getDoubleValue("missing", 7.0), 0);
        // "Zed" is not read as a boolean either, so the default true comes back.
        assertTrue(YFStorageAgent.getBooleanValue("hero", true));
        // The agent gives an empty string for a missing key, whereas GStorage.getStringValue gives
        // null in the cloud check further down.
        assertEquals("", YFStorageAgent.getStringValue("missing"));
    }

    @Test
    public void theCloudSwitchIsKeptAcrossInit() {
        // The cloud switch survives a second init whether it was turned off or on.
        YFStorageAgent.openCloudArchive(false);
        YFStorageAgent.onApploctionCreated(app);
        assertFalse(YFStorageAgent.isOpenedCloudArchive());
        YFStorageAgent.openCloudArchive(true);
        YFStorageAgent.onApploctionCreated(app);
        assertTrue(YFStorageAgent.isOpenedCloudArchive());
    }

    @Test
    public void saveSendsOnlyChangedKeysAndMarksThemInTheCloud() throws Exception {
        YFStorageAgent.set("a", 1);
        // Set marks a as changed with a_state "1", and the successful save resets it to "0".
        assertEquals("1", local().getStringValue("a_state"));
        assertEquals("saved", save());
        assertEquals("0", local().getStringValue("a_state"));

        CompletableFuture<Boolean> deleted = new CompletableFuture<>();
        // Deletes a from the cloud directly; the stub's save merges only the keys it receives, so
        // a stays gone unless a later save sends it again.
        CloudSync.deleteArchives("1", 1, new String[]{"a"}, new DeleteCallBack() {
            @Override
            public void onSuccess() {
                deleted.complete(true);
            }

            @Override
            public void onFailure(String errorMsg) {
                deleted.complete(false);
            }
        });
        assertTrue(deleted.get(10, TimeUnit.SECONDS));
        YFStorageAgent.set("b", 2);
        // Only b is marked changed, so this save sends b and leaves a deleted in the cloud.
        assertEquals("saved", save());

        GStorage cloud = fetch();
        assertNull(cloud.getStringValue("a"));
        assertEquals("2", cloud.getStringValue("b"));
        // After the save, the cloud's archive time equals the local one.
        assertEquals(local().getTime(), cloud.getTime());
        // Asking for b and a gives back b only, because a is gone.
        assertEquals("2", fetch("b", "a").getStringValue("b"));
    }

    @Test
    public void aFailedSaveMarksTheKeysChangedAgainAndRollsTheTimeBack() throws Exception {
        YFStorageAgent.set("a", 1);
        long time = local().getTime();
        // With the server stopped, the save's request fails and the callback reports an errorCode
        // of -1.
        server.stop();
        assertTrue(save().startsWith("errorCode: -1"));
        assertEquals("1", local().getStringValue("a_state"));
        // The failure restores a_state to "1" and the local time to the value read before the
        // save.
        assertEquals(time, local().getTime());
    }

    @Test
    public void saveIsRefusedOfflineWithoutUserOrCloudAndSendsNothingWhenUnchanged() throws Exception {
        YFStorageAgent.set("a", 1);
        YFStorageAgent.openCloudArchive(false);
        // With the cloud switched off, save is refused before any request is sent.
        assertEquals("Failed, CloudArchive is not open", save());
        YFStorageAgent.openCloudArchive(true);
        assertEquals("saved", save());
        // With nothing changed, the second save still reports saved but sends nothing, so only one
        // /archive/save is recorded.
        assertEquals("saved", save());
        assertEquals(Arrays.asList("/archive/save"), server.requests);

        AuthManager.logout();
        assertEquals("Failed, user has't login!", save());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Here the user is logged out and there is also no network, yet the network message wins,
        // so the network is checked before the user.
        assertEquals("Network is unable!", save());
        // None of the refused saves reached the server; only the earlier /archive/save is
        // recorded.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void setStoragePutsTheGivenStorageInPlaceAndSavesIt() throws Exception {
        Map<String, String> entries = new HashMap<>();
        entries.put("level", "9");
        // The entries follow the k_state convention that set produces, with level marked as
        // changed.
        entries.put("level_state", "1");
        CompletableFuture<String> result = new CompletableFuture<>();
        YFStorageAgent.setStorage(new GStorage("1", 1, entries), saveCallBack(result));
        assertEquals("saved", result.get(10, TimeUnit.SECONDS));
        // After a fresh init, level comes back from the local copy, and the fetch shows that the
        // cloud holds it too.
        YFStorageAgent.onApploctionCreated(app);
        assertEquals(9, YFStorageAgent.getIntValue("level"));
        assertEquals("9", fetch().getStringValue("level"));
    }

    @Test
    public void syncSendsLocalChangesThenWaitsThenTakesANewerCloudArchive() throws Exception {
        YFStorageAgent.set("gold", 40);
        // A sync with a local change fetches the cloud archive, then saves, and answers with the
        // local storage.
        assertEquals(local(), sync());
        assertEquals(Arrays.asList("/archive/fetch", "/archive/save"), server.requests);
        assertEquals(local(), sync());
        // A second sync with nothing changed answers the same way but sends no request, leaving
        // the count at two.
        assertEquals(2, server.requests.size());

        // A new device: nothing kept locally, the cloud archive is newer than any it has seen.
        app.getSharedPreferences("yStorage", Context.MODE_PRIVATE).edit().clear().commit();
        // Cleared preferences leave gold unset, so it reads as 0.
        YFStorageAgent.onApploctionCreated(app);
        assertEquals(0, YFStorageAgent.getIntValue("gold"));
        GStorage synced = (GStorage) sync();
        assertEquals(40, synced.getIntValue("gold", 0));
        // Sync takes the newer cloud archive, which holds 40, and puts it in place locally.
        assertEquals(40, YFStorageAgent.getIntValue("gold"));
    }

    @Test
    public void exitAppSendsPendingChanges() throws Exception {
        YFStorageAgent.set("gold", 41);
        YFStorageAgent.exitApp();
        // exitApp sends in the background, so the loop polls at most 100 times 50 ms, about five
        // seconds, until the stub has recorded a request.
        for (int i = 0; i < 100 && server.requests.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("41", fetch("gold").getStringValue("gold"));
    }
}
