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

    private final Object mLock = new Object();
    private Response.Listener<DetailedResponse> mListener;
    private final Bitmap.Config mDecodeConfig;
    private final HashMap<String, String> cookies = new HashMap<>();

    /**
     * The image is decoded at its own size: the only caller, ImageManager, asks for no limit
     * (maxWidth and maxHeight 0), so the size and scale type are not used.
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
        byte[] data = response.data;
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = mDecodeConfig;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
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
}
