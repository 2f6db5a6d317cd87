/*
 * Builds request URLs and sends requests through one Volley queue per instance. The constructor
 * sets the shared util.userAgent string from device and package details and creates the queue on a
 * HurlStackEx. Callers build a RequestEx with makeRequest and then hand it to startRequest.
 * makeUrl and makeSecondarySupportUrl read their base from PolicyManager, so
 * PolicyManager.initInstance must run before they are used.
 */
package net.belsalin.tut.toolbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import net.belsalin.tut.util;

public class NetworkManager {

    public static String TAG = "NetworkManager";
    RequestQueue mRequestQueue;
    public NetworkManager(Context context) {
        String pkgName = context.getPackageName();
        PackageInfo packageInfo;
        // Kept as the version text when the package lookup fails.
        String versionName = "UnknownVersion";
        try {
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Stored in a static field, so the most recently constructed NetworkManager sets the agent
        // string for everyone; the format fills in Android release, manufacturer, model, package
        // name and version name in that order.
        util.userAgent = String.format("Mozilla/5.0 (Linux; Android %s) %s %s (KHTML, like Gecko)" +
                        " %s/%s Mobile", Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL,
                pkgName, versionName);
        mRequestQueue = Volley.newRequestQueue(context, new HurlStackEx());
    }

    /**
     * The action is appended with no separator, so it must not start with a slash.
     */
    public static String makePrimarySupportUrl(String action) {
        return "https://api.support.example/net.belsalin.tut/v2/" + action;
    }

    public static String makeSecondarySupportUrl(String action) {
        String secondarySource = PolicyManager.get(PolicyManager.SECONDARY_SOURCE);
        // get returns an empty string for an unset key, so a missing policy falls back to the same
        // base as the primary URL.
        if (secondarySource.isEmpty()) {
            secondarySource = "https://api.support.example/net.belsalin.tut/v2/";
        }
        return secondarySource + action;
    }

    public static String makeUrl(String action) {
        // Same fallback scheme for the site base: an empty BASE_URL policy selects the fixed
        // default.
        String baseUrl = PolicyManager.get(PolicyManager.BASE_URL);
        if (baseUrl.isEmpty()) {
            //Fallback
            baseUrl = "http://www.tsdm.me/";
        }
        return baseUrl + action;
    }

    /**
     * Only builds the request and does not queue it; the error wrapper prints the stack trace
     * before forwarding to the caller's listener.
     */
    public static RequestEx makeRequest(String url, int method, final Response
            .Listener<RequestEx.ResponseEx> listener, final Response.ErrorListener
            errorListener) {
        Response.Listener<RequestEx.ResponseEx> responseListener = new Response
                .Listener<RequestEx.ResponseEx>() {
            @Override
            public void onResponse(RequestEx.ResponseEx response) {
                listener.onResponse(response);
            }
        };
        Response.ErrorListener errorListenerWrapper = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                errorListener.onErrorResponse(error);
            }
        };
        return new RequestEx(method, url, responseListener,
                errorListenerWrapper);
    }

    public void startRequest(RequestEx req) {
        mRequestQueue.add(req);
    }


    /**
     * Volley cancels every queued request whose tag equals the given object.
     */
    public void cancelAllRequests(Object tag) {
        mRequestQueue.cancelAll(tag);
    }

}
