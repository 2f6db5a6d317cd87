/*
 * Stores key/value policies from the support server in SharedPreferences and decides by app
 * version which ones apply. initInstance must run first: it opens the "policies" preferences and
 * parses the installed version name. syncPolicy fetches a JSON array from the primary or the
 * secondary source. It keeps each entry that has no scope or whose scope matches the current
 * version, then commits them. get and getInt read the stored values, and an empty string means
 * unset.
 */
package net.belsalin.tut.toolbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PolicyManager {

    /**
     * Keys that callers pass to get and getInt; syncPolicy stores whatever keys the server sends,
     * so these only take effect when the server uses the same strings.
     */
    public static final String LATEST_VERSION = "latestVersion";
    public static final String LATEST_META = "latestMeta";
    public static final String LATEST_DESC = "latestDesc";
    public static final String APP_UPDATE_URL = "appUpdateUrl";
    public static final String SITE_HOST = "siteHost";
    public static final String SITE_ENCODING = "siteEncoding";
    public static final String MIN_VERSION_INIT = "minVersionInit";
    public static final String MIN_VERSION_RUN = "minVersionRun";
    public static final String CAPTCHA_ENABLED = "captchaEnabled";
    public static final String BASE_URL = "baseUrl";
    public static final String POLICY_TTL = "policyTTL";
    public static final String SECONDARY_SOURCE = "secondarySource";
    static final String TAG = "PolicyManager";
    private static SharedPreferences pref;
    private static Version currentVersion;

    public static void initInstance(Context context){
        pref = context.getSharedPreferences("policies", Context.MODE_PRIVATE);
        String versionName;
        try {
            String pkgName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty name parses to a Version whose segments are all zero.
            versionName = "";
        }
        currentVersion = new Version(versionName);
    }

    public static Version getCurrentVersion() {
        return currentVersion;
    }

    public interface PolicySyncListener {
        void onSuccess();

        void onError(String message);
    }

    /**
     * Scope forms: "1.2+" means at or above, "1.2-" means at or below, and "1.0~1.5" is an
     * inclusive range.
     */
    private static Pattern versionPatAbove = Pattern.compile("([^+]+)\\+");
    private static Pattern versionPatBelow = Pattern.compile("([^-]+)\\-");
    private static Pattern versionPatRange = Pattern.compile("([^~]+)~([^~]+)");

    /**
     * scope is a space-separated list, and the result is true as soon as any expression matches.
     * For example, with current 1.3 the scope "1.0~1.2 1.3" fails the range and then matches the
     * plain 1.3.
     */
    private static boolean isVersionAffected(String scope) {
        boolean ret = false;
        String[] expressions = scope.split(" ");
        for (String expression :
                expressions) {
            boolean matched = false;
            Matcher rangeMatcher = versionPatRange.matcher(expression);
            if (rangeMatcher.matches()) {
                matched = true;
                Version min = new Version(rangeMatcher.group(1));
                Version max = new Version(rangeMatcher.group(2));
                if (currentVersion.compareTo(min) >= 0 && currentVersion.compareTo(max) <= 0) {
                    ret = true;
                    break;
                }
            }
            Matcher matcher = versionPatAbove.matcher(expression);
            if (matcher.matches()) {
                matched = true;
                Version min = new Version(matcher.group(1));
                if (currentVersion.compareTo(min) >= 0) {
                    ret = true;
                    break;
                }
            }
            matcher = versionPatBelow.matcher(expression);
            if (matcher.matches()) {
                matched = true;
                Version max = new Version(matcher.group(1));
                if (currentVersion.compareTo(max) <= 0) {
                    ret = true;
                    break;
                }
            }
            if (!matched) {
                Version v = new Version(expression);
                if (currentVersion.compareTo(v) == 0) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Holds up to four numeric segments, and any missing ones are zero.
     */
    public static class Version implements Comparable<Version> {
        int[] versionSeg = new int[MAX_VERSION_SEG];
        static final int MAX_VERSION_SEG = 4;

        public Version(@NonNull String ver) {
            int pos = 0;
            int currentSeg = 0;
            while (pos < ver.length()) {
                int nextPos = ver.indexOf(".", pos);
                if (nextPos == -1)
                    nextPos = ver.length();
                try {
                    int seg = Integer.parseInt(ver.substring(pos, nextPos), 10);
                    if (currentSeg < MAX_VERSION_SEG) {
                        versionSeg[currentSeg] = seg;
                        currentSeg++;
                        // Skips past the dot; a trailing dot moves pos past the end and ends the
                        // loop.
                        pos = nextPos + 1;
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
            }
        }

        /**
         * Compares segments numerically from left to right and returns -1, 0 or 1, so 1.10 ranks
         * above 1.9.
         */
        @Override
        public int compareTo(@NonNull Version another) {
            int i;
            int ret = 0;
            for (i = 0; i < versionSeg.length; i++) {
                if (versionSeg[i] < another.versionSeg[i]) {
                    ret = -1;
                    break;
                } else if (versionSeg[i] > another.versionSeg[i]) {
                    ret = 1;
                    break;
                }
            }
            return ret;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < versionSeg.length; i++) {
                if (i != 0)
                    sb.append('.');
                sb.append(versionSeg[i]);
            }
            return sb.toString();
        }
    }

    private static class Policy {
        String key;
        String value;
    }

    /**
     * useSecondarySource switches the base to the policy-configurable secondary source.
     */
    public static void syncPolicy(NetworkManager nm, boolean useSecondarySource, @NonNull final
                                                                               PolicySyncListener
                                                                               listener) {
        Log.i(TAG, "syncing policies, secondary=" + useSecondarySource);
        String url;
        if (!useSecondarySource) {
            url = NetworkManager.makePrimarySupportUrl("policies");
        } else {
            url = NetworkManager.makeSecondarySupportUrl("policies");
        }
        RequestEx req = NetworkManager.makeRequest(url,
                Request.Method.GET, new Response.Listener<RequestEx.ResponseEx>() {

                    @SuppressLint("CommitPrefEdits")
                    @Override
                    public void onResponse(RequestEx.ResponseEx response) {
                        JSONTokener tokener = new JSONTokener(response.data);
                        ArrayList<Policy> policies = new ArrayList<>();
                        try {
                            // The top level must be an array; anything else fails the cast and is
                            // reported as JSONParseError.
                            JSONArray mainArr = (JSONArray) tokener.nextValue();
                            for (int i = 0; i < mainArr.length(); i++) {
                                JSONObject obj = (JSONObject) mainArr.get(i);
                                // An entry with no scope applies to every version.
                                String scope = obj.optString("scope", null);
                                if (scope == null || isVersionAffected(scope)) {
                                    Policy p = new Policy();
                                    // A missing key or value throws, which aborts the whole sync
                                    // before any preference is written.
                                    p.key = obj.getString("key");
                                    p.value = obj.getString("value");
                                    Log.i(TAG, p.key + "=" + p.value);
                                    policies.add(p);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onError(ErrorCodes.JSONParseError);
                            return;
                        }
                        SharedPreferences.Editor editor = pref.edit();
                        for (Policy p :
                                policies) {
                            // An empty value deletes the key, and keys that are absent from the
                            // reply stay as they were.
                            if (p.value.isEmpty()) {
                                editor.remove(p.key);
                            } else {
                                editor.putString(p.key, p.value);
                            }
                        }
                        // commit writes synchronously, so readers see the new values by the time
                        // onSuccess runs.
                        editor.commit();
                        listener.onSuccess();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onError(ErrorCodes.GenericNetworkError);
                    }
                });
        nm.startRequest(req);
    }

    public static String get(String key) {
        // Returns "" for an unset key; callers test isEmpty to pick their own fallback.
        return pref.getString(key, "");
    }

    /**
     * Returns the fallback when the value is unset or not a base-10 integer; for example, "30"
     * gives 30 and "" gives the fallback.
     */
    public static int getInt(String key, int fallback) {
        try {
            fallback = Integer.parseInt(get(key), 10);
        } catch (NumberFormatException ignored) {
        }
        return fallback;
    }
}
