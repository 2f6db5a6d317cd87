/*
 * Opens the crash log database at version 1 and creates crash_log the first time it is opened. On
 * a version change, onUpgrade drops the table and creates it again, so every stored report is
 * lost. writeCrashLog is static and works on any open database passed to it.
 */
package name.galvirex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Crash log database: table crash_log(id, timestamp in unix seconds, data, reported 0/1)
 */
public class LogDB extends SQLiteOpenHelper {
    public static final String TAG = "LogDB";
    static final String DB_NAME = "log.db";
    static final int DB_VERSION = 1;

    public LogDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // An INTEGER PRIMARY KEY column aliases SQLite's rowid, so inserts that leave out id get a
        // fresh one.
        db.execSQL("CREATE TABLE crash_log(id INTEGER PRIMARY KEY,timestamp INTEGER,data TEXT," +
                "reported INTEGER NOT NULL DEFAULT 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS crash_log;");
        onCreate(db);
    }

    /**
     * Adds a crash report, not yet reported
     */
    public static void writeCrashLog(SQLiteDatabase db, int timestamp, String data) {
        // Bound arguments keep quotes or semicolons inside data from breaking the statement.
        db.execSQL("INSERT INTO crash_log (timestamp,data,reported) VALUES (?,?,0);",
                new Object[]{timestamp, data});
    }
}
