package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

/**
 * Stand-in for the ad service's interstitial (the ad service is not rebuilt here). A load
 * finishes later on the main thread, as a real one does: isLoaded then says so and the listener
 * hears onAdLoaded. show shows nothing and logs under the tag "Ads".
 */
public class InterstitialAd {

    private final Handler handler;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    // The stand-in serves every unit alike.
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Never fails and needs no ad unit id, unlike the public class, which throws when loadAd runs
     * before setAdUnitId.
     */
    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("Ads", "InterstitialAd show");
    }
}
