/*
 * Shows a screen with a transparent theme and starts loading one full-screen interstitial ad as
 * soon as it is created. The loaded ad is kept in mInterstitialAd, and displayInterstitial shows
 * it later. The ad unit id comes from Helper, so helper has to exist before the ad request is
 * built.
 */
package com.elvivik.musicvk;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;

public class MainActivity5 extends AppCompatActivity {

    Helper helper;
    InterstitialAd mInterstitialAd;
    DbHandler2 db;
    final static  ArrayList<SubjectData> arrayList = new ArrayList<SubjectData>();

    static ListView listView;
    static  CustomAdapter customAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate but before setContentView, so the layout is inflated with
        // the transparent theme.
        setTheme(R.style.AppThemeTransparent);
        setContentView(R.layout.activity_main5);
        // Must come before requestNewInterstitial, which reads the full-screen ad unit id from it.
        helper = new Helper(this, this);
        requestNewInterstitial();
    }

    /**
     * Loads asynchronously. mInterstitialAd is filled only when onAdLoaded fires and is reset to
     * null when loading fails, so until then displayInterstitial has nothing to show.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(getApplicationContext(), helper.getFullScreenID(), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Does nothing while no ad has loaded yet or when the load failed.
     */
    public void displayInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(MainActivity5.this);
        }
    }
}
