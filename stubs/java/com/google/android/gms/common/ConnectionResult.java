/*
 * Stand-in for Google Play services' ConnectionResult (the real library binds to the Play services
 * app, which these machines lack). Only the SUCCESS code is used.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
