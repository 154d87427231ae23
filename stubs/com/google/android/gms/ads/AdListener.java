/*
 * Keeps only onAdLoaded, empty as in the public class; the public AdListener's other callbacks are
 * absent here.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener (the ad service is not rebuilt here). InterstitialAd
 * calls onAdLoaded once its stand-in load has finished.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
