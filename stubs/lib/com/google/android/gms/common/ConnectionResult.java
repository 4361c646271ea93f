// Stand-in for Play services' ConnectionResult (no Play services here).
package com.google.android.gms.common;

public class ConnectionResult {
}
