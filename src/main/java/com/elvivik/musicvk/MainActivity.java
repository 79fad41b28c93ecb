/*
 * Sets up the main screen and, on Android O and later, registers the low-importance notification
 * channel "777". Each of the three buttons swaps the container's fragment for a new My music,
 * Recommendations or Playlists screen.
 */
package com.elvivik.musicvk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * The launcher: three buttons switch the screen between My music, Recommendations and Playlists,
 * and My music shows first.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // MusicService's notifications name this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("777", "Music", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        findViewById(R.id.myMusic).setOnClickListener(v -> show(new MainFragment()));
        findViewById(R.id.recommendations).setOnClickListener(v -> show(new MainFragment2()));
        findViewById(R.id.playlists).setOnClickListener(v -> show(new MainFragment5()));
        // After recreation the fragment manager restores the shown fragment itself, so adding My
        // music here would replace it with a fresh instance.
        if (savedInstanceState == null) {
            show(new MainFragment());
        }
    }

    private void show(Fragment fragment) {
        // replace drops whatever fragment sits in the container, so every click builds a new
        // screen. commit runs later on the main thread, which is why callers idle before checking.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
