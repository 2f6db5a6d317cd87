/*
 * Opens meta_manager.db, which holds forum logo URLs and user group data (title, colour, admin flag).
 * onCreate makes the two tables. Any version change drops both and recreates them, so all cached
 * rows are lost on upgrade.
 */
package net.belsalin.tut;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class MetaDBHelper extends SQLiteOpenHelper {

    static final int dbVersion = 15;
    static final String dbName = "meta_manager.db";

    public MetaDBHelper(Context context) {
        super(context, dbName, null, dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE forum_logo(fid INT PRIMARY KEY,url VARCHAR(255));");
        db.execSQL("CREATE TABLE group_data(id TINYINT PRIMARY KEY,title VARCHAR(255),color CHAR(6),admin TINYINT);");

        Log.v("MetaManager", "database created");
    }

    private void dropTable(SQLiteDatabase db, String name) {
        try {
            // Without IF EXISTS this throws when the table is absent. Catching it lets onUpgrade
            // still go on to recreate both tables.
            db.execSQL("DROP TABLE " + name);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropTable(db, "forum_logo");
        dropTable(db, "group_data");

        onCreate(db);
    }
}
