/*
 * A Volley request that returns the response body as text together with its status code, redirect
 * target and cookies set by the server. Callers add form parameters, repeatable parameters and
 * cookies before queuing; getBody URL-encodes the parameters and getHeaders adds Cookie, Referer,
 * Accept-Encoding and User-Agent. parseNetworkResponse builds a DetailedResponse from the raw
 * response, and deliverResponse passes it to the listener. Static helpers convert between cookie
 * header strings and maps.
 */
package name.galvirex;

import android.support.v4.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 加入了对POST/Cookie/Header的新请求类
 */
public class RequestEx extends Request<RequestEx.DetailedResponse> {
    public static final String TAG = "RequestEx";

    /**
     * Fields start empty or zero so an unset value is never null; redirectUrl is replaced only for
     * status 301 or 302.
     */
    public static final class DetailedResponse {
        public String data;
        public String redirectUrl;
        public int statusCode;
        public HashMap<String, String> setCookie;

        public DetailedResponse() {
            data = "";
            redirectUrl = "";
            statusCode = 0;
            setCookie = new HashMap<>();
        }
    }

    /**
     * Sent as the Referer header; public so callers can replace the value set in the constructor.
     */
    public String referer;
    private HashMap<String, String> cookies;
    private HashMap<String, String> params;
    /**
     * Kept apart from params so one key can be sent several times; the map would keep only the
     * last value.
     */
    private ArrayList<Pair<String, String>> duplicateParams;
    public boolean disableRedirect;
    private Response.Listener<DetailedResponse> listener;

    public RequestEx(int method, String url, Response.Listener<DetailedResponse> listener,
                     Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        referer = "http://www.belsalin.net/";
        cookies = new HashMap<>();
        params = new HashMap<>();
        duplicateParams = new ArrayList<>();
        disableRedirect = false;

        this.listener = listener;

        // 20 second initial timeout with Volley's default retry count and backoff.
        setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ));
    }

    public RequestEx(String url, Response.Listener<DetailedResponse> listener,
                     Response.ErrorListener errorListener) {
        this(Method.GET, url, listener, errorListener);
    }

    public void addParam(String k, String v) {
        params.put(k, v);
    }

    public void addParam(Map<String, String> src) {
        params.putAll(src);
    }

    public void addDuplicateParam(String k, String v) {
        duplicateParams.add(Pair.create(k, v));
    }

    public void addCookie(String k, String v) {
        cookies.put(k, v);
    }

    public void addCookie(Map<String, String> src) {
        cookies.putAll(src);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // null sends no body when nothing was added, whatever the method.
        return params.size() + duplicateParams.size() > 0 ? encodeParameters() : null;
    }

    /**
     * Map entries come first in hash order, then repeated pairs in insertion order; every pair
     * ends with '&', so a=1 and b="x y" give "a=1&b=x+y&".
     */
    private byte[] encodeParameters() {
        StringBuilder encodedParams = new StringBuilder();
        String paramsEncoding = getParamsEncoding();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            for (Pair<String, String> entry : duplicateParams) {
                encodedParams.append(URLEncoder.encode(entry.first, paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.second, paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copies the base headers so the result can be changed; the Cookie header is sent even
        // when it is empty.
        HashMap<String, String> headers = new HashMap<>(super.getHeaders());
        headers.put("Cookie", cookieMapToStr(cookies));
        headers.put("Referer", referer);
        headers.put("Accept-Encoding", "deflate");
        headers.put("User-Agent", util.userAgent);
        return headers;
    }

    @Override
    protected void deliverResponse(DetailedResponse response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<DetailedResponse> parseNetworkResponse(NetworkResponse response) {
        DetailedResponse r = new DetailedResponse();
        try {
            // An unsupported charset name falls back to the platform default charset.
            r.data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            r.data = new String(response.data);
        }

        r.statusCode = response.statusCode;
        // Only these two codes fill redirectUrl; other redirect statuses leave it empty.
        if (response.statusCode == 301 || response.statusCode == 302) { // Moved permanently / temporarily
            r.redirectUrl = response.headers.get("Location");
        }

        for (Map.Entry<String, String> ent : response.headers.entrySet()) {
            // Each matching header value yields at most one cookie through parseCookie, and a
            // later cookie with the same name overwrites an earlier one.
            if (ent.getKey().startsWith("Set-Cookie")) {
                r.setCookie.putAll(parseCookie(ent.getValue()));
            }
        }

        return Response.success(r, HttpHeaderParser.parseCacheHeaders(response));
    }

    public static HashMap<String, String> cookieStrToMap(String in) {
        HashMap<String, String> map = new HashMap<>();
        Pattern p = null;
        // Reads name=value pairs separated by ';': "a=1; b=2" gives {a=1, b=2}; pairs with an
        // empty name are dropped, empty values are kept.
        String pat = "(\\S*?)=(\\S*?)(?:;\\s*?|$)";
        try {
            p = Pattern.compile(pat);
            Matcher m = p.matcher(in);
            while (m.find()) {
                String key = m.group(1);
                String val = m.group(2);
                if (!key.isEmpty()) {
                    map.put(key, val);
                }
            }
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
        }
        return map;
    }

    public static HashMap<String, String> parseCookie(String in) {
        HashMap<String, String> map = new HashMap<>();
        Pattern p;
        // Takes only the first name=value at the start of a Set-Cookie value, so "sid=abc; path=/"
        // gives {sid=abc}; attributes are ignored, and an empty name or value yields an empty map.
        String pat = "^(\\S+?)\\s*?=\\s*?(\\S*?)\\s*?(?:;|$)";
        try {
            p = Pattern.compile(pat);
            Matcher m = p.matcher(in);
            if (m.find()) {
                String key = m.group(1);
                String val = m.group(2);
                if (!(key.isEmpty() || val.isEmpty())) {
                    map.put(key, val);
                }
            }
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Joins entries as "k=v" with "; " between them, e.g. {a=1, b=2} gives "a=1; b=2"; order
     * follows HashMap iteration and an empty map gives "".
     */
    public static String cookieMapToStr(HashMap<String, String> in) {
        StringBuilder cookieBody = new StringBuilder();
        for (Map.Entry<String, String> ent : in.entrySet()) {
            if (cookieBody.length() != 0) {
                cookieBody.append("; ");
            }
            cookieBody.append(ent.getKey()).append("=").append(ent.getValue());
        }
        return cookieBody.toString();
    }
}
