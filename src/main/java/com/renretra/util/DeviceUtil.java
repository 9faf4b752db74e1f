/*
 * Finds the package of the activity that answers the home intent. Callers get "" rather than null
 * when nothing resolves.
 */
package com.renretra.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public final class DeviceUtil {

    /**
     * Returns the package of the default home app, or "" where none resolves.
     */
    public static String getLauncher(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY limits the match to activities that accept the default category, as a
        // launch of the home screen would.
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info == null || info.activityInfo == null ? "" : info.activityInfo.packageName;
    }
}
