/*
 * Gathers AdMob support for the app's screens: it sets up the Mobile Ads SDK, fetches ad unit IDs
 * from a remote JSON, caches them in a private preferences file, and loads native and interstitial
 * ads with them. The constructor initializes the SDK and registers a test device. setAdIDs
 * requests AD_SETTINGS_URL, stores each returned ID in a field and in the settings file, then
 * writes the app ID into the application's meta-data. The ID getters read the stored value and
 * fall back to the field, and the ad loaders use those getters. The class also offers typed read
 * and write helpers for its own settings file and for the default preferences.
 */
package com.elvivik.musicvk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
    private final String TAG = "Helper";
    /**
     * Holds the latest loaded interstitial; it is null before any load and after a failed one.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Field defaults for the five IDs. setAdIDs replaces them in this instance, and the getters
     * prefer any value already stored in the settings file.
     */
    private String appID = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
    private String appOpenID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private String fullScreenID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private String bannerID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private String nativeID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    Context context;
    Activity activity;

    private SharedPreferences mPreferences;
    /**
     * Name of the private store used by setSetting, getSetting and clearSettings; it is separate
     * from the default preferences that getSharedPreference reads.
     */
    private String sharedPrefFile = "com.elvivik.musicvk.settings";

    public Helper(Context cxt, Activity act) {
        context = cxt;
        activity = act;
        // The completion listener does nothing. The constructor needs an Activity because the test
        // device id comes from its resources.
        MobileAds.initialize(context, initializationStatus -> {
        });

        // Requests from the device named by the testID resource receive test ads.
        List<String> testDeviceIds = Collections.singletonList(activity.getResources().getString(R.string.testID));
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
    }

    /**
     * Reopened on every call, so each setter and getter works on the same named store without any
     * separate setup step.
     */
    private void setSharedPref() {
        mPreferences = context.getSharedPreferences(sharedPrefFile, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getPrefEditor() {
        setSharedPref();
        return mPreferences.edit();
    }

    public void setSetting(String key, boolean value) {
        SharedPreferences.Editor preferencesEditor = getPrefEditor();
        preferencesEditor.putBoolean(key, value);
        // apply() writes to disk in the background; a getSetting right after it already sees the
        // new value.
        preferencesEditor.apply();
    }

    public void setSetting(String key, int value) {
        SharedPreferences.Editor preferencesEditor = getPrefEditor();
        preferencesEditor.putInt(key, value);
        preferencesEditor.apply();
    }

    public void setSetting(String key, String value) {
        SharedPreferences.Editor preferencesEditor = getPrefEditor();
        preferencesEditor.putString(key, value);
        preferencesEditor.apply();
    }

    public boolean getSetting(String key, boolean defValue) {
        setSharedPref();
        return mPreferences.getBoolean(key, defValue);
    }

    public int getSetting(String key, int defValue) {
        setSharedPref();
        return mPreferences.getInt(key, defValue);
    }

    public String getSetting(String key, String defValue) {
        setSharedPref();
        return mPreferences.getString(key, defValue);
    }

    public boolean getSharedPreference(String key, boolean defValue) {
        // Unlike the int and String overloads, this one lets an exception such as a type mismatch
        // reach the caller.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        return sharedPref.getBoolean(key, defValue);
    }

    public int getSharedPreference(String key, int defValue) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
            // A key stored with another type makes getInt throw ClassCastException, so defValue is
            // returned instead; the String overload below does the same.
            return sharedPref.getInt(key, defValue);
        } catch (Exception e) {
            return defValue;
        }
    }

    public String getSharedPreference(String key, String defValue) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
            return sharedPref.getString(key, defValue);
        } catch (Exception e) {
            return defValue;
        }
    }

    public SharedPreferences getCustomSharedPreference(String pref) {
        try {
            // Returns null on failure, so callers must check the result before using it.
            return activity.getSharedPreferences(pref, Context.MODE_PRIVATE);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Clears only the settings file, which includes the cached ad IDs, so the getters then fall
     * back to the field values.
     */
    public void clearSettings() {
        setSharedPref();
        SharedPreferences.Editor preferencesEditor = mPreferences.edit();
        preferencesEditor.clear();
        preferencesEditor.apply();
    }

    /**
     * Sends a GET with no body on a new request queue. onGetAdId runs only on success; a failure
     * is ignored, so the callback never runs and the IDs stay as they were.
     */
    private void getAdID(final onGetAdId onGetAdId) {
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, BuildConfig.AD_SETTINGS_URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onGetAdId.getId(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        Volley.newRequestQueue(context).add(jsonObjectRequest);
    }

    public void setAdIDs() {
        // Each ID is read and then stored before the next one is read, so a missing key stops the
        // chain partway. For example, without AD_NATIVE the fullscreen, banner and app-open IDs
        // are saved, while the native and app IDs are not and initAppId is skipped.
        getAdID(response -> {
            try {
                fullScreenID = response.getString("AD_FULLSCREEN");
                Log.e(TAG, fullScreenID);
                setSetting("AD_FULLSCREEN", fullScreenID);

                bannerID = response.getString("AD_BANNER");
                setSetting("AD_BANNER", bannerID);

                appOpenID = response.getString("AD_APPOPEN");
                setSetting("AD_APPOPEN", appOpenID);

                nativeID = response.getString("AD_NATIVE");
                setSetting("AD_NATIVE", nativeID);

                appID = response.getString("APP_ID");
                setSetting("APP_ID", appID);

                // Runs only after all five IDs are stored, so getAppID returns the fetched value.
                initAppId();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Puts the current app ID into the meta-data bundle that getApplicationInfo returned and logs
     * the entry before and after the change.
     */
    private void initAppId() {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = info.metaData;
            Log.d("Helper", "Name Found: " + aBundle.getString("com.google.android.gms.ads.APPLICATION_ID"));
            info.metaData.putString("com.google.android.gms.ads.APPLICATION_ID", getAppID());
            Log.d("Helper", "ReNamed Found: " + aBundle.getString("com.google.android.gms.ads.APPLICATION_ID"));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Helper", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("Helper", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
    }

    /**
     * Each getter returns the stored ID when one exists, otherwise the field: either the default
     * or the value setAdIDs fetched for this instance.
     */
    public String getBannerID() {
        return getSetting("AD_BANNER", bannerID);
    }

    public String getAppOpenID() {
        return getSetting("AD_APPOPEN", appOpenID);
    }

    public String getFullScreenID() {
        return getSetting("AD_FULLSCREEN", fullScreenID);
    }

    public String getNativeID() {
        return getSetting("AD_NATIVE", nativeID);
    }

    public String getAppID() {
        return getSetting("APP_ID", appID);
    }

    public void msg(final CharSequence c) {
        // Posting to the UI thread lets callers on background threads show the toast.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, c, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void loadNativeAd() {
        final AdLoader adLoader = new AdLoader.Builder(context, getNativeID())
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd NativeAd) {
                        NativeTemplateStyle styles = new
                                NativeTemplateStyle.Builder().build();
                        // The template view is looked up in the activity when the ad arrives, then
                        // made visible, given the default style and filled with the ad.
                        TemplateView template = activity.findViewById(R.id.my_template);
                        template.setVisibility(View.VISIBLE);
                        template.setStyles(styles);
                        template.setNativeAd(NativeAd);
                    }
                }).withAdListener(new AdListener() {

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {

                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    public void loadFullscreenAd() {
        // Sets the same test device configuration as the constructor again before each load.
        List<String> testDeviceIds = Collections.singletonList(activity.getResources().getString(R.string.testID));
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loads with the application context; the result arrives later in one of the two callbacks
        // below.
        InterstitialAd.load(activity.getApplicationContext(), getFullScreenID(), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                Log.i("Helper", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i("Helper", loadAdError.getMessage());
                mInterstitialAd = null;
            }
        });
    }

    /**
     * Callback through which getAdID hands the parsed JSON response to setAdIDs.
     */
    private interface onGetAdId {
        void getId(JSONObject response);
    }
}
