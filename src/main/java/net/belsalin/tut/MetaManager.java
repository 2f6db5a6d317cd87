/*
 * Downloads group metadata (titles, colours and admin flags) over HTTP, stages it in an in-memory
 * map keyed by group id, writes that map to the group_data SQLite table and answers per-id lookups
 * from that table. initInstance must run before any other call, because sync, the write step and
 * the lookups all use the static context, database helper and map it creates. A sync first parses
 * all three JSON arrays, then merges titles and colours into the map and marks admin groups. It
 * then writes every staged row, clears the map and finally tells the single registered listener
 * whether it succeeded.
 */
package net.belsalin.tut;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds only static state, so one map, helper and listener serve the whole process; the private
 * constructor below stops it from being instantiated.
 */
public class MetaManager {
    private static Context mContext;
    private static MetaDBHelper mDBHelper;
    private static OnSyncFinishedListener listener;
    /**
     * Staging buffer for one sync: filled by updateTitles and updateColors, flagged by
     * updateAdminGroups and emptied by writeToDatabase once its rows are stored.
     */
    static HashMap<Integer, tagGroupData> group_data;

    /**
     * Replaces any earlier context and helper and starts with an empty staging map, so a second
     * call discards anything staged but not yet written.
     */
    public static void initInstance(Context c) {
        mContext = c;
        mDBHelper = new MetaDBHelper(c);
        group_data = new HashMap<>();
    }

    private MetaManager() {
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one; passing null silences
     * both outcomes because every notification checks for null.
     */
    public static void setOnSyncFinishedListener(OnSyncFinishedListener l) {
        listener = l;
    }

    /**
     * Queues an asynchronous GET, so nothing is parsed or written until the response arrives; the
     * tag lets callers cancel it through the queue by that name.
     */
    public static void sync(RequestQueue requestQueue) {
        StringRequest req = new StringRequest(Request.Method.GET, "http://api.meta-host.example/net.belsalin.tut/meta",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        ArrayList<String> titles = new ArrayList<>();
                        ArrayList<String> colors = new ArrayList<>();
                        ArrayList<Integer> admin_groups = new ArrayList<>();
                        JSONTokener tokener = new JSONTokener(s);
                        try {
                            // The cast fails if the body's top-level value is not a JSON object,
                            // and that exception reaches the catch below like any other parse
                            // error.
                            JSONObject mainObj = (JSONObject) tokener.nextValue();
                            // Each key is optional and a missing key just leaves its list empty,
                            // but one malformed element (for example a non-number in admin_group)
                            // aborts the whole response before anything is staged.
                            if (mainObj.has("group_title")) {
                                JSONArray arr = mainObj.getJSONArray("group_title");
                                for (int i = 0; i < arr.length(); i++) {
                                    titles.add(arr.getString(i));
                                }
                            }
                            if (mainObj.has("group_color")) {
                                JSONArray arr = mainObj.getJSONArray("group_color");
                                for (int i = 0; i < arr.length(); i++) {
                                    colors.add(arr.getString(i));
                                }
                            }
                            if (mainObj.has("admin_group")) {
                                JSONArray arr = mainObj.getJSONArray("admin_group");
                                for (int i = 0; i < arr.length(); i++) {
                                    admin_groups.add(arr.getInt(i));
                                }
                            }
                        } catch (Exception e) {
                            // On any parse failure nothing is staged or written, and the listener
                            // gets onError, the same as for a network failure.
                            e.printStackTrace();
                            if (listener != null) listener.onError();
                            return;
                        }
                        if (!titles.isEmpty())
                            updateTitles(titles);
                        if (!colors.isEmpty())
                            updateColors(colors);
                        // admin flags only apply to groups already known from titles or colors
                        if (!admin_groups.isEmpty())
                            updateAdminGroups(admin_groups);
                        // Writes whatever the map holds, even when every list was empty, and
                        // onSuccess is reported only after the write.
                        writeToDatabase();
                        if (listener != null) listener.onSuccess();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (listener != null) listener.onError();
            }
        });
        req.setTag("syncMeta");
        requestQueue.add(req);
    }

    /**
     * Each entry is "id:title", split at the first colon so the title may itself contain colons:
     * "4:News:Local" gives id 4 and title "News:Local". Entries without a colon are skipped, and a
     * non-numeric id throws, is printed and skipped. The title of an existing entry is overwritten
     * and its other fields are kept.
     */
    private static void updateTitles(ArrayList<String> rawData) {
        for (int i = 0; i < rawData.size(); i++) {
            String item = rawData.get(i);
            int colonIndex = item.indexOf(':');
            if (colonIndex == -1) continue;
            try {
                int id = Integer.parseInt(item.substring(0, colonIndex));
                String name = item.substring(colonIndex + 1);
                tagGroupData d = group_data.get(id);
                if (d == null) d = new tagGroupData();
                d.title = name;
                group_data.put(id, d);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Entries are "id:RRGGBB". The hex part is upper-cased and must be exactly six hex digits, so
     * "7:ff8800" stores "FF8800" for id 7. An entry such as "7:#FF8800" (seven characters) or
     * "7:GG0000" is skipped without touching the map.
     */
    private static void updateColors(ArrayList<String> rawData) {
        for (int i = 0; i < rawData.size(); i++) {
            String item = rawData.get(i);
            int colonIndex = item.indexOf(':');
            if (colonIndex == -1) continue;
            try {
                int id = Integer.parseInt(item.substring(0, colonIndex));
                String colorHex = item.substring(colonIndex + 1).toUpperCase();
                if (colorHex.length() != 6) continue;
                boolean valid = true;
                for (char c : colorHex.toCharArray())
                    if (!(('0' <= c && c <= '9') || ('A' <= c && c <= 'F'))) valid = false;
                if (!valid) continue;
                tagGroupData d = group_data.get(id);
                if (d == null) d = new tagGroupData();
                d.color = colorHex;
                group_data.put(id, d);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets admin to 1 for listed ids that already have a staged entry; an unknown id is ignored,
     * and an id listed twice just sets the same flag again.
     */
    private static void updateAdminGroups(ArrayList<Integer> rawData) {
        for (int i = 0; i < rawData.size(); i++) {
            int id = rawData.get(i);
            tagGroupData d = group_data.get(id);
            if (d == null) continue;
            d.admin = 1;
        }
    }

    /**
     * REPLACE rewrites the whole row, so a group staged with only a colour is stored with a null
     * title, which idToTitle then turns into the "ID:n" fallback. Likewise, admin is written as 0
     * for any staged group not listed in this response's admin_group.
     */
    private static void writeToDatabase() {
        for (Map.Entry<Integer, tagGroupData> data : group_data.entrySet()) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            tagGroupData d = data.getValue();
            db.execSQL("REPLACE INTO group_data (id,title,color,admin) VALUES (?,?,?,?);",
                    new Object[] { data.getKey(), d.title, d.color, d.admin });
        }
        // Clearing after the write means each sync starts from an empty map, so rows are built
        // only from the latest response.
        group_data.clear();
    }

    /**
     * Non-positive ids never reach the database and get the localized not-available string; a
     * positive id with no row or a null title yields "ID:" plus the id, for example "ID:12".
     */
    public static String idToTitle(int gid) {
        String title;
        if (gid <= 0) {
            title = mContext.getString(R.string.str_meta_not_available);
        } else {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT title FROM group_data WHERE id=?;",
                    new String[] { String.valueOf(gid) });
            title = "ID:" + gid;
            if (cursor.moveToFirst()) {
                String data = cursor.getString(cursor.getColumnIndex("title"));
                title = data != null ? data : title;
            }
            cursor.close();
        }
        return title;
    }

    /**
     * Returns the stored upper-case six-digit hex string, or "000000" for non-positive ids,
     * missing rows and null colours.
     */
    public static String idToTitleColorHex(int gid) {
        String colorHex;
        if (gid <= 0) {
            colorHex = "000000";
        } else {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT color FROM group_data WHERE id=?;",
                    new String[]{String.valueOf(gid)});
            colorHex = "000000";
            if (cursor.moveToFirst()) {
                String data = cursor.getString(cursor.getColumnIndex("color"));
                colorHex = data != null ? data : colorHex;
            }
            cursor.close();
        }
        return colorHex;
    }

    /**
     * Returns -1 for non-positive ids and for ids with no row, otherwise the stored flag, which
     * the sync in this class writes as 0 or 1.
     */
    public static int idToAdminLevel(int gid) {
        int level;
        if (gid <= 0) {
            level = -1;
        } else {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT admin FROM group_data WHERE id=?;",
                    new String[]{String.valueOf(gid)});
            level = -1;
            if (cursor.moveToFirst())
                level = cursor.getInt(cursor.getColumnIndex("admin"));
            cursor.close();
        }
        return level;
    }

    /**
     * Both callbacks fire from the Volley response handlers; onError covers network failures and
     * unparseable bodies alike.
     */
    public interface OnSyncFinishedListener {
        void onSuccess();
        void onError();
    }

    /**
     * Mutable per-group record staged before writing; admin starts at 0, and title or colour stay
     * null unless the response supplied them.
     */
    static class tagGroupData {
        String title;
        String color;
        int admin;
    }
}
