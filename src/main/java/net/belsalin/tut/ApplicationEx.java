/*
 * Application subclass that builds the process-wide services once, when the process starts. It
 * keeps its own NetworkManager and DownloadManager in public fields, which other code reaches by
 * casting getApplication(). It also calls initInstance on each toolbox singleton, passing the
 * application context.
 */
package net.belsalin.tut;

import android.app.Application;

import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.OkHttpDownloader;

import net.belsalin.tut.toolbox.ColorParser;
import net.belsalin.tut.toolbox.ContentCacheManager;
import net.belsalin.tut.toolbox.ImageAdapter;
import net.belsalin.tut.toolbox.MetaAdapter;
import net.belsalin.tut.toolbox.NetworkManager;
import net.belsalin.tut.toolbox.PolicyManager;
import net.belsalin.tut.toolbox.TimelineManager;
import net.belsalin.tut.toolbox.UserAdapter;

public class ApplicationEx extends Application {
    public NetworkManager mNetworkManager;
    public DownloadManager mDownloadManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // The fragments read this field through ((ApplicationEx) getActivity().getApplication()),
        // so it must be assigned here before any activity is created.
        mNetworkManager = new NetworkManager(this);
        // onCreate runs before any activity or fragment exists. That is what lets
        // ForumListFragment call UserAdapter, MetaAdapter and ImageAdapter statically in onResume.
        PolicyManager.initInstance(this);
        MetaAdapter.initInstance(this);
        UserAdapter.initInstance(this);
        TimelineManager.initInstance(this);
        // Downloads go through an OkHttp-based downloader.
        mDownloadManager = new DownloadManager.Builder().
                context(this)
                .downloader(OkHttpDownloader.create())
                .build();
        ImageAdapter.initInstance(this);
        ContentCacheManager.initInstance(this);
        ColorParser.initInstance(this);
    }
}
