/*
 * Loads bitmaps for image URLs through a file cache in an "img" folder under the app cache
 * directory, naming each file from the URL's hashCode. getImage decodes a cached file when one is
 * usable; otherwise it downloads to that path with the application's download manager and then
 * decodes the result. A call for a URL that is already downloading starts no second download: its
 * listener is queued in overlappedRequests and answered by the first download's callback.
 * initInstance must run before any method that touches the cache folder or the queue.
 */
package net.belsalin.tut.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.coolerfall.download.DownloadCallback;
import com.coolerfall.download.DownloadRequest;

import java.io.File;
import java.util.ArrayList;

import net.belsalin.tut.ApplicationEx;
import net.belsalin.tut.util;

public class ImageAdapter {

    public static final String TAG="ImageAdapter";
    /**
     * Width and height bound the decode size through power-of-two subsampling, config sets the
     * preferred bitmap format, and skipCache forces a fresh download in getImage.
     */
    static public class Options{
        public boolean skipCache;
        public int width;
        public int height;
        public Bitmap.Config config; //copied to BitmapFactory.Options
    }
    private static ApplicationEx mApplication;

    /**
     * A listener waiting on a download that an earlier getImage call already started for the same
     * URL.
     */
    private static class Request{
        String url;
        ImageListener listener;
    }
    private static ArrayList<Request> overlappedRequests;
    public static void initInstance(ApplicationEx app){
        mApplication=app;
        overlappedRequests=new ArrayList<>();
    }
    public interface ImageListener{
        void onData(Bitmap bmp);
        void onError(String errorCode);
    }
    /**
     * Hex-encodes the four bytes of url.hashCode(), lowest-order byte first: hash 0x01020304 gives
     * bytes 04 03 02 01.
     */
    static public String getCacheFileName(@NonNull String url){
        byte[] hexHash=new byte[4];  //substr of int
        int hash=url.hashCode();
        for(int i=0;i< hexHash.length;i++){
            hexHash[i]=(byte)((hash>>>(i*Byte.SIZE))&0xFF);
        }
        return util.byteArrayToHexString(hexHash);
    }
    private static void removeRequests(String url){
        for(int i=0;i<overlappedRequests.size();i++){
            if(overlappedRequests.get(i).url.equals(url)){
                // Stepping i back after a removal rechecks the element that shifted into slot i,
                // so adjacent matches are not skipped.
                overlappedRequests.remove(i);
                i--;
            }
        }
    }
    static public String getCacheFolder(){
        return mApplication.getCacheDir()+ File.separator+"img";
    }
    static public String getCacheFilePath(@NonNull String url){
        return getCacheFolder()+File.separator+getCacheFileName(url);
    }
    static public Bitmap getImageImmediately(@NonNull String url){
        return getImageImmediately(url,null);
    }
    /**
     * Only looks at the file cache; it never downloads or creates the folder. Returns null when
     * the folder or file is missing or the file fails to decode.
     */
    static public Bitmap getImageImmediately(@NonNull String url,@Nullable final Options opt){
        String destPath=getCacheFilePath(url);
        File parentDir=new File (getCacheFolder());
        Bitmap bmp=null;
        if(!parentDir.exists()){
            return null;
        }
        File destFile=new File(destPath);
        if(destFile.exists()&&destFile.isFile()){
            bmp=decode(destPath,opt);
            if(bmp==null){
                Log.e(TAG,"failed to decode file "+destPath);
            }
        }
        return bmp;
    }
    static private Bitmap decode(String destPath, final Options opt){
        Bitmap bmp=null;
        if(opt!=null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the image size into outWidth and outHeight, without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(destPath, options);
            int inSampleSize = 1;
            int imageHeight = options.outHeight;
            int imageWidth = options.outWidth;
            // Example: a 4000x3000 image with width 1000 and height 750 has halves 2000x1500.
            // 2000≥1000 and 1500≥750 give 2, then 1000≥1000 and 750≥750 give 4, then 500<1000
            // stops, so the bitmap decodes at 1000x750. A zero bound never stops the loop, so only
            // the other bound limits it.
            if ((opt.height!=0||opt.width!=0)&&(imageHeight > opt.height || imageWidth > opt.width)) {
                final int halfHeight = imageHeight / 2;
                final int halfWidth = imageWidth / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) >= opt.height
                        && (halfWidth / inSampleSize) >= opt.width) {
                    inSampleSize *= 2;
                }
            }
            Log.i(TAG,"sample size="+inSampleSize);
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            options.inPreferredConfig = opt.config;
            bmp = BitmapFactory.decodeFile(destPath, options);
        }else {
            bmp = BitmapFactory.decodeFile(destPath);
        }
        return bmp;
    }
    static public void getImage(@NonNull final String url, @NonNull final ImageListener listener, @Nullable final Options opt) {
        // This check comes before the cache lookup, and a queued listener gets the bitmap decoded
        // with the first caller's options, not its own.
        if(mApplication.mDownloadManager.isDownloading(url)){
            Request r=new Request();
            r.url=url;r.listener=listener;
            overlappedRequests.add(r);
            return;
        }
        String destPath=getCacheFilePath(url);
        File parentDir=new File (getCacheFolder());
        if(!parentDir.exists()){
            parentDir.mkdirs();
        }
        final File destFile=new File(destPath);
        boolean skipCache=(opt!=null)&&opt.skipCache;
        // A cached file that fails to decode falls through to a fresh download to the same path.
        if(!skipCache && destFile.exists()&&destFile.isFile()){
            Bitmap bmp=decode(destPath, opt);
            if(bmp==null){
                Log.e(TAG,"failed to decode file "+destPath+", download");
            }else{
                listener.onData(bmp);
                return;
            }
        }
        try{
            DownloadRequest req=new DownloadRequest.Builder()
                    .url(url)
                    .destinationFilePath(destPath)
                    .downloadCallback(new DownloadCallback() {
                        @Override
                        public void onSuccess(int downloadId, String filePath) {
                            File file=new File(filePath);
                            Bitmap bmp;
                            bmp=decode(file.getAbsolutePath(), opt);
                            if(bmp==null){
                                Log.e(TAG,"failed to decode file "+file.getAbsolutePath());
                                listener.onError(ErrorCodes.ImageDecodeError);
                                // Queued listeners for this URL get the same error as the first
                                // caller.
                                for(Request r:overlappedRequests){
                                    if(r.url.equals(url)){
                                        r.listener.onError(ErrorCodes.ImageDecodeError);
                                    }
                                }
                            }else{
                                listener.onData(bmp);
                                // Queued listeners share the one Bitmap instance given to the
                                // first listener.
                                for(Request r:overlappedRequests){
                                    if(r.url.equals(url)){
                                        r.listener.onData(bmp);
                                    }
                                }
                            }
                            // Answered listeners for this URL are dropped so they are not notified
                            // again.
                            removeRequests(url);
                        }

                        @Override
                        public void onFailure(int downloadId, int statusCode, String errMsg) {
                            Log.i(TAG,"failed to download "+url+" ,errMsg="+errMsg);
                            listener.onError(ErrorCodes.ImageDownloadError);
                            for(Request r:overlappedRequests){
                                if(r.url.equals(url)){
                                    r.listener.onError(ErrorCodes.ImageDownloadError);
                                }
                            }
                            removeRequests(url);
                        }
                    })
                    .build();
            mApplication.mDownloadManager.add(req);
        }catch (IllegalArgumentException e){
            Log.i(TAG, "Error downloading image "+url);
            e.printStackTrace();
            listener.onError(ErrorCodes.ImageDownloadError);
        }
    }
    static public void getImage(@NonNull String url, @NonNull final ImageListener listener){
        getImage(url,listener,null);
    }
}
