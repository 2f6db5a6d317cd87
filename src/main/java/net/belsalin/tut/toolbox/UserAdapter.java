/*
 * Stores logged-in forum accounts in a local SQLite database and sends the login request that
 * yields their uid and cookies. initInstance must run before any other database method, since each
 * reads the static mDBHelper, which is null until then. A typical flow: login reports a uid and
 * cookie string through LoginListener, addUser saves them, and updateExtraInt or updateExtraString
 * then fill the extras row that addUser created. The users table holds cookies and the user_extras
 * table holds profile fields, both keyed by uid. currentUid is process-wide state, separate from
 * the database.
 */
package net.belsalin.tut.toolbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import net.belsalin.tut.util;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 用于管理用户信息的类
 */
public class UserAdapter {

    /**
     * Callback for login. Each request ends in exactly one of these calls, except that onError can
     * follow a call to onSuccess that throws.
     */
    public interface LoginListener {
        void onSuccess(int uid, String cookieStr);
        void onError(String errMessage);
    }

    /**
     * Indexed by the credType argument of login (0 for username, 1 for uid, 2 for email); the
     * chosen entry is sent as fastloginfield. A credType outside 0..2 throws
     * ArrayIndexOutOfBoundsException before the request starts.
     */
    public static String[] CREDENTIALS = {"username", "uid", "email"};

    /**
     * Shared by every static method and set only by initInstance; calling a database method first
     * throws NullPointerException.
     */
    private static UserDBHelper mDBHelper;
    /**
     * Starts at 0 and is not persisted, so it resets to 0 on each process start and is not checked
     * against the users table.
     */
    private static int currentUid = 0;

    /**
     * Creates users (uid to cookie string) and user_extras (uid to profile fields) on first open.
     */
    static class UserDBHelper extends SQLiteOpenHelper {

        final static String dbName = "users.db";
        final static int dbVersion = 1;

        public UserDBHelper(Context context) {

            super(context, dbName, null, dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            String query = "CREATE TABLE users(uid INT PRIMARY KEY,cookies TEXT NULL);";
            db.execSQL(query);

            query = "CREATE TABLE user_extras(uid INT PRIMARY KEY,form_hash VARCHAR(255),group_id TINYINT,admin_id TINYINT," +
                    "username VARCHAR(255),nickname VARCHAR(255),avatar VARCHAR(255));";
            db.execSQL(query);

        }

        /**
         * Drops both tables through util.tryDropTable and recreates them, so an upgrade discards
         * every saved account and its cookies.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            util.tryDropTable(db, "users");
            util.tryDropTable(db, "user_extras");
            onCreate(db);

        }

    }

    /**
     * Each call replaces the helper, so later queries use the newest context's helper.
     */
    public static void initInstance(Context context) {

        mDBHelper = new UserDBHelper(context);

    }

    /**
     * 登录操作
     * @param manager 网络请求管理器
     * @param listener 登录结果回调
     * @param credType 凭证类型，0-用户名，1-UID，2-邮箱
     * @param cred 凭证的具体内容，即用户名/UID/邮箱
     * @param password 密码
     * @param validationType 验证问题类型
     * @param answer 验证问题答案
     * @param captcha 验证码
     */
    public static void login(NetworkManager manager, @NonNull final LoginListener listener,
                             int credType, String cred, String password,
                             int validationType, String answer, String captcha) {

        // 对输入数据进行检查
        if (cred.isEmpty() || password.isEmpty()) {

            // Rejects before any network work; cred and password must also be non-null, or isEmpty
            // throws.
            listener.onError(ErrorCodes.InputError);
            return;
        }

        // 进行登录操作
        String url = NetworkManager.makeUrl("member.php?mobile=yes&tsdmapp=1&mod=logging&action=login&loginsubmit=yes");
        // The server replies with JSON that carries a status field, a message field and, on
        // success, a values object.
        RequestEx req = NetworkManager.makeRequest(
                url,
                Request.Method.POST,
                new Response.Listener<RequestEx.ResponseEx>() {
                    @Override
                    public void onResponse(RequestEx.ResponseEx response) {

                        try {
                            // Defaults that stand if parsing stops early: uid stays 0 and errCode
                            // is forced to -1 in the catch.
                            int errCode = 0;
                            int uid = 0;
                            String errMessage;

                            try {
                                // 处理返回的数据
                                JSONTokener parser = new JSONTokener(response.data);
                                JSONObject obj = (JSONObject) parser.nextValue();
                                errCode = obj.getInt("status");
                                // A nonzero status is passed through as the error, with the
                                // server's own message text.
                                if (errCode != 0) {
                                    // 登录失败
                                    errMessage = obj.getString("message");
                                } else {
                                    // 登录成功，下面检查message字段是否符合预期
                                    errMessage = obj.getString("message");

                                    // Status 0 is trusted only with this exact message. With any
                                    // other message errCode becomes -1 and that message is
                                    // reported through onError.
                                    if (errMessage.equals("location_login_succeed_mobile")) {
                                        // 符合，获取uid字段
                                        obj = obj.getJSONObject("values");
                                        uid = obj.getInt("uid");

                                    } else {
                                        // 不符合，但由于errCode返回的是0，因此这里要将其纠正
                                        errCode = -1;
                                    }
                                }
                            } catch (Exception e) {
                                // Covers a body that is not a JSON object, which makes the cast
                                // fail, and missing status, message, values or uid keys.
                                errCode = -1;
                                errMessage = ErrorCodes.JSONParseError;
                            }

                            if (errCode == 0) {
                                // The cookie string is built from the response's Set-Cookie map
                                // and is meant for addUser.
                                listener.onSuccess(uid, RequestEx.cookieMapToStr(response.setCookie));
                            } else {
                                listener.onError(errMessage);
                            }
                        } catch (Exception e) {
                            // 其余处理中可能发生的错误
                            e.printStackTrace();
                            // Also reached when onSuccess or onError itself throws, so a listener
                            // that throws in onSuccess then receives onError as well.
                            listener.onError(ErrorCodes.JSONParseError);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Transport failures map to one generic error, whatever the VolleyError
                        // detail is.
                        listener.onError(ErrorCodes.GenericNetworkError);
                    }
                }
        );

        req.addParam("fastloginfield", CREDENTIALS[credType]);
        req.addParam("username", cred);
        req.addParam("questionid", String.valueOf(validationType));
        req.addParam("answer", answer);
        req.addParam("password", password);

        // The captcha field is omitted only for null; an empty string is still sent.
        if (captcha != null) {
            req.addParam("tsdm_verify", captcha);
        }

        manager.startRequest(req);

        return;
    }

    /**
     * 添加一个用户
     * @param uid 用户的uid
     * @param cookies 用户的cookie字符串
     */
    public static void addUser(int uid, @NonNull String cookies) {

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // REPLACE overwrites the cookies of an existing uid instead of failing on the duplicate
        // key.
        db.execSQL("REPLACE INTO users (uid,cookies) VALUES (?,?);", new Object[]{uid, cookies});

        // 检查当前表中是否存在当前uid的记录
        Cursor cursor = db.rawQuery("SELECT * FROM user_extras WHERE uid=?;", new String[]{String.valueOf(uid)});
        // Existing extras are kept on re-login; a bare row is inserted only when none exists,
        // because the updateExtra methods change existing rows and add none.
        if (cursor.getCount() == 0) {
            // 若发现不存在该记录，则进行一次插入
            db.execSQL("INSERT INTO user_extras (uid) VALUES (?);", new Object[]{uid});
        }
        cursor.close();
    }

    /**
     * 移除一个用户
     * @param uid 用户的uid
     */
    public static void removeUser(int uid) {

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // Both tables are cleared for the uid; deleting a missing uid changes nothing and throws
        // nothing.
        db.execSQL("DELETE FROM users WHERE uid=?;", new Object[]{uid});
        db.execSQL("DELETE FROM user_extras WHERE uid=?;", new Object[]{uid});

        return;
    }

    /**
     * 获取用户的uid列表
     * @return A ArrayList<Integer> containing all uids of users.
     */
    public static ArrayList<Integer> getUserList() {

        // Order follows SQLite's scan order, with no ORDER BY; the list is empty when no users are
        // saved.
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT uid FROM users", null);
        ArrayList<Integer> array = new ArrayList<>();
        while (cursor.moveToNext()) {
            int uid = cursor.getInt(cursor.getColumnIndex("uid"));
            array.add(uid);
        }
        cursor.close();

        return array;
    }

    /**
     * 设置当前用户
     * @param uid 目标用户的uid
     */
    public static void setCurrentUser(int uid) {
        // No existence check, so getCurrentUserData can return data for a uid that has no rows.
        currentUid = uid;
    }

    public static int getCurrentUser() {
        return currentUid;
    }

    /**
     * Plain holder filled by getUserData; fields without a row stay null or 0.
     */
    public static class SavedUserData {
        public int uid;
        public String cookies;
        public int groupId;
        public int adminId;
        public String formHash;
        public String username;
        public String nickname;
        public String avatar;
    }

    /**
     * 获取当前用户的信息
     */
    public static SavedUserData getCurrentUserData() {

        return getUserData(currentUid);
    }

    /**
     * 获取指定用户的信息
     * @param uid 目标用户的uid
     */
    public static SavedUserData getUserData(int uid) {

        // The result is never null. For an unknown uid it carries only uid, with null strings and
        // zero ints.
        SavedUserData data = new SavedUserData();
        data.uid = uid;

        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT cookies FROM users WHERE uid=?", new String[]{String.valueOf(uid)});

        if (cursor.moveToFirst()) {

            data.cookies = cursor.getString(cursor.getColumnIndex("cookies"));
        }

        cursor.close();

        // Read separately because a users row may exist without its extras row.
        cursor = db.rawQuery("SELECT * FROM user_extras WHERE uid=?", new String[]{String.valueOf(uid)});

        if (cursor.moveToFirst()) {

            data.formHash = cursor.getString(cursor.getColumnIndex("form_hash"));
            data.groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
            data.adminId = cursor.getInt(cursor.getColumnIndex("admin_id"));
            data.username = cursor.getString(cursor.getColumnIndex("username"));
            data.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
            data.avatar = cursor.getString(cursor.getColumnIndex("avatar"));

        }

        cursor.close();

        return data;
    }

    /**
     * 获取目标用户是否已经存在
     * @param uid 目标用户uid
     * @return 目标用户是否已经存在
     */
    public static boolean isUserExist(int uid)
    {
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM users WHERE uid=?;", new String[]{String.valueOf(uid)});
        // True when a users row exists; the user_extras table is not consulted.
        boolean ret = (cursor.getCount() != 0);
        cursor.close();

        return ret;
    }

    /**
     * 获取某个字符串型数据
     * @param uid 目标uid
     * @param column 数据在数据表中的字段
     * @return 对应数据，若没有数据则返回null
     */
    public static String getExtraString(int uid, String column) {

        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM user_extras WHERE uid=?;", new String[]{String.valueOf(uid)});
        String result = null;
        if (cursor.moveToFirst()) {

            // column must name a user_extras column; otherwise getColumnIndex returns -1 and the
            // read fails.
            result = cursor.getString(cursor.getColumnIndex(column));

        }
        cursor.close();

        return result;
    }

    /**
     * 获取某个整型数据
     * @param uid 目标uid
     * @param column 数据在数据表中的字段
     * @return 对应数据，若没有则返回null
     */
    public static Integer getExtraInt(int uid, String column) {

        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM user_extras WHERE uid=?;", new String[]{String.valueOf(uid)});
        Integer result = null;
        if (cursor.moveToFirst()) {

            // Returns null only when the uid has no user_extras row.
            result = cursor.getInt(cursor.getColumnIndex(column));
        }
        cursor.close();

        return result;
    }

    /**
     * 判断指定用户是否是管理员
     * @param uid 指定用户的uid
     * @return 该用户是否是管理员
     */
    public static boolean isModerator(int uid) {

        Integer adminId = getExtraInt(uid, "admin_id");
        // Unknown uids and admin_id values of 0 or below both give false; for example admin_id 1
        // gives true.
        return (adminId != null && adminId > 0);
    }

    /**
     * 更新某个整型数据，若uid对应的数据不存在则什么也不会发生，不会出现错误
     * @param uid 目标uid
     * @param column 数据在数据表中的字段
     * @param data 待插入的数据
     */
    public static void updateExtraInt(int uid, String column, Integer data) {

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(column, data);
        // update matches rows by uid and inserts none, so it depends on the row that addUser
        // creates.
        db.update("user_extras", cv, "uid=?", new String[]{String.valueOf(uid)});
    }

    /**
     * 更新某个字符串型数据，若uid对应的数据不存在则什么也不会发生，不会出现错误
     * @param uid 目标uid
     * @param column 数据在数据表中的字段
     * @param data 待插入的数据
     */
    public static void updateExtraString(int uid, String column, String data) {

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(column, data);
        db.update("user_extras", cv, "uid=?", new String[]{String.valueOf(uid)});
    }
}
