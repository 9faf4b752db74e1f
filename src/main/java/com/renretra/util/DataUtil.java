/*
 * Small conversions used when building and reading payloads. They turn JSON into gzip-compressed
 * UTF-8 bytes, merge JSON objects, turn a JSON array into a set of strings, and test whether a
 * string is an http or https URL.
 */
package com.renretra.util;

import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataUtil {

    /**
     * Returns the JSON's UTF-8 bytes, gzip-compressed.
     */
    public static byte[] json2ByteArr(JSONObject json) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer. The bytes are therefore taken only after the
        // try block; taken earlier, they would be truncated.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * Returns one object with the members of all; a later object's member wins.
     */
    public static JSONObject merge(JSONObject... parts) throws JSONException {
        JSONObject merged = new JSONObject();
        // Parts are applied in order. For example, {a:1} then {a:2,b:3} gives {a:2,b:3}. A null
        // part throws NullPointerException.
        for (JSONObject part : parts) {
            Iterator<String> keys = part.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                merged.put(key, part.get(key));
            }
        }
        return merged;
    }

    public static Set<String> jsonArrayToSet(JSONArray array) {
        Set<String> set = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            // Duplicate elements collapse into one, and the order is lost.
            set.add(array.optString(i));
        }
        return set;
    }

    public static boolean isUrl(String url) {
        // Only http and https URLs count.
        return URLUtil.isNetworkUrl(url);
    }
}
