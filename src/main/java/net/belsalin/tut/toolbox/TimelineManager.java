/*
 * Keeps a per-user timeline of notifications, private messages and public messages in a local
 * SQLite table, and refreshes it from the site. updateDatabase downloads entries newer than a
 * given timestamp and upserts each one through addNotification, addPrivateMessage or
 * addPublicMessage, which report whether the entry counts as new. The caller then gets the newest
 * timestamp seen, a count of new items and a text preview. getData reads back one user's rows and
 * clear deletes them. All database methods share the static helper set by initInstance, which must
 * be called first.
 */
package net.belsalin.tut.toolbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import net.belsalin.tut.util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TimelineManager {
    static final String TAG = "TimelineManager";

    /**
     * Shared by every static database method; it stays null until initInstance runs, so any
     * database call before that throws NullPointerException.
     */
    private static TimelineDBHelper mDBHelper;

    /**
     * Bit flags combined into the status column: a message both sent and read stores 3.
     */
    public static final int STATUS_READ = 1;
    public static final int STATUS_SEND = 2;

    public static final int TYPE_NOTIFICATION = 1;
    public static final int TYPE_PRIVATE_MESSAGE = 2;
    public static final int TYPE_PUBLIC_MESSAGE = 3;

    /**
     * One timeline row; param1 and param2 hold type-specific keys exactly as the add methods write
     * them.
     */
    public static class TimelineData implements Comparable<TimelineData>{
        public int type;
        public long timestamp;
        public String content;
        public int param1;
        public String param2;
        public int status;

        @Override
        public int compareTo(@NonNull TimelineData another) {
            // Orders newest first. Comparing timestamps 500 and 300 gives -1 for the 500 entry, so
            // sorting puts it ahead. Comparing directly rather than subtracting avoids long
            // overflow.
            return timestamp < another.timestamp ? 1 : timestamp > another.timestamp ? -1 : 0;
        }
    }

    public interface DatabaseUpdateListener {
        /**
         * latestTimestamp is the value to pass as lastUpdate on the next call; description is a
         * text preview of one new item, or null when nothing new was stored.
         */
        void onSuccess(long latestTimestamp, int newItems, @Nullable String description);
        void onError(String errorCode);
    }

    public static void initInstance(Context context) {
        mDBHelper = new TimelineDBHelper(context);
    }

    /**
     * uid selects whose rows are written, and lastUpdate is sent to the server as last_updated.
     * The reply must contain all three arrays, or the whole update is reported as a parse error.
     */
    public static void updateDatabase(NetworkManager manager, final int uid, @NonNull String cookies, final long lastUpdate, @NonNull final DatabaseUpdateListener listener) {
        Log.i(TAG, "updateDatabase");
        String requestUrl = NetworkManager.makeUrl("plugin.php?id=Kahrpba:usernotify&last_updated="+lastUpdate);
        RequestEx req = NetworkManager.makeRequest(requestUrl, Request.Method.GET,
                new Response.Listener<RequestEx.ResponseEx>() {
                    @Override
                    public void onResponse(RequestEx.ResponseEx response) {
                        Log.i(TAG, "onResponse:"+response.data);
                        // Starts from lastUpdate, so with no items, or only older ones, the caller
                        // gets its own value back. For example, lastUpdate 100 with items at 150
                        // and 120 yields 150.
                        long latestTimestamp = lastUpdate;
                        int newItems = 0;
                        // Each new item overwrites this, so the preview is that of the last new
                        // item in processing order: notifications first, then private messages,
                        // then public messages.
                        String description = null;
                        try {
                            JSONObject mainObj = (JSONObject) new JSONTokener(response.data).nextValue();
                            if (mainObj.getInt("status") != 0) {
                                throw new RequestEx.ResultError(mainObj.getString("message"));
                            }

                            JSONArray notification = mainObj.getJSONArray("notification");
                            for (int i=0; i<notification.length(); i++) {
                                JSONObject item = notification.getJSONObject(i);
                                long timestamp = item.getLong("timestamp");
                                String html = item.getString("html");
                                int id = item.getInt("id");
                                // A notification counts as new only on first insert; a repeated id
                                // updates the row but adds nothing to newItems.
                                if (addNotification(uid, timestamp, id, html)) {
                                    newItems++;
                                    description = Html.fromHtml(html).toString();
                                }
                                // The newest timestamp is tracked for every item, whether or not
                                // it was new.
                                if (timestamp > latestTimestamp) {
                                    latestTimestamp = timestamp;
                                }
                            }

                            JSONArray private_message = mainObj.getJSONArray("private_message");
                            for (int i=0; i<private_message.length(); i++) {
                                JSONObject item = private_message.getJSONObject(i);
                                long timestamp = item.getLong("timestamp");
                                String message = item.getString("message");
                                int peer_uid = item.getInt("peer_uid");
                                String peer_username = item.getString("peer_username");
                                boolean send = item.getBoolean("send");
                                boolean read = item.getBoolean("read");
                                if (addPrivateMessage(uid, timestamp, peer_uid, peer_username, message, send, read)) {
                                    newItems++;
                                    // Messages the user sent count toward newItems but do not
                                    // replace the preview.
                                    if (!send) {
                                        description = peer_username+":"+message;
                                    }
                                }
                                if (timestamp > latestTimestamp) {
                                    latestTimestamp = timestamp;
                                }
                            }

                            JSONArray public_message = mainObj.getJSONArray("public_message");
                            for (int i=0; i<public_message.length(); i++) {
                                JSONObject item = public_message.getJSONObject(i);
                                long timestamp = item.getLong("timestamp");
                                String preview = item.getString("preview");
                                int pmid = item.getInt("pmid");
                                boolean read = item.getBoolean("read");
                                if (addPublicMessage(uid, timestamp, pmid, preview, read)) {
                                    newItems++;
                                    description = preview;
                                }
                                if (timestamp > latestTimestamp) {
                                    latestTimestamp = timestamp;
                                }
                            }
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
                        listener.onSuccess(latestTimestamp, newItems, description);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onError(ErrorCodes.GenericNetworkError);
                    }
                });
        // Unlike the thread request, cookies are required here and are always attached.
        req.addCookie(RequestEx.cookieStrToMap(cookies));
        manager.startRequest(req);
    }

    /**
     * Returns all rows of uid in the order SQLite yields them, without sorting; TimelineData's
     * compareTo sorts them newest first. An empty list means the user has no rows.
     */
    public static ArrayList<TimelineData> getData(int uid) {
        ArrayList<TimelineData> data = new ArrayList<>();
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        String query = "SELECT * FROM timeline WHERE uid=?;";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(uid)});
        int typeIndex = cursor.getColumnIndex("type");
        int timestampIndex = cursor.getColumnIndex("timestamp");
        int contentIndex = cursor.getColumnIndex("content");
        int param1Index = cursor.getColumnIndex("param1");
        int param2Index = cursor.getColumnIndex("param2");
        int statusIndex = cursor.getColumnIndex("status");
        while (cursor.moveToNext()) {
            TimelineData td = new TimelineData();
            td.type = cursor.getInt(typeIndex);
            td.timestamp = cursor.getLong(timestampIndex);
            td.content = cursor.getString(contentIndex);
            td.status = cursor.getInt(statusIndex);
            // Param columns are copied only for the types that use them. A notification's param1
            // stays 0 in the returned object even though the row stores the id, and unknown types
            // keep both defaults.
            switch (td.type) {
                case TYPE_NOTIFICATION:
                    break;
                case TYPE_PRIVATE_MESSAGE:
                    td.param1 = cursor.getInt(param1Index);
                    td.param2 = cursor.getString(param2Index);
                    break;
                case TYPE_PUBLIC_MESSAGE:
                    td.param1 = cursor.getInt(param1Index);
                    break;
            }
            data.add(td);
        }
        cursor.close();
        return data;
    }
    //param1:通知id(考虑到可能也有别的通知?)
    public static boolean addNotification(int uid, long timestamp, int id, String html) {
        boolean inserted = false;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        String query = "SELECT COUNT(*) FROM timeline WHERE uid=? AND type=? AND param1=?;";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(uid), String.valueOf(TYPE_NOTIFICATION), String.valueOf(id)});
        // COUNT(*) without GROUP BY yields exactly one row, so reading column 0 after one
        // moveToNext is valid.
        cursor.moveToNext();
        int cnt = cursor.getInt(0);
        cursor.close();
        if (cnt != 0) {
            db.execSQL("UPDATE timeline SET content=?,timestamp=? WHERE uid=? AND type=? AND param1=?;",
                    new Object[]{html, timestamp, uid, TYPE_NOTIFICATION, id});
        }
        else {
            ContentValues cv = new ContentValues();
            cv.put("type", TYPE_NOTIFICATION);
            cv.put("uid", uid);
            cv.put("timestamp", timestamp);
            cv.put("param1", id);
            cv.put("content", html);
            cv.put("status", 0);
            db.insert("timeline", null, cv);
            inserted = true;
        }
        return inserted;
    }

    //param1:对方uid
    //param2:对方用户名
    public static boolean addPrivateMessage(int uid, long timestamp, int peer_uid, String peer_username, String message, boolean send, boolean read) {
        boolean inserted = false;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        String query = "SELECT COUNT(*) FROM timeline WHERE uid=? AND type=? AND param1=?;";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(uid), String.valueOf(TYPE_PRIVATE_MESSAGE), String.valueOf(peer_uid)});
        cursor.moveToNext();
        int cnt = cursor.getInt(0);
        cursor.close();
        // Example: send true and read false give status 2.
        int status = 0;
        if (send) {
            status |= STATUS_SEND;
        }
        if (read) {
            status |= STATUS_READ;
        }
        //如果最后一个消息时间较新则返回true供提示
        if (cnt != 0) {
            boolean newer = false;
            Cursor c = db.rawQuery("SELECT timestamp FROM timeline WHERE uid=? AND type=? AND param1=?;",
                    new String[]{String.valueOf(uid), String.valueOf(TYPE_PRIVATE_MESSAGE), String.valueOf(peer_uid)});
            if (c.moveToNext()) {
                long ts = c.getLong(0);
                if (ts < timestamp) {
                    newer = true;
                }
            }
            c.close();
            inserted = newer;
            // Status is replaced outright, so flags from the stored row are not merged in.
            db.execSQL("UPDATE timeline SET content=?,timestamp=?,param2=?,status=? WHERE uid=? AND type=? AND param1=?;",
                    new Object[]{message, timestamp, peer_username, status, uid, TYPE_PRIVATE_MESSAGE, peer_uid});
        }
        else {
            ContentValues cv = new ContentValues();
            cv.put("type", TYPE_PRIVATE_MESSAGE);
            cv.put("uid", uid);
            cv.put("timestamp", timestamp);
            cv.put("param1", peer_uid);
            cv.put("param2", peer_username);
            cv.put("content", message);
            cv.put("status", status);
            db.insert("timeline", null, cv);
            inserted = true;
        }
        return inserted;
    }

    //param1:会话id
    public static boolean addPublicMessage(int uid, long timestamp, int pmid, String preview, boolean read) {
        boolean inserted = false;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        String query = "SELECT COUNT(*) FROM timeline WHERE uid=? AND type=? AND param1=?;";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(uid), String.valueOf(TYPE_PUBLIC_MESSAGE), String.valueOf(pmid)});
        cursor.moveToNext();
        int cnt = cursor.getInt(0);
        cursor.close();
        int status = 0;
        if (read) {
            status |= STATUS_READ;
        }
        if (cnt != 0) {
            db.execSQL("UPDATE timeline SET content=?,timestamp=?,status=? WHERE uid=? AND type=? AND param1=?;",
                    new Object[]{preview, timestamp, status, uid, TYPE_PUBLIC_MESSAGE, pmid});
        }
        else {
            ContentValues cv = new ContentValues();
            cv.put("type", TYPE_PUBLIC_MESSAGE);
            cv.put("uid", uid);
            cv.put("timestamp", timestamp);
            cv.put("param1", pmid);
            cv.put("content", preview);
            cv.put("status", status);
            db.insert("timeline", null, cv);
            inserted = true;
        }
        return inserted;
    }

    /**
     * type 0 acts as a wildcard and deletes every type for uid; any other value deletes only that
     * type, and an unused type deletes nothing.
     */
    public static void clear(int uid, int type) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        if (type == 0) {
            db.execSQL("DELETE FROM timeline WHERE uid=?;", new Object[]{uid});
        }
        else {
            db.execSQL("DELETE FROM timeline WHERE type=? AND uid=?;", new Object[]{type, uid});
        }
    }

    /**
     * Creates timeline.db with a single table that has no key columns, so rows are told apart only
     * by the WHERE clauses above.
     */
    static class TimelineDBHelper extends SQLiteOpenHelper {
        final static String dbName = "timeline.db";
        final static int dbVersion = 1;

        public TimelineDBHelper(Context context) {
            super(context, dbName, null, dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String query = "CREATE TABLE timeline" +
                    "(uid INT,timestamp INT,type INT,content VARCHAR(65535),status INT,param1 INT,param2 VARCHAR(255));";
            db.execSQL(query);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            util.tryDropTable(db, "timeline");
            onCreate(db);
        }
    }
}
