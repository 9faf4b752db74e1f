package com.renretra;

import com.renretra.cache.CacheStore;
import com.renretra.core.RenreTra;
import com.renretra.core.RenreTraOptions;
import com.renretra.core.RenreTraPrefManager;

import java.lang.reflect.Field;
import java.util.Map;

/** Clears the library's singletons between tests, as a new process would. */
public final class TestSupport {

    public static void reset() throws Exception {
        set(RenreTraPrefManager.class, "instance", null);
        set(CacheStore.class, "instance", null);
        set(RenreTra.class, "instance", null);
        ((Map<?, ?>) get(RenreTraOptions.class, "properties")).clear();
        RenreTra.IN_TESTING_MODE = false;
        RenreTra.configUrl = null;
        RenreTra.prefsName = null;
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
