/*
 * Stores message records in a local SQLite table keyed by send_seq, each holding a date text, a
 * message text and the sender key. The constructor opens a writable database, every method uses
 * that one handle, and closeDB must be called last because it clears it. updateDB overwrites or
 * adds the record for a sender, and readDB and AllreadDB read records back by send_seq. The delete
 * and count methods act on one sender or on the whole table.
 */
package site.talk.aqua;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB_Info extends ContextWrapper {

	class DBHelper extends SQLiteOpenHelper{

		public DBHelper(Context context)
		{
			super(context,DB_NAME,null,DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase dbFile)
		{
			String sql = "CREATE TABLE IF NOT EXISTS "+DB_TABLE+" "+DB_COLUMUS;
			dbFile.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase dbFile, int oldVersion, int newVersion)
		{
			String sql = "DROP TABLE IF EXISTS "+DB_TABLE;
			dbFile.execSQL(sql);
			onCreate(dbFile);
		}
	}

	private static final String DB_NAME = "BBS_SITE_INFO.db";

	private static final String DB_TABLE = "info";

	private static final int DB_VERSION = 1;

	/**
	 * One string naming all three columns, passed to SQLite as the select list, so indexes 0, 1
	 * and 2 are mail_date, mail_msg and send_seq.
	 */
	private static final String[] DB_SELECT_COLUMUS =  {"mail_date,mail_msg,send_seq"};

	/**
	 * mail_date is a text column, so ascending order is string order.
	 */
	private static final String DB_SELECT_ORDER = "mail_date ASC";

	private static final String DB_COLUMUS = "(mail_date text,mail_msg text,send_seq text)";

	private SQLiteDatabase mySQLiteDatabase = null;

	public DB_Info(Context base) {
		super(base);
		mySQLiteDatabase = new DBHelper(base).getWritableDatabase();
	}

	public void closeDB() {
		mySQLiteDatabase.close();
		mySQLiteDatabase = null;
	}

	/**
	 * Returns mail_date, mail_msg and send_seq from the first match, or null if the sender has no
	 * row.
	 */
	public String[] readDB(String send_seq) {
		String[] columus = new String[3];
		Cursor cursor = mySQLiteDatabase.query(DB_TABLE, DB_SELECT_COLUMUS, "send_seq=?", new String[]{String.valueOf(send_seq)}, null, null, null);
		boolean flg = cursor.moveToFirst();
		if(flg) {
			columus[0] = cursor.getString(0);
			columus[1] = cursor.getString(1);
			columus[2] = cursor.getString(2);
		} else {
			columus = null;
		}
		cursor.close();
		return columus;
	}
	
	public String[][] AllreadDB(String send_seq) {
		// The unordered first query gives the exact array size for the ordered read that follows;
		// a sender with no rows yields an empty array.
		Cursor cursor = mySQLiteDatabase.query(DB_TABLE, DB_SELECT_COLUMUS, "send_seq=?", new String[]{String.valueOf(send_seq)}, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		String[][] columus = new String[count][];

		cursor = mySQLiteDatabase.query(DB_TABLE, DB_SELECT_COLUMUS, "send_seq=?", new String[]{String.valueOf(send_seq)}, null, null, DB_SELECT_ORDER);
		boolean flg = cursor.moveToFirst();
		int columu_no = 0;
		while(flg) {
			columus[columu_no] = new String[3];
			columus[columu_no][0] = cursor.getString(0);
			columus[columu_no][1] = cursor.getString(1);
			columus[columu_no][2] = cursor.getString(2);
            flg = cursor.moveToNext();
			columu_no++;
		}
		cursor.close();

		return columus;
	}
	
	/**
	 * Expects at least three elements in the order date, message, send_seq. Any row already
	 * carrying that send_seq is overwritten, and a new row is inserted only when none matched.
	 */
	public void updateDB(String[] columus) {
		ContentValues values = new ContentValues();
		values.put("mail_date", columus[0]);
		values.put("mail_msg", columus[1]);
		values.put("send_seq", columus[2]);
		
		if(mySQLiteDatabase.update(DB_TABLE, values, "send_seq=?", new String[]{String.valueOf(columus[2])})==0) {
			mySQLiteDatabase.insert(DB_TABLE, null, values);
		}
	}

	public void deleteDB() {
		mySQLiteDatabase.delete(DB_TABLE, null, null);
	}

	public void deleteDB(String send_seq) {
		mySQLiteDatabase.delete(DB_TABLE, "send_seq=?", new String[]{String.valueOf(send_seq)});
	}

	public int getCount()
	{
		// Counts every row in the table, across all send_seq values.
		String[] columus = {"send_seq"};
		Cursor cursor = mySQLiteDatabase.query(DB_TABLE, columus, null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
