package com.elvivik.musicvk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

/**
 * Bound once by each list's adapter. Its media session turns play and stop into starting and
 * stopping MusicService, which reads the track that CustomAdapter recorded before sending play().
 */
public class PlayerService extends Service {
    private MediaSessionCompat mediaSession;

    @Override
    public void onCreate() {
        super.onCreate();
        mediaSession = new MediaSessionCompat(this, "PlayerService");
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                startService(new Intent(PlayerService.this, MusicService.class));
            }

            @Override
            public void onStop() {
                stopService(new Intent(PlayerService.this, MusicService.class));
            }
        });
        mediaSession.setActive(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new PlayerServiceBinder();
    }

    @Override
    public void onDestroy() {
        mediaSession.release();
        super.onDestroy();
    }

    public class PlayerServiceBinder extends Binder {
        public MediaSessionCompat.Token getMediaSessionToken() {
            return mediaSession.getSessionToken();
        }
    }
}
