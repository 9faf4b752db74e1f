/*
 * Tests RenreTraOptions.Builder and the static property store. Each builder setting shows up on
 * the built options. An empty or null dev key is refused. Firebase options are accepted only after
 * attachFirebaseApp, and attaching starts the default FirebaseApp with those options or with none.
 * The property store ignores null values and empty names. The reset before each test matters
 * because the FirebaseApp and the property map are process-wide.
 */
package com.renretra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.renretra.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenreTraOptionsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void builderCarriesEveryOption() {
        RenreTraOptions options = new RenreTraOptions.Builder(context)
                .withDevKey("dev-key")
                .enableLogging()
                .enablePolicyData()
                .withPolicyEncryptor(EncryptorType.AES)
                .build();

        assertEquals("dev-key", options.getDevKey());
        assertTrue(options.isEnableLogging());
        assertTrue(options.isPolicyDataEnabled());
        assertEquals(EncryptorType.AES, options.getPolicyEncryptor());
        // Attaching Firebase is off unless asked for, and no Firebase options are then kept.
        assertFalse(options.isAttachFirebaseApp());
        assertNull(options.getFirebaseOptions());
    }

    @Test
    public void emptyDevKeyIsRefused() {
        RenreTraOptions.Builder builder = new RenreTraOptions.Builder(context);
        // Both empty and null keys throw NullPointerException, not IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> builder.withDevKey(""));
        assertThrows(NullPointerException.class, () -> builder.withDevKey(null));
    }

    @Test
    public void firebaseOptionsOnlyAfterAttach() {
        FirebaseOptions firebaseOptions = new FirebaseOptions.Builder().setGcmSenderId("sender").build();
        // Giving Firebase options before attachFirebaseApp throws.
        assertThrows(RuntimeException.class,
                () -> new RenreTraOptions.Builder(context).withFirebaseOptions(firebaseOptions));

        RenreTraOptions options = new RenreTraOptions.Builder(context)
                .attachFirebaseApp()
                .withFirebaseOptions(firebaseOptions)
                .build();

        assertTrue(options.isAttachFirebaseApp());
        // The options given become those of the default FirebaseApp.
        assertSame(firebaseOptions, FirebaseApp.getInstance().getOptions());
    }

    @Test
    public void attachWithoutOptionsStartsTheDefaultApp() {
        new RenreTraOptions.Builder(context).attachFirebaseApp().build();

        // Without options, the default app starts from the test resources, which hold no sender
        // id.
        assertNull(FirebaseApp.getInstance().getOptions().getGcmSenderId());
    }

    @Test
    public void deviceIdNeedsItsPermission() {
        // the permission's name is a hidden string, blank here, which the app never holds
        RenreTraOptions options = new RenreTraOptions.Builder(context).enableRetrieveDeviceId().build();

        // The request is dropped at build time rather than refused.
        assertFalse(options.isRetrieveDeviceIdEnabled());
    }

    @Test
    public void propertyStore() {
        RenreTraOptions.setProperty("verbose", true);
        // A null value and an empty name are both ignored, so nothing is stored under either.
        RenreTraOptions.setProperty("ignored", null);
        RenreTraOptions.setProperty("", "ignored");

        assertEquals(true, RenreTraOptions.getProperty("verbose"));
        assertEquals("fallback", RenreTraOptions.getProperty("ignored", "fallback"));
        // Without a fallback, a missing property throws instead of returning null.
        assertThrows(NullPointerException.class, () -> RenreTraOptions.getProperty("ignored"));
        // An empty name throws even when a fallback is given.
        assertThrows(NullPointerException.class, () -> RenreTraOptions.getProperty("", "fallback"));
    }
}
