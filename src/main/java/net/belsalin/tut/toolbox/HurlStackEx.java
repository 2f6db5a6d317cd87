package net.belsalin.tut.toolbox;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * HurlStack for RequestEx:
 * - a request with disableRedirect set does not follow redirects;
 * - a 3xx answer that was not followed reaches the request's listener as a normal response
 *   (statusCode and the Location header, read into redirectUrl). Volley's BasicNetwork turns
 *   every status outside 2xx into an error, so the stack parses and delivers it itself;
 * - every Set-Cookie header is handed on under its own key: "Set-Cookie", "Set-Cookie-001",
 *   "Set-Cookie-002"... in the order the server sent them (Volley's header map keeps one value
 *   per name, and RequestEx collects every key starting with "Set-Cookie").
 * name.galvirex.HurlStackEx extends it to do the same for name.galvirex.RequestEx.
 */
public class HurlStackEx extends HurlStack {
    public static final String TAG = "HurlStackEx";

    /**
     * Request being executed on this network thread, for createConnection
     */
    private final ThreadLocal<Request<?>> currentRequest = new ThreadLocal<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        HttpResponse response;
        currentRequest.set(request);
        try {
            response = super.executeRequest(request, additionalHeaders);
        } finally {
            currentRequest.remove();
        }

        int statusCode = response.getStatusCode();
        List<Header> headers = numberCookies(response.getHeaders());
        InputStream content = response.getContent();
        if (statusCode >= 300 && statusCode < 400 && statusCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
            byte[] data = readFully(content);
            deliverRedirect(request, new NetworkResponse(statusCode, data, false, 0, headers));
            return new HttpResponse(statusCode, headers, data);
        }
        if (content == null)
            return new HttpResponse(statusCode, headers);
        return new HttpResponse(statusCode, headers, response.getContentLength(), content);
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = super.createConnection(url);
        if (isRedirectDisabled(currentRequest.get()))
            connection.setInstanceFollowRedirects(false);
        return connection;
    }

    protected boolean isRedirectDisabled(Request<?> request) {
        return request instanceof RequestEx && ((RequestEx) request).disableRedirect;
    }

    /**
     * Parses the 3xx response here, on the network thread, and has it delivered to the request's
     * listener. Other kinds of request are left alone: Volley reports their 3xx as a ServerError.
     */
    protected void deliverRedirect(Request<?> request, NetworkResponse response) {
        if (!(request instanceof RequestEx))
            return;
        final RequestEx req = (RequestEx) request;
        final Response<RequestEx.ResponseEx> parsed = req.parseNetworkResponse(response);
        postDelivery(req, new Runnable() {
            @Override
            public void run() {
                req.deliverResponse(parsed.result);
            }
        });
    }

    /**
     * Runs delivery on the main thread unless the request has been cancelled by then. The request
     * is cancelled just before, so that Volley drops the ServerError it still posts for the 3xx
     * (after this, on the same thread) and finishes the request.
     */
    protected final void postDelivery(final Request<?> request, final Runnable delivery) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request.isCanceled())
                    return;
                request.cancel();
                request.markDelivered();
                delivery.run();
            }
        });
    }

    static List<Header> numberCookies(List<Header> headers) {
        List<Header> result = new ArrayList<>(headers.size());
        int cookieNo = 0;
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase("Set-Cookie")) {
                // Zero-padded, so the header map's alphabetical order is the server's order
                String name = cookieNo == 0 ? "Set-Cookie" : String.format(Locale.US, "Set-Cookie-%03d", cookieNo);
                result.add(new Header(name, header.getValue()));
                ++cookieNo;
            } else {
                result.add(header);
            }
        }
        return result;
    }

    private static byte[] readFully(InputStream in) throws IOException {
        if (in == null)
            return new byte[0];
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
