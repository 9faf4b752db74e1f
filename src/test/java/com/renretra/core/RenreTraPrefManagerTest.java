/*
 * Tests RenreTraPrefManager against the default SharedPreferences: the restriction period,
 * once-a-day referrer tracking, location, storing config values by JSON type, and matching the
 * incentive user list. Several settings share the blank key, so a value of one type written by one
 * setting makes another setting's read throw ClassCastException. The assertions pin that down as
 * it stands.
 */
package com.renretra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renretra.TestSupport;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored settings; their key names are hidden strings, blank here, so most share one key. */
@RunWith(RobolectricTestRunner.class)
public class RenreTraPrefManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void restrictionPeriod() {
        RenreTraPrefManager prefManager = RenreTraPrefManager.with(context);
        // A fresh store has no restriction.
        assertFalse(prefManager.isRestricted());

        prefManager.setRestrictedInt(-1);
        // A negative period leaves the store untouched.
        assertTrue("a negative period is ignored", store.getAll().isEmpty());

        prefManager.setRestrictedInt(3);
        assertThrows("the end date can't be read back from the blank key", ClassCastException.class,
                prefManager::isRestricted);
    }

    @Test
    public void referrerIsTrackedOnceADay() {
        RenreTraPrefManager prefManager = RenreTraPrefManager.with(context);
        // With no last tracking time stored, tracking is allowed.
        assertTrue(prefManager.isAvaiTrackRR());

        prefManager.setRRLastTT(System.currentTimeMillis());
        assertThrows(ClassCastException.class, prefManager::isAvaiTrackRR);
    }

    @Test
    public void location() {
        RenreTraPrefManager prefManager = RenreTraPrefManager.with(context);
        // With no stored location, the default locale's country is used, upper-cased.
        assertEquals(Locale.getDefault().getCountry().toUpperCase(), prefManager.getLocation());

        prefManager.setLocation("de");
        // After a location is written, reading it back throws.
        assertThrows(ClassCastException.class, prefManager::getLocation);
    }

    @Test
    public void configValuesAreStoredByType() throws Exception {
        RenreTraPrefManager prefManager = RenreTraPrefManager.with(context);
        // A null config is ignored, so its group stays empty, as the last assertion shows.
        prefManager.processConfig(null, "ignored");
        // Each JSON type is stored with its own setter. 9999999999 exceeds the int maximum of
        // 2147483647, so it is stored as a long, and the array becomes a string set.
        prefManager.processConfig(new JSONObject("{\"n\":1,\"s\":\"v\",\"b\":true,\"l\":9999999999,\"a\":[\"x\"]}"), "c");

        SharedPreferences config = prefManager.getGPref("c");
        assertEquals(1, config.getInt("n", 0));
        assertEquals("v", config.getString("s", ""));
        assertTrue(config.getBoolean("b", false));
        assertEquals(9999999999L, config.getLong("l", 0));
        assertTrue(config.getStringSet("a", null).contains("x"));
        assertTrue(prefManager.getGPref("ignored").getAll().isEmpty());
    }

    @Test
    public void incentUserIsOneOfTheStoredIds() throws Exception {
        // the user's id sits under the blank key, written before the manager listens to the store
        store.edit().putString("", "u7").commit();
        RenreTraPrefManager prefManager = RenreTraPrefManager.with(context);
        assertTrue("with no stored ids every id starts with the blank prefix", prefManager.isIncentUser());

        // The stored list is split on commas with spaces trimmed, so "u1, u7" contains u7.
        prefManager.processConfig(new JSONObject("{\"\":\"u1, u7\"}"), "");
        assertTrue(prefManager.isIncentUser());
        prefManager.processConfig(new JSONObject("{\"\":\"u1,u2\"}"), "");
        // u7 is not in "u1,u2", so the user is no longer counted.
        assertFalse(prefManager.isIncentUser());
    }
}
