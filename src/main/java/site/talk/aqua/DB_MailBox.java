/*
 * Keeps a mailbox list in a local SQLite table, one row per mail_type and mail_seq pair, carrying
 * a message, a read flag and sender details. The constructor opens a writable database through
 * DBHelper and keeps that one connection for every method until closeDB clears it. Rows pass in
 * and out as ten-element String arrays in column order mail_type, mail_seq, mail_date, read_flg,
 * mail_msg, send_image, send_sex, send_name, send_area, send_type. readDB returns one such row,
 * AllreadDB returns all of them, and the two updateDB overloads upsert by the type and seq pair.
 */
package site.talk.aqua;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//データーベースクラス

public class DB_MailBox extends ContextWrapper {

    private static final int  DB_VERSION = 1;
    private static final String DB_NAME = "BBS_SITE_MAIL_BOX.db";
    private static final String DB_TABLE = "mail_box";
    private static final String DB_COLUMUS =
            "(mail_type text,mail_seq text,mail_date text,read_flg text,mail_msg text" +
            ",send_image text,send_sex text,send_name text,send_area text,send_type text)" ;
    /**
     * One comma-joined string becomes the whole SELECT list, giving ten cursor columns whose
     * indexes 0 to 9 match the array slots.
     */
    private static final String DB_SELECT_COLUMUS[] =
            {"mail_type,mail_seq,mail_date,read_flg,mail_msg,send_image,send_sex,send_name,send_area,send_type"};
    /**
     * Rows are grouped by mail_type with the newest mail_date first inside each group; both
     * columns are text, so the comparison is by character.
     */
    private static final String DB_SELECT_ORDER = "mail_type ASC,mail_date DESC";

    private SQLiteDatabase mySQLiteDatabase = null;

   public DB_MailBox(Context context){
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
   * Returns the first matching row as a ten-slot array, or null when the type and seq pair has no
   * row, so callers must test for null.
   */
  public String[] readDB(String type, String seq){

      String columus[] = new String[10];

      Cursor cs = mySQLiteDatabase.query(
              DB_TABLE,
              DB_SELECT_COLUMUS,
              "mail_type=? AND mail_seq=?",
              new String[]{String.valueOf(type), String.valueOf(seq)},
              null,
              null,
              null);
      if (cs.moveToFirst()) {
          columus[0] = cs.getString(0);
          columus[1] = cs.getString(1);
          columus[2] = cs.getString(2);
          columus[3] = cs.getString(3);
          columus[4] = cs.getString(4);
          columus[5] = cs.getString(5);
          columus[6] = cs.getString(6);
          columus[7] = cs.getString(7);
          columus[8] = cs.getString(8);
          columus[9] = cs.getString(9);
      } else {
          columus = null;
      }
      cs.close();

      return columus;
   }

    public String[][] AllreadDB(){
        // This unordered count query only sizes the outer array; an empty table yields a
        // zero-length array, not null.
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

        // The rows are read again in display order, so row i of the result is the i-th row of this
        // ordered cursor.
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

            columus[columu_no] = new String[10];
            columus[columu_no] [0] = cs.getString(0);
            columus[columu_no] [1] = cs.getString(1);
            columus[columu_no] [2] = cs.getString(2);
            columus[columu_no] [3] = cs.getString(3);
            columus[columu_no] [4] = cs.getString(4);
            columus[columu_no] [5] = cs.getString(5);
            columus[columu_no] [6] = cs.getString(6);
            columus[columu_no] [7] = cs.getString(7);
            columus[columu_no] [8] = cs.getString(8);
            columus[columu_no] [9] = cs.getString(9);

            columu_no++;
        }
        cs.close();

        return columus;
    }

  /**
   * Upsert for one row: columus[0] and columus[1] pick the row to overwrite, and if update reports
   * 0 rows changed the values are inserted. Example: type "1", seq "5" not present gives 0 and an
   * insert; a second call with the same pair gives 1 and no insert.
   */
  public void updateDB(String columus[]) {
      ContentValues values = new ContentValues();

      values.put("mail_type", columus[0]);
      values.put("mail_seq", columus[1]);
      values.put("mail_date", columus[2]);
      values.put("read_flg", columus[3]);
      values.put("mail_msg", columus[4]);
      values.put("send_image", columus[5]);
      values.put("send_sex", columus[6]);
      values.put("send_name", columus[7]);
      values.put("send_area", columus[8]);
      values.put("send_type", columus[9]);

      int ins_this_talk = mySQLiteDatabase.update(
              DB_TABLE,
              values,
              "mail_type=? AND mail_seq=?",
              new String[]{String.valueOf(columus[0]), String.valueOf(columus[1])});
      if (ins_this_talk == 0){
          mySQLiteDatabase.insert(DB_TABLE,null,values);
      }
  }

    /**
     * Applies the same upsert to each element in turn as separate statements, so rows written
     * before a failing element stay written.
     */
    public void updateDB(String columus[][]){
        int ins_this_talk;

        for (int i = 0; i < columus.length; i++ ) {
            ContentValues values = new ContentValues();

            values.put("mail_type", columus[i][0]);
            values.put("mail_seq", columus[i][1]);
            values.put("mail_date", columus[i][2]);
            values.put("read_flg", columus[i][3]);
            values.put("mail_msg", columus[i][4]);
            values.put("send_image", columus[i][5]);
            values.put("send_sex", columus[i][6]);
            values.put("send_name", columus[i][7]);
            values.put("send_area", columus[i][8]);
            values.put("send_type", columus[i][9]);

            ins_this_talk = mySQLiteDatabase.update(
                    DB_TABLE,
                    values,
                    "mail_type=? AND mail_seq=?",
                    new String[]{String.valueOf(columus[i] [0]), String.valueOf(columus[i] [1])});
            if (ins_this_talk == 0) {
                mySQLiteDatabase.insert(DB_TABLE, null, values);
            }
        }
    }


   public void deleteDB(){
        mySQLiteDatabase.delete(DB_TABLE, null, null);
   }

    /**
     * Removes every row carrying that type and seq pair; the table declares no key, so repeated
     * pairs all go.
     */
    public void deleteDB(String type, String seq){
        mySQLiteDatabase.delete(
                DB_TABLE,
                "mail_type=? AND mail_seq=?",
                new String[]{String.valueOf(type), String.valueOf(seq)});
    }

   /**
    * Counts all rows by fetching a single column.
    */
   public int getCount(){
        String counttest[] = {"mail_type"};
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
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE + " " + DB_COLUMUS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){
            // A version raise discards every mailbox row before the table is recreated.
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            onCreate(db);
        }
    }
}
