/*
 * Stores message rows in a local SQLite table "mail" and reads, upserts and deletes them by
 * send_seq and mail_seq. The constructor opens a writable database through the inner DBHelper,
 * which creates the table on first use. That one connection is held in a field shared by every
 * method until closeDB. Rows travel as String arrays whose slots 0 to 5 follow the column order
 * mail_type, mail_seq, mail_msg, mail_date, mail_image_flg, send_seq, both as insertDB/updateDB
 * input and as AllreadDB output.
 */
package site.talk.aqua;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//データーベースクラス

public class DB_Mail extends ContextWrapper {

    private static final int  DB_VERSION = 1;
    private static final String DB_NAME = "BBS_SITE_MAIL.db";
    private static final String DB_TABLE = "mail";
    private static final String DB_COLUMUS =
            "(mail_type text,mail_seq text,mail_msg text,mail_date text,mail_image_flg text,send_seq text)" ;
    /**
     * The single string goes into the SELECT list as written, so the cursor still has six columns,
     * in the order the array indexes below rely on.
     */
    private static final String DB_SELECT_COLUMUS[] =
            {"mail_type,mail_seq,mail_msg,mail_date,mail_image_flg,send_seq"};
    /**
     * mail_date is a text column, so ascending order compares characters rather than times.
     */
    private static final String DB_SELECT_ORDER = "mail_date ASC";

    private SQLiteDatabase mySQLiteDatabase = null;

   public DB_Mail(Context context){
        super(context);
        DBHelper dbhelper = new DBHelper(context);
        // Opening here makes the helper run onCreate or onUpgrade as needed before any method
        // queries the table.
        mySQLiteDatabase = dbhelper.getWritableDatabase();
    }

    public void closeDB(){
        mySQLiteDatabase.close();
        // After this, any method call on the instance throws NullPointerException, so closeDB must
        // be the last call.
        mySQLiteDatabase = null;
   }

//send_seqのデータを読み込む

    public String[][] AllreadDB(String my_send_seq){
        // This first pass only counts the matching rows so the result array can be sized; an
        // unknown send_seq gives a zero-length array, and a null argument is matched as the text
        // "null" through String.valueOf.
        Cursor cs_temp = mySQLiteDatabase.query(
                DB_TABLE,
                DB_SELECT_COLUMUS,
                "send_seq=?",
                new String[]{String.valueOf(my_send_seq)},
                null,
                null,
                null);
        int record_amount = cs_temp.getCount();
        cs_temp.close();

        String[][] columus = new String[record_amount] [];

        // The second pass reads the same rows ordered by mail_date and fills row arrays in that
        // order, so the earliest date lands at index 0.
        Cursor cs = mySQLiteDatabase.query(
                DB_TABLE,
                DB_SELECT_COLUMUS,
                "send_seq=?",
                new String[]{String.valueOf(my_send_seq)},
                null,
                null,
                DB_SELECT_ORDER);
        int columu_no=0;
        for (boolean flg = cs.moveToFirst(); flg; flg = cs.moveToNext()){
            columus[columu_no] = new String[6];
            columus[columu_no] [0] = cs.getString(0);
            columus[columu_no] [1] = cs.getString(1);
            columus[columu_no] [2] = cs.getString(2);
            columus[columu_no] [3] = cs.getString(3);
            columus[columu_no] [4] = cs.getString(4);
            columus[columu_no] [5] = cs.getString(5);
            columu_no++;
        }
        cs.close();

        return columus;
    }

    /**
     * Appends one row without checking for an existing send_seq/mail_seq pair; columus must hold
     * at least six entries in table column order.
     */
    public void insertDB(String columus[]){
        ContentValues values = new ContentValues();
        values.put("mail_type", columus[0]);
        values.put("mail_seq", columus[1]);
        values.put("mail_msg", columus[2]);
        values.put("mail_date", columus[3]);
        values.put("mail_image_flg", columus[4]);
        values.put("send_seq", columus[5]);

       mySQLiteDatabase.insert(DB_TABLE,null,values);
   }

   public void updateDB(String columus[][]){
        int ins_mailbox;

       for (int i = 0; i < columus.length; i++ ){
           ContentValues values = new ContentValues();
           values.put("mail_type", columus[i] [0]);
           values.put("mail_seq", columus[i] [1]);
           values.put("mail_msg", columus[i] [2]);
           values.put("mail_date", columus[i] [3]);
           values.put("mail_image_flg", columus[i] [4]);
           values.put("send_seq", columus[i] [5]);

           // The send_seq and mail_seq pair picks the row to overwrite; when nothing matches,
           // update returns 0 and the row is inserted instead, so each element becomes an upsert.
           ins_mailbox = mySQLiteDatabase.update(
                   DB_TABLE,
                   values,
                   "send_seq=? AND mail_seq=?",
                   new String[]{String.valueOf(columus[i] [5]), String.valueOf(columus[i] [1])});
           if (ins_mailbox == 0){
               mySQLiteDatabase.insert(DB_TABLE,null,values);
           }
       }
   }

   public void deleteDB(){
        mySQLiteDatabase.delete(DB_TABLE, null, null);
   }

     public void deleteDB(String this_seq){
        mySQLiteDatabase.delete(
                DB_TABLE,
                "send_seq=?",
                new String[]{String.valueOf(this_seq)});
    }

    /**
     * Unlike deleteDB(String), this keeps rows of other mail_type values and removes only rows
     * with mail_type '2' for the given send_seq.
     */
    public void deleteRecvDB(String this_seq){
        mySQLiteDatabase.delete(
                DB_TABLE,
                "send_seq=? AND mail_type='2' ",
                new String[]{String.valueOf(this_seq)});
    }

    public void deleteDB(String this_seq, String mail_seq){
        mySQLiteDatabase.delete(
                DB_TABLE,
                "send_seq=? AND mail_seq=?",
                new String[]{String.valueOf(this_seq), String.valueOf(mail_seq)});
    }

   /**
    * Counts every row in the table, whatever its send_seq, by fetching a single column.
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
            super(context, DB_NAME,null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db){
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE + " " + DB_COLUMUS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){
            // Any raise of DB_VERSION drops all stored mail before the empty table is recreated.
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            onCreate(db);
        }
    }
}
