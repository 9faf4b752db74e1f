/*
 * Stand-in for Google's Firebase instance id service, which no registry here serves: a plain stand-in that makes
 * the instance id and its token itself.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String id = UUID.randomUUID().toString();
    private final String token = id + ":" + UUID.randomUUID();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    /**
     * Both arguments are ignored here; the real call fetches a token for them.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        return token;
    }
}
