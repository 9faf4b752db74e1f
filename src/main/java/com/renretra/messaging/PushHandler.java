/*
 * Turns one push message's data map into at most one notification. showNotification parses the
 * "payload" entry as JSON into a NotificationPoster. It gives up when the payload has no intent or
 * has been shown before, and otherwise posts it. The poster calls back into this handler for the
 * context, the action, the uninstall check and the duplicate check. Duplicate tracking lives in a
 * static set, so it is shared by every handler in the process.
 */
package com.renretra.messaging;

import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.renretra.core.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PushHandler
 * Handles one push message: its data holds the action and, as JSON, the notification's payload
 */
class PushHandler {
    /**
     * Maps the message action to a platform drawable used as the icon.
     */
    static final Map<String, Integer> iconMap = new HashMap<>();
    /**
     * Holds the keys of notifications already seen in this process. It is synchronized because
     * several messages may be handled at once, and it starts empty in each new process.
     */
    private static final Set<String> shown = Collections.synchronizedSet(new HashSet<String>());

    static {
        iconMap.put("open", android.R.drawable.ic_dialog_info);
        iconMap.put("install", android.R.drawable.stat_sys_download);
    }

    final Context context;
    private final Map<String, String> data;

    PushHandler(Context context, Map<String, String> data) {
        this.context = context;
        this.data = data;
    }

    static void styleForLauncher(PushHandler pushHandler, Notification notification) {
        // launchers that count notifications show it as a badge
        notification.number = 1;
    }

    String getPayloadAction() {
        String action = data.get("action");
        // A missing action becomes "" so callers can compare it without a null check.
        return action == null ? "" : action;
    }

    boolean isUninstallRetricted(String packageName) {
        DevicePolicyManager policyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The result is false when the device has no policy service. Passing a null admin asks
        // whether uninstall is blocked for the package at all.
        return policyManager != null && policyManager.isUninstallBlocked(null, packageName);
    }

    boolean checkDuplicate(String title, String text, String ticker, String packageName) {
        // Set.add returns false when the key is already present, so the first call records the key
        // and returns false, and any later call with the same four values returns true. For
        // example, ("Hi", "Body", null, "p") is keyed as "Hi\nBody\nnull\np".
        return !shown.add(title + "\n" + text + "\n" + ticker + "\n" + packageName);
    }

    /**
     * Posts the payload's notification unless it has no intent or was shown already.
     *
     * @return whether it was posted
     */
    boolean showNotification() {
        NotificationPoster poster;
        try {
            // A missing payload becomes the text "null", which JSONObject rejects. That ends in
            // the log and a false result.
            poster = new NotificationPoster(this, new JSONObject(String.valueOf(data.get("payload"))));
        } catch (JSONException e) {
            Logger.error(e.getMessage(), e);
            return false;
        }
        if (poster.hasNoIntent()) {
            Logger.info("push message has no intent");
            return false;
        }
        if (poster.isDuplicate()) {
            Logger.info("push message shown already");
            return false;
        }
        // Posting is reached only after both checks have passed.
        poster.post();
        return true;
    }
}
