/*
 * Static helpers that read facts about packages from PackageManager and the default Locale, with
 * fallback values taken from a small string table built when the class loads. Every PackageManager
 * lookup catches its own failure and returns a default instead of throwing, except isInstalled,
 * which catches only NameNotFoundException. The public bypassChecks flag is shared state:
 * hasPermission here and ConnUtil.isConnectionFast both change their answers when it is set.
 */
package com.renretra.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.Locale;

public final class AppUtil {

    private static final String[] strings;

    // The packed block holds length-prefixed segments; the first segment's length is implicit.
    static {
        // Three entries come from one packed block whose first segment is seven chars long; each
        // later length is the numeric value of the char after a segment. Unfilled slots stay at
        // the empty default.
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int segmentLength = 7;
        int start = 0;
        java.util.Arrays.fill(decoded, "");
        if (!packed.isEmpty()) while (true) {
            decoded[count++] = decode(packed.substring(start, start + segmentLength));
            int next = start + segmentLength;
            if (next >= packed.length()) {
                break;
            }
            segmentLength = packed.charAt(next);
            start = next + 1;
        }
        strings = decoded;
    }

    /**
     * Uses the same position-modulo-7 XOR scheme as the task class but with this class's own seven
     * keys, so a table must be decoded by the class that holds it.
     */
    private static String decode(String segment) {
        char[] chars = segment.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 91;
                    break;
                case 4:
                    key = 39;
                    break;
                case 5:
                    key = 55;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return new String(chars).intern();
    }

    public static String getInstallSource(Context context) {
        return getInstallSource(context, context.getPackageName());
    }

    /**
     * Starts from table entry 1, which is what comes back if the PackageManager call throws; a
     * null or empty installer name yields entry 2, and any other value is returned as the
     * installer package name itself.
     */
    public static String getInstallSource(Context context, String packageName) {
        String installer = strings[1];
        
        try {
            String installerPackage = context.getPackageManager().getInstallerPackageName(packageName);
            
            if (TextUtils.isEmpty(installerPackage)) {
                
                installer = strings[2];
            } else {
                
                installer = installerPackage;
            }
            
        } catch (Exception ex) {
            
        }
        
        return installer.replace("", "");
    }

    public static String getLanguageCode() {
        
        // Only the language part of the default locale is returned, so "en_US" gives "en".
        return Locale.getDefault().getLanguage().toLowerCase();
    }

    public static int getVersionCode(Context context) {
        
        // Stays 0 when the package lookup fails.
        int versionCode = 0;
        
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            
        } catch (Exception ex) {
        }
        
        return versionCode;
    }

    public static String getVersionName(Context context) {
        
        // Table entry 0 is returned when the lookup fails.
        String versionName = strings[0];
        
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            
        } catch (Exception ex) {
        }
        
        return versionName;
    }

    /**
     * Looks at the permissions the app lists as requested in its manifest, not whether they were
     * granted, and returns true only on an exact string match. A null list, a failed lookup or
     * bypassChecks being set all give false.
     */
    public static boolean hasPermission(Context context, String permission) {

        boolean bypass = bypassChecks;
        
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            
            String[] permissions = info.requestedPermissions;

            if (bypass) {

                return false;
            }
            
            if (permissions != null) {
                
                for (String p : permissions) {
                    
                    if (p.equals(permission)) {
                        
                        return true;
                    }
                }
                
                return false;
            } else {
                
                return false;
            }

        } catch(Exception ex) {
            ex.printStackTrace();
        }
        
        return false;
    }

    /**
     * Only NameNotFoundException is caught, so a missing package gives false while any other
     * exception reaches the caller.
     */
    public static boolean isInstalled(Context context, String packageName) {
        
        boolean installed = false;
        
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            
            installed = true;
            
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        return installed;
    }
    
    /**
     * Read on every call rather than cached, by hasPermission and ConnUtil.isConnectionFast; being
     * public and mutable, it can be changed at run time from anywhere.
     */
    public static boolean bypassChecks = false;
}
