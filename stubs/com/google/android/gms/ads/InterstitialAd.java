package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the mobile ads service's interstitial (an ad service is not rebuilt): no ad ever loads.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void setAdListener(AdListener listener) {
    }

    public void show() {
    }
}
