/*
 * Loads images by URL through three tiers: an in-memory LRU of soft references, a file cache
 * directory under the app cache, and network requests on a Volley RequestQueue. initInstance must
 * run first; it sets up the shared static state and starts a low-priority thread that every five
 * seconds writes downloaded bitmaps to disk as PNG. getImage tries memory, then file, then starts
 * a CookieImageRequest, keeping in-flight URLs in pendingImages so a repeated call only registers
 * its listener in pendingCallbacks. When the download succeeds or fails, the first listener and
 * each waiting one are notified and the waiters removed. Callers get a bitmap at once on a cache
 * hit, otherwise a placeholder bitmap or null.
 */
package name.galvirex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.MissingResourceException;

import net.belsalin.tut.R;

public class ImageManager {
    public static final String TAG = "ImageManager";

    /**
     * Callbacks for getImage; fromCache is true for memory or file hits and false after a
     * download.
     */
    public interface ImageListener {
        void onImageLoaded(String requestUrl, Bitmap image, boolean fromCache);
        void onImagePending(String requestUrl);
        void onImageError(String requestUrl);
    }

    /**
     * A listener waiting on a URL that an earlier getImage call is already downloading.
     */
    private static class PendingCallback {
        String url;
        ImageListener listener;
    }

    /**
     * Entries are held through SoftReference, so the garbage collector may clear a bitmap under
     * memory pressure and getBitmap then returns null just as for a miss.
     */
    public static class BitmapCache implements ImageLoaderEx.ImageCache {
        LruCache<String, SoftReference<Bitmap>> cache;

        public BitmapCache() {
            // LruCache counts each entry as size one by default, so at most 32 URLs are kept and
            // the least recently used is evicted.
            cache = new LruCache<>(32);
        }

        @Override
        public Bitmap getBitmap(@NonNull String url) {
            SoftReference<Bitmap> sr = cache.get(url);
            return (sr == null ? null : sr.get());
        }

        @Override
        public void putBitmap(@NonNull String url, Bitmap bitmap) {
            cache.put(url, new SoftReference<>(bitmap));
        }

        public boolean removeBitmap(String url) {
            // True only when url is non-null and an entry was actually removed.
            return !(url == null || cache.remove(url) == null);
        }
    }

    /**
     * Guards mBitmapToSave, which download callbacks fill and the saver thread drains.
     */
    private static final Object mSynLock = new Object();
    private static Context mContext;
    private static RequestQueue mQueue;
    private static BitmapCache mMemoryCache;
    private static File mCacheDir;
    /**
     * URLs with a network request in flight; used to stop duplicate requests for the same URL.
     */
    private static HashSet<String> pendingImages;
    private static ArrayList<PendingCallback> pendingCallbacks;
    private static ArrayList<Pair<Bitmap, String>> mBitmapToSave;
    private static Thread mDiskCacheThread;

    public static void initInstance(Context context, RequestQueue reqQueue) {
        mContext = context;
        mQueue = reqQueue;
        mMemoryCache = new BitmapCache();
        pendingImages = new HashSet<>();
        pendingCallbacks = new ArrayList<>();
        mCacheDir = new File(mContext.getCacheDir() + "/img_cache");
        mBitmapToSave = new ArrayList<>();

        // Saver loop: sleep, then swap the pending list for a new empty one under the lock so file
        // writing happens without holding it. Interrupting the thread ends the loop through
        // InterruptedException or the interrupted check.
        mDiskCacheThread = new Thread(new Runnable() {
            public static final String TAG = "CacheSaver";

            @Override
            public void run() {
                try {
                    while (!Thread.interrupted()) {
                        Thread.sleep(5000);
                        ArrayList<Pair<Bitmap, String>> data;
                        synchronized (mSynLock) {
                            // continue goes back to the loop test and another five-second sleep.
                            if (mBitmapToSave.isEmpty())
                                continue;
                            data = mBitmapToSave;
                            mBitmapToSave = new ArrayList<>();
                        }
                        for (Pair<Bitmap, String> p : data) {
                            try {
                                FileOutputStream os = new FileOutputStream(p.second);
                                // PNG is lossless, so the quality argument 0 does not change the
                                // output.
                                p.first.compress(Bitmap.CompressFormat.PNG, 0, os);
                                os.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Logged after a failed write too, since the catch only prints the
                            // trace.
                            Log.i(TAG, "Image saved to " + p.second);
                        }
                    }
                } catch (InterruptedException ignored) {
                }
            }
        }, "CacheSaver");
        mDiskCacheThread.setPriority(Thread.MIN_PRIORITY);
        mDiskCacheThread.start();
    }

    private ImageManager() {
    }

    /**
     * File name for a URL: the four bytes of url.hashCode(), least significant first, converted by
     * util.byteArrayToHexString, then an underscore and the URL length; for a 20-character URL the
     * name ends in "_20".
     */
    public static String getFSName(@NonNull String url) {
        byte[] hashBytes = new byte[4]; // int32
        int hashCode = url.hashCode();
        for (int i = 0; i < 4; i++) {
            hashBytes[i] = (byte)((hashCode >>> (i * 8)) & 0xff); // Little Endian
        }
        return util.byteArrayToHexString(hashBytes) + "_" + String.valueOf(url.length());
    }

    /**
     * Drops the URL from both the memory and the file cache; a missing file is ignored.
     */
    public static void invalidateImage(String url) {
        mMemoryCache.removeBitmap(url);
        String imagePath = mCacheDir + "/" + getFSName(url);
        File img = new File(imagePath);
        if (img.exists())
            img.delete();
        Log.i(TAG, "Image " + url + " removed from cache");
    }

    public static void clearMemCache(String url) {
        mMemoryCache.removeBitmap(url);
    }

    /**
     * Checks presence without decoding pixels; a file counts only when its header yields a
     * positive width and height.
     */
    public static boolean isImageAvailable(@NonNull String url) {
        if (mMemoryCache.getBitmap(url) != null)
            return true; // found in (memory) cache
        String imagePath = mCacheDir + "/" + getFSName(url);
        boolean imageLoaded = false;
        if (new File(imagePath).exists()) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // bounds-only decoding returns no bitmap, so check the decoded size instead
            BitmapFactory.decodeFile(imagePath, opt);
            if (opt.outWidth > 0 && opt.outHeight > 0)
                imageLoaded = true; // found in (file) cache
        }
        return imageLoaded;
    }

    private static boolean hasSameRequest(String url) {
        boolean hasSameRequest = false;
        for (int i = 0; i < pendingCallbacks.size(); i++) {
            if (pendingCallbacks.get(i).url.equals(url)) {
                hasSameRequest = true;
                break;
            }
        }
        return hasSameRequest;
    }

    /**
     * i-- re-examines the same index after a removal, because the next element has shifted into
     * it; without it adjacent matches would be skipped.
     */
    private static void removeSameRequest(String url) {
        for (int i = 0; i < pendingCallbacks.size(); i++) {
            if (pendingCallbacks.get(i).url.equals(url)) {
                pendingCallbacks.remove(i--);
            }
        }
    }

    /**
     * Forgets all in-flight URLs and waiting listeners; queued requests still call their own
     * listener, but former waiters are no longer called, and the next getImage for such a URL
     * starts a fresh request.
     */
    public static void resetSameRequests() {
        pendingImages.clear();
        pendingCallbacks.clear();
    }

    /**
     * Shortcut: no scaling, the default placeholder, network allowed, no cookies.
     */
    public static Bitmap getImage(String requestUrl, ImageListener listener, Map<String, String> outHeaders) {
        return getImage(requestUrl, listener, 0, R.drawable.ic_image_white_36dp, false, null, outHeaders);
    }

    public static Bitmap getImage(String requestUrl, ImageListener listener) {
        return getImage(requestUrl, listener, 0, R.drawable.ic_image_white_36dp, false, null, null);
    }

    /**
     * expectPixels > 0 limits the returned bitmap to about that many pixels; placeHolderResId 0
     * returns null instead of a placeholder when the image is not local; localOnly never starts a
     * network request.
     */
    public static Bitmap getImage(@NonNull final String requestUrl, @Nullable final ImageListener listener, final int expectPixels, int placeHolderResId, boolean localOnly, @Nullable Map<String, String> cookies, @Nullable final Map<String, String> outHeaders) {
        Bitmap memCachedBmp = mMemoryCache.getBitmap(requestUrl);
        if (memCachedBmp != null) {
            Bitmap scaledBmp = memCachedBmp;
            if (expectPixels > 0) {
                int originalWidth = scaledBmp.getWidth();
                int originalHeight = scaledBmp.getHeight();
                // Side ratio that brings the area down to expectPixels: 250000 for a 1000x1000
                // bitmap gives sqrt(0.25) = 0.5, so a 500x500 copy. A ratio of 1 or more returns
                // the cached bitmap unchanged, and the cache itself keeps full size.
                double scaleRatio = Math.sqrt((double) expectPixels / (originalWidth * originalHeight));
                if (scaleRatio < 1) {
                    int displayWidth = (int) (originalWidth * scaleRatio);
                    int displayHeight = (int) (originalHeight * scaleRatio);
                    scaledBmp = Bitmap.createScaledBitmap(scaledBmp, displayWidth, displayHeight, false);
                }
            }
            if (listener != null)
                listener.onImageLoaded(requestUrl, scaledBmp, true);
            Log.i(TAG, "Image " + requestUrl + " loaded from memory cache");
            return scaledBmp;
        } else { // not found in memory cache
            // Created here so the saver thread, which does not create it, can later write files
            // into it.
            if (!mCacheDir.exists() || !mCacheDir.isDirectory()) {
                mCacheDir.mkdirs();
            }
            final String imagePath = mCacheDir + "/" + getFSName(requestUrl);
            Bitmap fileCachedBmp = null;
            if (new File(imagePath).exists()) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                double scaleRatio = 1.0;

                // First pass reads only the header for the stored size; the ratio is capped at 1
                // so the inSampleSize below is never under 1.
                if (expectPixels > 0) { // need scaling
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, opts);
                    int originalWidth = opts.outWidth;
                    int originalHeight = opts.outHeight;
                    scaleRatio = Math.sqrt((double) expectPixels / (originalWidth * originalHeight));
                    if (scaleRatio > 1)
                        scaleRatio = 1.0;
                }

                opts.inJustDecodeBounds = false;
                // Subsampling factor from the ratio, truncated: 0.4 gives 1/0.4 = 2.5 and so 2,
                // taking every second pixel in each direction. The decoder rounds this down to a
                // power of two, so the result only approximates expectPixels.
                opts.inSampleSize = (int) (1 / scaleRatio);
                fileCachedBmp = BitmapFactory.decodeFile(imagePath, opts);
            }

            // null also covers a file that exists but fails to decode, which then goes down the
            // network path.
            if (fileCachedBmp != null) { // found in file cache
                if (listener != null)
                    listener.onImageLoaded(requestUrl, fileCachedBmp, true);
                // A copy decoded down to the expected size is not cached under the plain URL.
                if (expectPixels <= 0)
                    mMemoryCache.putBitmap(requestUrl, fileCachedBmp);
                Log.i(TAG, "Image " + requestUrl + " loaded from file cache " + imagePath);
                return fileCachedBmp;
            } else { // load everything from internet
                boolean alreadyInQueue = pendingImages.contains(requestUrl);
                // A download starts only when network use is allowed and none is in flight for
                // this URL; only then does this listener get onImagePending.
                if (!localOnly && !alreadyInQueue) {
                    Log.i(TAG, "Loading image " + requestUrl + " from Internet");
                    pendingImages.add(requestUrl);
                    if (listener != null) {
                        listener.onImagePending(requestUrl);
                    }
                    // Zero width and height, CENTER_INSIDE and RGB_565 are passed to
                    // CookieImageRequest as its sizing and pixel format.
                    CookieImageRequest req = new CookieImageRequest(requestUrl, new Response.Listener<CookieImageRequest.DetailedResponse>() {
                        @Override
                        public void onResponse(CookieImageRequest.DetailedResponse response) {
                            // Removed on both outcomes so the URL is no longer treated as in
                            // flight.
                            pendingImages.remove(requestUrl);
                            if (response != null) {
                                synchronized (mSynLock) {
                                    // The full-size bitmap is queued for the saver thread and
                                    // reaches disk within about five seconds; until then a file
                                    // lookup for it misses.
                                    mBitmapToSave.add(Pair.create(response.bitmap, imagePath));
                                }
                                Bitmap scaledBmp = response.bitmap;

                                if (expectPixels > 0) { // need scaling
                                    int originalWidth = scaledBmp.getWidth();
                                    int originalHeight = scaledBmp.getHeight();
                                    double scaleRatio = Math.sqrt((double) expectPixels / (originalWidth * originalHeight));
                                    if (scaleRatio < 1) {
                                        int displayWidth = (int) (originalWidth * scaleRatio);
                                        int displayHeight = (int) (originalHeight * scaleRatio);
                                        scaledBmp = Bitmap.createScaledBitmap(scaledBmp, displayWidth, displayHeight, false);
                                    }
                                }

                                if (outHeaders != null)
                                    outHeaders.putAll(response.headers);
                                if (listener != null)
                                    listener.onImageLoaded(requestUrl, scaledBmp, false);
                                // Waiting listeners receive the same bitmap, scaled for this first
                                // request's expectPixels rather than their own.
                                if (hasSameRequest(requestUrl)) {
                                    for (PendingCallback c : pendingCallbacks) {
                                        if (c.url.equals(requestUrl))
                                            c.listener.onImageLoaded(requestUrl, scaledBmp, false);
                                    }
                                    removeSameRequest(requestUrl);
                                }
                                // The memory cache keeps the full-size bitmap, so later hits scale
                                // from it.
                                mMemoryCache.putBitmap(requestUrl, response.bitmap);
                                Log.i(TAG, "Image " + requestUrl + " loaded from Internet");
                            }
                        }
                    },
                    0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            pendingImages.remove(requestUrl);
                            Log.e(TAG, "Failed to load image " + requestUrl + " from Internet");
                            if (listener != null)
                                listener.onImageError(requestUrl);
                            // Error path mirrors success: the first listener, then each waiter for
                            // the URL, gets onImageError and the waiters are removed.
                            if (hasSameRequest(requestUrl)) {
                                for (PendingCallback c : pendingCallbacks) {
                                    if (c.url.equals(requestUrl))
                                        c.listener.onImageError(requestUrl);
                                }
                                removeSameRequest(requestUrl);
                            }
                        }
                    });
                    if (cookies != null)
                        req.addCookie(cookies);
                    req.setTag("getImage");
                    mQueue.add(req);
                } else if (alreadyInQueue && listener != null) {
                    PendingCallback c = new PendingCallback();
                    c.url = requestUrl;
                    c.listener = listener;
                    pendingCallbacks.add(c);
                }

                if (placeHolderResId == 0) {
                    return null;
                } else {
                    // The placeholder must be a BitmapDrawable because of the cast below; a null
                    // lookup raises MissingResourceException.
                    Drawable placeHolderDrawable = mContext.getResources().getDrawable(placeHolderResId);
                    if (placeHolderDrawable == null) {
                        throw new MissingResourceException("placeholder image resource not found", BitmapDrawable.class.getName(), String.valueOf(placeHolderResId));
                    } else {
                        return ((BitmapDrawable) placeHolderDrawable).getBitmap();
                    }
                }
            }
        }
    }
}
