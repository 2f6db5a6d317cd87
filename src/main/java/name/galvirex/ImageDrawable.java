/*
 * A BitmapDrawable whose bitmap can be swapped in place: updateBitmap calls the superclass's
 * private setBitmap by reflection, prints any failure, and then resets the bounds to the
 * drawable's intrinsic size.
 */
package name.galvirex;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.reflect.Method;

public class ImageDrawable extends BitmapDrawable {
    public ImageDrawable(Resources res) {
        super(res);
    }
    public ImageDrawable(Resources res, Bitmap src) {
        super(res, src);
    }
    public void updateBitmap(Bitmap src) {
        try {
            Class bmpClass = getClass().getSuperclass();
            Method setBitmap = bmpClass.getDeclaredMethod("setBitmap", Bitmap.class);
            setBitmap.setAccessible(true);
            setBitmap.invoke(this, src);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when the reflective call failed, in which case the bounds match the bitmap
        // already held.
        setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
    }
}
