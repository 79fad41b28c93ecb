/*
 * Runs the three list screens of MainActivity against VkApiServer. It covers what My music,
 * Recommendations and Playlists first show, paging on scroll, searches that replace a list, and
 * late answers. When an answer errors, the server is down or the screen changes before the answer
 * arrives, the progress bar must be hidden and the list left empty or showing only the newest
 * result. Signing out removes the token under "mysettings", which turns the app's requests into
 * error answers.
 */
package com.elvivik.musicvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.VkApiServer;

/** The lists, through MainActivity, against the VK API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        Host.signIn();
        activity = Host.launch(MainActivity.class);
    }

    @Test
    public void myMusicListsTitleAndArtistWithThumbnailAndDropsTracksWithoutUrl() throws Exception {
        ListView list = Host.shownList(activity);
        // Each title is the track title and its artist joined by a space.
        assertEquals(Arrays.asList("Burning City The Wanderers", "Golden Heart Ivan Grey", "Wild Train Sun Harbor"),
                Host.titles(list).subList(0, 3));
        // The first page has 100 tracks, two of them without a url.
        assertEquals(98, list.getAdapter().getCount());
        assertFalse(MainFragment.arrayList.stream().anyMatch(row -> row.SubjectName.equals("Silent Island The Wanderers")));
        // Its album thumb has no photo_300: the track is listed with the layout's picture.
        assertTrue(MainFragment.arrayList.stream().anyMatch(row -> row.SubjectName.equals("Falling Sky Sun Harbor") && row.Image.isEmpty()));
        ImageView thumbnail = list.getChildAt(0).findViewById(R.id.list_image);
        // The picture is fetched off the main thread, so the row's drawable is polled until it
        // holds a bitmap 30 pixels wide.
        assertTrue(Host.waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 30));
    }

    @Test
    public void scrollingToTheEndAppendsPagesUntilTheCount() throws Exception {
        ListView list = Host.shownList(activity);
        int[] sizes = new int[3];
        // Worked numbers: 98 rows at first, then 98 + 98 = 196 from offset 100, then 196 + 30 =
        // 226 from the 31 tracks at offset 200. The third round gets nothing, so its waitFor times
        // out and records 226 again.
        for (int page = 0; page < 3; page++) {
            int before = list.getAdapter().getCount();
            // Selecting the last row is what asks for the next page.
            list.setSelection(before - 1);
            Host.waitFor(() -> list.getAdapter().getCount() > before);
            sizes[page] = list.getAdapter().getCount();
        }
        // 231 tracks, five of them without a url: pages at offsets 100 and 200, none at 300.
        assertEquals(Arrays.asList(196, 226, 226), Arrays.asList(sizes[0], sizes[1], sizes[2]));
        // Appending keeps the first row in place instead of reloading the list from the top.
        assertEquals("Burning City The Wanderers", MainFragment.arrayList.get(0).SubjectName);
    }

    @Test
    public void recommendationsListOnOpeningAndASearchReplacesThem() throws Exception {
        activity.findViewById(R.id.recommendations).performClick();
        ListView list = Host.shownList(activity);
        assertEquals(Arrays.asList("Burning City The Wanderers", "Golden Heart The Wanderers"), Host.titles(list).subList(0, 2));
        assertEquals(57, list.getAdapter().getCount());

        Host.search(activity, "blue river");
        assertTrue(Host.waitFor(() -> MainFragment2.arrayList.size() == 2));
        assertEquals(Arrays.asList("Blue River Polar Lights", "Blue River Vera Moss"), Host.titles(Host.shownList(activity)));
    }

    @Test
    public void playlistsOfTheOwnerListOnOpeningAndASearchReplacesThem() throws Exception {
        activity.findViewById(R.id.playlists).performClick();
        ListView list = Host.shownList(activity);
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Road Trip Radio Record", Host.titles(list).get(0));

        Host.search(activity, "road songs");
        assertTrue(Host.waitFor(() -> MainFragment5.arrayList.size() == 1));
        assertEquals(Arrays.asList("Road Songs Other Owner"), Host.titles(Host.shownList(activity)));
    }

    @Test
    public void aFailedPageHidesItsProgressBarAndTheNextScrollAsksForItAgain() throws Exception {
        ListView list = Host.shownList(activity);
        signOut();
        // Row 97 is the last of 98 rows, so this selection asks for the page at offset 100, which
        // fails without a token.
        list.setSelection(97);
        Host.idle();
        assertTrue(Host.waitFor(() -> activity.findViewById(R.id.progressBar2).getVisibility() == View.GONE));
        Host.signIn();
        list.setSelection(97);
        // Once signed in again, the same selection asks for that page once more, and the list
        // grows to exactly 196 with no rows lost or doubled.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() > 98));
        assertEquals(196, list.getAdapter().getCount());
    }

    @Test
    public void anErrorAnswerOrTheServerDownHidesTheProgressBarAndShowsAnEmptyList() throws Exception {
        signOut();
        // The first pass checks an error answer from a signed-out request; the second checks no
        // answer at all with the server stopped.
        for (boolean serverDown : new boolean[]{false, true}) {
            if (serverDown) {
                VkApiServer.stop();
            }
            try {
                for (int screen : new int[]{R.id.myMusic, R.id.recommendations, R.id.playlists}) {
                    activity.findViewById(screen).performClick();
                    Host.idle();
                    assertShowsAnEmptyList();
                    // Only Recommendations and Playlists are searched here, each after its opening
                    // list has failed.
                    if (screen != R.id.myMusic) {
                        Host.search(activity, "road");
                        assertShowsAnEmptyList();
                    }
                }
            } finally {
                VkApiServer.start();
            }
        }
    }

    @Test
    public void aSearchOrAnotherScreenBeforeTheAnswerShowsOnlyTheNewList() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        // Uncaught exceptions on any thread, including the app's workers, are collected so that a
        // late answer that crashes fails the final check.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            activity.findViewById(R.id.recommendations).performClick();
            ListView list = Host.shownList(activity);
            // A 300 ms delay on every answer lets the scroll and the screen changes happen while
            // requests are still out.
            VkApiServer.delayMillis = 300;
            Host.search(activity, "blue river");
            // The scroll happens while the search is pending, yet the list must end as just the
            // search's two rows.
            list.scrollListBy(300);
            Host.idle();
            assertTrue(Host.waitFor(() -> MainFragment2.arrayList.size() == 2));

            // Recommendations is reopened and left at once, so its opening answer arrives after
            // its fragment has been replaced.
            activity.findViewById(R.id.recommendations).performClick();
            Host.idle();
            activity.findViewById(R.id.playlists).performClick();
            Host.idle();
            Host.search(activity, "road songs");
            assertTrue(Host.waitFor(() -> MainFragment5.arrayList.size() == 1));
            assertEquals(Arrays.asList("Road Songs Other Owner"), Host.titles(Host.shownList(activity)));
        } finally {
            VkApiServer.delayMillis = 0;
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        // An empty list means no thread threw.
        assertEquals(new ArrayList<>(), crashes);
    }

    private void signOut() {
        activity.getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit().remove("Token").commit();
    }

    private void assertShowsAnEmptyList() throws InterruptedException {
        // A hidden progress bar marks the answer as handled; only then must the adapter hold zero
        // rows.
        assertTrue(Host.waitFor(() -> activity.findViewById(R.id.progressBar4).getVisibility() == View.GONE));
        ListView list = activity.findViewById(R.id.listvieww);
        assertEquals(0, list.getAdapter().getCount());
    }
}
