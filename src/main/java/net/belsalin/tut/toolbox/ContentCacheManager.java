/*
 * Caches server response bodies in a local SQLite table, keyed by request URL plus cookie string,
 * and records a save time for each row. initInstance must be called before get, put, clean or
 * purge, because each of them opens the database through the helper it creates. put overwrites any
 * existing row for the same key. get returns the stored text whatever its age, and clean is the
 * only member here that removes rows by age.
 */
package net.belsalin.tut.toolbox;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import net.belsalin.tut.util;

public class ContentCacheManager {
    static class ContentDBHelper extends SQLiteOpenHelper{
        final static int dbVersion=1;
        final static String dbName="contents.db";

        public ContentDBHelper(Context context) {
            super(context,dbName,null,dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            String query="CREATE TABLE contents(" +
                    "key VARCHAR(255) PRIMARY KEY," +//hash[2] -> content url+cookie
                    "timestamp INTEGER," + //unix timestamp
                    "data TEXT NULL" +//json data
                    ");";
            sqLiteDatabase.execSQL(query);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int v1, int v2) {
            // drop contents
            util.tryDropTable(sqLiteDatabase,"contents");
            // Any version change discards every cached row rather than migrating it.
            onCreate(sqLiteDatabase);
        }
    }
    private static ContentDBHelper mDBHelper;
    public static void initInstance(Context context){
        mDBHelper=new ContentDBHelper(context);
    }
    public static String get(@Nullable String url,@Nullable String cookies){
        // A null cookie string gives the same key as an empty one, and a null URL gives the same
        // key as an empty one.
        if(cookies==null) cookies="";
        if(url==null) url="";
        // Each part is hashed separately and joined by "_", so the same URL gets a separate row
        // for each cookie string.
        String key=util.md5(url)+"_"+util.md5(cookies);
        SQLiteDatabase db=mDBHelper.getReadableDatabase();
        Cursor cur=db.rawQuery("SELECT data,timestamp FROM contents WHERE key=?;",
                new String[]{key});
        String data=null;
        if(cur.moveToFirst()){
            data=cur.getString(0);
        }
        cur.close();
        return data;
    }
    public static void put(String url,String cookies,String data){
        if(cookies==null) cookies="";
        if(url==null) url="";
        String key=util.md5(url)+"_"+util.md5(cookies);
        SQLiteDatabase db=mDBHelper.getWritableDatabase();
        long timestamp=System.currentTimeMillis()/1000;
        // REPLACE on the primary key overwrites the earlier row for this key and resets its
        // timestamp.
        db.execSQL("REPLACE INTO contents (key,timestamp,data) VALUES (?,?,?);",
                new Object[]{key,timestamp,data});
    }
    public static void clean(long delta){
        SQLiteDatabase db=mDBHelper.getWritableDatabase();
        long now=System.currentTimeMillis()/1000;
        // delta is in seconds, like the stored timestamps. With now=10000 and delta=3600 the
        // deadline is 6400, so a row saved at 6399 is deleted and one saved at 6400 is kept.
        long deadline=now-delta;
        db.execSQL("DELETE FROM contents WHERE timestamp<?;",new Object[]{deadline});
    }
    public static void purge(String url,String cookies){
        if(cookies==null) cookies="";
        if(url==null) url="";
        String key=util.md5(url)+"_"+util.md5(cookies);
        SQLiteDatabase db=mDBHelper.getWritableDatabase();
        db.execSQL("DELETE FROM contents WHERE key=?;",new Object[]{key});
    }
}
