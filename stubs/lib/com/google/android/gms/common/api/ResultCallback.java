// Stand-in for Play services' ResultCallback (no Play services here).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
