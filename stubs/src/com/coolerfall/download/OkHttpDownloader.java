/*
 * Stand-in: a working replacement for com.coolerfall.download.OkHttpDownloader of coolerfall's
 * Android-HttpDownloadManager, a library that no registry serves. It hands the transfer to OkHttp.
 */
package com.coolerfall.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches a URL into a file with OkHttp
 */
public final class OkHttpDownloader {
    private static final int TIMEOUT_SECONDS = 25;

    private final OkHttpClient client;

    private OkHttpDownloader(OkHttpClient client) {
        this.client = client;
    }

    public static OkHttpDownloader create() {
        return new OkHttpDownloader(new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build());
    }

    /**
     * GETs url (following redirects) and writes the body to file, only for a 2xx answer
     * @return the HTTP status
     */
    int download(String url, File file) throws IOException {
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null)
                return response.code();
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            return response.code();
        }
    }
}
