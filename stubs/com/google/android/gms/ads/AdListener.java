package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's ad listener: AdView calls onAdLoaded when its load is answered.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
