package com.elvivik.musicvk;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: starts the VK API stand-in, signs in, launches
 * MainActivity and prints what My music lists. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.signIn();
        MainActivity activity = Host.launch(MainActivity.class);
        ListView list = Host.shownList(activity);
        System.out.println("My music (" + list.getAdapter().getCount() + " tracks, the first ones on screen):");
        for (String title : Host.titles(list)) {
            System.out.println("  " + title);
        }
    }
}
