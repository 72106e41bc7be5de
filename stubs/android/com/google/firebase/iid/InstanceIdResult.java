// Stand-in for Firebase's InstanceIdResult, which needs the Google Play services app on the
// device; the host here has none.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
