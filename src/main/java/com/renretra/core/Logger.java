/*
 * Writes error, info and warning messages to the Android log with an empty tag, but only while
 * RenreTra.IN_TESTING_MODE is set; when it is not, every method here does nothing.
 */
package com.renretra.core;

import android.util.Log;

import com.androidnetworking.error.ANError;

/**
 * Logger
 * Prints log statements to the console
 */
final public class Logger {

    public static void error(final String message) {
        if (RenreTra.IN_TESTING_MODE) {
            Log.e("", message);
        }
    }

    public static void error(final String message, final Throwable tr) {
        if (RenreTra.IN_TESTING_MODE) {
            Log.e("", message, tr);
        }
    }

    public static void info(final String message) {
        if (RenreTra.IN_TESTING_MODE) {
            Log.i("", message);
        }
    }

    /**
     * Joins the code, body and detail of the networking library's error into one block and logs it
     * through info, which checks the testing flag a second time.
     */
    public static void printANError(final ANError error) {
        if (RenreTra.IN_TESTING_MODE) {
            info("==============================\n" +
                    "Error Code: " +
                    error.getErrorCode() +
                    "\n Error Body: " +
                    error.getErrorBody() +
                    "\n Error Details: " +
                    error.getErrorDetail() +
                    "");
        }
    }

    public static void warn(final String message) {
        if (RenreTra.IN_TESTING_MODE) {
            Log.w("", message);
        }
    }
}
