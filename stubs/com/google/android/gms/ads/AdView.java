package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for AdMob's banner view: it fetches nothing and shows a plain grey box with the word
 * "Ad". Like a real load, loadAd answers later on the main thread, calling the listener's
 * onAdLoaded; destroy drops an answer still pending.
 */
public class AdView extends TextView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private final Runnable loaded = new Runnable() {
        @Override
        public void run() {
            if (adListener != null) adListener.onAdLoaded();
        }
    };

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    /**
     * Ignores the request and checks no ad size or unit ID, unlike AdMob, whose loadAd throws when
     * they are unset. It never reports a failed load.
     */
    public void loadAd(AdRequest adRequest) {
        handler.post(loaded);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void destroy() {
        handler.removeCallbacks(loaded);
        adListener = null;
    }
}
