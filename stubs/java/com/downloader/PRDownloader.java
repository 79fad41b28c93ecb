/*
 * Stand-in (stubs/) for the PRDownloader library, which no registry here serves: a small working
 * replacement with only the members the app calls.
 */
package com.downloader;

import android.content.Context;

public final class PRDownloader {
    private static int lastId;

    private PRDownloader() {
    }

    public static void initialize(Context context) {
    }

    /** Downloads url into dirPath/fileName once the built request is started. */
    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName, ++lastId);
    }
}
