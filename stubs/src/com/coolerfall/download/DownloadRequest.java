/*
 * Stand-in: a working replacement for com.coolerfall.download.DownloadRequest of coolerfall's
 * Android-HttpDownloadManager, a library that no registry serves. Only what the app calls.
 */
package com.coolerfall.download;

/**
 * One URL to fetch into a file, with its callback; made with the Builder and handed to
 * DownloadManager.add
 */
public final class DownloadRequest {
    final String url;
    final String destinationFilePath;
    final DownloadCallback downloadCallback;

    private DownloadRequest(Builder builder) {
        url = builder.url;
        destinationFilePath = builder.destinationFilePath;
        downloadCallback = builder.downloadCallback;
    }

    public static final class Builder {
        private String url;
        private String destinationFilePath;
        private DownloadCallback downloadCallback;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder destinationFilePath(String filePath) {
            this.destinationFilePath = filePath;
            return this;
        }

        public Builder downloadCallback(DownloadCallback callback) {
            this.downloadCallback = callback;
            return this;
        }

        /**
         * @throws IllegalArgumentException if the URL is not http(s) or there is no destination
         */
        public DownloadRequest build() {
            String lowerUrl = (url == null ? "" : url.toLowerCase());
            if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://"))
                throw new IllegalArgumentException("url should start with http or https: " + url);
            if (destinationFilePath == null || destinationFilePath.isEmpty())
                throw new IllegalArgumentException("destinationFilePath cannot be empty");
            return new DownloadRequest(this);
        }
    }
}
