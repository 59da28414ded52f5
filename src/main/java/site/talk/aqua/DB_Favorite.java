/*
 * Keeps a local SQLite table of favourite users, one timestamped row per user_seq. The constructor
 * opens a writable database through the inner SQLiteOpenHelper, and every method works on that
 * handle. closeDB must come last because it clears the handle. updateDB stamps a user with the
 * current time, AllreadDB lists all users newest first, and the other methods look up, delete or
 * count rows.
 */
package site.talk.aqua;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DB_Favorite extends ContextWrapper {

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

		/**
		 * A version change drops the table and recreates it empty, so stored favourites are lost
		 * on upgrade.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase dbFile, int oldVersion, int newVersion)
		{
			String sql = "DROP TABLE IF EXISTS "+DB_TABLE;
			dbFile.execSQL(sql);
			onCreate(dbFile);
		}
	}

	private static final String DB_NAME = "BBS_SITE_FAVORITE.db";

	private static final String DB_TABLE = "favorite";

	private static final int DB_VERSION = 1;

	/**
	 * A single element naming both columns; SQLite receives it as the select list, so column 0 is
	 * exec_date and column 1 is user_seq.
	 */
	private static final String[] DB_SELECT_COLUMUS =  {"exec_date,user_seq"};

	private static final String DB_SELECT_ORDER = "exec_date DESC";

	private static final String DB_COLUMUS = "(exec_date INTEGER, user_seq text)";

	private SQLiteDatabase mySQLiteDatabase = null;

	public DB_Favorite(Context base) {
		super(base);
		mySQLiteDatabase = new DBHelper(base).getWritableDatabase();
	}

	public void closeDB() {
		mySQLiteDatabase.close();
		mySQLiteDatabase = null;
	}

	/**
	 * Returns a one-element array holding the matching user_seq, or null when no row matches; if
	 * several rows match, only the first is read.
	 */
	public String[] readDB(String user_seq) {
		String[] columus = new String[1];
		Cursor cursor = mySQLiteDatabase.query(DB_TABLE, DB_SELECT_COLUMUS, "user_seq=?", new String[]{String.valueOf(user_seq)}, null, null, null);
		boolean flg = cursor.moveToFirst();
		if(flg) {
			columus[0] = cursor.getString(1);
		} else {
			columus = null;
		}
		cursor.close();
		return columus;
	}
	
	public String[][] AllreadDB() {
		// The first query only sizes the result array; the second reads the rows newest first.
		// With no rows the result is an empty array, not null.
		Cursor cursor = mySQLiteDatabase.query(DB_TABLE, DB_SELECT_COLUMUS, null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		String[][] columus = new String[count][];

		cursor = mySQLiteDatabase.query(DB_TABLE, DB_SELECT_COLUMUS, null, null, null, null, DB_SELECT_ORDER);
		boolean flg = cursor.moveToFirst();
		int columu_no = 0;
		while(flg) {
			columus[columu_no] = new String[2];
			// exec_date is stored as an integer, so it is read as a long and turned back into its
			// 14-digit text.
			long get_int = cursor.getLong(0);
			columus[columu_no][0] = String.valueOf(get_int);
			columus[columu_no][1] = cursor.getString(1);
            flg = cursor.moveToNext();
			columu_no++;
		}
		cursor.close();

		return columus;
	}
	
	public void updateDB(String user_seq) {
		ContentValues values = new ContentValues();

		// 現在時刻を得る
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String now_date = sdf.format(new Date());
		values.put("exec_date", Long.parseLong(now_date));
		values.put("user_seq", user_seq);

		// Update first and insert only when no row changed; this keeps a single row per user_seq
		// as long as all writes go through this method.
		if(mySQLiteDatabase.update(DB_TABLE, values, "user_seq=?", new String[]{String.valueOf(user_seq)})==0) {
			mySQLiteDatabase.insert(DB_TABLE, null, values);
		}
	}

	public void deleteDB() {
		mySQLiteDatabase.delete(DB_TABLE, null, null);
	}

	public void deleteDB(String user_seq) {
		mySQLiteDatabase.delete(DB_TABLE, "user_seq=?", new String[]{String.valueOf(user_seq)});
	}

	public int getCount()
	{
		String[] columus = {"user_seq"};
		Cursor cursor = mySQLiteDatabase.query(DB_TABLE, columus, null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
