package com.elvivik.musicvk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the Stop action of MusicService's notification: stops MusicService, then itself.
 */
public class MusicStopService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopService(new Intent(this, MusicService.class));
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
