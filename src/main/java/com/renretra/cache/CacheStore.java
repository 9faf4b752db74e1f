/*
 * Keeps one process-wide map of string keys to string values and mirrors it to a file on external
 * storage through EncryptedCacheFile. The constructor, first run from get, loads the file into the
 * map. Each put rewrites the whole file, and opt reloads the file before a lookup. The file
 * location is resolved lazily and kept in cacheFile; it stays null while storage is unavailable,
 * and then load and save leave the disk alone.
 */
package com.renretra.cache;

import android.os.Environment;

import com.renretra.core.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CacheStore {
    private static final String[] strings;

    // Decodes the obfuscated string table
    static {
        // Each chunk of encoded text is preceded by its length as a char, and its characters are
        // XORed with a mask that repeats every seven positions, so index 8 uses the case for 8 % 7
        // = 1, mask 64; after the first part is used up the loop switches once to a second part,
        // and lastPart ends it there.
        String[] decoded = new String[4];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = ' ';
        int pos = -1;
        boolean lastPart = false;
        // Pre-filling keeps every slot non-null even if no chunk fills it.
        java.util.Arrays.fill(decoded, "");
        if (encodedLength > 0) while (true) {
            int start = pos + 1;
            char[] chars = encoded.substring(start, start + chunkLength).toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 86;
                        break;
                    case 1:
                        mask = 64;
                        break;
                    case 2:
                        mask = 105;
                        break;
                    case 3:
                        mask = 76;
                        break;
                    case 4:
                        mask = 90;
                        break;
                    case 5:
                        mask = 62;
                        break;
                    default:
                        mask = 46;
                        break;
                }
                chars[i] = (char) (mask ^ chars[i]);
                i++;
            } while (i < chars.length);
            decoded[count++] = new String(chars).intern();
            pos = start + chunkLength;
            if (pos < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\b';
            pos = -1;
            lastPart = true;
        }
        strings = decoded;
    }

    /**
     * Replaced as a whole by each successful load, so it always holds what readCache last
     * returned.
     */
    private Map<String, String> cache = new HashMap<>();
    /**
     * Set on the first load or save that resolves a path, then reused; while it is null, each
     * later call tries to resolve it again.
     */
    private File cacheFile;
    private static CacheStore instance;

    private final String cacheFileName = strings[3];
    /**
     * Global switch read by resolveCacheFile, opt and EncryptedCacheFile.writeCache to bypass
     * their existence and emptiness checks.
     */
    static public boolean skipChecks;

    private CacheStore() {
        load();
    }

    /**
     * Synchronized, so concurrent first calls build only one instance, and its load has finished
     * before the instance is returned.
     */
    public synchronized static CacheStore get() {
        if (instance == null) {
            synchronized (CacheStore.class) {
                instance = new CacheStore();
            }
        }
        return instance;
    }

    private void load() {
        try {
            if (cacheFile == null) {
                cacheFile = resolveCacheFile();
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return;
        }

        try {
            // readCache returns an empty map when reading or decrypting fails, so an unreadable
            // file empties the in-memory entries.
            if (cacheFile != null) cache = EncryptedCacheFile.readCache(cacheFile);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    private void save() {
        try {
            if (cacheFile == null) {
                cacheFile = resolveCacheFile();
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return;
        }

        try {
            if (cacheFile != null) EncryptedCacheFile.writeCache(cacheFile, cache);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Returns null when storage is unavailable or an exception occurs. Without skipChecks it
     * creates the strings[0] directory and the strings[2] file inside it, logging the path when
     * the file is new. With skipChecks it returns the bare directory path and creates nothing.
     */
    private File resolveCacheFile() {
        File resolvedCacheFile = null;
        final boolean skipChecks = CacheStore.skipChecks;

        if (isExternalStorageAvailable()) {
            try {
                File root = Environment.getExternalStorageDirectory();
                File path = new File(root, strings[0]);
                if (!skipChecks) {
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    path = new File(path, strings[2]);
                }
                if (!skipChecks && !path.exists()) {
                    path.createNewFile();
                    Logger.info(path.getAbsolutePath());
                }
                resolvedCacheFile = path;
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }

        return resolvedCacheFile;
    }

    public boolean isExternalStorageAvailable() {
        String externalStorageState = Environment.getExternalStorageState();
        return strings[1].equals(externalStorageState);
    }

    public String opt(String key) {
        return opt(key, null);
    }

    /**
     * An empty or null in-memory map returns defaultValue without reading the file, so entries
     * written elsewhere only appear once this map holds an entry.
     */
    public String opt(String key, final String defaultValue) {
        final boolean skipChecks = CacheStore.skipChecks;
        Object result = this.cache;
        if (!skipChecks) {
            if (result == null) {
                return defaultValue;
            }
            if (this.cache.isEmpty()) {
                return defaultValue;
            }
            load();
            result = this.cache.get(key);
            if (result == null) {
                return defaultValue;
            }
        }
        return (String) result;
    }

    public void put(String key, Object value) {
        // Null values and null or empty keys are ignored; put("n", 5) stores "5" and then saves
        // the whole map.
        if (value != null && key != null && !key.isEmpty()) {
            try {
                this.cache.put(key, String.valueOf(value));
                save();
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }
    }
}
