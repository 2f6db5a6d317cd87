/*
 * Loads the rating form for one post, given by tid and pid, from the forum's mobile endpoint,
 * either from a stored copy or over the network, and turns its JSON into a RatingForm of
 * RatingItems. Both paths go through parseRatingForm, which turns a nonzero status into a
 * ResultError carrying the server's message. A network fetch that parses stores the raw JSON under
 * the request URL and cookies, so a later fromCache call with the same tid, pid and cookies can
 * reuse it.
 */
package net.belsalin.tut.toolbox;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RateApi {
    public static class RatingItem {
        public int id;
        public String name;
        public int minScore;
        public int maxScore;
        public int remaining;
    }

    public static class RatingForm {
        public String formHash;
        public List<RatingItem> items;
    }

    public static class RateRequest {
        public String formHash;
        public int tid;
        public int pid;
        public SparseIntArray scores;
        public String reason;
        public boolean sendReasonPm;
    }

    public interface RatingFormListener {
        void onLoaded(RatingForm form);
        void onFailure(String message);
    }

    public interface RateCallback {
        void onSuccess();
        void onFailure(String message);
    }

    /**
     * Any failure, such as a top-level value that is not an object or a missing key, propagates as
     * an exception, and fetchForm maps it to an error code.
     */
    private static RatingForm parseRatingForm(String json) throws Exception {
        RatingForm result = new RatingForm();
        JSONTokener tokener = new JSONTokener(json);
        JSONObject mainObj = (JSONObject) tokener.nextValue();
        // Status is checked before formhash is read, so an error answer without a form reports the
        // server's message instead of a parse error.
        if (mainObj.getInt("status") != 0) throw new RequestEx.ResultError(mainObj.getString("message"));
        result.formHash = mainObj.getString("formhash");
        JSONArray items = mainObj.getJSONArray("items");
        result.items = new ArrayList<>();
        for (int i = 0; i < items.length(); ++i) {
            JSONObject o = items.getJSONObject(i);
            RatingItem item = new RatingItem();
            item.id = o.getInt("id");
            item.name = o.getString("name");
            // The server's "floor", "ceil" and "available" keys become minScore, maxScore and
            // remaining.
            item.minScore = o.getInt("floor");
            item.maxScore = o.getInt("ceil");
            item.remaining = o.getInt("available");
            result.items.add(item);
        }

        return result;
    }

    /**
     * With fromCache, only the stored copy is read: returns whether there was one. Otherwise the
     * form is fetched and stored.
     */
    public static boolean fetchForm(
            NetworkManager manager,
            int tid,
            int pid,
            @Nullable final String cookies,
            boolean fromCache,
            @NonNull final RatingFormListener listener) {
        // This string is also the cache key, together with cookies, so the cached and network
        // paths must build it the same way.
        final String requestUrl = NetworkManager.makeUrl(String.format(Locale.US,
                "forum.php?mobile=yes&tsdmapp=1&mod=misc&action=rate&tid=%d&pid=%d", tid, pid
        ));

        // The cached path runs synchronously: the listener has been called before the method
        // returns true.
        if (fromCache) {
            String response = ContentCacheManager.get(requestUrl, cookies);
            if (response == null) {
                return false;
            }
            final RatingForm data;
            try {
                data = parseRatingForm(response);
            } catch (Exception e) {
                // A stored copy that no longer parses still counts as found, so true is returned
                // and there is no network fallback.
                listener.onFailure(ErrorCodes.ContentCacheError);
                return true;
            }
            listener.onLoaded(data);
            return true;
        }

        RequestEx req = NetworkManager.makeRequest(
                requestUrl,
                Request.Method.GET,
                new Response.Listener<RequestEx.ResponseEx>() {
                    @Override
                    public void onResponse(RequestEx.ResponseEx response) {
                        final RatingForm data;
                        try {
                            data = parseRatingForm(response.data);
                        } catch (RequestEx.ResultError resultError) {
                            listener.onFailure(resultError.getErrorCode());
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onFailure(ErrorCodes.JSONParseError);
                            return;
                        }

                        // Only answers that parsed are stored, so error answers and malformed JSON
                        // never reach the cache.
                        ContentCacheManager.put(requestUrl, cookies, response.data);
                        listener.onLoaded(data);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The VolleyError's details are dropped; every transport failure gives the
                        // same code.
                        listener.onFailure(ErrorCodes.GenericNetworkError);
                    }
                }
        );

        if (cookies != null) {
            req.addCookie(RequestEx.cookieStrToMap(cookies));
        }

        manager.startRequest(req);
        // The network path always returns false; the listener hears the outcome later.
        return false;
    }
}
