/*
 * Caches image bytes in a local SQLite table, one blob per photo_no and photo_type pair. updateDB
 * stores or replaces the bytes for a pair, and readPhoto fetches them back. The deleteDB overloads
 * clear one pair or the whole table. Every method uses the single writable connection opened in
 * the constructor until closeDB.
 */
package site.talk.aqua;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB_Photo extends ContextWrapper {

    private static final int  DB_VERSION = 1;
    private static final String DB_NAME = "BBS_SITE_PHOTO.db";
    private static final String DB_TABLE = "photo";
    private static final String DB_COLUMUS = "(photo_data blob,photo_no text,photo_type text)" ;
    private static final String DB_SELECT_COLUMUS[] = {"photo_data"};
    private static final String DB_SELECT_ORDER = "photo_no ASC";

    private SQLiteDatabase mySQLiteDatabase = null;

   public DB_Photo(Context context){
        super(context);
        DBHelper dbhelper = new DBHelper(context);
        mySQLiteDatabase = dbhelper.getWritableDatabase();
    }

    public void closeDB(){
        mySQLiteDatabase.close();
        // Any later call on this instance throws NullPointerException.
        mySQLiteDatabase = null;
   }

   public void updateDB(byte data[], String photo_no, String type ) {

      ContentValues values = new ContentValues();

        values.put("photo_data", data);
        values.put("photo_no", photo_no);
        values.put("photo_type", type);

        // Overwrites the blob of an existing pair; a result of 0 means no such pair exists, so the
        // bytes are inserted as a new row.
        int ins_tag = mySQLiteDatabase.update(DB_TABLE,
                values,
                "photo_no=? AND photo_type=?",
                new String[]{String.valueOf(photo_no), String.valueOf(type)});

        if (ins_tag == 0){
            mySQLiteDatabase.insert(DB_TABLE, null, values);
        }
    }

    /**
     * Returns the blob of the first matching row, or null when the pair has no row; only
     * photo_data is selected, so index 0 is the blob.
     */
    public byte[] readPhoto(String photo_no, String type) {
        byte[] data = null;

        Cursor cs = mySQLiteDatabase.query(
                DB_TABLE,
                DB_SELECT_COLUMUS,
                "photo_no=? AND photo_type=?",
                new String[]{String.valueOf(photo_no), String.valueOf(type)},
                null,
                null,
                null);
        if (cs.moveToFirst()) {
            data = cs.getBlob(0);
        }
        cs.close();

        return data;
    }

    public void deleteDB(){
        mySQLiteDatabase.delete(DB_TABLE, null, null);
    }
    /**
     * Clears a single photo_no/photo_type pair and leaves all other photos in place.
     */
    public void deleteDB(String photo_no, String type){
        mySQLiteDatabase.delete(DB_TABLE, "photo_no=? AND photo_type=?",
                new String[]{String.valueOf(photo_no), String.valueOf(type)});
    }

    class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            super(context, DB_NAME,null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db){
            // テーブルを作成する。
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE + " " + DB_COLUMUS);
        }

        //DBのバージョンが変更された時
        @Override
        public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){
            // テーブルを削除
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            // テーブルを作成
            onCreate(db);
        }
    }
}
