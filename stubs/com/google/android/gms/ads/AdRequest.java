package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's ad request: no ad service is reached here. It carries nothing.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
