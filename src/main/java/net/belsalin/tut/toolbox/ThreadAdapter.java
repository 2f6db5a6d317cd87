/*
 * Fetches one page of a forum thread over the network and turns the server's JSON reply into plain
 * data objects. getThread builds the request, attaches optional cookies and hands it to the
 * NetworkManager. When the reply arrives, parseThreadJson converts it into a ThreadData holding
 * the thread fields, one PostData per post, and each post's rating entries. The caller's
 * ThreadDataListener then receives either that object or a string error code.
 */
package net.belsalin.tut.toolbox;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings("unused")
public class ThreadAdapter {
    public static final int PLATFORM_MOBILE = -1;
    public static final int PLATFORM_PC = 0;
    public static final int PLATFORM_ANDROID = 1;
    public static final int PLATFORM_IOS = 2;
    public static final int PLATFORM_UWP = 3;

    public static class RatingData {
        public int uid;
        public String username;
        public String reason;
        /**
         * Maps a score id to the amount given in this rating, filled from "id:value" strings, so a
         * score entry "2:5" becomes key 2 with value 5.
         */
        SparseIntArray scores;
    }
    public static class PostData {
        public int pid;
        public int authorId;

        // PC版: 带<font>标签的HTML
        // 移动版: 纯文本用户名
        public String author;
        public String authorAvatar;
        public String authorTitle;
        public String authorNickname;
        public int authorGid;

        public int timestamp;

        public String content;

        public int floor;
        public int platform;
        /**
         * Per-score totals for the post, keyed by score id like RatingData.scores;
         * ThreadData.scoreNames uses the same integer keys.
         */
        public SparseIntArray ratingSum;
        public List<RatingData> rating;
    }
    public static class ThreadData {
        public int fid;

        public String title;

        public int authorId;
        public String author;

        /**
         * One more than the server's totalpost value, as set in parseThreadJson.
         */
        public int itemsTotal;
        public int itemsPerPage;

        public boolean paid;
        public int price;

        public boolean isModerator;

        public List<PostData> posts;

        /**
         * Maps a score id to its display name, taken from the reply's extcreditsname object; keys
         * that are not integers are left out.
         */
        public SparseArray<String> scoreNames;
    }
    /**
     * Receives the result of getThread: onData with the parsed page, or onError with a string
     * error code.
     */
    public interface ThreadDataListener {
        void onData(ThreadData data);
        void onError(String errorMsg);
    }

    /**
     * Any missing key or wrong type makes the org.json getters throw, so a reply either parses
     * whole or throws. A nonzero status becomes RequestEx.ResultError carrying the server message,
     * which callers can tell apart from other parse failures.
     */
    static ThreadData parseThreadJson(String json) throws Exception {
        ThreadData result = new ThreadData();

        // If the reply's top-level value is not a JSON object, this cast throws
        // ClassCastException, which getThread reports as a parse error.
        JSONObject mainObj = (JSONObject)new JSONTokener(json).nextValue();
        if (mainObj.getInt("status") != 0) {
            throw new RequestEx.ResultError(mainObj.getString("message"));
        }

        result.fid = mainObj.getInt("fid");
        // fromHtml reduces the subject's markup to plain text, while post content below is kept as
        // the raw string.
        result.title = Html.fromHtml(mainObj.getString("subject")).toString();
        result.authorId = mainObj.getInt("thread_authorid");
        result.author = mainObj.getString("thread_author");
        // Example: totalpost 9 gives itemsTotal 10.
        result.itemsTotal = mainObj.getInt("totalpost") + 1;
        result.itemsPerPage = mainObj.getInt("tpp");
        result.paid = (mainObj.getInt("thread_paid") != 0);
        result.price = mainObj.getInt("thread_price");
        result.isModerator = (mainObj.getInt("ismoderator") != 0);

        ArrayList<PostData> posts = new ArrayList<>();
        JSONArray postArray = mainObj.getJSONArray("postlist");
        for (int i=0; i<postArray.length(); i++) {
            JSONObject post = (JSONObject) postArray.get(i);
            PostData pd = new PostData();

            pd.pid = post.getInt("pid");

            pd.authorId = post.getInt("authorid");
            pd.author = post.getString("author");
            pd.authorAvatar = post.getString("avatar");

            pd.authorTitle = post.getString("authortitle");
            pd.authorNickname = post.getString("author_nickname");
            pd.authorGid = post.getInt("authorgid");

            pd.timestamp = post.getInt("timestamp");
            pd.content = post.getString("message");

            pd.floor = post.getInt("floor");

            pd.platform = post.getInt("platform");
            pd.ratingSum = new SparseIntArray();

            // Each entry is "id:value", so "3:12" becomes key 3 with value 12. Entries without a
            // colon are skipped, and entries whose halves are not integers are logged and skipped,
            // so one bad entry does not fail the whole post. SparseIntArray.append falls back to
            // put for a key that is not larger than the last one, so a repeated id keeps its last
            // value.
            JSONArray ratingSum = post.getJSONArray("ratelogextcredits");
            for (int j=0; j<ratingSum.length(); j++) {
                String expr = ratingSum.getString(j);
                int colonPos = expr.indexOf(":");
                if (colonPos == -1) {
                    continue;
                }
                try {
                    int id = Integer.parseInt(expr.substring(0, colonPos));
                    int value = Integer.parseInt(expr.substring(colonPos+1));
                    pd.ratingSum.append(id, value);
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            pd.rating = new ArrayList<>();
            JSONArray rating = post.getJSONArray("ratelog");
            for(int j=0; j<rating.length(); j++) {
                JSONObject item = rating.getJSONObject(j);
                RatingData rd = new RatingData();
                rd.uid = item.getInt("uid");
                rd.username = item.getString("username");
                rd.reason = Html.fromHtml(item.getString("reason")).toString();
                rd.scores = new SparseIntArray();
                // Same "id:value" parsing as the post totals above, applied to one rater's scores.
                JSONArray scores = item.getJSONArray("score");
                for (int k=0; k<scores.length(); k++) {
                    String expr = scores.getString(k);
                    int colonPos = expr.indexOf(":");
                    if (colonPos == -1) {
                        continue;
                    }
                    try {
                        int id = Integer.parseInt(expr.substring(0, colonPos));
                        int value = Integer.parseInt(expr.substring(colonPos+1));
                        rd.scores.append(id, value);
                    }
                    catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                pd.rating.add(rd);
            }

            posts.add(pd);
        }
        result.posts = posts;

        // Keys of this object are strings; only those that parse as integers are kept, and the
        // rest are logged.
        JSONObject scoreNames = mainObj.getJSONObject("extcreditsname");
        Iterator<String> iter = scoreNames.keys();
        result.scoreNames = new SparseArray<>();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                int keyInt = Integer.parseInt(key);
                String value = scoreNames.getString(key);
                result.scoreNames.append(keyInt, value);
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Requests the given page of thread tid. Cookies, when given, are parsed and attached; when
     * null, the request goes out without them. Errors reach the listener as codes: a ResultError
     * gives its own code, any other parse failure gives JSONParseError, and a network failure
     * gives GenericNetworkError.
     */
    public static void getThread(NetworkManager manager, int tid, int page, @Nullable String cookies, @NonNull final ThreadDataListener listener) {
        String requestUrl = NetworkManager.makeUrl("forum.php?mod=viewthread&mobile=yes&tsdmapp=1&tid="+tid+"&page="+page);
        RequestEx req = NetworkManager.makeRequest(requestUrl, Request.Method.GET,
                new Response.Listener<RequestEx.ResponseEx>() {
                    @Override
                    public void onResponse(RequestEx.ResponseEx response) {
                        ThreadData data;
                        try {
                            data = parseThreadJson(response.data);
                        }
                        catch (RequestEx.ResultError e) {
                            listener.onError(e.getErrorCode());
                            return;
                        }
                        catch (Exception e) {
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
                });
        if (cookies != null) {
            req.addCookie(RequestEx.cookieStrToMap(cookies));
        }
        manager.startRequest(req);
    }
}
