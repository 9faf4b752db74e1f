/*
 * Builds intents to launch an app or open its store page. Both intents carry
 * FLAG_ACTIVITY_NEW_TASK, which is required to start them from a non-activity context such as a
 * service.
 */
package com.renretra.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public final class IntentUtil {

    /**
     * Returns the intent that starts the package's activity (its launcher activity where no class is given)
     * in a new task, or null where the package has none.
     */
    public static Intent getIntentStartActivity(Context context, String packageName, String className) {
        // An empty or null class name falls back to the package's launch intent, which is null
        // when the package has no launcher activity.
        Intent intent = TextUtils.isEmpty(className)
                ? context.getPackageManager().getLaunchIntentForPackage(packageName)
                : new Intent(Intent.ACTION_MAIN).setClassName(packageName, className);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Returns the intent that opens the package's page in the store.
     */
    public static Intent getOpenStoreIntent(String packageName, String className) {
        // The market scheme needs an installed app that handles it. Without one, starting this
        // intent throws.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
