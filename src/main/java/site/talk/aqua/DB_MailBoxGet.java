/*
 * Records mail-fetch times as INTEGER values in a single-column SQLite table. updateDB adds a time
 * only if that exact value is not already stored. readDB tests whether any stored time compares to
 * a given time under a caller-supplied operator, and AllreadDB lists all times newest first. As in
 * the other tables, the constructor opens the shared writable connection and closeDB ends use of
 * the instance.
 */
package site.talk.aqua;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//メール取得状態のデータベース

public class DB_MailBoxGet extends ContextWrapper {

    private static final int  DB_VERSION = 1;
    private static final String DB_NAME = "BBS_SITE_MAILBOXGET.db";
    private static final String DB_TABLE = "mailboxget";
    private static final String DB_COLUMUS =
            "(get_date INTEGER)" ;
    private static final String DB_SELECT_COLUMUS[] =
            {"get_date"};
    private static final String DB_SELECT_ORDER = "get_date DESC";

    private SQLiteDatabase mySQLiteDatabase = null;

   public DB_MailBoxGet(Context context){
        super(context);
        DBHelper dbhelper = new DBHelper(context);
        mySQLiteDatabase = dbhelper.getWritableDatabase();
    }

    public void closeDB(){
        mySQLiteDatabase.close();
        mySQLiteDatabase = null;
   }

  /**
   * The selection joins column, operator and number, so hikaku_flg ">=" with send_time 1000 gives
   * "get_date>=1000", and hikaku_flg must be a valid SQL comparison. With no ORDER BY, the value
   * returned is whichever matching row SQLite yields first, and a miss returns an array holding an
   * empty string rather than null.
   */
  public String[] readDB(long send_time, String hikaku_flg){

      String columus[] = new String[1];

      Cursor cs = mySQLiteDatabase.query(
              DB_TABLE,
              DB_SELECT_COLUMUS,
              "get_date" + hikaku_flg + send_time,
              null,
              null,
              null,
              null);
      if (cs.moveToFirst()) {
          // Reading as a long turns the integer into decimal text without going through a floating
          // value.
          columus[0] = String.valueOf(cs.getLong(0));
      } else {
          columus[0] = "";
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
            columus[columu_no] = new String[1];
            // getString on this INTEGER column returns the number's decimal text.
            columus[columu_no] [0] = cs.getString(0);
            columu_no++;
        }
        cs.close();

        return columus;
    }

  /**
   * Setting get_date to the value it already equals changes nothing, but the affected-row count
   * decides insertion: with 1000 stored, saving 1000 gives 1 and no new row, while saving 2000
   * gives 0 and inserts it.
   */
  public void updateDB(long columus) {
      ContentValues values = new ContentValues();

      values.put("get_date", columus);

      int ins_this_talk = mySQLiteDatabase.update(
              DB_TABLE,
              values,
              "get_date=" + columus,
              null);
      if (ins_this_talk == 0){
          mySQLiteDatabase.insert(DB_TABLE,null,values);
      }
  }

   public void deleteDB(){
        mySQLiteDatabase.delete(DB_TABLE, null, null);
   }

   /**
    * Number of stored fetch times.
    */
   public int getCount(){
        String counttest[] = {"get_date"};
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
            super(context,DB_NAME,null,DB_VERSION);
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
