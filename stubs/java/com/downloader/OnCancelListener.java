/*
 * Stand-in (stubs/) for the PRDownloader library, which no registry here serves: a small working
 * replacement with only the members the app calls.
 */
package com.downloader;

public interface OnCancelListener {
    void onCancel();
}
