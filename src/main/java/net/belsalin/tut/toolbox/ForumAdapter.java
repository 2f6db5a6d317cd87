/*
 * Fetches the forum group list, the forums inside a group, and a page of threads in a forum,
 * turning JSON replies into plain data holders handed to listener callbacks. Each public getter
 * builds its URL through NetworkManager. When allowCache is set and ContentCacheManager holds a
 * body for that URL and cookie string, the getter parses that body and answers without any
 * request. Otherwise it sends a GET with the cookies attached and parses the reply. It stores the
 * raw body in the cache only after parsing succeeds, and then calls onData.
 */
package net.belsalin.tut.toolbox;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ForumAdapter {
    /**
     * Only six uppercase hex digits after "color: " match, so a style such as "color: #ff0000"
     * leaves the title uncolored.
     */
    static Pattern titleColorPattern=Pattern.compile("color: (#[0-9A-F]{6})");
    /**
     * Expects {"status":0,"group":[{"gid":..,"title":..}]}. A nonzero status becomes a
     * RequestEx.ResultError carrying the server message. A missing key makes the JSON getters
     * throw, and callers report that as a parse or cache error.
     */
    static List<GroupData> parseGroupJson(String json) throws Exception{
        ArrayList<GroupData> data=new ArrayList<GroupData>();
        JSONTokener tokener=new JSONTokener(json);
        // The cast throws ClassCastException when the body is a JSON array or bare value rather
        // than an object, and callers catch it along with the other parse failures.
        JSONObject mainObj=(JSONObject)tokener.nextValue();
        if(mainObj.getInt("status")!=0){
            // error on server side
            throw new RequestEx.ResultError(mainObj.getString("message"));
        }
        JSONArray groupArray=mainObj.getJSONArray("group");
        for(int i=0;i<groupArray.length();i++){
            GroupData d=new GroupData();
            JSONObject item=groupArray.getJSONObject(i);
            d.gid=item.getInt("gid");
            d.name=item.getString("title");
            data.add(d);
        }
        return data;
    }
    /**
     * Uses the same status check as parseGroupJson. Besides the "forum" array, the top-level
     * "groupname" is required, so a reply lacking it fails as a whole even when every entry
     * parsed.
     */
    static ForumEntryData parseForumEntryJson(String json) throws Exception{
        ForumEntryData result=new ForumEntryData();
        ArrayList<ForumEntry> data=new ArrayList<>();
        JSONTokener tokener=new JSONTokener(json);
        JSONObject mainObj=(JSONObject)tokener.nextValue();
        if(mainObj.getInt("status")!=0){
            // error on server side
            throw new RequestEx.ResultError(mainObj.getString("message"));
        }
        JSONArray forumEntry=mainObj.getJSONArray("forum");
        for(int i=0;i<forumEntry.length();i++){
            ForumEntry d=new ForumEntry();
            JSONObject item=forumEntry.getJSONObject(i);
            d.fid=item.getInt("fid");
            d.name=item.getString("title");
            d.postCntToday=item.getInt("todaypost");
            data.add(d);
        }
        result.forumEntries=data;
        result.groupName=mainObj.getString("groupname");
        return result;
    }
    /**
     * Never returns null. bold is set when the text contains "font-weight: bold", and colored is
     * true only when a matching color parses; otherwise color keeps its default 0.
     */
    static ForumData.TitleStyle parseTitleStyle(String styleText){
        ForumData.TitleStyle style=new ForumData.TitleStyle();
        style.bold=styleText.contains("font-weight: bold");
        Matcher m=titleColorPattern.matcher(styleText);
        if(m.find()){
            try{
                style.color=Color.parseColor(m.group(1));
                style.colored=true;
            }catch (IllegalArgumentException e){
                style.colored=false;
            }
        }else{
            style.colored=false;
        }
        return style;
    }
    /**
     * Thread, sub-forum and forum-name keys are required. The moderator, recommend and threadtype
     * arrays may be absent, in which case their lists stay empty, and every list field is non-null
     * on return.
     */
    static ForumData parseForumJson(String json) throws Exception{
        ForumData result=new ForumData();
        JSONTokener tokener=new JSONTokener(json);
        JSONObject mainObj=(JSONObject)tokener.nextValue();
        if(mainObj.getInt("status")!=0){
            // error on server side
            throw new RequestEx.ResultError(mainObj.getString("message"));
        }
        result.forumName=mainObj.getString("forumname");
        // A missing page size or total count defaults to 0 instead of failing the parse.
        result.itemsPerPage=mainObj.optInt("threadcnt",0);
        result.itemsTotal=mainObj.optInt("total",0);
        result.threads=new ArrayList<>();
        JSONArray threadArray=mainObj.getJSONArray("thread");
        for(int i=0;i<threadArray.length();i++){
            ForumData.ThreadData d=new ForumData.ThreadData();
            JSONObject item=threadArray.getJSONObject(i);
            d.tid=item.getInt("tid");
            // Html.fromHtml decodes entities and drops tags, so a title like "A &amp; B" becomes
            // "A & B".
            d.title=Html.fromHtml(item.getString("title")).toString();
            d.authorUid=item.getInt("authorid");
            d.authorName=item.getString("author");
            d.stickyLevel=item.getInt("displayorder");
            d.style=parseTitleStyle(item.getString("showstyle"));
            // -1 marks a view count, reply count or type id that the server left out, keeping it
            // apart from a real 0.
            d.viewCnt=item.optInt("views",-1);
            d.replyCnt=item.optInt("replies",-1);
            d.lastPostAuthor=item.getString("lastposter");
            d.typeId=item.optInt("typeid",-1);
            d.closeLevel=item.getInt("closed");
            d.readPermission=item.getInt("readperm");
            result.threads.add(d);
        }
        result.subForums=new ArrayList<>();
        JSONArray subForumArray=mainObj.getJSONArray("subforum");
        for(int i=0;i<subForumArray.length();i++){
            ForumData.SubForumData d=new ForumData.SubForumData();
            JSONObject item=subForumArray.getJSONObject(i);
            d.fid=item.getInt("fid");
            d.name=Html.fromHtml(item.getString("name")).toString();
            result.subForums.add(d);
        }
        result.moderators=new ArrayList<>();
        JSONArray moderatorArray=mainObj.optJSONArray("moderator");
        if(moderatorArray!=null)
        {
            for(int i=0;i<moderatorArray.length();i++){
                String username=moderatorArray.getJSONObject(i).getString("username");
                // Empty usernames are skipped, so the list may be shorter than the "moderator"
                // array.
                if(!username.isEmpty())
                    result.moderators.add(username);
            }
        }
        result.recommendedThreads=new ArrayList<>();
        JSONArray  recommendArray=mainObj.optJSONArray("recommend");
        if(recommendArray!=null){
            for(int i=0;i<recommendArray.length();i++){
                ForumData.RecommendData d=new ForumData.RecommendData();
                JSONObject item=recommendArray.getJSONObject(i);
                d.tid=item.optInt("tid",-1);
                // Entries without a tid are dropped before their title is read, so a missing title
                // in such an entry cannot fail the parse.
                if(d.tid==-1) continue;
                d.title=item.getString("title");
                result.recommendedThreads.add(d);
            }
        }
        result.threadTypes=new ArrayList<>();
        JSONArray threadTypeArray=mainObj.optJSONArray("threadtype");
        if(threadTypeArray!=null){
            for(int i=0;i<threadTypeArray.length();i++){
                ForumData.ThreadType d=new ForumData.ThreadType();
                JSONObject item=threadTypeArray.getJSONObject(i);
                d.typeId=item.getInt("typeid");
                d.name=item.getString("name");
                result.threadTypes.add(d);
            }
        }
        return result;
    }
    static public class GroupData{
        public String name;
        public int gid;
    }
    static public class ForumEntry{
        public String name;
        public int fid;
        public int postCntToday;
    }
    static public class ForumEntryData{
        public List<ForumEntry> forumEntries;
        public String groupName;
    }
    static public class ForumData{
        static public class ThreadType{
            public int typeId;
            public String name;
        }
        static public class TitleStyle{
            public boolean bold;
            public boolean colored;
            /**
             * An ARGB int from Color.parseColor, filled only when colored is true.
             */
            public int color;
        }
        /**
         * Fields map from thread keys with other names: stickyLevel from displayorder, closeLevel
         * from closed, readPermission from readperm, lastPostAuthor from lastposter.
         */
        static public class ThreadData{
            public int tid;
            public String title;

            public int authorUid;
            public String authorName;

            public int stickyLevel;
            public TitleStyle style;
            public int viewCnt;
            public int replyCnt;

            public String lastPostAuthor;
            public int typeId;

            public int closeLevel;
            public int readPermission;
        }
        static public class SubForumData{
            public int fid;
            public String name;
        }
        static public class RecommendData{
            public int tid;
            public String title;
        }
        public List<ThreadType> threadTypes;
        public List<RecommendData> recommendedThreads;
        public List<String> moderators;
        public List<SubForumData> subForums;
        public List<ThreadData> threads;
        public String forumName;
        public boolean isModerator;
        /**
         * itemsPerPage comes from "threadcnt" and itemsTotal from "total".
         */
        public int itemsPerPage;
        public int itemsTotal;
    }
    /**
     * errorCode is one of the ErrorCodes strings, or the code taken from a server-side
     * RequestEx.ResultError.
     */
    public static interface GroupListener{
        void onData(List<GroupData> groups);
        void onError(String errorCode);
    }
    public static interface ForumEntryListener{
        void onData(ForumEntryData data);
        void onError(String errorCode);
    }
    public static interface ForumDataListener{
        void onData(ForumData data);
        void onError(String errorCode);
    }
    /**
     * cookies serves both as part of the cache key and as the request cookies. Passing false for
     * allowCache forces a network fetch, and its reply still refreshes the cache.
     */
    static public void getGroups(final NetworkManager manager, @Nullable String cookies, boolean allowCache, @NonNull final GroupListener listener) {
        // check if any saved content exists
        String requestUrl=manager.makeUrl("forum.php?mobile=yes&tsdmapp=1");
        if(allowCache) {
            String response = ContentCacheManager.get(requestUrl, cookies);
            if (response != null) {
                // stored data found, pass it to listener
                List<GroupData> data;
                try {
                    data = parseGroupJson(response);
                } catch (Exception e) {
                    // A stored body that no longer parses is reported as ContentCacheError, and
                    // the call ends here without a network request.
                    listener.onError(ErrorCodes.ContentCacheError);
                    return;
                }
                // On a cache hit, onData runs synchronously before getGroups returns, whereas a
                // network result arrives later through the Volley listener.
                listener.onData(data);
                return;
            }
        }

        RequestEx req=manager.makeRequest(requestUrl, Request.Method.GET, new Response.Listener<RequestEx.ResponseEx>() {
            @Override
            public void onResponse(RequestEx.ResponseEx response) {
                List<GroupData> data;
                try {
                    data=parseGroupJson(response.data);
                } catch (RequestEx.ResultError e) {
                    // A nonzero status from the server forwards its own code, and such a reply is
                    // not cached.
                    listener.onError(e.getErrorCode());
                    return;
                }catch (Exception e){
                    e.printStackTrace();
                    listener.onError(ErrorCodes.JSONParseError);
                    return;
                }
                // Caching only after a successful parse keeps error replies and unparseable bodies
                // out of the cache, so later cache hits start from a body that once parsed.
                ContentCacheManager.put(requestUrl,cookies,response.data);
                listener.onData(data);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, whatever its cause, becomes GenericNetworkError.
                listener.onError(ErrorCodes.GenericNetworkError);
            }
        });
        // Without cookies the request carries none, while the cache key still uses an empty cookie
        // string.
        if(cookies!=null)
            req.addCookie(RequestEx.cookieStrToMap(cookies));
        manager.startRequest(req);
    }

    static public void getForumEntries(final NetworkManager manager,int gid,@Nullable String cookies, boolean allowCache, @NonNull final ForumEntryListener listener) {
        // gid goes into the URL, so each group gets its own cache row; the flow after this mirrors
        // getGroups.
        String requestUrl=manager.makeUrl("forum.php?mobile=yes&tsdmapp=1&gid="+gid);
        if(allowCache) {
            String response = ContentCacheManager.get(requestUrl, cookies);
            if (response != null) {
                // stored data found, pass it to listener
                ForumEntryData data;
                try {
                    data = parseForumEntryJson(response);
                } catch (Exception e) {
                    listener.onError(ErrorCodes.ContentCacheError);
                    return;
                }
                listener.onData(data);
                return;
            }
        }

        final RequestEx req=manager.makeRequest(requestUrl, Request.Method.GET, new Response.Listener<RequestEx.ResponseEx>() {
            @Override
            public void onResponse(RequestEx.ResponseEx response) {
                ForumEntryData data;
                try {
                    data=parseForumEntryJson(response.data);
                } catch (RequestEx.ResultError e) {
                    listener.onError(e.getErrorCode());
                    return;
                }catch (Exception e){
                    e.printStackTrace();
                    listener.onError(ErrorCodes.JSONParseError);
                    return;
                }
                ContentCacheManager.put(requestUrl,cookies,response.data);
                listener.onData(data);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(ErrorCodes.GenericNetworkError);
            }
        });
        if(cookies!=null)
            req.addCookie(RequestEx.cookieStrToMap(cookies));
        manager.startRequest(req);
    }
    static public void getForumData(final NetworkManager manager,int fid,int page,@Nullable String cookies, boolean allowCache, @NonNull final ForumDataListener listener) {
        // Locale.US keeps %d in ASCII digits whatever the device locale, so the URL and the cache
        // key stay the same across locales. Each fid and page pair gets its own cache row.
        String requestUrl=manager.makeUrl(String.format(Locale.US,"forum.php?mobile=yes&tsdmapp=1&mod=forumdisplay&fid=%d&page=%d",fid,page));
        if(allowCache) {
            String response = ContentCacheManager.get(requestUrl, cookies);
            if (response != null) {
                // stored data found, pass it to listener
                ForumData data;
                try {
                    data = parseForumJson(response);
                } catch (Exception e) {
                    listener.onError(ErrorCodes.ContentCacheError);
                    return;
                }
                listener.onData(data);
                return;
            }
        }

        final RequestEx req=manager.makeRequest(requestUrl, Request.Method.GET, new Response.Listener<RequestEx.ResponseEx>() {
            @Override
            public void onResponse(RequestEx.ResponseEx response) {
                ForumData data;
                try {
                    data=parseForumJson(response.data);
                } catch (RequestEx.ResultError e) {
                    listener.onError(e.getErrorCode());
                    return;
                }catch (Exception e){
                    e.printStackTrace();
                    listener.onError(ErrorCodes.JSONParseError);
                    return;
                }
                ContentCacheManager.put(requestUrl,cookies,response.data);
                listener.onData(data);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(ErrorCodes.GenericNetworkError);
            }
        });
        if(cookies!=null)
            req.addCookie(RequestEx.cookieStrToMap(cookies));
        manager.startRequest(req);
    }
}
