/*
 * Holds profile records in a local SQLite table in which name picks the row. updateDB replaces the
 * row with the same name or inserts it, and readDB checks whether a name exists. AllreadDB returns
 * every profile as seven-string rows in column order name, area, city, sex, age, msg, photo_flg.
 * The constructor opens one writable connection, which every method uses until closeDB.
 */
package site.talk.aqua;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//プロフィールクラス

public class DB_Profile extends ContextWrapper {

    private static final int  DB_VERSION = 1;
    private static final String DB_NAME = "BBS_SITE_PROFILE.db";
    private static final String DB_TABLE = "profile";
    private static final String DB_COLUMUS = "(name text, area text, city text, sex text, age text, msg text, photo_flg text)" ;
    /**
     * This single comma-joined string forms the full SELECT list of seven columns.
     */
    private static final String DB_SELECT_COLUMUS[] = {"name,area,city,sex,age,msg,photo_flg"};
    /**
     * Names are compared as text, so they come back in reverse character order.
     */
    private static final String DB_SELECT_ORDER = "name DESC";

    private SQLiteDatabase mySQLiteDatabase = null;

   public DB_Profile(Context context){
        super(context);
        DBHelper dbhelper = new DBHelper(context);
        mySQLiteDatabase = dbhelper.getWritableDatabase();
    }

    public void closeDB(){
        mySQLiteDatabase.close();
        // Any later call on this instance throws NullPointerException.
        mySQLiteDatabase = null;
   }

  /**
   * Seven columns are selected, but only the first, name, is copied into a one-slot array; the
   * result is null when no row has that name, so callers must test for null.
   */
  public String[] readDB(String name){

      String columus[] = new String[1];

      Cursor cs = mySQLiteDatabase.query(
              DB_TABLE,
              DB_SELECT_COLUMUS,
              "name=?",
              new String[]{String.valueOf(name)},
              null,
              null,
              null);
      if (cs.moveToFirst()) {
          columus[0] = cs.getString(0);
      } else {
          columus = null;
      }
      cs.close();

      return columus;
   }

    public String[][] AllreadDB(){
        Cursor cs_temp = mySQLiteDatabase.query(
                DB_TABLE,
                DB_SELECT_COLUMUS,
                null,
                null,
                null,
                null,
                null);
        int record_amount = cs_temp.getCount();
        cs_temp.close();

        // The array is sized from the unordered count, then filled in name-descending order from
        // the second query.
        String[][] columus = new String[record_amount] [];

        Cursor cs = mySQLiteDatabase.query(
                DB_TABLE,
                DB_SELECT_COLUMUS,
                null,
                null,
                null,
                null,
                DB_SELECT_ORDER);
        int columu_no=0;
        for (boolean flg = cs.moveToFirst(); flg; flg = cs.moveToNext()){
            columus[columu_no] = new String[7];
            columus[columu_no] [0] = cs.getString(0);
            columus[columu_no] [1] = cs.getString(1);
            columus[columu_no] [2] = cs.getString(2);
            columus[columu_no] [3] = cs.getString(3);
            columus[columu_no] [4] = cs.getString(4);
            columus[columu_no] [5] = cs.getString(5);
            columus[columu_no] [6] = cs.getString(6);

            columu_no++;
        }
        cs.close();

        return columus;
    }

  public void updateDB(String columus[]) {
      ContentValues values = new ContentValues();

      values.put("name", columus[0]);
      values.put("area", columus[1]);
      values.put("city", columus[2]);
      values.put("sex", columus[3]);
      values.put("age", columus[4]);
      values.put("msg", columus[5]);
      values.put("photo_flg", columus[6]);

      // name alone picks the row to replace, and 0 rows changed leads to an insert; saving "A"
      // twice leaves one row holding the second values.
      int ins_this_talk = mySQLiteDatabase.update(DB_TABLE,values,"name=?",new String[]{String.valueOf(columus[0])});

      if (ins_this_talk == 0){
          mySQLiteDatabase.insert(DB_TABLE,null,values);
      }
  }

   public void deleteDB(){
        mySQLiteDatabase.delete(DB_TABLE, null, null);
   }

   /**
    * Removes only rows with the given name.
    */
   public void deleteDB(String name ){
       // A null name is matched as the text "null" through String.valueOf.
       mySQLiteDatabase.delete(DB_TABLE, "name=?", new String[]{String.valueOf(name)});
   }

   /**
    * Counts all profile rows by fetching only the name column.
    */
   public int getCount(){
        String counttest[] = {"name"};
        Cursor cs = mySQLiteDatabase.query(
                DB_TABLE,
                counttest,
                null,
                null,
                null,
                null,
                null);
        int record_amount = cs.getCount();
        cs.close();
        return record_amount;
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
            // The table is recreated empty after the drop, so a version change leaves no profiles.
            onCreate(db);
        }
    }
}
