// Stands in for Google's Firebase class com.google.firebase.iid.FirebaseInstanceId (no server, no Play services).
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    /**
     * A random UUID, never null, unlike Firebase's getToken, which gives null until a token has
     * been fetched.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** A locally generated id, the same for the life of the process. */
    public String getToken() {
        return token;
    }
}
