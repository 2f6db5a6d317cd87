package name.galvirex;

import android.graphics.Bitmap;

/**
 * Holds the image cache interface that ImageManager's memory cache implements
 */
public class ImageLoaderEx {
    public interface ImageCache {
        Bitmap getBitmap(String url);
        void putBitmap(String url, Bitmap bitmap);
    }

    private ImageLoaderEx() {
    }
}
