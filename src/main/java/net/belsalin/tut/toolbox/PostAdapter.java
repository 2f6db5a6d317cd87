/*
 * Builds and sends the forum requests for starting a thread or posting a reply, each in two steps:
 * a preload GET that returns a form hash plus either category choices or quote data, and a submit
 * POST that sends the content. The submit methods need the form hash from a preload, so a caller
 * runs prepareNewThread or prepareNewPost first and copies PreloadData.formHash, and for replies
 * the notification and quote strings, into ThreadData or PostData. Every request is queued on the
 * given NetworkManager, and its outcome arrives later on the listener as onData or as onError with
 * a code. That code comes from the server message, a JSON parse failure or a network failure. A
 * cookie string such as "a=1; b=2" is split into the request's cookie map before sending.
 */
package net.belsalin.tut.toolbox;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Locale;

import net.belsalin.tut.util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PostAdapter {
    /**
     * Preload result. A new-thread preload fills formHash, categories and categoryRequired. A
     * reply preload fills formHash, notificationTarget and quoteContent, and leaves the other
     * fields at their defaults.
     */
    public static class PreloadData {
        public String formHash;
        public boolean categoryRequired;
        /**
         * Pairs of typeid and display name, kept in the order the server lists them.
         */
        public ArrayList<Pair<Integer, String>> categories;
        public String notificationTarget;
        public String quoteContent;
    }

    /**
     * Input for submitNewThread. A categoryId of 0 leaves typeid out of the form, while
     * readPermission and threadPrice are always sent.
     */
    public static class ThreadData {
        public int fid;
        public int categoryId;
        public int readPermission;
        public int threadPrice;

        public String formHash;
        public String title;
        public String text;
    }

    /**
     * Input for submitNewPost. A nonzero pid marks the reply as quoting that post.
     * notificationTarget and quoteContent must be non-null; an empty string leaves that field out.
     */
    public static class PostData {
        public int tid;
        public int pid;

        public String formHash;
        public String text;
        public String notificationTarget;
        public String quoteContent;
    }

    /**
     * Every preload ends in one call to one of these methods, so a caller can clear its loading
     * state in both.
     */
    public interface PreloadListener {
        void onData(PreloadData data);
        void onError(String errorCode);
    }

    /**
     * Receives the tid and pid that the server reports under "values" after a successful submit.
     */
    public interface ResultListener {
        void onData(int thisTid, int thisPid);
        void onError(String errorCode);
    }

    /**
     * Client hash sent beside formhash. It is built from the form hash, so both must come from the
     * same preload.
     */
    private static String secHash(String formHash) {
        return util.md5("TSDM_APP_" + formHash);
    }

    /**
     * A nonzero status becomes a ResultError carrying the server message. A missing key or a
     * non-object top-level value throws a plain exception, which the callers map to
     * JSONParseError.
     */
    private static PreloadData parseNewThreadPreloadData(String json) throws Exception {
        PreloadData result = new PreloadData();
        JSONTokener tokener = new JSONTokener(json);
        JSONObject mainObj = (JSONObject) tokener.nextValue();
        if (mainObj.getInt("status") != 0) throw new RequestEx.ResultError(mainObj.getString("message"));
        result.formHash = mainObj.getString("formhash");
        JSONArray types = mainObj.getJSONArray("typeids");
        result.categories = new ArrayList<>();
        for (int i = 0; i < types.length(); ++i) {
            JSONObject t = (JSONObject) types.get(i);
            result.categories.add(Pair.create(t.getInt("typeid"), t.getString("name")));
        }
        // Any nonzero value counts as required, so 1 and 2 both give true.
        result.categoryRequired = mainObj.getInt("category_required") != 0;

        return result;
    }

    private static PreloadData parseNewPostPreloadData(String json) throws Exception {
        PreloadData result = new PreloadData();
        JSONTokener tokener = new JSONTokener(json);
        JSONObject mainObj = (JSONObject) tokener.nextValue();
        if (mainObj.getInt("status") != 0) throw new RequestEx.ResultError(mainObj.getString("message"));
        result.formHash = mainObj.getString("formhash");
        // These two strings are meant to be passed back unchanged through PostData when the reply
        // is submitted.
        result.notificationTarget = mainObj.getString("noticeauthor");
        result.quoteContent = mainObj.getString("noticetrimstr");

        return result;
    }

    public static void prepareNewThread(
            NetworkManager manager,
            int fid,
            @Nullable String cookies,
            @NonNull final PreloadListener listener) {
        // Locale.US keeps the %d digits ASCII whatever the device locale is.
        String requestUrl = NetworkManager.makeUrl(String.format(Locale.US,
                "forum.php?mobile=yes&tsdmapp=1&mod=post&action=newthread&fid=%d", fid
        ));

        RequestEx req = NetworkManager.makeRequest(
                requestUrl,
                Request.Method.GET,
                new Response.Listener<RequestEx.ResponseEx>() {
                    @Override
                    public void onResponse(RequestEx.ResponseEx response) {
                        final PreloadData data;
                        try {
                            data = parseNewThreadPreloadData(response.data);
                        } catch (RequestEx.ResultError resultError) {
                            // ResultError is caught before Exception because it is a subclass. The
                            // server's message text becomes the error code.
                            listener.onError(resultError.getErrorCode());
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any other failure in parsing or casting is reported as a single JSON
                            // parse code.
                            listener.onError(ErrorCodes.JSONParseError);
                            return;
                        }

                        listener.onData(data);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Timeouts, connection errors and HTTP error statuses all collapse into
                        // one code, and the VolleyError detail is dropped.
                        listener.onError(ErrorCodes.GenericNetworkError);
                    }
                }
        );

        // With null cookies the map stays empty, and RequestEx then sends an empty Cookie header.
        if (cookies != null) {
            req.addCookie(RequestEx.cookieStrToMap(cookies));
        }

        // Returns at once; the listener is called later from Volley's response delivery.
        manager.startRequest(req);
    }

    public static void prepareNewPost(
            NetworkManager manager,
            int tid,
            int pid, // quote
            @Nullable String cookies,
            @NonNull final PreloadListener listener) {
        // tid goes into the URL by concatenation, so the number stays in plain digits.
        String url = "forum.php?mobile=yes&tsdmapp=1&mod=post&action=reply&tid=" + tid;
        // A pid of 0 means a plain reply. Otherwise repquote asks the server to return quote data
        // for that post.
        if (pid != 0) {
            url += "&repquote=" + pid;
        }
        String requestUrl = NetworkManager.makeUrl(url);

        RequestEx req = NetworkManager.makeRequest(
                requestUrl,
                Request.Method.GET,
                new Response.Listener<RequestEx.ResponseEx>() {
                    @Override
                    public void onResponse(RequestEx.ResponseEx response) {
                        final PreloadData data;
                        try {
                            data = parseNewPostPreloadData(response.data);
                        } catch (RequestEx.ResultError resultError) {
                            listener.onError(resultError.getErrorCode());
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onError(ErrorCodes.JSONParseError);
                            return;
                        }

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

        if (cookies != null) {
            req.addCookie(RequestEx.cookieStrToMap(cookies));
        }

        manager.startRequest(req);
    }

    public static void submitNewThread(NetworkManager manager,
                                       @NonNull ThreadData data,
                                       @Nullable String cookies,
                                       @NonNull final ResultListener listener) {
        String requestUrl =
                NetworkManager.makeUrl("forum.php?mobile=yes&tsdmapp=1&mod=post&action=newthread&topicsubmit=yes");

        RequestEx req = NetworkManager.makeRequest(
                requestUrl,
                Request.Method.POST,
                new Response.Listener<RequestEx.ResponseEx>() {
                    @Override
                    public void onResponse(RequestEx.ResponseEx response) {
                        // Parsing happens inline here, but failures map to error codes the same
                        // way as in the preload handlers.
                        try {
                            JSONTokener tokener = new JSONTokener(response.data);
                            JSONObject mainObj = (JSONObject) tokener.nextValue();

                            if (mainObj.getInt("status") != 0) {
                                throw new RequestEx.ResultError(mainObj.getString("message"));
                            }

                            // The new thread's ids sit in a nested "values" object rather than at
                            // the top level.
                            JSONObject values = mainObj.getJSONObject("values");
                            int tid = values.getInt("tid");
                            int pid = values.getInt("pid");

                            listener.onData(tid, pid);
                        } catch (RequestEx.ResultError resultError) {
                            listener.onError(resultError.getErrorCode());
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onError(ErrorCodes.JSONParseError);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onError(ErrorCodes.GenericNetworkError);
                    }
                }
        );

        if (cookies != null) {
            req.addCookie(RequestEx.cookieStrToMap(cookies));
        }

        // Params are stored in a map, so setting the same key twice would keep only the last
        // value.
        req.addParam("fid", String.valueOf(data.fid));
        req.addParam("formhash", data.formHash);
        req.addParam("clienthash", secHash(data.formHash));
        req.addParam("subject", data.title);
        req.addParam("message", data.text);
        // typeid is sent only when a category was picked, so 0 serves as "no category".
        if (data.categoryId != 0) {
            req.addParam("typeid", String.valueOf(data.categoryId));
        }
        req.addParam("readperm", String.valueOf(data.readPermission));
        req.addParam("price", String.valueOf(data.threadPrice));

        manager.startRequest(req);
    }

    public static void submitNewPost(NetworkManager manager,
                                     @NonNull PostData data,
                                     @Nullable String cookies,
                                     @NonNull final ResultListener listener) {
        String requestUrl =
                NetworkManager.makeUrl("forum.php?mobile=yes&tsdmapp=1&mod=post&action=reply&replysubmit=yes");

        RequestEx req = NetworkManager.makeRequest(
                requestUrl,
                Request.Method.POST,
                new Response.Listener<RequestEx.ResponseEx>() {
                    @Override
                    public void onResponse(RequestEx.ResponseEx response) {
                        try {
                            JSONTokener tokener = new JSONTokener(response.data);
                            JSONObject mainObj = (JSONObject) tokener.nextValue();

                            if (mainObj.getInt("status") != 0) {
                                throw new RequestEx.ResultError(mainObj.getString("message"));
                            }

                            JSONObject values = mainObj.getJSONObject("values");
                            int tid = values.getInt("tid");
                            int pid = values.getInt("pid");

                            listener.onData(tid, pid);
                        } catch (RequestEx.ResultError resultError) {
                            listener.onError(resultError.getErrorCode());
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onError(ErrorCodes.JSONParseError);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onError(ErrorCodes.GenericNetworkError);
                    }
                }
        );

        if (cookies != null) {
            req.addCookie(RequestEx.cookieStrToMap(cookies));
        }

        req.addParam("tid", String.valueOf(data.tid));
        req.addParam("formhash", data.formHash);
        req.addParam("clienthash", secHash(data.formHash));
        req.addParam("message", data.text);
        // Empty strings are left out of the form. A null here would throw NullPointerException
        // before the request is queued.
        if (!data.notificationTarget.isEmpty()) {
            req.addParam("noticeauthor", data.notificationTarget);
        }
        if (!data.quoteContent.isEmpty()) {
            req.addParam("noticetrimstr", data.quoteContent);
        }
        // reppid is added only for quoting replies, matching the repquote used in prepareNewPost.
        if (data.pid != 0) {
            req.addParam("reppid", String.valueOf(data.pid));
        }

        manager.startRequest(req);
    }
}
