/*
 * Keeps SIP accounts in one SQLite table keyed by an integer id, with text columns for account
 * URI, registrar, proxy, user name and password. The nested helper creates the table the first
 * time the file opens. open() must run before updateAccountUri, since db stays null until then.
 */
package jp.co.ralberix.sadiacard_2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SIP 계정 데이터베이스
 */
public class DBAdapter {

	public static final String DATABASE_NAME = "accounts.db";
	public static final String ACCOUNTS_TABLE = "accounts";

	private final DatabaseHelper databaseHelper;
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Schema version 1; onUpgrade does nothing.
			super(context, DATABASE_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + ACCOUNTS_TABLE + " (id INTEGER PRIMARY KEY, acc_id TEXT, reg_uri TEXT,"
					+ " proxy TEXT, username TEXT, password TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DBAdapter(Context context) {
		databaseHelper = new DatabaseHelper(context);
	}

	public DBAdapter open() {
		db = databaseHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		databaseHelper.close();
	}

	/** 계정 id 의 URI, 사용자, 비밀번호 저장 (없으면 생성) */
	public void updateAccountUri(long id, String accountUri, String regUri, String proxy, String username, String password) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("acc_id", accountUri);
		values.put("reg_uri", regUri);
		values.put("proxy", proxy);
		values.put("username", username);
		values.put("password", password);
		// replace inserts the row, or deletes and re-inserts one with the same id, so saving
		// account 1 twice leaves one row.
		db.replace(ACCOUNTS_TABLE, null, values);
	}
}
