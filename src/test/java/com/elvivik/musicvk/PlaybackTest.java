/*
 * Plays tracks from rows of the Playlists screen. A tap starts MusicService through
 * PlayerService's media session, and the helpers do Android's share: tap builds the service from
 * the recorded start intent, and started and stoppedServices drain Robolectric's service queues.
 * The cases cover two taps in turn, a denied permission, moving to the next track on completion
 * with wrap-around, and stopping by button5 or by the notification's action.
 */
package com.elvivik.musicvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.ListView;

import com.karumi.dexter.DexterActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Play, next track and stop, through rows of the Playlists screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.ShadowTransportControls.class)
public class PlaybackTest {
    private Application app;
    private MainActivity activity;
    private ListView list;
    private List<SubjectData> shown;

    @Before
    public void launch() throws Exception {
        app = Host.signIn();
        // Every data source reports a 1000 ms duration and no preparation delay, so the shadow
        // player can be prepared and started at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity = Host.launch(MainActivity.class);
        activity.findViewById(R.id.playlists).performClick();
        list = Host.shownList(activity);
        // The rows are copied so that a later search replacing MainFragment5.arrayList leaves the
        // expected tracks unchanged.
        shown = new ArrayList<>(MainFragment5.arrayList);
    }

    @Test
    public void tappingARowPlaysItsLinkInTheForegroundAndASecondRowPlaysTheSecond() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // My music's adapter was unbound with its view, and the Playlists rows share one binding.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        MusicService first = tap(0).get();
        assertPlaying(first, 0);

        // Draining the stopped-service queue here leaves only what the second tap causes.
        stoppedServices();
        MusicService second = tap(1).get();
        // The second tap stops the running MusicService before the new one starts.
        assertEquals(List.of(MusicService.class.getName()), stoppedServices());
        assertPlaying(second, 1);
    }

    @Test
    public void deniedPermissionToastsAndNothingPlays() {
        list.getChildAt(0).performClick();
        Host.idle();
        // The permission request goes through Dexter's own activity, built here from the started
        // intent, and answering it with DENIED runs the app's denial path.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        int requestCode = shadowOf(dexter).getLastRequestedPermission().requestCode;
        dexter.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Host.idle();
        // The denial path shows this toast and starts no MusicService.
        assertEquals("Нужен доступ", ShadowToast.getTextOfLatestToast());
        assertNull(started(MusicService.class));
    }

    @Test
    public void aCompletedTrackMovesToTheNextAndTheLastWrapsToTheFirst() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 7 is the last of the 8 playlists; selecting it brings it on screen, and its child
        // index is its position minus the first visible position.
        list.setSelection(7);
        Host.idle();
        MusicService service = tap(7 - list.getFirstVisiblePosition()).get();
        assertPlaying(service, 7);
        MediaPlayer finished = service.mediaPlayer;
        // Completion ends the finished player (state END) and plays the next row; from the last
        // row the next one is row 0.
        shadowOf(service.mediaPlayer).invokeCompletionListener();
        Host.idle();
        assertPlaying(service, 0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(finished).getState());
        // A search replaces the list on screen, not the one the track was tapped in.
        Host.search(activity, "road songs");
        assertTrue(Host.waitFor(() -> MainFragment5.arrayList.size() == 1));
        // The screen now shows one row, yet completion still moves from row 0 to row 1 of the
        // eight rows the track was tapped in.
        shadowOf(service.mediaPlayer).invokeCompletionListener();
        Host.idle();
        assertPlaying(service, 1);
    }

    @Test
    public void button5AndTheNotificationsStopActionStopMusicService() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ServiceController<MusicService> playing = tap(0);
        MediaPlayer player = playing.get().mediaPlayer;
        stoppedServices();
        // button5 asks for MusicService to stop, and destroy is then run by hand, as Android would
        // after stopService, which must end the player.
        list.getChildAt(0).findViewById(R.id.button5).performClick();
        assertEquals(List.of(MusicService.class.getName()), stoppedServices());
        playing.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        MusicService again = tap(1).get();
        stoppedServices();
        // actions[0] is the Stop action; sending its PendingIntent starts MusicStopService, which
        // is created and run here and stops MusicService.
        shadowOf(again).getLastForegroundNotification().actions[0].actionIntent.send();
        Host.idle();
        Intent stop = started(MusicStopService.class);
        Robolectric.buildService(MusicStopService.class, stop).create().startCommand(0, 1);
        assertEquals(MusicService.class.getName(), stoppedServices().get(0));
    }

    /** Taps a shown row, then creates and starts the MusicService that it started, as Android would. */
    private ServiceController<MusicService> tap(int child) {
        list.getChildAt(child).performClick();
        Host.idle();
        // Robolectric only records startService, so the service is built from the recorded intent,
        // and startCommand(0, 1) passes no flags and start id 1.
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class,
                started(MusicService.class)).create().startCommand(0, 1);
        Host.idle();
        return service;
    }

    private void assertPlaying(MusicService service, int row) {
        SubjectData track = shown.get(row);
        // The player's source must be the row's Link and its state STARTED, and the foreground
        // notification's title must be the row's name.
        assertEquals(DataSource.toDataSource(track.Link), shadowOf(service.mediaPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.mediaPlayer).getState());
        assertEquals(track.SubjectName, shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    /** The next service of that class that the app started (adapters also bind PlayerService). */
    private Intent started(Class<?> service) {
        // Intents for other classes are consumed and dropped while searching; null means the queue
        // ran out without a match.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    private List<String> stoppedServices() {
        List<String> stopped = new ArrayList<>();
        // The whole queue is drained, so each call also clears it for the next check.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(intent.getComponent().getClassName());
        }
        return stopped;
    }

    /**
     * Robolectric's media session manager drops transport controls: this passes play() and stop()
     * to the session of the host's PlayerService when the controller's token is its token.
     */
    @Implements(MediaController.TransportControls.class)
    public static class ShadowTransportControls {
        @RealObject
        private MediaController.TransportControls real;

        @Implementation
        protected void play() throws Exception {
            dispatch("dispatchPlay");
        }

        @Implementation
        protected void stop() throws Exception {
            dispatch("dispatchStop");
        }

        private void dispatch(String name) throws Exception {
            // this$0 is the inner class's hidden link to its MediaController, whose token names
            // the session the controls belong to.
            Field outer = MediaController.TransportControls.class.getDeclaredField("this$0");
            outer.setAccessible(true);
            Field compat = PlayerService.class.getDeclaredField("mediaSession");
            compat.setAccessible(true);
            MediaSession session = (MediaSession) ((MediaSessionCompat) compat.get(Host.playerService)).getMediaSession();
            // Commands aimed at any other session's token are ignored.
            if (session.getSessionToken().equals(((MediaController) outer.get(real)).getSessionToken())) {
                // dispatchPlay and dispatchStop are hidden MediaSession methods that take the
                // caller's identity; invoking one runs the session callback as if this package,
                // process and user had sent the command.
                Method method = MediaSession.class.getDeclaredMethod(name, MediaSessionManager.RemoteUserInfo.class);
                method.setAccessible(true);
                method.invoke(session, new MediaSessionManager.RemoteUserInfo(Host.playerService.getPackageName(),
                        Process.myPid(), Process.myUid()));
            }
        }
    }
}
