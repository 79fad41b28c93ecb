/*
 * Stand-in (stubs/) for the Google Mobile Ads SDK, which no registry here serves: no network; loads
 * answer on the main thread, with a blank ad for a well-formed ad unit id.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
