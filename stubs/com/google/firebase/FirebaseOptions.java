/*
 * Stand-in for Google's Firebase (com.google.firebase), which no registry here serves: the options of an app,
 * of which the library reads the sender id.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private final String gcmSenderId;

    private FirebaseOptions(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public static final class Builder {
        private String gcmSenderId;

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public FirebaseOptions build() {
            // Builds without an application id; Firebase's build fails when none is set.
            return new FirebaseOptions(gcmSenderId);
        }
    }
}
