/*
 * Answers connectivity questions from the active network that ConnectivityManager reports. Each
 * query calls getNetworkInfo afresh, so its answer reflects the moment of the call, and each one
 * treats a null network as not connected. The speed check maps a network type and subtype to fast
 * or slow, and its rule changes when AppUtil.bypassChecks is set.
 */
package com.renretra.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class ConnUtil {

    /**
     * Name of the system service to look up, unmasked once at class load by decode below.
     */
    private static final String connectivityServiceName = decode("");

    /**
     * Each char is XOR-ed with one of seven keys chosen by position modulo 7; positions 0 and 7,
     * for example, share the first key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 77;
                    break;
                case 4:
                    key = 85;
                    break;
                case 5:
                    key = 65;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return new String(chars).intern();
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        // The cast relies on the decoded name resolving to the connectivity service;
        // getActiveNetworkInfo returns null when no network is active, so callers must check for
        // null.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(connectivityServiceName);
        
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        
        NetworkInfo networkInfo = getNetworkInfo(context);
        
        return (networkInfo != null && networkInfo.isConnected());

    }

    public static boolean isConnectedWifi(Context context) {
        
        NetworkInfo networkInfo = getNetworkInfo(context);
        
        return (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isConnectedMobileData(Context context) {
        
        NetworkInfo networkInfo = getNetworkInfo(context);
        
        return (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isConnectedFast(Context context) {
        
        NetworkInfo networkInfo = getNetworkInfo(context);
        
        // The speed check is reached only for a connected network, because the && stops at the
        // first false test.
        return (networkInfo != null && networkInfo.isConnected() && ConnUtil.isConnectionFast(networkInfo.getType(),networkInfo.getSubtype()));
    }

    /**
     * Returns whether the given network type and subtype count as a fast connection.
     */
    public static boolean isConnectionFast(int type, int subType) {
        // With the flag set, only bit 0 of the type decides: TYPE_WIFI (1) gives true, TYPE_MOBILE
        // (0) gives false, and type 3 would give true.
        if(AppUtil.bypassChecks) {
            return (type & 1) != 0;
        }
        
        // Without the flag, Wi-Fi always counts as fast, and any type other than Wi-Fi or mobile
        // counts as slow.
        if (type == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            // GPRS, EDGE, CDMA, 1xRTT and iDEN count as slow; EVDO, the HSPA family, UMTS, eHRPD
            // and LTE count as fast. UNKNOWN and any subtype not listed here, including ones added
            // to TelephonyManager later, fall through to false.
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return true;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return true;
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return false;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }
}
