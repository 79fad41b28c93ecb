/*
 * Stand-in (stubs/) for the PRDownloader library, which no registry here serves: a small working
 * replacement with only the members the app calls.
 */
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the url over HTTP on its own thread into dirPath/fileName (through a .temp file, so that
 * the file stands only once it is whole) and calls the listeners on the main thread.
 */
public class DownloadRequest {
    private final String url;
    private final String dirPath;
    private final String fileName;
    private final int id;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnProgressListener onProgressListener;

    DownloadRequest(String url, String dirPath, String fileName, int id) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.id = id;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    /** A download here is never paused. */
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        return this;
    }

    /** A download here is never cancelled. */
    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    public int start(final OnDownloadListener listener) {
        new Thread(() -> {
            File file = new File(dirPath, fileName);
            File temp = new File(dirPath, fileName + ".temp");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                if (onStartOrResumeListener != null) {
                    mainThread.post(onStartOrResumeListener::onStartOrResume);
                }
                long total = connection.getContentLengthLong();
                long written = 0;
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        written += n;
                        if (onProgressListener != null) {
                            Progress progress = new Progress(written, total);
                            mainThread.post(() -> onProgressListener.onProgress(progress));
                        }
                    }
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot write " + file);
                }
                mainThread.post(listener::onDownloadComplete);
            } catch (IOException e) {
                temp.delete();
                mainThread.post(() -> listener.onError(new Error(e.toString())));
            }
        }).start();
        return id;
    }
}
