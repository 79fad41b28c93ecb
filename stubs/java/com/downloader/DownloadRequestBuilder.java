/*
 * Stand-in (stubs/) for the PRDownloader library, which no registry here serves: a small working
 * replacement with only the members the app calls.
 */
package com.downloader;

public class DownloadRequestBuilder {
    private final String url;
    private final String dirPath;
    private final String fileName;
    private final int id;

    DownloadRequestBuilder(String url, String dirPath, String fileName, int id) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.id = id;
    }

    public DownloadRequest build() {
        return new DownloadRequest(url, dirPath, fileName, id);
    }
}
