/*
 * Fetches a user's profile and turns the returned JSON into a ProfileData. The two public entry
 * points both go through getProfile. It picks the URL: a non-empty username wins over a uid, and a
 * uid of 0 with a null username, or an empty username, requests the profile URL with no user
 * argument. A username is URL-encoded in the site encoding taken from PolicyManager. Errors reach
 * the listener as the server message, an encoding error, a JSON parse error or a network error.
 */
package net.belsalin.tut.toolbox;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ProfileAdapter {
    /**
     * Plain fields filled from one profile response. regDate holds seconds since the epoch, or 0
     * when the date could not be parsed.
     */
    public static class ProfileData {
        public int uid;
        public String username;
        public String nickname;
        public int groupId;
        public int adminId;
        public int credits;
        /**
         * Values of extcredits1, extcredits2 and onward, in order, kept as strings.
         */
        public ArrayList<String> extCredits;
        public String avatarUrl;
        public int threadCnt;
        public int postCnt;
        public int readPermission;
        public long regDate;
        public int coupleUid;
        public String coupleName;
        public String title;
    }

    public interface ProfileListener {
        void onData(ProfileData data);
        void onError(String errorCode);
    }

    private static void getProfile(NetworkManager manager, @Nullable String cookies,
                                   @NonNull final ProfileListener listener, int uid, String username) {

        String requestUrl;
        // The uid is used only when username is null. Any non-null username decides the URL, even
        // an empty one.
        if (username == null) {
            if (uid == 0) {
                requestUrl = NetworkManager.makeUrl(
                        "home.php?mobile=yes&tsdmapp=1&mod=space&do=profile");
            } else {
                requestUrl = NetworkManager.makeUrl(String.format(Locale.US,
                        "home.php?mobile=yes&tsdmapp=1&mod=space&do=profile&uid=%d", uid));
            }
        } else {
            if (username.isEmpty()) {
                requestUrl = NetworkManager.makeUrl(
                        "home.php?mobile=yes&tsdmapp=1&mod=space&do=profile");
            } else {
                try {
                    // An empty siteEncoding setting puts the username into the URL unencoded.
                    String encoding = PolicyManager.get("siteEncoding");
                    String usernameEncoded = username;
                    if (!encoding.isEmpty()) {
                        usernameEncoded = URLEncoder.encode(username, encoding);
                    }

                    requestUrl = NetworkManager.makeUrl(String.format(Locale.US,
                            "home.php?mobile=yes&tsdmapp=1&mod=space&do=profile&username=%s",
                            usernameEncoded));
                } catch (UnsupportedEncodingException e) {
                    // An unknown charset name ends the call here with EncodingError, and no
                    // request is sent.
                    listener.onError(ErrorCodes.EncodingError);
                    return;
                }
            }
        }

        RequestEx req = NetworkManager.makeRequest(
                requestUrl,
                Request.Method.GET,
                new Response.Listener<RequestEx.ResponseEx>() {
                    @Override
                    public void onResponse(RequestEx.ResponseEx response) {
                        ProfileData data = new ProfileData();

                        try {
                            final JSONTokener tokener = new JSONTokener(response.data);
                            JSONObject mainObj = (JSONObject) tokener.nextValue();

                            if (mainObj.getInt("status") != 0) {
                                // Here the server message itself is passed as the error code; no
                                // ResultError is thrown.
                                listener.onError(mainObj.getString("message"));
                                return;
                            }

                            // Main data
                            data.uid = mainObj.getInt("uid");
                            data.username = mainObj.getString("username");
                            // The nickname may carry HTML markup or entities. fromHtml reduces it
                            // to plain text.
                            data.nickname = Html.fromHtml(mainObj.getString("nickname")).toString();
                            data.groupId = mainObj.getInt("gid");
                            data.adminId = mainObj.getInt("aid");

                            // Credits
                            data.credits = mainObj.getInt("credits");
                            // Counts up from 1 until the first missing key. For example, with
                            // extcredits1 to extcredits3 present and extcredits4 absent, the list
                            // gets 3 entries, and a gap stops the scan early.
                            int creditNo = 1;
                            data.extCredits = new ArrayList<>();
                            while (mainObj.has("extcredits" + creditNo)) {
                                data.extCredits.add(mainObj.getString("extcredits" + creditNo));
                                ++creditNo;
                            }

                            // Publishing status
                            data.avatarUrl = mainObj.getString("avatar");
                            data.threadCnt = mainObj.getInt("threads");
                            data.postCnt = mainObj.getInt("posts");

                            // Permission
                            data.readPermission = mainObj.getInt("readaccess");

                            // Miscellaneous data
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            // The date is read in the device's default time zone and converted
                            // from milliseconds to seconds. For example, "2015-03-01 12:30" yields
                            // that instant divided by 1000. A bad date gives 0 instead of failing
                            // the whole profile.
                            try {
                                data.regDate = sdf.parse(mainObj.getString("regdate")).getTime() / 1000L;
                            } catch (ParseException e) {
                                e.printStackTrace();
                                data.regDate = 0L;
                            }
                            data.coupleUid = mainObj.getInt("cpuid");
                            data.coupleName = mainObj.getString("cpusername");
                            data.title = Html.fromHtml(mainObj.getString("customstatus")).toString();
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

    /**
     * Lookup by uid. A uid of 0 requests the profile URL with no user argument.
     */
    public static void getProfileByUid(NetworkManager manager, @Nullable String cookies,
                                       int uid, @NonNull ProfileListener listener) {
        getProfile(manager, cookies, listener, uid, null);
    }

    /**
     * Lookup by name. A null or empty username falls back to the profile URL with no user
     * argument, since uid is fixed at 0.
     */
    public static void getProfileByUsername(NetworkManager manager, @Nullable String cookies,
                                            String username, @NonNull ProfileListener listener) {
        getProfile(manager, cookies, listener, 0, username);
    }
}
