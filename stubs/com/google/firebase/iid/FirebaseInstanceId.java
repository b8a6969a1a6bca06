// Stand-in for Firebase Instance ID: the real one needs Google Play services and Google's servers.
// The id is made once and stays the same for the process; the token stays until the push host
// renews it.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String id = UUID.randomUUID().toString();
    private String token = id + ":" + UUID.randomUUID();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getId() {
        return id;
    }

    /** The host's renewal: a new token, which getToken then gives and the host passes to onNewToken. */
    public synchronized String renewToken() {
        token = id + ":" + UUID.randomUUID();
        return token;
    }

    public synchronized String getToken() {
        return token;
    }

    /** The token for a sender (entity) and scope, e.g. "FCM"; here the one token of the process. */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        return token;
    }
}
