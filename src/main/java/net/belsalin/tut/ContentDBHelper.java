/*
 * Opens content.db at version 11, and a fresh database gets group_cache with gid as its primary
 * key. onUpgrade is empty, so raising the version leaves existing tables and rows untouched.
 */
package net.belsalin.tut;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class ContentDBHelper extends SQLiteOpenHelper {

	public ContentDBHelper(Context context) {
		super(context, dbName, null, dbVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE group_cache(" + "gid INT PRIMARY KEY," + "content TEXT" + ");");
		Log.v("ContentCacheManager", "database created");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	final static String dbName = "content.db";
	final static int dbVersion = 11;
}
