/*
 * Stand-in: a working replacement for com.coolerfall.download.DownloadManager of coolerfall's
 * Android-HttpDownloadManager, a library that no registry serves. Only what the app calls.
 */
package com.coolerfall.download;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads each added request on a small thread pool, into a temporary file that becomes the
 * destination once complete, and calls its callback on the main thread
 */
public final class DownloadManager {
    private static final int THREAD_POOL_SIZE = 3;

    private final OkHttpDownloader downloader;
    private final Handler delivery;
    private final ExecutorService executor;
    private final AtomicInteger lastId = new AtomicInteger();
    /**
     * Downloads not yet delivered: id to URL
     */
    private final Map<Integer, String> active = new HashMap<>();

    private DownloadManager(Builder builder) {
        downloader = builder.downloader;
        delivery = new Handler(builder.context.getMainLooper());
        executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "DownloadManager-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Starts the download
     * @return its id, as passed to the callback
     */
    public int add(final DownloadRequest request) {
        final int id = lastId.incrementAndGet();
        synchronized (active) {
            active.put(id, request.url);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(id, request);
            }
        });
        return id;
    }

    /**
     * Whether a download of url is running or its callback not yet called
     */
    public boolean isDownloading(String url) {
        synchronized (active) {
            return active.containsValue(url);
        }
    }

    private void download(final int id, final DownloadRequest request) {
        final File dest = new File(request.destinationFilePath);
        File tmp = new File(request.destinationFilePath + ".tmp");
        int statusCode = 0;
        String errMsg = null;
        try {
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists())
                parent.mkdirs();
            // Each download here makes a single attempt and reports only success or failure,
            // unlike the library, whose requests can be retried and whose callback also hears of
            // the start and the progress.
            statusCode = downloader.download(request.url, tmp);
            if (statusCode < 200 || statusCode > 299)
                errMsg = "HTTP status " + statusCode;
            else if (!tmp.renameTo(dest) && !(dest.delete() && tmp.renameTo(dest)))
                errMsg = "cannot write " + dest;
        } catch (IOException e) {
            errMsg = e.toString();
        }
        if (errMsg != null)
            tmp.delete();

        final int status = statusCode;
        final String error = errMsg;
        delivery.post(new Runnable() {
            @Override
            public void run() {
                synchronized (active) {
                    active.remove(id);
                }
                DownloadCallback callback = request.downloadCallback;
                if (callback == null)
                    return;
                if (error == null)
                    callback.onSuccess(id, dest.getAbsolutePath());
                else
                    callback.onFailure(id, status, error);
            }
        });
    }

    public static final class Builder {
        private Context context;
        private OkHttpDownloader downloader;

        public Builder context(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            return this;
        }

        public Builder downloader(OkHttpDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public DownloadManager build() {
            if (context == null)
                throw new IllegalArgumentException("context cannot be null");
            if (downloader == null)
                downloader = OkHttpDownloader.create();
            return new DownloadManager(this);
        }
    }
}
