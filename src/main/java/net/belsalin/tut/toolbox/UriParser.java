/*
 * Turns a link into a call on a UriHandler. Links on the site host are matched by path and query
 * to profiles, forums, threads and post redirects. The custom schemes uid, username and tid carry
 * their value in the host part. Any other link with a host falls back to onBrowse, and scheme-less
 * or relative links are first rebuilt against the configured site host. Returns true once a
 * handler method has been called, and false when the link is rejected or an exception escapes.
 */
package net.belsalin.tut.toolbox;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

public class UriParser {
    static final String TAG = "UriParser";

    /**
     * Every callback is an empty default, so subclasses override only the targets they handle.
     */
    public static class UriHandler {
        protected void onProfile() {}
        protected void onProfile(int uid) {}
        protected void onProfile(String username) {}
        protected void onViewForum(int fid) {}
        protected void onViewThread(int tid) {}
        protected void onViewThread(int tid, int page, int pid) {}
        protected void onBrowse(String url) {}

        /**
         * Takes the thread id first and the post id second.
         */
        protected void onRedirectThread(int tid, int pid) {}
    }

    /**
     * Returns false for links without a host, for custom-scheme values that are not integers, and
     * on any exception. A malformed number in a site link, such as tid=abc, throws from
     * Integer.parseInt, lands in the outer catch and returns false without reaching onBrowse.
     */
    public static boolean parse(@NonNull Uri uri, @NonNull UriHandler handler) {
        try {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // Uri.parse takes everything before the first colon as the scheme, so
            // "forum.php?tid=1&x=a:b" gets the scheme "forum.php?tid=1&x=a". A "?" marks such a
            // false scheme, and the link is then treated as relative.
            if (scheme == null || scheme.contains("?")) {
                // TODO:不处理magnet:/
                // 可能这是个非绝对URI
                uri = Uri.parse("http://"+PolicyManager.get("siteHost")+"/"+uri.toString());
                Log.i(TAG, "URI rebuilding: "+uri.toString());
                scheme = uri.getScheme();
                host = uri.getHost();

                // Only the scheme is checked here; a rebuilt link with no host is rejected by the
                // host check below.
                if(scheme == null) {
                    return false;
                }
            }

            if (host == null) {
                return false;
            }
            // Only "http" is compared with the site host; https and all other schemes not listed
            // reach the default branch and go to onBrowse.
            scheme = scheme.toLowerCase();
            switch (scheme) {
                case "http":
                    // Site links that match no known page leave the switch and go to onBrowse as
                    // well.
                    if (host.equalsIgnoreCase(PolicyManager.get("siteHost"))) {
                        String path = uri.getPath();
                        if (path != null) {
                            switch (path) {
                                case "/home.php": {
                                    String mod = uri.getQueryParameter("mod");
                                    if (mod != null) {
                                        mod = mod.toLowerCase();
                                        // Other pages of a space (do=pm, do=notice...) are no profile
                                        String action = uri.getQueryParameter("do");
                                        if (mod.equals("space") && (action == null || action.equalsIgnoreCase("profile"))) {
                                            String username = uri.getQueryParameter("username");
                                            // uid wins when both are present, so uid=5&username=x
                                            // calls onProfile(5).
                                            String uid = uri.getQueryParameter("uid");
                                            if(username == null && uid == null) {
                                                // 一定是自己
                                                handler.onProfile();
                                            }
                                            else if (uid != null) {
                                                int uidNumber = Integer.parseInt(uid);
                                                handler.onProfile(uidNumber);
                                            }
                                            else {
                                                handler.onProfile(username);
                                            }
                                            return true;
                                        }
                                    }
                                    break;
                                }
                                case "/forum.php": {
                                    String mod = uri.getQueryParameter("mod");
                                    if (mod != null) {
                                        mod = mod.toLowerCase();
                                        switch (mod) {
                                            case "forumdisplay": {
                                                String fid = uri.getQueryParameter("fid");
                                                if(fid != null) {
                                                    int fidNumber = Integer.parseInt(fid);
                                                    handler.onViewForum(fidNumber);
                                                    return true;
                                                }
                                                break;
                                            }
                                            case "viewthread": {
                                                String tid = uri.getQueryParameter("tid");
                                                if (tid != null) {
                                                    int tidNumber = Integer.parseInt(tid);
                                                    // 0 stands for an absent page or post. For example,
                                                    // tid=10&page=2#pid55 calls onViewThread(10, 2, 55),
                                                    // and tid=10 alone calls onViewThread(10, 0, 0).
                                                    int pageNumber = 0;
                                                    int pidNumber = 0;
                                                    String page = uri.getQueryParameter("page");
                                                    if (page != null) {
                                                        pageNumber = Integer.parseInt(page);
                                                    }
                                                    // 片段形如 #pid<数字>
                                                    String pid = uri.getFragment();
                                                    if (pid != null && pid.startsWith("pid")) {
                                                        pidNumber = Integer.parseInt(pid.substring(3));
                                                    }
                                                    handler.onViewThread(tidNumber, pageNumber, pidNumber);
                                                    return true;
                                                }
                                                break;
                                            }
                                            case "redirect": {
                                                String param = uri.getQueryParameter("goto");
                                                // Only goto=findpost with both pid and ptid present
                                                // is handled; other redirect links fall through to
                                                // onBrowse.
                                                if(param != null && param.equalsIgnoreCase("findpost")) {
                                                    String pid = uri.getQueryParameter("pid");
                                                    String ptid = uri.getQueryParameter("ptid");
                                                    if(pid != null && ptid != null) {
                                                        int pidNumber = Integer.parseInt(pid);
                                                        int ptidNumber = Integer.parseInt(ptid);
                                                        handler.onRedirectThread(ptidNumber, pidNumber);
                                                        return true;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    break;

                case "uid": {
                    int uid;
                    try {
                        uid = Integer.parseInt(host);
                        handler.onProfile(uid);
                    }
                    catch(NumberFormatException e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                }
                // The host is passed unchanged as the username.
                case "username": {
                    handler.onProfile(host);
                    return true;
                }
                case "tid": {
                    int tid;
                    try {
                        tid = Integer.parseInt(host);
                        handler.onViewThread(tid);
                    }
                    catch(NumberFormatException e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                }
                default:
                    break;
            }
            // TODO:区分站内外链接?
            handler.onBrowse(uri.toString());
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
