package com.google.android.gms.ads;

/**
 * Stand-in for the mobile ads service's listener: as no ad loads, it is never called.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
