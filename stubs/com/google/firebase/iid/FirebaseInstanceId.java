// Stand-in for Firebase Instance ID: the real one needs Google Play services and Google's servers.
// The id and the token are made once and stay the same for the process.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String id = UUID.randomUUID().toString();
    private final String token = id + ":" + UUID.randomUUID();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    /** The token for a sender (entity) and scope, e.g. "FCM"; here the one token of the process. */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        return token;
    }
}
