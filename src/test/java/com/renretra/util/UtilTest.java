/*
 * Checks the static helpers of the util package and Crypto under Robolectric, one helper class per
 * test, with fixed inputs and expected outputs. appUtil works on the test app's own package,
 * rewriting its PackageInfo through the package manager shadow so that permission and installer
 * lookups have data to find. The data and crypto checks pair each writer with a reader, such as
 * GZIPInputStream for compressed JSON and decrypt for encrypt, so a change of format on either
 * side fails the test.
 */
package com.renretra.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.renretra.core.Crypto;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appUtil() throws Exception {
        // Reinstalls the app's own package with INTERNET as its only requested permission, so
        // hasPermission has a list to look in.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        info.requestedPermissions = new String[]{"android.permission.INTERNET"};
        shadowOf(context.getPackageManager()).installPackage(info);

        assertTrue(AppUtil.hasPermission(context, "android.permission.INTERNET"));
        // CAMERA is not in that list, so hasPermission gives false.
        assertFalse(AppUtil.hasPermission(context, "android.permission.CAMERA"));
        assertTrue(AppUtil.isInstalled(context, context.getPackageName()));
        // An unknown package name gives false rather than an exception.
        assertFalse(AppUtil.isInstalled(context, "no.such.app"));
        // with no installer, the source is a hidden string, blank here
        assertEquals("", AppUtil.getInstallSource(context));
        // Once an installer is set, getInstallSource gives its name.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "store");
        assertEquals("store", AppUtil.getInstallSource(context));
    }

    @Test
    public void connectionSpeedTable() {
        // Wi-Fi is fast whatever the subtype; mobile is fast only for some subtypes, such as LTE,
        // while unknown, GPRS and NR are slow; Bluetooth is slow.
        assertTrue(ConnUtil.isConnectionFast(ConnectivityManager.TYPE_WIFI, 0));
        assertTrue(ConnUtil.isConnectionFast(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        assertFalse(ConnUtil.isConnectionFast(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN));
        assertFalse(ConnUtil.isConnectionFast(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS));
        assertFalse(ConnUtil.isConnectionFast(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR));
        assertFalse(ConnUtil.isConnectionFast(ConnectivityManager.TYPE_BLUETOOTH, 0));
    }

    @Test
    public void dateUtil() {
        // Counting from the epoch makes each result equal its offset, e.g. 3 days is 259200000 ms.
        Date start = new Date(0);
        assertEquals(86400000L * 3, DateUtil.addDays(start, 3).getTime());
        assertEquals(3600000L * 2, DateUtil.addHours(start, 2).getTime());
        // A negative amount moves the date back.
        assertEquals(-60000L, DateUtil.addMinutes(start, -1).getTime());
        assertEquals(5000L, DateUtil.addSeconds(start, 5).getTime());
    }

    @Test
    public void dataUtil() throws Exception {
        // b is in both objects, and the second object's value, 2, wins.
        JSONObject merged = DataUtil.merge(new JSONObject("{\"a\":1,\"b\":1}"), new JSONObject("{\"b\":2,\"c\":3}"));
        // The string comparison depends on member order, which Android's JSONObject keeps as
        // inserted.
        assertEquals("{\"a\":1,\"b\":2,\"c\":3}", merged.toString());

        // json2ByteArr gives the gzip of the JSON text in UTF-8.
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(DataUtil.json2ByteArr(merged)));
        assertEquals(merged.toString(), new String(gzip.readAllBytes(), "UTF-8"));

        // The number 1 becomes the string 1, and the repeated x appears once.
        assertEquals(new HashSet<>(Arrays.asList("x", "1")), DataUtil.jsonArrayToSet(new JSONArray("[\"x\",1,\"x\"]")));
        // Only a string with a scheme counts as a URL; null gives false instead of throwing.
        assertTrue(DataUtil.isUrl("https://example.com/a.png"));
        assertFalse(DataUtil.isUrl("a.png"));
        assertFalse(DataUtil.isUrl(null));
    }

    @Test
    public void crypto() throws Exception {
        byte[] data = "secret".getBytes();
        byte[] encrypted = Crypto.encrypt(data, "key");

        assertArrayEquals(data, Crypto.decrypt(encrypted, "key"));
        assertArrayEquals(data, Crypto.decrypt(Crypto.encrypt(data, ""), ""));
        assertNotEquals("a random IV each time", Arrays.toString(encrypted),
                Arrays.toString(Crypto.encrypt(data, "key")));
        // A wrong key gives null, not an exception.
        assertNull(Crypto.decrypt(encrypted, "other"));
        // Input too short to be an encrypted value also gives null.
        assertNull(Crypto.decrypt(new byte[]{1, 2}, "key"));
    }
}
