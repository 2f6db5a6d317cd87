/*
 * A static cache of text content keyed by group id, kept in the group_cache table that
 * ContentDBHelper creates. initInstance must run before the get and put calls, because they use
 * the helper it creates.
 */
package net.belsalin.tut;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ContentCacheManager {
	
	private static Context mContext;
	private static ContentDBHelper mDBHelper;
	
	public static void initInstance(Context c)
	{
		mContext = c;
		mDBHelper = new ContentDBHelper(mContext);
	}

	private ContentCacheManager()
	{
	}
	
	public static String getGroupContent(int gid)
	{
        // Negative ids are rejected without touching the database: get returns null and put
        // returns false.
        if(gid < 0)
        	return null;
        
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM group_cache WHERE gid=?;", new String[]{String.valueOf(gid)});
		// Null is returned both when no row exists and when the stored content is null.
		if(c.moveToFirst())
		{
			String content = c.getString(c.getColumnIndex("content"));
			if(content != null)
			{
				c.close();
				return content;
			}
		}
		c.close();
		return null;
	}
	
	public static boolean putGroupContent(int gid, String content)
	{
        if(gid < 0)
        	return false;
        
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		// Since gid is the primary key, this overwrites any content already cached for the same
		// group.
		db.execSQL("REPLACE INTO group_cache (gid,content) VALUES (?,?);", new Object[]{gid, content});
		return true;
	}
}
