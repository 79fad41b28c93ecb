/*
 * Backs a list of tracks: each row shows a track's title and picture, starts playback through a
 * bound PlayerService when tapped, and downloads the track into the public Music folder when its
 * download button is pressed. getView builds and wires a row only when the row is first inflated.
 * The first such row also binds PlayerService, and every row then shares the one
 * MediaControllerCompat that the connection creates; unbindPlayerService releases it. A tap copies
 * the track and the whole list into static fields and then calls play() on that controller.
 * Downloads run through PRDownloader after a storage permission check, and finished tracks are
 * recorded with DbHandler2.
 */
package com.elvivik.musicvk;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.pranavpandey.android.dynamic.toasts.DynamicToast;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

class CustomAdapter implements ListAdapter, Filterable {
    /**
     * The rows in display order; getView indexes it by position, and a tap copies it into
     * musicPlaylist.
     */
    ArrayList<SubjectData> arrayList;
    Context context;
    ProgressDialog dialog;
    /**
     * The statics from here to musicGetcount are shared by every adapter instance and hold the
     * last tapped track: its title, image link and stream link, a copy of the list it was tapped
     * in, its index there and that list's size. A download that starts or resumes also overwrites
     * musicTitle.
     */
    static String musicTitle;
    static String musicImage;
    static String absolutePath;
    /**
     * Position of the row whose download most recently started or resumed.
     */
    static int downloadPosition;
    static ArrayList<SubjectData> musicPlaylist;
    static int musicPosition;
    static int musicGetcount;
    /**
     * Set true on a tap and not reset in this class; while it is true and a controller exists, a
     * tap stops the current track before playing the new one.
     */
    public static boolean playing = false;
    /**
     * Set in onServiceConnected and cleared on disconnect.
     */
    private PlayerService.PlayerServiceBinder playerServiceBinder;
    /**
     * Stays null until the service connects, after a RemoteException and after a disconnect. While
     * it is null, taps only update the statics.
     */
    private MediaControllerCompat mediaController;
    static Bitmap bmppp;
    static Bitmap bitmapmusic;
    /**
     * False while a download started here is running, unless the mysettings store holds the AdOK
     * key, in which case it stays true; refusal, completion and error all set it back to true.
     */
    public static boolean downloadin = true;
    /**
     * Id that PRDownloader returned for the most recently started download.
     */
    public int downloadId;
    public static final String APP_PREFERENCES = "mysettings";
    public static final String APP_PREFERENCES_NAME3 = "AdOK";
    /**
     * Reopened on each download click.
     */
    SharedPreferences mSettings;


    public CustomAdapter(Context context, ArrayList<SubjectData> arrayList) {
        this.arrayList = arrayList;
        this.context = context;
    }

    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean isEnabled(int pos) {
        return true;
    }

    public void registerDataSetObserver(DataSetObserver obs) {

    }

    public void unregisterDataSetObserver(DataSetObserver obs) {

    }

    public int getCount() {
        return arrayList.size();
    }

    /**
     * Returns the position itself as a boxed Integer; callers reach the track through arrayList.
     */
    public Object getItem(int pos) {
        return pos;
    }

    public boolean hasStableIds() {
        return false;
    }

    /**
     * Ids are just positions, so they change when the list changes, which matches hasStableIds
     * returning false.
     */
    public long getItemId(int pos) {
        return pos;
    }

    public boolean isEmpty() {
        return false;
    }

    private MediaControllerCompat.Callback callback;
    private ServiceConnection serviceConnection;

    /**
     * getItemViewType returns the position and getViewTypeCount the row count, so each row is its
     * own view type. A recycled convertView that the list hands back was therefore inflated for
     * the same position, and that is why all wiring below happens only when convertView is null.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SubjectData subjectData = arrayList.get(position);

        View v = convertView;

        if (v == null) {

            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R.layout.list_row, null);
            final Button button = (Button) v.findViewById(R.id.button4);
            final Button button1 = (Button) v.findViewById(R.id.button5);
            final Button downloadButton = v.findViewById(R.id.button6);
            final Button btn7 = (Button) v.findViewById(R.id.button7);
            final ProgressBar progressBar = v.findViewById(R.id.progressBar);
            callback = new MediaControllerCompat.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    if (state == null) {
                        return;
                    }
                    switch (state.getState()) {
                        case PlaybackStateCompat.STATE_PLAYING: {
                            break;
                        }
                        case PlaybackStateCompat.STATE_PAUSED: {

                            break;
                        }
                    }
                }
            };
            // The first inflated row binds PlayerService for the whole adapter, and every row
            // uses the mediaController of that one connection. The fragment unbinds it when its
            // view goes.
            if (serviceConnection == null) {
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        // Builds the controller from the service's session token, registers the
                        // callback, and feeds it the current state once, so the callback starts
                        // from the present state rather than waiting for the next change.
                        playerServiceBinder = (PlayerService.PlayerServiceBinder) service;
                        try {
                            mediaController = new MediaControllerCompat(context, playerServiceBinder.getMediaSessionToken());
                            mediaController.registerCallback(callback);
                            callback.onPlaybackStateChanged(mediaController.getPlaybackState());
                        } catch (RemoteException e) {
                            // Without a controller, taps still record the track in the statics but
                            // start nothing.
                            mediaController = null;
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        // Once disconnected, taps start nothing until onServiceConnected runs
                        // again.
                        playerServiceBinder = null;
                        if (mediaController != null) {
                            mediaController.unregisterCallback(callback);
                            mediaController = null;
                        }
                    }
                };
                final Intent intent = new Intent(context, PlayerService.class);
                // BIND_AUTO_CREATE creates the service if it isn't running and keeps it alive
                // while this binding lasts.
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            // Captured so the listeners created below can reach the inflated row.
            final View finalConvertView = v;

            // Playback starts only after the write-storage permission is granted; a denial just
            // shows an error toast.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dexter.withContext(context)
                            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    TextView view1 = (TextView) finalConvertView.findViewById(R.id.title);
                                    ImageView view4 = (ImageView) finalConvertView.findViewById(R.id.list_image);

                                    musicTitle = subjectData.SubjectName;
                                    musicImage = subjectData.Image;
                                    absolutePath = subjectData.Link;
                                    // A copy, so that a later search or reload of the list on
                                    // screen leaves the playing list as it was tapped.
                                    musicPlaylist = new ArrayList<SubjectData>(arrayList);
                                    // For example, tapping the third row of 20 sets musicPosition
                                    // to 2 and musicGetcount to 20, both relative to the copy
                                    // above.
                                    musicPosition = position;
                                    musicGetcount = getCount();
                                    // Stopping first ends the running track before play() is
                                    // issued for the new one.
                                    if (playing && mediaController != null) {
                                        mediaController.getTransportControls().stop();
                                    }

                                    playing = true;
                                    // If the service hasn't connected yet, nothing plays, although
                                    // the statics already point at the new track.
                                    if(mediaController != null) {
                                        mediaController.getTransportControls()
                                                .play();
                                    }

                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    DynamicToast.makeError(context, "Нужен доступ").show();
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                    // Continuing lets the system permission dialog appear without
                                    // any rationale screen of its own.
                                    token.continuePermissionRequest();
                                }
                            })
                            .check();
                }
            });
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    TextView view1 = (TextView) finalConvertView.findViewById(R.id.title);
                    ImageView view4 = (ImageView) finalConvertView.findViewById(R.id.list_image);

                    // Stops MusicService; the PlayerService session that row taps drive is not
                    // touched.
                    Intent intent = new Intent(context, MusicService.class);
                    context.stopService(intent);

                }
            });
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The download button is swapped for the progress bar before the permission
                    // check. Denial, a refused file name and a failed download swap them back.
                    downloadButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    File directory = new File(getRootDirPath(context) + "/" + subjectData.SubjectName + ".mp3");
                    // PRDownloader is initialized before every download.
                    PRDownloader.initialize(context);
                    mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
                    downloadin = false;
                    // The AdOK key's presence, not its value, decides whether downloadin stays
                    // true.
                    if (mSettings.contains(APP_PREFERENCES_NAME3)) {
                        downloadin = true;
                    }
                    Dexter.withContext(context)
                            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    // The target is the public Music folder, the same path the
                                    // existence check at the end of this block looks at when a row
                                    // is inflated.
                                    File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                                    String fileName = subjectData.SubjectName + ".mp3";
                                    // The file name comes from the track title, which may contain
                                    // path parts. For example, a title of "../x" resolves outside
                                    // musicDir, so the download is refused and the button comes
                                    // back without any message.
                                    if (!isInsideDirectory(musicDir, fileName)) {
                                        downloadin = true;
                                        progressBar.setVisibility(View.GONE);
                                        downloadButton.setVisibility(View.VISIBLE);
                                        return;
                                    }
                                    downloadId = PRDownloader.download(subjectData.Link, musicDir.getAbsolutePath(), fileName)
                                            .build()
                                            .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                                                @Override
                                                public void onStartOrResume() {
                                                    // Records which track and row are downloading each
                                                    // time the download starts or resumes.
                                                    musicTitle = subjectData.SubjectName;

                                                    downloadPosition = position;

                                                }
                                            })
                                            .setOnPauseListener(new OnPauseListener() {
                                                @Override
                                                public void onPause() {

                                                }
                                            })
                                            .setOnCancelListener(new OnCancelListener() {
                                                @Override
                                                public void onCancel() {

                                                }
                                            })
                                            .setOnProgressListener(new OnProgressListener() {
                                                @Override
                                                public void onProgress(Progress progress) {

                                                }
                                            })
                                            .start(new OnDownloadListener() {
                                                @Override
                                                public void onDownloadComplete() {
                                                    // The finished track is saved in DbHandler2 with its
                                                    // name, link and image, and button7 takes the
                                                    // progress bar's place; the download button stays
                                                    // hidden.
                                                    DbHandler2 db2 = new DbHandler2(context);
                                                    db2.insertUserDetails(subjectData.SubjectName, subjectData.Link, subjectData.Image);
                                                    downloadin = true;
                                                    progressBar.setVisibility(View.GONE);
                                                    btn7.setVisibility(View.VISIBLE);

                                                }

                                                @Override
                                                public void onError(com.downloader.Error error) {
                                                    // A failure brings the download button back, so the
                                                    // user can try again.
                                                    downloadin = true;
                                                    progressBar.setVisibility(View.GONE);
                                                    downloadButton.setVisibility(View.VISIBLE);
                                                }
                                            });

                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    DynamicToast.makeError(context, "Нужен доступ").show();
                                    // Denial also restores the download button that the click hid.
                                    progressBar.setVisibility(View.GONE);
                                    downloadButton.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                    token.continuePermissionRequest();
                                }
                            })
                            .check();
                }
            });

            TextView view2 = (TextView) v.findViewById(R.id.title);
            ImageView view3 = (ImageView) v.findViewById(R.id.list_image);
            // Hide the download button when the track is already saved
            String fPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/" + subjectData.SubjectName + ".mp3";
            File file = new File(fPath);
            // The check runs only when the row is inflated, so a row already on screen keeps its
            // button until it is inflated again.
            if (file.exists()) {
                downloadButton.setVisibility(View.GONE);

            }
            view2.setText(subjectData.SubjectName);
            // Rows with an empty image link keep the layout's own image; the others load through
            // Picasso in the background.
            if (!subjectData.Image.equals("")) {
                Picasso.with(context).load(subjectData.Image).into(view3);
            }
        }
        return v;
    }
    /** Unbinds PlayerService, which the first inflated row bound for this adapter. */
    void unbindPlayerService() {
        // This is null when no row was ever inflated, because only inflation binds the service.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
    }

    /**
     * Compares canonical paths, so ".." parts and links are resolved before the check. For
     * example, a name of "a/../../x.mp3" under /sdcard/Music resolves to /sdcard/x.mp3 and is
     * refused.
     */
    private static boolean isInsideDirectory(File dir, String name) {
        try {
            String base = dir.getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            // Appending the separator stops a sibling such as /sdcard/Music2/a.mp3 from passing as
            // inside /sdcard/Music; a name that resolves to the directory itself fails too.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            // A path that can't be resolved is treated as outside the directory.
            return false;
        }
    }

    /**
     * Uses the first app-specific external files directory when external storage is mounted,
     * otherwise the internal files directory.
     */
    public static String getRootDirPath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = ContextCompat.getExternalFilesDirs(context.getApplicationContext(), null)[0];
            return file.getAbsolutePath();
        } else {
            return context.getApplicationContext().getFilesDir().getAbsolutePath();
        }
    }
    /**
     * Returns one type per row to match getItemViewType; for example, 20 tracks give 20 view
     * types.
     */
    public int getViewTypeCount() {
        if (getCount() > 0){
            return getCount();
        }
        else {
            // An empty list shows this toast each time the list asks for the type count, and
            // returns 1 because at least one type is required.
            DynamicToast.makeError(context, "No music found, click to search music").show();
            return 1;
        }
    }



    @Override
    public int getItemViewType(int pos) {
        return pos;
    }

    @Override
    public Filter getFilter() {
        return null;
    }

}
