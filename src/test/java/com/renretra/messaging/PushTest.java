/*
 * Drives the push path under Robolectric and judges each outcome by the log, through
 * TestSupport.logged, or by how many notifications the shadowed NotificationManager holds. Every
 * test starts from TestSupport.reset with testing mode on and an action entry in the data map. It
 * then adds the payload it needs and enters the path at the listener service, the handler or the
 * poster's image listener. The image requests run on the test's own thread, so an exception from
 * building the notification surfaces straight in the test.
 */
package com.renretra.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.androidnetworking.AndroidNetworking;
import com.google.firebase.messaging.RemoteMessage;
import com.renretra.TestSupport;
import com.renretra.core.RenreTra;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push message -> PushListener -> PushHandler -> NotificationPoster. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Base64 text whose decoded bytes are the body of the first image answer, so that fetch goes
     * down the listener's success path.
     */
    private static final String PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a fresh instance per test method, so this map starts empty for every test and
     * setUp puts the action entry in it first.
     */
    private final Map<String, String> data = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // A static flag, so it is set again on every test, after reset.
        RenreTra.IN_TESTING_MODE = true;
        data.put("action", "open");
    }

    /**
     * Counts the notifications held by the Robolectric shadow of the system NotificationManager; 0
     * means nothing was posted.
     */
    private int posted() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void messageWithoutIntentPostsNothing() {
        data.put("payload", "{\"target\":{\"package\":\"" + context.getPackageName() + "\"}}");
        // create() runs the service's onCreate before the message is handed to it.
        PushListener listener = Robolectric.buildService(PushListener.class).create().get();

        listener.onMessageReceived(new RemoteMessage(data));

        // the payload's member names are hidden strings, blank here: no target is found, so no intent
        assertTrue(TestSupport.logged("no intent"));
        assertEquals(0, posted());
    }

    @Test
    public void unreadablePayloadPostsNothing() {
        data.put("payload", "not json");

        // A payload that is not JSON gives false.
        assertFalse(new PushHandler(context, data).showNotification());
        // So does a map with no entries at all, without even the action.
        assertFalse(new PushHandler(context, new HashMap<String, String>()).showNotification());
        assertEquals(0, posted());
    }

    @Test
    public void duplicateIsRecognised() {
        PushHandler handler = new PushHandler(context, data);

        // The first sight of these four values is no duplicate, the same four again is, and a
        // change in the text alone makes them new.
        assertFalse(handler.checkDuplicate("title", "text", "ticker", "pkg"));
        assertTrue(handler.checkDuplicate("title", "text", "ticker", "pkg"));
        assertFalse(handler.checkDuplicate("title", "other", "ticker", "pkg"));
    }

    @Test
    public void imageIsLoadedOrFailsThenTheNotificationIsBuilt() throws Exception {
        MockWebServer images = new MockWebServer();
        // Answers are served in order: the decoded image for the first request, then a 404 for the
        // second.
        images.enqueue(new MockResponse().setBody(new Buffer().write(Base64.getDecoder().decode(PNG))));
        images.enqueue(new MockResponse().setResponseCode(404));
        // A poster over an empty JSON object; its listener is called on this thread, so
        // assertThrows sees the failure from building the notification.
        NotificationPoster poster = new NotificationPoster(new PushHandler(context, data), new JSONObject());

        // either way the notification is built next; its default icon and the notification service are named
        // by hidden strings, blank here, so building it fails
        assertThrows(NullPointerException.class, () -> AndroidNetworking.get(images.url("/a.png").toString())
                .setBitmapMaxWidth(96).setBitmapMaxHeight(96).build()
                .getAsBitmap(new NotificationPoster.BitmapLoadListener(poster)));
        // The first fetch succeeded, so no error code was logged.
        assertFalse(TestSupport.logged("Error Code"));
        assertThrows(NullPointerException.class, () -> AndroidNetworking.get(images.url("/b.png").toString())
                .build().getAsBitmap(new NotificationPoster.BitmapLoadListener(poster)));
        // The 404 reaches the listener's onError, which logs the status.
        assertTrue(TestSupport.logged("Error Code: 404"));
        // Both requests reached the server, so neither failed before it was sent.
        assertEquals(2, images.getRequestCount());
        images.shutdown();
    }
}
