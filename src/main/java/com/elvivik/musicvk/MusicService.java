/*
 * Foreground service that plays tracks from CustomAdapter's static playlist with MediaPlayer and,
 * when a track ends, moves on to the next one, wrapping to the first. The starting track is read
 * when the service object is constructed, so CustomAdapter.musicPlaylist and musicPosition must be
 * set before the service starts. onCreate posts the notification, the first onStartCommand creates
 * and prepares the player, and each completion calls playNext, which replaces the player and the
 * notification. The notification's Stop action targets MusicStopService, and onDestroy stops and
 * releases the current player.
 */
package com.elvivik.musicvk;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import com.pranavpandey.android.dynamic.toasts.DynamicToast;

import java.io.IOException;

public class MusicService extends Service {
    /**
     * Replaced by playNext for every track; onDestroy stops and releases whichever one is current.
     */
    MediaPlayer mediaPlayer;
    Notification.Builder mBuilder = null;
    /**
     * Evaluated when the object is constructed, before onCreate, so later changes to musicPosition
     * do not change it.
     */
    final SubjectData subjectData = CustomAdapter.musicPlaylist.get(CustomAdapter.musicPosition);
    /**
     * Set to 1 when the first start request creates the player.
     */
    int started = 0;


    @Override
    public void onCreate() {

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification opens MainActivity as if from the launcher.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // The Stop action starts MusicStopService.
        PendingIntent stopIntent = PendingIntent.getService(this, 0, new Intent(this, MusicStopService.class), 0);

        Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Oreo on, the notification is posted to channel "777", which must
                    // already exist. The builder is created only from Lollipop on.
                    mBuilder = new Notification.Builder(this, "777")
                            .setSmallIcon(R.drawable.ic_baseline_music_note_24)
                            .setContentTitle(subjectData.SubjectName)
                            .addAction(R.drawable.ic_stop, "Stop", stopIntent)
                            .setContentIntent(pendingIntent)
                            .setColor(0xff123456)
                            .setWhen(0)
                            .setStyle(mediaStyle);
                } else {
                    mBuilder = new Notification.Builder(this)
                            .setSmallIcon(R.drawable.ic_baseline_music_note_24)
                            .setContentTitle(subjectData.SubjectName)
                            .addAction(R.drawable.ic_stop, "Stop", stopIntent)
                            .setContentIntent(pendingIntent)
                            .setColor(0xff123456)
                            .setWhen(0)
                            .setStyle(mediaStyle);
                }
            }
        }
        // Id 777 is also used by playNext, so each track's notification replaces this one.
        startForeground(777, mBuilder.build());

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // startId 1 is the first start request for this instance; only that request creates a
        // player.
        if (startId == 1) {
            started = 1;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mediaPlayer.setDataSource(subjectData.Link);
                // prepareAsync returns at once, and the prepared listener set below starts
                // playback.
                mediaPlayer.prepareAsync(); // might take long! (for buffering, etc)
            } catch (IOException e) {

                // If the data source cannot be set, an error toast is shown and MusicStopService
                // is stopped.
                DynamicToast.makeError(getApplicationContext(), "Ошибка").show();
                stopService(new Intent(MusicService.this, MusicStopService.class));
                e.printStackTrace();
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    try {
                        // The first completion passes the selected index, so playback continues
                        // with the track after it.
                        playNext(CustomAdapter.musicPosition);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        } else {

            // Later start requests create no player; they set the current one to loop.
            mediaPlayer.setLooping(true); // Set looping
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Binding is not supported; the service is controlled only by start and stop intents.
        return null;
    }

    @Override
    public void onDestroy() {

        mediaPlayer.stop();
        mediaPlayer.release();
        stopService(new Intent(MusicService.this, MusicStopService.class));
    }

    /**
     * Plays the track at next + 1, or index 0 when next + 1 equals musicGetcount, and rebuilds the
     * notification for it. With musicGetcount 5: next 4 plays index 0, next 2 plays index 3. Each
     * call releases the finished MediaPlayer and creates a new one.
     */
    public void playNext(final int next) {
        DynamicToast.makeError(this, "No music found, click to search music" + CustomAdapter.musicGetcount).show();
        // The finished player is released before its replacement is created, freeing its
        // resources.
        mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        final int nextIndex = next + 1;
        try {
            // Wrap around to the first track after the last one
            if (nextIndex == CustomAdapter.musicGetcount) {
                SubjectData nextTrack = CustomAdapter.musicPlaylist.get(0);
                mediaPlayer.setDataSource(nextTrack.Link);
                mediaPlayer.prepareAsync(); // might take long! (for buffering, etc)
            } else {
                SubjectData nextTrack = CustomAdapter.musicPlaylist.get(nextIndex);
                mediaPlayer.setDataSource(nextTrack.Link);
                mediaPlayer.prepareAsync(); // might take long! (for buffering, etc)
            }
        } catch (IOException e) {

            DynamicToast.makeError(getApplicationContext(), "Ошибка").show();
            stopService(new Intent(MusicService.this, MusicStopService.class));
            e.printStackTrace();
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    // Passes the index just played, e.g. with musicGetcount 3 and next 2, track 0
                    // plays, then playNext(0) plays track 1.
                    playNext(nextIndex == CustomAdapter.musicGetcount ? 0 : next + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        PendingIntent musicStopIntent = PendingIntent.getService(this, 0, new Intent(this, MusicStopService.class), 0);

        // Uses the same wrapped index as the track, so the title matches what plays.
        SubjectData subjectData = CustomAdapter.musicPlaylist.get(nextIndex == CustomAdapter.musicGetcount ? 0 : nextIndex);
        Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder = new Notification.Builder(this, "777")
                            .setSmallIcon(R.drawable.ic_baseline_music_note_24)
                            .setContentTitle(subjectData.SubjectName)
                            .addAction(R.drawable.ic_stop, "Stop", musicStopIntent)
                            .setContentIntent(pendingIntent)
                            .setColor(0xff123456)
                            .setWhen(0)
                            .setStyle(mediaStyle);
                } else {
                    mBuilder = new Notification.Builder(this)
                            .setSmallIcon(R.drawable.ic_baseline_music_note_24)
                            .setContentTitle(subjectData.SubjectName)
                            .addAction(R.drawable.ic_stop, "Stop", musicStopIntent)
                            .setContentIntent(pendingIntent)
                            .setColor(0xff123456)
                            .setWhen(0)
                            .setStyle(mediaStyle);
                }
            }
        }
        // Reposting with id 777 swaps the notification in place and keeps the service in the
        // foreground.
        startForeground(777, mBuilder.build());
    }

}
