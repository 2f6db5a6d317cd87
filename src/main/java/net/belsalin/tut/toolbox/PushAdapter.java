/*
 * Loads a list of announcement posts from the "push" support URL, optionally serving it from
 * ContentCacheManager first. On a cache hit the cached body is parsed and delivered at once on the
 * caller's thread, and no network request is made. On a network response the body is parsed first
 * and cached under the request URL only when parsing succeeds. Every path ends in one listener
 * call.
 */
package net.belsalin.tut.toolbox;

import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PushAdapter {
    public static String TYPE_ANNOUNCEMENT = "announcement";

    public static class PostData {
        public int id;
        public String title;
        public String author;
        /**
         * Read as a long from last_update, in whatever unit the server sends.
         */
        public long lastUpdate;
    }

    public interface PostListListener {
        void onData(ArrayList<PostData> data);
        void onError(String errorCode);
    }

    /**
     * status must equal "success", ignoring case. Any other status text becomes the ResultError
     * code. Each post needs id, title, last_update and author, or the whole list fails.
     */
    private static ArrayList<PostData> parsePostListJson(String json) throws Exception {
        ArrayList<PostData> result = new ArrayList<>();

        JSONTokener tokener = new JSONTokener(json);
        JSONObject mainObj = (JSONObject) tokener.nextValue();
        String status = mainObj.getString("status");
        if (!status.equalsIgnoreCase("success")) {
            throw new RequestEx.ResultError(status);
        }

        JSONArray postList = mainObj.getJSONArray("post_list");
        for (int i = 0; i < postList.length(); ++i) {
            JSONObject post = postList.getJSONObject(i);
            PostData p = new PostData();
            p.id = post.getInt("id");
            p.title = post.getString("title");
            p.lastUpdate = post.getLong("last_update");
            p.author = post.getString("author");

            result.add(p);
        }

        return result;
    }

    public static void getPostList(NetworkManager manager, boolean allowCache,
                                   @NonNull final PostListListener listener) {
        final String requestUrl = NetworkManager.makePrimarySupportUrl("push");

        if (allowCache) {
            // The same URL and null second argument are used in put below, so this reads the entry
            // a previous successful load stored.
            String response = ContentCacheManager.get(requestUrl, null);
            if (response != null) {
                final ArrayList<PostData> data;
                try {
                    data = parsePostListJson(response);
                } catch (Exception e) {
                    // A cached body that fails to parse is reported as ContentCacheError, and no
                    // network fetch is tried.
                    listener.onError(ErrorCodes.ContentCacheError);
                    return;
                }

                // Delivered synchronously, before getPostList returns.
                listener.onData(data);

                return;
            }
        }

        RequestEx req = NetworkManager.makeRequest(
                requestUrl,
                Request.Method.GET,
                new Response.Listener<RequestEx.ResponseEx>() {
                    @Override
                    public void onResponse(RequestEx.ResponseEx response) {
                        final ArrayList<PostData> data;
                        try {
                            data = parsePostListJson(response.data);
                        } catch (RequestEx.ResultError resultError) {
                            listener.onError(resultError.getErrorCode());
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onError(ErrorCodes.JSONParseError);
                            return;
                        }

                        // Caching after the parse means only bodies that parsed are stored for
                        // later cache hits.
                        ContentCacheManager.put(requestUrl, null, response.data);
                        listener.onData(data);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onError(ErrorCodes.GenericNetworkError);
                    }
                }
        );

        // No cookies are attached, unlike the forum requests in the other adapters.
        manager.startRequest(req);
    }
}
