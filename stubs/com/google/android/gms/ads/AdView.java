package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the ad service's banner (the ad service is not rebuilt here). It inflates from a
 * layout like any view, shows nothing, and logs under the tag "Ads" that it was asked to load.
 */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only logs; the public AdView fetches and displays a banner.
     */
    public void loadAd(AdRequest request) {
        Log.i("Ads", "AdView loadAd");
    }
}
