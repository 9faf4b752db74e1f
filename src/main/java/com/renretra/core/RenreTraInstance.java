/*
 * Builds JSON descriptions of the device and the app for the device info post. uuid gathers the
 * identifiers: the Android ID, plus the stored fiid and token from RenreTraPrefManager. instance
 * gathers build, locale and package details. Each call builds a new JSONObject, so a caller can
 * merge or add to it without affecting other calls.
 */
package com.renretra.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.renretra.util.AppUtil;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RenreTraInstance
 * Describes this device and app; each call gives a new object that the caller may add to
 */
public final class RenreTraInstance {
    private final Context context;

    private RenreTraInstance(Context context) {
        this.context = context;
    }

    public static RenreTraInstance with(Context context) {
        return new RenreTraInstance(context);
    }

    public JSONObject uuid() throws JSONException {
        RenreTraPrefManager prefManager = RenreTraPrefManager.with(context);
        JSONObject uuid = new JSONObject();
        // JSONObject.put with a null value stores nothing. An absent Android ID or stored value
        // therefore leaves its key out rather than writing null.
        uuid.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        uuid.put("fiid", prefManager.getFIId());
        uuid.put("token", prefManager.getToken());
        return uuid;
    }

    public JSONObject instance() throws JSONException {
        JSONObject instance = new JSONObject();
        instance.put("model", Build.MODEL);
        instance.put("manufacturer", Build.MANUFACTURER);
        instance.put("os_version", Build.VERSION.RELEASE);
        // The SDK level is stored as a number, while the other fields are strings.
        instance.put("sdk", Build.VERSION.SDK_INT);
        instance.put("locale", Locale.getDefault().toString());
        instance.put("package", context.getPackageName());
        instance.put("version_name", AppUtil.getVersionName(context));
        return instance;
    }
}
