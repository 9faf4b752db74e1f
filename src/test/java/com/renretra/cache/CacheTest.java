/*
 * Tests the in-memory CacheStore and the EncryptedCacheFile round trip. The tests show how the
 * store treats empty keys and null values, that a written file does not contain its keys as plain
 * text, and that any unreadable or missing file reads as an empty map.
 */
package com.renretra.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renretra.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    @Before
    public void setUp() throws Exception {
        // Clears the CacheStore singleton so every test starts with an empty store.
        TestSupport.reset();
    }

    @Test
    public void storeKeepsWhatIsPut() {
        CacheStore store = CacheStore.get();
        // A key that was never stored gives the supplied default.
        assertEquals("empty", store.opt("k", "empty"));

        store.put("k", 42);
        // An empty key is not stored, so opt on "" later falls back. A null value leaves nothing
        // behind for its key.
        store.put("", "ignored");
        store.put("n", null);

        // Values come back as strings, so the int 42 reads as "42".
        assertEquals("42", store.opt("k"));
        assertNull(store.opt("n"));
        assertEquals("fallback", store.opt("", "fallback"));
    }

    @Test
    public void fileRoundTrip() throws Exception {
        File file = File.createTempFile("cache", ".bin");
        Map<String, String> cache = new HashMap<>();
        cache.put("token", "a=b=");
        cache.put("id", "7");

        EncryptedCacheFile.writeCache(file, cache);

        // A key name missing from the raw bytes shows the file is not plain text.
        assertTrue(!new String(Files.readAllBytes(file.toPath())).contains("token"));
        // Reading returns the same map, including values that contain "=".
        assertEquals(cache, EncryptedCacheFile.readCache(file));
    }

    @Test
    public void unreadableFileGivesAnEmptyCache() throws Exception {
        File file = File.createTempFile("cache", ".bin");
        // An empty file, foreign content and a path that cannot exist all read as an empty map
        // rather than throwing.
        assertTrue(EncryptedCacheFile.readCache(file).isEmpty());

        Files.write(file.toPath(), "not encrypted".getBytes());
        assertTrue(EncryptedCacheFile.readCache(file).isEmpty());
        assertTrue(EncryptedCacheFile.readCache(new File(file, "missing")).isEmpty());
    }
}
