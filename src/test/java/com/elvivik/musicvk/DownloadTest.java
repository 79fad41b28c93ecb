/*
 * Drives the download button of list rows through MainActivity against VkApiServer. It checks the
 * file written into the public Music folder, the row DbHandler saves and which of button6, button7
 * and progressBar end up visible. Each case signs in afresh with storage permission granted. The
 * cases cover a normal download, a title that would leave the folder, a server that stops
 * answering, and tracks already on disk.
 */
package com.elvivik.musicvk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.VkApiServer;

/** A row's button6 downloads its track into the public Music folder. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private Application app;
    private File music;

    @Before
    public void signIn() throws Exception {
        app = Host.signIn();
        // With write permission granted up front, a click goes straight to the download instead of
        // a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    }

    @Test
    public void button6SavesTheServedBytesRecordsTheTrackAndShowsButton7() throws Exception {
        View row = Host.shownList(Host.launch(MainActivity.class)).getChildAt(1);
        row.findViewById(R.id.button6).performClick();
        // The download runs off the main thread, so the row is polled for up to ten seconds until
        // button7 shows the download is over.
        assertTrue(Host.waitFor(() -> row.findViewById(R.id.button7).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, row.findViewById(R.id.progressBar).getVisibility());

        // Index 1 of MainFragment's static list matches child 1, because the list is still
        // scrolled to its top.
        SubjectData track = MainFragment.arrayList.get(1);
        // The track's url is fetched a second time, and its bytes must equal the file named from
        // the title plus ".mp3".
        try (InputStream served = new URL(track.Link).openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(new File(music, track.SubjectName + ".mp3").toPath()));
        }
        // Index 0 is the first saved row, and here the only one, since this case downloads a
        // single track.
        JSONObject saved = new JSONArray(new DbHandler(app).GetUsers()).getJSONObject(0);
        assertEquals(track.SubjectName, saved.getString("name"));
        assertEquals(track.Link, saved.getString("location"));
        assertEquals(track.Image, saved.getString("designation"));
    }

    @Test
    public void aNameThatLeavesTheFolderIsRefusedAndTheButtonComesBack() throws Exception {
        MainActivity activity = Host.launch(MainActivity.class);
        activity.findViewById(R.id.recommendations).performClick();
        Host.shownList(activity);
        Host.search(activity, "escape");
        assertTrue(Host.waitFor(() -> MainFragment2.arrayList.size() == 1));
        View row = Host.shownList(activity).getChildAt(0);
        // The title starts with "../", so a file name built from it would resolve outside the
        // Music folder.
        assertEquals("../Escape Path Tricks", ((TextView) row.findViewById(R.id.title)).getText().toString());

        row.findViewById(R.id.button6).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, row.findViewById(R.id.button6).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.progressBar).getVisibility());
        // No file exists at that resolved path, and downloadin is back to true, the value it
        // returns to once a download attempt ends.
        assertFalse(new File(music, "../Escape Path Tricks.mp3").exists());
        assertTrue(CustomAdapter.downloadin);
    }

    @Test
    public void aFailedDownloadSetsDownloadinBackBringsButton6BackAndSavesNothing() throws Exception {
        View row = Host.shownList(Host.launch(MainActivity.class)).getChildAt(2);
        // The server is stopped only after the list has loaded, so only the download request
        // fails.
        VkApiServer.stop();
        try {
            row.findViewById(R.id.button6).performClick();
            // downloadin drops to false as soon as the click starts a download and only rises
            // again once the failure has been handled.
            assertFalse(CustomAdapter.downloadin);
            assertTrue(Host.waitFor(() -> CustomAdapter.downloadin));
        } finally {
            // Restarting in finally keeps the server up for later cases even when an assertion
            // throws.
            VkApiServer.start();
        }
        assertEquals(View.GONE, row.findViewById(R.id.button7).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.button6).getVisibility());
        assertFalse(new File(music, MainFragment.arrayList.get(2).SubjectName + ".mp3").exists());
        assertEquals("[]", new DbHandler(app).GetUsers());
    }

    @Test
    public void aSavedTrackShowsNoButton6AndASearchListsItsFile() throws Exception {
        // Files written before launch mark tracks as saved: one matches a search result later, the
        // other matches My music's first row.
        File saved = new File(music, "Blue River Polar Lights.mp3");
        music.mkdirs();
        Files.write(saved.toPath(), new byte[]{1, 2, 3});
        File first = new File(music, "Burning City The Wanderers.mp3");
        Files.write(first.toPath(), new byte[]{1, 2, 3});
        MainActivity activity = Host.launch(MainActivity.class);
        // Row 0's title has a file on disk and hides button6; row 1 has none and keeps it.
        assertEquals(View.GONE, Host.shownList(activity).getChildAt(0).findViewById(R.id.button6).getVisibility());
        assertEquals(View.VISIBLE, Host.shownList(activity).getChildAt(1).findViewById(R.id.button6).getVisibility());

        activity.findViewById(R.id.recommendations).performClick();
        Host.shownList(activity);
        Host.search(activity, "blue river");
        // The search lists the saved file first by its absolute path, ahead of the server's
        // result, whose link is an http url on 127.0.0.1.
        assertTrue(Host.waitFor(() -> MainFragment2.arrayList.size() == 2));
        assertEquals(saved.getAbsolutePath(), MainFragment2.arrayList.get(0).Link);
        assertTrue(MainFragment2.arrayList.get(1).Link.startsWith("http://127.0.0.1"));
    }
}
