/*
 * Builds and posts an Android notification from a JSON push config supplied with a PushHandler.
 * The constructor reads settings, localized text and the tap target from the config in that order,
 * and target resolution relies on the storeFallback flag that the settings step has already set.
 * post() either shows the notification at once or first downloads a small image, and the nested
 * listener then posts it with that image or without one. The fields carry state between the
 * loading steps, the builder and the listener, and hasNoIntent and isDuplicate let the caller
 * inspect the loaded result.
 */
package com.renretra.messaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.renretra.core.Logger;
import com.renretra.util.AppUtil;
import com.renretra.util.DataUtil;
import com.renretra.util.DeviceUtil;
import com.renretra.util.IntentUtil;

import org.json.JSONObject;

class NotificationPoster {
    final PushHandler pushHandler;

    private String title;
    private String text;
    private String ticker;

    private int notificationId;
    private String action;
    private boolean highPriority;
    private boolean autoCancel;

    private Intent intent;
    private String packageName;
    private String className;
    private boolean storeFallback;

    private String imageUrl;

    private JSONObject config;
    private NotificationManager notificationManager;

    NotificationPoster(PushHandler pushHandler, JSONObject config) {
        this.pushHandler = pushHandler;
        this.notificationManager = (NotificationManager) pushHandler.context
                .getSystemService(stringTable[12]);
        this.config = config;
        // init must follow the config assignment because every loader reads config.
        init();
    }

    private Notification buildNotification(int id, String title, String text, String ticker, boolean highPriority,
                                           Bitmap largeIcon, String action, boolean autoCancel,
                                           Intent intent) {
        // With controlFlag 0, autoCancel only decides whether the default notification sound
        // plays; otherwise soundType is passed to RingtoneManager.getDefaultUri as a ringtone
        // type.
        int soundType = autoCancel ? 1 : 0;
        int controlFlag = AbstractMessage.controlFlag;
        Notification.Builder builder = new Notification.Builder(pushHandler.context);
        Notification.Builder textBuilder = builder.setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text);

        // falls back to the default icon when the action has none
        Integer icon = PushHandler.iconMap.get(action);
        // The fallback lookup runs only when controlFlag is 0; with any other value the icon is
        // whatever the action lookup returned.
        if (controlFlag == 0) {
            if (icon == null) {
                icon = PushHandler.iconMap.get(stringTable[17]);
            } else {
                icon = PushHandler.iconMap.get(action);
            }
        }

        Notification.Builder contentBuilder = textBuilder
                .setSmallIcon(icon)
                .setContentIntent(PendingIntent.getActivity(pushHandler.context, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));

        Uri sound;
        if (controlFlag == 0) {
            sound = soundType == 0 ? null : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            sound = RingtoneManager.getDefaultUri(soundType);
        }
        contentBuilder.setSound(sound);

        // setPriority exists from API 16, so priority is raised only there and only when
        // controlFlag is 0.
        if (controlFlag == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_MAX);
        }
        if (largeIcon != null) builder.setLargeIcon(largeIcon);

        Notification notification;
        // build() needs API 16; older versions use getNotification(), and a nonzero controlFlag
        // also rebuilds through getNotification() on newer versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
            if (controlFlag != 0) {
                notification = builder.getNotification();
            }
        } else {
            notification = builder.getNotification();
        }

        // High priority makes the notification ongoing; the next check covers every other case, so
        // every returned notification carries FLAG_AUTO_CANCEL.
        if (highPriority) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
        }
        if (!highPriority || controlFlag != 0) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }

        // Launcher-specific styling applies when controlFlag is nonzero or the launcher reported
        // by DeviceUtil equals stringTable[21].
        if (controlFlag != 0 || DeviceUtil.getLauncher(pushHandler.context).equals(stringTable[21])) {
            PushHandler.styleForLauncher(pushHandler, notification);
        }
        return notification;
    }

    /**
     * Same as buildNotification with no large icon; used when there is no image URL.
     */
    private Notification buildNotificationWithoutBitmap(int id, String title, String text, String ticker,
                                                        boolean highPriority, String action, boolean autoCancel, Intent intent) {
        return buildNotification(id, title, text, ticker, highPriority, null, action, autoCancel, intent);
    }

    private void init() {
        loadSettings();
        loadLocalizedText();
        loadTarget();
    }

    /**
     * Defaults come from the entry under the default key, with missing fields becoming ""; if that
     * entry is absent, title, text and ticker stay null. If the map also has an entry under the
     * code from AppUtil.getLanguageCode, its non-blank title, body and ticker replace the defaults
     * one by one, so a language entry holding only a title keeps the default text and ticker.
     */
    private void loadLocalizedText() {
        String defKey = stringTable[18];

        if (config.has(stringTable[20])) {
            JSONObject localizedMessages = config.optJSONObject(stringTable[19]);
            if (localizedMessages.has(defKey)) {
                JSONObject textDefault = localizedMessages.optJSONObject(defKey);
                title = textDefault.optString(stringTable[4], "");
                text = textDefault.optString(stringTable[13], "");
                ticker = textDefault.optString(stringTable[22], "");

                String lang = AppUtil.getLanguageCode();
                if (localizedMessages.has(lang)) {
                    defKey = lang;
                }
                JSONObject localizedText = localizedMessages.optJSONObject(defKey);
                if (localizedText != null && localizedText.length() > 0) {
                    String localizedTitle = localizedText.optString(stringTable[24]).trim();
                    if (localizedTitle != null && !TextUtils.isEmpty(localizedTitle.trim())) {
                        title = localizedTitle;
                    }
                    String localizedBody = localizedText.optString(stringTable[7]);
                    if (localizedBody != null && !TextUtils.isEmpty(localizedBody.trim())) {
                        text = localizedBody.trim();
                    }
                    String localizedTicker = localizedText.optString(stringTable[3]);
                    // Returning here skips only the ticker, since it is the last override; unlike
                    // the body, an accepted ticker is stored untrimmed.
                    if (localizedTicker == null || TextUtils.isEmpty(localizedTicker.trim())) {
                        return;
                    }
                    ticker = localizedTicker;
                }
            }
        }
    }

    /**
     * Without the target block, packageName, className and intent stay null, and hasNoIntent
     * reports true.
     */
    private void loadTarget() {
        if (config.has(stringTable[25])) {
            JSONObject targetDic = config.optJSONObject(stringTable[2]);
            packageName = targetDic.optString(stringTable[1], "");
            className = targetDic.optString(stringTable[16], "");
            intent = resolveIntent();
        }
    }

    private void loadSettings() {
        String defaultAction = stringTable[18];
        if (config.has(stringTable[9])) {
            JSONObject notifDic = config.optJSONObject(stringTable[6]);
            // The fallback id is the current time in seconds cast to int, e.g. 1700000000123 ms
            // becomes 1700000000, so posts without an id rarely replace each other.
            notificationId = notifDic.optInt(stringTable[0], (int) (System.currentTimeMillis() / 1000));
            // Lowercasing the action lets iconMap lookups in buildNotification match regardless of
            // case in the payload.
            action = notifDic.optString(stringTable[5], defaultAction).toLowerCase();
            imageUrl = notifDic.optString(stringTable[11], "");
            highPriority = notifDic.optBoolean(stringTable[14], false);
            autoCancel = notifDic.optBoolean(stringTable[10], false);
            storeFallback = notifDic.optBoolean(stringTable[15], false);
        } else {
            autoCancel = false;
            highPriority = false;
            action = stringTable[18];
            storeFallback = false;
        }
    }

    private Intent resolveIntent() {
        Intent intent = null;
        String payloadAction = pushHandler.getPayloadAction();
        int target = -1;
        // The hash switch narrows the payload action before the equals check confirms it; any
        // other action leaves target at -1 and the returned intent null.
        switch (payloadAction.hashCode()) {
            case -1997438884:
                if (payloadAction.equals(stringTable[23])) {
                    target = 1;
                }
                break;
            case 66049:
                if (payloadAction.equals(stringTable[8])) {
                    target = 0;
                }
                break;
        }
        switch (target) {
            case 0:
                // Target 0 launches the named activity, but only when that package is installed.
                if (AppUtil.isInstalled(pushHandler.context, packageName)) {
                    intent = IntentUtil.getIntentStartActivity(pushHandler.context, packageName,
                            className);
                }
                break;
            case 1:
                // Target 1 opens the store page unless the handler restricts this package, and
                // only if the package is missing or storeFallback asks for the store anyway.
                if (!pushHandler.isUninstallRetricted(packageName)) {
                    if (!AppUtil.isInstalled(pushHandler.context, packageName) || storeFallback) {
                        intent = IntentUtil.getOpenStoreIntent(packageName, className);
                    }
                }
                break;
        }
        return intent;
    }

    void post() {
        // The image is fetched asynchronously, scaled to at most 96 by 96 in ARGB_8888, so the
        // notification appears only after the download ends.
        if (DataUtil.isUrl(imageUrl)) {
            AndroidNetworking.get(imageUrl)
                    .setBitmapMaxHeight(96)
                    .setBitmapMaxWidth(96)
                    .setBitmapConfig(Bitmap.Config.ARGB_8888)
                    .build()
                    .getAsBitmap(new BitmapLoadListener(this));
        } else {
            Notification notification = buildNotificationWithoutBitmap(notificationId, title, text, ticker,
                    highPriority, action, autoCancel, intent);
            // Posting with an id already on screen replaces that notification.
            notificationManager.notify(notificationId, notification);
        }
    }

    // Posts the notification with the loaded image as its large icon, or without one where it failed
    static class BitmapLoadListener implements BitmapRequestListener {
        private final NotificationPoster poster;

        BitmapLoadListener(NotificationPoster poster) {
            this.poster = poster;
        }

        @Override
        public void onResponse(Bitmap bitmap) {
            // Fields are read at callback time, so changes to the poster between post() and the
            // callback show up in the notification.
            NotificationPoster p = poster;
            p.notificationManager.notify(p.notificationId, p.buildNotification(p.notificationId, p.title, p.text,
                    p.ticker, p.highPriority, bitmap, p.action, p.autoCancel, p.intent));
        }

        @Override
        public void onError(ANError anError) {
            // A failed download still posts the notification, only without a large icon.
            Logger.printANError(anError);
            onResponse(null);
        }
    }

    boolean hasNoIntent() {
        return intent == null;
    }

    boolean isDuplicate() {
        // Duplicate detection is left to the handler, keyed by the displayed texts and target
        // package.
        return pushHandler.checkDuplicate(title, text, ticker, packageName);
    }

    /**
     * Entries serve as JSON keys and comparison values throughout the class and are filled once in
     * the static initializer.
     */
    private static final String[] stringTable;

    // Decodes the string table: each entry is preceded by its length as a char
    static {
        String[] table = new String[26];
        int count = 0;
        // Slots that no part fills keep the value from this fill.
        java.util.Arrays.fill(table, "");

        String encoded = "";
        int encodedLength = "".length();
        // The first part has a fixed length; after each part, the char right after it gives the
        // next part's length. With partLength 2 and position -1, chars 0 and 1 are decoded,
        // position becomes 2, char 2 gives the next length, and the next part starts at 3.
        int partLength = 2;
        int position = -1;
        if (encodedLength > 0) while (true) {
            int start = position + 1;
            table[count++] = decode(encoded.substring(start, start + partLength));
            position = start + partLength;
            if (position >= encodedLength) {
                break;
            }
            partLength = encoded.charAt(position);
        }

        // The second sequence keeps filling the table from the current count.
        encoded = "";
        encodedLength = "".length();
        partLength = 5;
        position = -1;
        if (encodedLength > 0) while (true) {
            int start = position + 1;
            table[count++] = decode(encoded.substring(start, start + partLength));
            position = start + partLength;
            if (position >= encodedLength) {
                break;
            }
            partLength = encoded.charAt(position);
        }

        stringTable = table;
    }

    /**
     * Each char is XORed with a key picked by its index mod 7, so index 7 reuses the key of index
     * 0; the result is interned so equal strings share one instance.
     */
    private static String decode(String part) {
        char[] chars = part.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 7) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 59;
                    break;
                case 4:
                    key = 112;
                    break;
                case 5:
                    key = 30;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[index] = (char) (key ^ chars[index]);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
