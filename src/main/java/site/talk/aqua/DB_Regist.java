/*
 * Keeps a set of text keys in a one-column SQLite table. The constructor opens one writable
 * connection that every method shares until closeDB sets it to null, so any call after closeDB
 * throws a NullPointerException. updateDB stores a key, readDB looks one up and AllreadDB lists
 * them all. The two deleteDB overloads clear either every row or a single key.
 */
package site.talk.aqua;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//DBクラスの定義
public class DB_Regist extends ContextWrapper {
	//データベース設定項目の定義
	private static final String DB_NAME = "BBS_SITE_REGIST.db";	//DBの名称
	private static final String DB_TABLE = "regist";				//テーブルの名称
	private static final String DB_COLUMUS = "(key text)";			//カラムの定義
	private static final int DB_VERSION = 1;						//DBのバージョン
	private static final String[] DB_SELECT_COLUMUS = {"key"};		//DBカラム
	/**
	 * Keys are text, so the descending sort is lexical: "9" comes before "10".
	 */
	private static final String DB_SELECT_ORDER = "key DESC";		//検索時のソート順

	private SQLiteDatabase mySQLiteDatabase = null;
	
	public DB_Regist(Context base) {
		super(base);
		mySQLiteDatabase = new DBHelper(base).getWritableDatabase();
	}
	
	// データベース使用後に必ず呼び出すこと
	public void closeDB(){
		mySQLiteDatabase.close();
		//使い終わったら、リソース解放
		mySQLiteDatabase = null;
	}

	public String[] readDB(String key) {
		// 主キーにより取得
        String[] columus = new String[1];
		// Only the first matching row is read, and a null return, rather than an empty array,
		// means the key is absent.
		Cursor cursor = mySQLiteDatabase.query(DB_TABLE,
                DB_SELECT_COLUMUS,
				"key=?",
				new String[]{key},
				null,
				null,
				null);
		if (cursor.moveToFirst()) {
			columus[0] = cursor.getString(0);
		}else{
			columus = null;
		}
		cursor.close();
		return columus;
	}
	
	public String[][] AllreadDB() {
		//	件数を取得
		Cursor cursor = mySQLiteDatabase.query(
				DB_TABLE,
                DB_SELECT_COLUMUS,
				null, null, null, null, null);
		// The first query only sizes the array and the second, sorted query fills it, so three
		// rows give a String[3][] of one-element arrays.
		int count = cursor.getCount();
		cursor.close();
		//配列宣言
		String[][] columus = new String[count][];

		//値取得
		cursor = mySQLiteDatabase.query(
				DB_TABLE,
                DB_SELECT_COLUMUS,
				null, null, null, null, DB_SELECT_ORDER);
        int columu_no = 0;
		for (boolean flg = cursor.moveToFirst(); flg; flg = cursor.moveToNext()) {
			columus[columu_no] = new String[1];
			columus[columu_no][0] = cursor.getString(0);
			columu_no++;
		}
		cursor.close();
		return columus;
	}
	
	public void updateDB(String columu) {
		//更新項目配列の宣言
		ContentValues values = new ContentValues();

		//更新項目の対応付け
		values.put(DB_SELECT_COLUMUS[0], columu);

		//更新による件数
		int cnt = mySQLiteDatabase.update(DB_TABLE, values, "key=?", new String[]{columu});
		// The table has no unique constraint, and updating a key onto itself only counts the
		// matches, so inserting only when nothing matched keeps one row per key.
		if (cnt == 0) {
			//件数が０の場合、更新対象なしのため、新たにデータ作成
			mySQLiteDatabase.insert(DB_TABLE, null, values);
		}
	}
	
	public void deleteDB() {
		mySQLiteDatabase.delete(DB_TABLE,
				null,
				null);
	}
	
	// データの削除
    public void deleteDB(String key) {
    	//キーで削除
    	mySQLiteDatabase.delete(DB_TABLE,
				"key=?",
				new String[]{key});
    }

	// データベースの件数を取得
    public int getCount() {
		//	数を取得
		String[] columus = {"key"};
		Cursor cursor = mySQLiteDatabase.query(DB_TABLE, columus, null, null, null,null, null);
		int count = cursor.getCount();
		cursor.close();
        return count;
    }

	//SQLiteのヘルパー
	class DBHelper extends SQLiteOpenHelper{
		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE + " " + DB_COLUMUS);					//DB作成
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Raising DB_VERSION drops every stored key, since the table is recreated empty.
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);	//既存のテーブル削除
			onCreate(db);												//DB作成
		}
	}
}
