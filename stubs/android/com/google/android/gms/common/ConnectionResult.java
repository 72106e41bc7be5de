// Stand-in for Google Play services' ConnectionResult, which needs the Google Play services app on
// the device; the host here has none.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
