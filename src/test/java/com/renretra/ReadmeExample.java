/*
 * A Robolectric run that plays the host app through three steps: starting the SDK, refreshing the
 * token, and delivering a push message. After each step it prints the preferences, subscribed
 * topics and notification count, so the output shows what each step left behind. The steps share
 * the one test application, so later steps see what earlier ones stored.
 */
package com.renretra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.renretra.core.RenreTra;
import com.renretra.core.RenreTraOptions;
import com.renretra.core.TokenListener;
import com.renretra.messaging.PushListener;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example: plays the host (an app's start, a token refresh, a push message) and prints what each
 * step left behind. Run it with: mvn -q test -Dtest=ReadmeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() {
        // Sends Android log lines to standard output so the library's logging shows among the
        // printed steps.
        ShadowLog.stream = System.out;

        step("1. the app starts the SDK");
        RenreTraOptions options = new RenreTraOptions.Builder(app)
                .withDevKey("example-dev-key").enableLogging().attachFirebaseApp().build();
        RenreTra.init(app, options);
        show();

        step("2. the host refreshes the token");
        try {
            Robolectric.buildService(TokenListener.class).create().get().onTokenRefresh();
        } catch (RuntimeException e) {
            System.out.println("token refresh stopped: " + e);
        }
        show();

        step("3. the host delivers a push message");
        Map<String, String> data = new HashMap<>();
        data.put("action", "open");
        // The payload names the test app's own package as its target, so a launch intent can
        // resolve. The image URL points at a closed local port.
        data.put("payload", "{\"notification\":{\"image\":\"http://localhost:1/logo.png\"},"
                + "\"target\":{\"package\":\"" + app.getPackageName() + "\"}}");
        // This goes through PushListener, the same entry point a real message takes.
        Robolectric.buildService(PushListener.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts what the shadow notification manager received; zero means no notification was
        // posted.
        System.out.println("notifications posted: " + shadowOf(notifications).size());
    }

    private static void step(String title) {
        System.out.println("\n== " + title);
    }

    private void show() {
        System.out.println("stored preferences: " + PreferenceManager.getDefaultSharedPreferences(app).getAll());
        System.out.println("subscribed topics: " + FirebaseMessaging.getInstance().getSubscribedTopics());
    }
}
