/*
 * Resets the library's static state and sets up a local back end for the Robolectric tests. reset
 * clears the singletons through reflection and restores the static settings, so each test starts
 * as if in a fresh process. backEnd starts a MockWebServer and points both URLs at it. logged
 * searches the captured log lines.
 */
package com.renretra;

import com.renretra.cache.CacheStore;
import com.renretra.core.RenreTra;
import com.renretra.core.RenreTraOptions;
import com.renretra.core.RenreTraPrefManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import org.robolectric.shadows.ShadowLog;

/** Clears the library's singletons between tests, as a new process would. */
public final class TestSupport {

    /**
     * Meant to run before each test. Without it, singletons built in one test would carry their
     * context and cached values into the next.
     */
    public static void reset() throws Exception {
        set(RenreTraPrefManager.class, "instance", null);
        set(CacheStore.class, "instance", null);
        set(RenreTra.class, "instance", null);
        ((Map<?, ?>) get(RenreTraOptions.class, "properties")).clear();
        RenreTra.IN_TESTING_MODE = false;
        RenreTra.configUrl = null;
        RenreTra.prefsName = null;
    }

    /** Starts a MockWebServer that plays the back end, and points both back-end settings at it. */
    public static MockWebServer backEnd() throws IOException {
        MockWebServer backEnd = new MockWebServer();
        backEnd.start();
        // One server serves both URLs on different paths, so a test can tell the two request kinds
        // apart.
        RenreTra.configUrl = backEnd.url("/config").toString();
        RenreTra.prefsName = backEnd.url("/identity").toString();
        return backEnd;
    }

    /** Whether the library logged a line that holds the text. */
    public static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Log items can carry a null message, which is skipped.
            if (item.msg != null && item.msg.contains(text)) return true;
        }
        return false;
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // The fields are private, so access has to be opened first. A null target means only
        // static fields can be read or written this way.
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
