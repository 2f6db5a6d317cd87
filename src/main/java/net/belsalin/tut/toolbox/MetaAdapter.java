/*
 * Caches user-group and forum metadata in a local SQLite database and refreshes it from the site.
 * initInstance must run first, because every lookup and syncMeta go through the static helper it
 * sets. syncMeta fetches one JSON document and parses both arrays fully into memory. It then
 * writes each entry with REPLACE and reports the outcome through the listener. getGroupData and
 * getForumData read single rows back by primary key.
 */
package net.belsalin.tut.toolbox;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import net.belsalin.tut.util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MetaAdapter {

    /**
     * Shared by every static method here and null until initInstance has been called.
     */
    private static MetaDBHelper mDBHelper;

    public static void initInstance(Context context) {
        mDBHelper = new MetaDBHelper(context);
    }

    /**
     * syncMeta reports each outcome through one of these two methods.
     */
    public interface MetaSyncListener {
        void onSuccess();

        /**
         * errorCode is one of the ErrorCodes constants used below: JSONParseError, DatabaseError
         * or GenericNetworkError.
         */
        void onError(String errorCode);
    }

    public static class ForumData {
        public int fid;
        public String iconUrl;
    }

    /**
     * Returns null without querying when groupId is zero or negative, and also returns null when
     * no row has that id; the cursor is closed on both branches.
     */
    public static UserGroupData getGroupData(int groupId) {
        UserGroupData ret = null;
        if (groupId > 0) {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM user_groups WHERE group_id=?;", new String[]
                    {String.valueOf(groupId)});
            if (c.moveToFirst()) {
                ret = new UserGroupData();
                // Columns are looked up by name, so the result does not depend on the column order
                // that SELECT * returns.
                ret.groupId = c.getInt(c.getColumnIndex("group_id"));
                ret.adminGroupId = c.getInt(c.getColumnIndex("admin_id"));
                ret.name = c.getString(c.getColumnIndex("name"));
                ret.color = c.getString(c.getColumnIndex("color"));
                ret.iconUrl = c.getString(c.getColumnIndex("icon"));
                c.close();
            } else {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Works the same way as getGroupData: a non-positive fid or an unknown fid gives null.
     */
    public static ForumData getForumData(int fid) {
        ForumData ret = null;
        if (fid > 0) {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM forums WHERE fid=?;", new String[]{String.valueOf
                    (fid)});
            if (c.moveToFirst()) {
                ret = new ForumData();
                ret.fid = c.getInt(c.getColumnIndex("fid"));
                ret.iconUrl = c.getString(c.getColumnIndex("icon"));
                c.close();
            } else {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Mirrors one row of user_groups; adminGroupId is filled from the admin_id column.
     */
    public static class UserGroupData {
        public int groupId;
        public int adminGroupId;
        public String name;
        public String color;
        public String iconUrl;
    }

    /**
     * The URL comes from makeUrl, so it follows the BASE_URL policy and uses the fallback base
     * when that policy is unset.
     */
    public static void syncMeta(NetworkManager nm, @NonNull final MetaSyncListener listener) {
        String url = NetworkManager.makeUrl("plugin.php?id=minerva:meta");
        RequestEx req = NetworkManager.makeRequest(url, Request.Method.GET, new Response
                .Listener<RequestEx
                .ResponseEx>() {

            @Override
            public void onResponse(RequestEx.ResponseEx response) {
                JSONTokener tokener = new JSONTokener(response.data);
                ArrayList<UserGroupData> userGroups = new ArrayList<>();
                ArrayList<ForumData> forums = new ArrayList<>();
                try {
                    // A top-level value that is not an object makes this cast throw, and that
                    // failure is reported as JSONParseError.
                    JSONObject mainObj = (JSONObject) tokener.nextValue();
                    // Either array may be missing, which leaves its list empty; a reply with
                    // neither key still succeeds and writes nothing.
                    if (mainObj.has("user_group_info")) {
                        JSONArray userGroupInfo = mainObj.getJSONArray("user_group_info");
                        for (int i = 0; i < userGroupInfo.length(); i++) {
                            JSONObject entry = userGroupInfo.getJSONObject(i);
                            UserGroupData item = new UserGroupData();
                            // getInt and getString throw when a field is missing, so one bad entry
                            // fails the whole sync before any row is written.
                            item.groupId = entry.getInt("group_id");
                            item.adminGroupId = entry.getInt("admin_id");
                            item.name = entry.getString("name");
                            item.color = entry.getString("color");
                            item.iconUrl = entry.getString("icon");
                            userGroups.add(item);
                        }
                    }
                    if (mainObj.has("forum_info")) {
                        JSONArray forumInfo = mainObj.getJSONArray("forum_info");
                        for (int i = 0; i < forumInfo.length(); i++) {
                            JSONObject entry = forumInfo.getJSONObject(i);
                            ForumData item = new ForumData();
                            item.fid = entry.getInt("fid");
                            item.iconUrl = entry.getString("icon");
                            forums.add(item);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(ErrorCodes.JSONParseError);
                    return;
                }
                // Parsing has fully finished at this point, so a malformed reply never touches the
                // tables.
                try {
                    SQLiteDatabase db = mDBHelper.getWritableDatabase();
                    for (UserGroupData d :
                            userGroups) {
                        // REPLACE overwrites any existing row with the same primary key instead of
                        // adding a duplicate; rows that are absent from the reply are kept.
                        db.execSQL("REPLACE INTO user_groups " +
                                "(group_id,admin_id,name,color,icon) VALUES" +
                                " (?,?,?,?,?);", new Object[]{
                                d.groupId, d.adminGroupId, d.name, d.color, d.iconUrl});
                    }
                    for (ForumData d :
                            forums) {
                        db.execSQL("REPLACE INTO forums (fid,icon) VALUES (?,?);", new Object[]{
                                d.fid, d.iconUrl
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(ErrorCodes.DatabaseError);
                    return;
                }
                listener.onSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley failure maps to the same code here; the error itself was already
                // printed by NetworkManager's wrapper listener.
                listener.onError(ErrorCodes.GenericNetworkError);
            }
        });
        nm.startRequest(req);
    }

    /**
     * Owns meta.db. Raising dbVersion makes onUpgrade drop and recreate both tables, so cached
     * rows are gone until syncMeta runs again.
     */
    static class MetaDBHelper extends SQLiteOpenHelper {

        static final String dbName = "meta.db";
        static final int dbVersion = 1;

        public MetaDBHelper(Context context) {
            super(context, dbName, null, dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            //create tables
            db.execSQL("CREATE TABLE user_groups(group_id TINYINT PRIMARY KEY," +
                    "admin_id TINYINT," +
                    "name VARCHAR(255)," +
                    "color VARCHAR(255)," +
                    "icon VARCHAR(255)" +
                    ");");
            db.execSQL("CREATE TABLE forums(" +
                    "fid TINYINT PRIMARY KEY," +
                    "icon VARCHAR(255)" +
                    ");");
            Log.v("MetaAdapter", "database created");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //drop tables
            util.tryDropTable(db, "user_groups");
            util.tryDropTable(db, "forums");
            // Rebuilds the tables at the current schema after the drops above.
            onCreate(db);
        }
    }

}
