/*
 * Tests RenreTra as an app and the host drive it: init, topic subscription and unsubscription, and
 * the token refresh. Each test resets the singletons and starts a MockWebServer for both back-end
 * URLs, so its request count shows whether any task reached the network. Several stored values
 * share the blank key, so tests clear the store between topic calls. They also assert the
 * ClassCastException and NullPointerException that the shared key leads to.
 */
package com.renretra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.renretra.TestSupport;

import java.util.Arrays;
import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, topic handling and token refresh, as an app and the host call them. */
@RunWith(RobolectricTestRunner.class)
public class RenreTraTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(context);
    private MockWebServer backEnd;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Points configUrl and prefsName at a new server for each test.
        backEnd = TestSupport.backEnd();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the server so its port is freed after each test.
        backEnd.shutdown();
    }

    @Test
    public void startHandsTheOptionsOnAndSetsTheTasksGoing() {
        RenreTraOptions options = new RenreTraOptions.Builder(context)
                .withDevKey("dev-key").enableLogging().attachFirebaseApp().build();

        RenreTra.init(context, options);

        assertTrue(RenreTra.IN_TESTING_MODE);
        // every setting lands on one blank key, which the change listener turns to true: each task then
        // fails to read its dev key from it, is not made, and nothing reaches the back end
        assertEquals(Collections.singletonMap("", true), store.getAll());
        assertEquals(0, backEnd.getRequestCount());
        // A second init on the same store throws.
        assertThrows("the install time can't be read back at the next start",
                ClassCastException.class, () -> RenreTra.init(context, options));
    }

    @Test
    public void topicsAreSubscribedAndStored() {
        // Sets the context that the topic methods read.
        RenreTra.get().trackAppInstallation(context);
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();

        // With nothing stored, null subscribes to no topics but still writes the store.
        RenreTra.get().subcribeMessageTopics(null);
        assertTrue("no topics stored yet", messaging.getSubscribedTopics().isEmpty());
        assertTrue(store.contains(""));

        // the stored set sits under a blank key, which the change listener overwrites
        store.edit().clear().commit();
        // Both topics reach Firebase Messaging, and the set is written under the blank key.
        RenreTra.get().subcribeMessageTopics(Arrays.asList("news", "sport"));
        assertEquals(2, messaging.getSubscribedTopics().size());
        // Unsubscribing null reads the stored set, which the store no longer holds as a set, so it
        // throws.
        assertThrows(ClassCastException.class, () -> RenreTra.get().unSubcribeMessageTopics(null));

        store.edit().clear().commit();
        // Only the named topic is removed from Firebase Messaging.
        RenreTra.get().unSubcribeMessageTopics(Arrays.asList("news"));
        assertEquals(Collections.singleton("sport"), messaging.getSubscribedTopics());
        store.edit().clear().commit();
        // Removes the last topic so no subscription is left behind.
        RenreTra.get().unSubcribeMessageTopics(Arrays.asList("sport"));
    }

    @Test
    public void tokenRefreshStopsAtItsBlankPropertyName() {
        // TokenListener needs the default FirebaseApp, so it is started first.
        FirebaseApp.initializeApp(context);
        RenreTra.get().trackAppInstallation(context);
        TokenListener listener = Robolectric.buildService(TokenListener.class).create().get();

        // the stored topics are subscribed again, then the verbose property's blank name is refused
        assertThrows(NullPointerException.class, listener::onTokenRefresh);
        assertTrue(store.contains(""));
        // The refresh stops before any request is sent.
        assertEquals(0, backEnd.getRequestCount());
    }
}
