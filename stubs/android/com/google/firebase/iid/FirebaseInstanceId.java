// Stand-in for Firebase's FirebaseInstanceId, which needs the Google Play services app on the
// device; the host here has none. It keeps a generated token until deleteInstanceId.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(new InstanceIdResult(getToken()));
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
