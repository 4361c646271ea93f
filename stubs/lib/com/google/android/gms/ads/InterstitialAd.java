// Stand-in for Google Mobile Ads' InterstitialAd (no ad network here): loadAd makes the ad
// "loaded"; show() shows nothing, unloads it and calls onAdClosed().
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("InterstitialAd", "show " + adUnitId);
        loaded = false;
        if (listener != null) {
            // onAdClosed runs synchronously inside show(); the real ad calls it only after the
            // user has closed the ad.
            listener.onAdClosed();
        }
    }
}
