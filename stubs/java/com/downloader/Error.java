/*
 * Stand-in (stubs/) for the PRDownloader library, which no registry here serves: a small working
 * replacement with only the members the app calls.
 */
package com.downloader;

/** Why a download failed. */
public class Error {
    private final String message;

    Error(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
