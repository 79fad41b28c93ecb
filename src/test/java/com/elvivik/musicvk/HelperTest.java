/*
 * Exercises Helper through MainActivity5. It covers ad ids fetched from VkApiServer and stored as
 * settings, the native ad template, MainActivity5's interstitial, and the typed setting and
 * preference accessors. Each case signs in, launches MainActivity5 and takes that activity's
 * helper field.
 */
package com.elvivik.musicvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.VkApiServer;

/** MainActivity5's interstitial, and ads and settings through its Helper. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    /**
     * Every ad id getter returns this value while no id has been stored.
     */
    private static final String PLACEHOLDER = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private MainActivity5 activity;
    private Helper helper;

    @Before
    public void launch() throws Exception {
        Host.signIn();
        activity = Host.launch(MainActivity5.class);
        helper = activity.helper;
    }

    @Test
    public void setAdIdsStoresTheFiveIdsThatTheGettersThenPrefer() throws Exception {
        assertEquals(PLACEHOLDER, helper.getNativeID());
        // setAdIDs answers off the main thread, so the app id is polled until the served value
        // appears.
        helper.setAdIDs();
        assertTrue(Host.waitFor(() -> helper.getAppID().equals("ca-app-pub-3940256099942544~3347511713")));
        // A second Helper built afterwards reads the same four ids, which shows they are kept in
        // settings and not only in the first instance.
        Helper another = new Helper(activity, activity);
        assertEquals("ca-app-pub-3940256099942544/1033173712", another.getFullScreenID());
        assertEquals("ca-app-pub-3940256099942544/6300978111", another.getBannerID());
        assertEquals("ca-app-pub-3940256099942544/3419835294", another.getAppOpenID());
        assertEquals("ca-app-pub-3940256099942544/2247696110", another.getNativeID());
    }

    @Test
    public void anAnswerThatLacksAKeyKeepsOnlyTheIdsReadBeforeIt() throws Exception {
        // The answer holds only two keys. AD_APPOPEN is among them yet stays the placeholder,
        // because the ids are read in order and reading stops at the first absent key.
        VkApiServer.adSettings = "{\"AD_FULLSCREEN\":\"ca-app-pub-1/2\",\"AD_APPOPEN\":\"ca-app-pub-1/3\"}"
                .getBytes(StandardCharsets.UTF_8);
        try {
            helper.setAdIDs();
            assertTrue(Host.waitFor(() -> helper.getFullScreenID().equals("ca-app-pub-1/2")));
            // The extra idle lets any later write run before the placeholder is checked.
            Host.idle();
            assertEquals(PLACEHOLDER, helper.getAppOpenID());
        } finally {
            VkApiServer.stop();
            VkApiServer.start();
        }
    }

    @Test
    public void loadNativeAdShowsTheTemplateOnceAnAdLoads() {
        View template = activity.findViewById(R.id.my_template);
        helper.loadNativeAd();
        // Without a stored native id no ad loads and the template stays GONE; once AD_NATIVE is
        // set, the next load makes it VISIBLE.
        Host.idle();
        assertEquals(View.GONE, template.getVisibility());
        helper.setSetting("AD_NATIVE", "ca-app-pub-3940256099942544/2247696110");
        helper.loadNativeAd();
        Host.idle();
        assertEquals(View.VISIBLE, template.getVisibility());
    }

    @Test
    public void mainActivity5ShowsItsInterstitialOnlyWhenOneLoaded() {
        activity.displayInterstitial();
        assertNull(ShadowDialog.getLatestDialog());
        helper.setSetting("AD_FULLSCREEN", "ca-app-pub-3940256099942544/1033173712");
        // A new MainActivity5 is launched after the id is stored, since the first one, started
        // without an id, showed no dialog.
        MainActivity5 withId = Host.launch(MainActivity5.class);
        withId.displayInterstitial();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsAreKeptAndClearedAndAValueOfAnotherTypeGivesTheDefault() {
        helper.setSetting("flag", true);
        helper.setSetting("number", 7);
        helper.setSetting("text", "kept");
        // Each getter's result type follows its default, so the stored boolean, int and String
        // come back unchanged.
        assertTrue(helper.getSetting("flag", false));
        assertEquals(7, helper.getSetting("number", 0));
        assertEquals("kept", helper.getSetting("text", ""));
        helper.clearSettings();
        // After clearSettings every key reads as the default passed in.
        assertFalse(helper.getSetting("flag", false));
        assertEquals("gone", helper.getSetting("text", "gone"));

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("shared", "text").commit();
        // The default preferences hold a String under "shared", so asking with an int default
        // returns 5 rather than the text.
        assertEquals(5, helper.getSharedPreference("shared", 5));
        assertEquals("text", helper.getSharedPreference("shared", "default"));
        // Host.signIn wrote the token into this "mysettings" file.
        assertEquals("stand-in-token", helper.getCustomSharedPreference("mysettings").getString("Token", null));
        helper.msg("hello");
        Host.idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
