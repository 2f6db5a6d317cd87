/*
 * Stand-in: a working replacement for com.coolerfall.download.DownloadCallback of coolerfall's
 * Android-HttpDownloadManager, a library that no registry serves. Only what the app calls.
 */
package com.coolerfall.download;

/**
 * Outcome of one download, delivered on the main thread; override what is needed
 */
public class DownloadCallback {
    /**
     * @param filePath the destination file, now complete
     */
    public void onSuccess(int downloadId, String filePath) {
    }

    /**
     * @param statusCode the HTTP status, or 0 when no answer came
     */
    public void onFailure(int downloadId, int statusCode, String errMsg) {
    }
}
