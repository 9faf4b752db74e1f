/*
 * Stand-in for Google's Firebase (com.google.firebase), which no registry here serves: a plain stand-in of that
 * Google service that keeps the default app and its options, so that the library's code runs.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static FirebaseApp initializeApp(Context context) {
        return initializeApp(context, new FirebaseOptions.Builder().build());
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        // Replaces any default app, unlike Firebase, which throws IllegalStateException when the
        // default app already exists.
        defaultApp = new FirebaseApp(options);
        return defaultApp;
    }

    public static FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        return defaultApp;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
