// Stand-in for Firebase's FirebaseInstanceId, which no registry here serves: no device is registered
// with a push service, so there is no token.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        // Always null in this stub, whereas Firebase returns a token once one has been generated.
        return null;
    }
}
