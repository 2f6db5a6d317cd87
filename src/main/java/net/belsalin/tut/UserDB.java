/*
 * Keeps per-account data in a local SQLite database of two tables keyed by uid: user records which
 * accounts exist, and user_meta holds their profile fields and form hash. Every meta accessor
 * first checks the user table, so unknown uids get no writes and empty reads. Writers call
 * ensureMetaRow before updating, because an UPDATE on a missing row changes nothing.
 */
package net.belsalin.tut;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDB extends SQLiteOpenHelper {
    static final String dbName = "user.db";
    static final int dbVersion = 6;

    public UserDB(final Context context) {
        super(context, dbName, null, dbVersion);
    }

    /**
     * Runs only when the database file is first created at dbVersion.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        String query;
        query = "CREATE TABLE user(uid INT PRIMARY KEY," +
                "cookie TEXT NULL);";
        db.execSQL(query);
        query = "CREATE TABLE user_meta(uid INT PRIMARY KEY," +
                "username VARCHAR(255)," +
                "nickname VARCHAR(255), gid TINYINT," +
                "aid TINYINT," +
                "gtitle VARCHAR(255)," +
                "atitle VARCHAR(255)," +
                "credit INT," +
                "avatar VARCHAR(255)," +
                "formhash VARCHAR(255));";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion,
            final int newVersion) {

    }

    /**
     * Existence is judged by the user table alone; a user_meta row on its own does not count.
     */
    public static boolean isValidUser(final SQLiteDatabase db, final int uid) {
        final Cursor cursor = db.rawQuery("SELECT * FROM user WHERE uid=?;",
            new String[] { String.valueOf(uid) });
        final boolean valid = cursor.getCount() != 0;
        cursor.close();
        return valid;
    }

    /**
     * A null aid and an aid of 0 both count as not a moderator.
     */
    public static boolean isModerator(final SQLiteDatabase db, final int uid) {
        final Integer aid = UserDB.getIntegerMeta(db, uid, "aid");
        return aid != null && aid > 0;
    }

    /**
     * Inserts a row holding only the uid, with every other column left NULL; calling it again for
     * the same uid changes nothing.
     */
    public static void ensureMetaRow(final SQLiteDatabase db, final int uid) {
        final Cursor cursor = db.rawQuery(
            "SELECT * FROM user_meta WHERE uid=?;", new String[] { String
                    .valueOf(uid) });
        if (cursor.getCount() == 0) {
            db.execSQL("INSERT INTO user_meta (uid) VALUES (?);",
                new Object[] { uid });
        }
        cursor.close();
    }

    /**
     * The count is taken before deleting so that the result says whether the user existed; both
     * tables are cleared for the uid either way.
     */
    public static boolean eraseUser(final SQLiteDatabase db, final int uid) {
        final Cursor cursor = db.rawQuery("SELECT * FROM user WHERE uid=?;",
            new String[] { String.valueOf(uid) });
        final boolean existed = cursor.getCount() != 0;

        db.execSQL("DELETE FROM user WHERE uid=?;", new Object[] { uid });
        db.execSQL("DELETE FROM user_meta WHERE uid=?;",
            new Object[] { uid });

        cursor.close();
        return existed;
    }

    /**
     * Returns null for an unknown user, a missing meta row or a NULL column; column must name a
     * column of user_meta.
     */
    public static String getStringMeta(final SQLiteDatabase db,
        final int uid, final String column) {
        if (!isValidUser(db, uid)) {
            return null;
        }

        String result = null;
        final Cursor cursor = db.rawQuery("SELECT * FROM user_meta WHERE uid=?;",
            new String[] { String.valueOf(uid) });
        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex(column));
        }
        cursor.close();
        return result;
    }

    /**
     * Unlike the string reader, this returns 0 for an unknown user but null for a missing meta
     * row, and a NULL column reads back as 0 through getInt.
     */
    public static Integer getIntegerMeta(final SQLiteDatabase db,
        final int uid, final String column) {
        if (!isValidUser(db, uid)) {
            return 0;
        }

        Integer result = null;
        final Cursor cursor = db.rawQuery("SELECT * FROM user_meta WHERE uid=?;",
            new String[] { String.valueOf(uid) });
        if (cursor.moveToFirst()) {
            result = cursor.getInt(cursor.getColumnIndex(column));
        }
        cursor.close();
        return result;
    }

    /**
     * Writes six profile columns and leaves gtitle, atitle and formhash unchanged; it returns
     * false only when the uid is not in the user table.
     */
    public static boolean updateUserMeta(final SQLiteDatabase db,
        final int uid, final UsercenterFragment.UserProfile profile) {
        if (!isValidUser(db, uid)) {
            return false;
        }

        UserDB.ensureMetaRow(db, uid);

        db.execSQL("UPDATE user_meta " +
                "SET username=?," +
                "nickname=?," +
                "gid=?," +
                "aid=?," +
                "credit=?," +
                "avatar=? " +
                "WHERE uid=?",
            new Object[] { profile.username, profile.nickname, profile.gid, profile.aid, profile.credits, profile.avatar, uid});

        return true;
    }
}
