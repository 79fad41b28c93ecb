/*
 * Checks that MainActivity opens on a MainFragment, that notification channel "777" exists, and
 * that each button puts its own fragment into the container. The main thread is idled after each
 * click to run the committed transaction, and the last click returns to My music.
 */
package com.elvivik.musicvk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnMyMusicAndEachButtonBringsUpItsScreen() throws Exception {
        Host.signIn();
        MainActivity activity = Host.launch(MainActivity.class);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("777"));

        activity.findViewById(R.id.recommendations).performClick();
        // commit does not run the transaction at once, so idling is needed before the container is
        // checked.
        Host.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment2);
        activity.findViewById(R.id.playlists).performClick();
        Host.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment5);
        activity.findViewById(R.id.myMusic).performClick();
        Host.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
    }
}
