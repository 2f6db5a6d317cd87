package name.galvirex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView.ScaleType;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Volley's ImageRequest with cookies sent and the response headers handed back with the bitmap
 * (the login captcha tells its session through X-Discuz-Session-Id)
 */
public class CookieImageRequest extends Request<CookieImageRequest.DetailedResponse> {
    public static final String TAG = "CookieImageRequest";

    public static class DetailedResponse {
        public Bitmap bitmap;
        /**
         * Every response header, under its name as the server sent it
         */
        public Map<String, String> headers;
    }

    /**
     * Decoding one image at a time keeps large images from running out of memory together
     */
    private static final Object sDecodeLock = new Object();

    private final Object mLock = new Object();
    private Response.Listener<DetailedResponse> mListener;
    private final Bitmap.Config mDecodeConfig;
    private final int mMaxWidth;
    private final int mMaxHeight;
    private final ScaleType mScaleType;
    private final HashMap<String, String> cookies = new HashMap<>();

    /**
     * @param maxWidth  largest width to decode to, 0 for no limit
     * @param maxHeight largest height to decode to, 0 for no limit
     * @param scaleType how the image fits maxWidth x maxHeight, as in ImageView
     */
    public CookieImageRequest(String url, Response.Listener<DetailedResponse> listener, int maxWidth,
                              int maxHeight, ScaleType scaleType, Bitmap.Config decodeConfig,
                              Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(ImageRequest.DEFAULT_IMAGE_TIMEOUT_MS,
                ImageRequest.DEFAULT_IMAGE_MAX_RETRIES, ImageRequest.DEFAULT_IMAGE_BACKOFF_MULT));
        // ImageManager keeps its own memory and file caches, and the headers (a captcha's session)
        // must be fresh on every load
        setShouldCache(false);
        mListener = listener;
        mDecodeConfig = decodeConfig;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mScaleType = scaleType;
    }

    public void addCookie(Map<String, String> src) {
        cookies.putAll(src);
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<>(super.getHeaders());
        if (!cookies.isEmpty())
            headers.put("Cookie", RequestEx.cookieMapToStr(cookies));
        if (util.userAgent != null)
            headers.put("User-Agent", util.userAgent);
        return headers;
    }

    @Override
    protected Response<DetailedResponse> parseNetworkResponse(NetworkResponse response) {
        synchronized (sDecodeLock) {
            try {
                return doParse(response);
            } catch (OutOfMemoryError e) {
                return Response.error(new ParseError(e));
            }
        }
    }

    private Response<DetailedResponse> doParse(NetworkResponse response) {
        byte[] data = response.data;
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        Bitmap bitmap;
        if (mMaxWidth == 0 && mMaxHeight == 0) {
            decodeOptions.inPreferredConfig = mDecodeConfig;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        } else {
            // Natural bounds first, then decode at the nearest power of two and scale the rest
            decodeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
            int actualWidth = decodeOptions.outWidth;
            int actualHeight = decodeOptions.outHeight;
            int desiredWidth = getResizedDimension(mMaxWidth, mMaxHeight, actualWidth, actualHeight, mScaleType);
            int desiredHeight = getResizedDimension(mMaxHeight, mMaxWidth, actualHeight, actualWidth, mScaleType);

            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inPreferredConfig = mDecodeConfig;
            decodeOptions.inSampleSize = findBestSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);
            Bitmap tempBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
            if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth || tempBitmap.getHeight() > desiredHeight)) {
                bitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight, true);
                tempBitmap.recycle();
            } else {
                bitmap = tempBitmap;
            }
        }
        if (bitmap == null)
            return Response.error(new ParseError(response));

        DetailedResponse r = new DetailedResponse();
        r.bitmap = bitmap;
        r.headers = new HashMap<>();
        if (response.allHeaders != null) {
            for (Header header : response.allHeaders)
                r.headers.put(header.getName(), header.getValue());
        } else if (response.headers != null) {
            r.headers.putAll(response.headers);
        }
        return Response.success(r, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (mLock) {
            mListener = null;
        }
    }

    @Override
    protected void deliverResponse(DetailedResponse response) {
        Response.Listener<DetailedResponse> listener;
        synchronized (mLock) {
            listener = mListener;
        }
        if (listener != null)
            listener.onResponse(response);
    }

    /**
     * Size of the primary side that fits maxPrimary x maxSecondary (0 = no limit) for the scale
     * type, as Volley's ImageRequest works it out
     */
    private static int getResizedDimension(int maxPrimary, int maxSecondary, int actualPrimary,
                                           int actualSecondary, ScaleType scaleType) {
        if (maxPrimary == 0 && maxSecondary == 0)
            return actualPrimary;
        // FIT_XY fills the whole rectangle, ignoring the ratio
        if (scaleType == ScaleType.FIT_XY)
            return maxPrimary == 0 ? actualPrimary : maxPrimary;
        if (maxPrimary == 0) {
            double ratio = (double) maxSecondary / (double) actualSecondary;
            return (int) (actualPrimary * ratio);
        }
        if (maxSecondary == 0)
            return maxPrimary;

        double ratio = (double) actualSecondary / (double) actualPrimary;
        int resized = maxPrimary;
        // CENTER_CROP fills the whole rectangle, keeping the ratio
        if (scaleType == ScaleType.CENTER_CROP) {
            if ((resized * ratio) < maxSecondary)
                resized = (int) (maxSecondary / ratio);
            return resized;
        }
        if ((resized * ratio) > maxSecondary)
            resized = (int) (maxSecondary / ratio);
        return resized;
    }

    /**
     * Largest power of two that still decodes at least the desired size
     */
    static int findBestSampleSize(int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
        double wr = (double) actualWidth / desiredWidth;
        double hr = (double) actualHeight / desiredHeight;
        double ratio = Math.min(wr, hr);
        float n = 1.0f;
        while ((n * 2) <= ratio) {
            n *= 2;
        }
        return (int) n;
    }
}
