/*
 * Persists the signed-in user's LoginInfoBody as Gson JSON in the login_info_body table of the
 * shared BDGameAssistant.db file, through one lazily created instance. getInstance constructs the
 * helper and opens its writable database on first use. Lookups are served from the static
 * AssistantApplication.mLoginInfoBody, which MessageDBHelper shares. Saving touches only the
 * table, so an already cached body keeps being returned until logoutUserInfo nulls it.
 */
package com.baidu.youxi.assistant.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.youxi.assistant.AssistantApplication;
import com.baidu.youxi.assistant.model.pojo.LoginInfoBody;
import com.google.gson.Gson;

public class UserDBHelper {

	private static UserDBHelper mDBInstance = null;
	private static final String DATABASE_NAME = "BDGameAssistant.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "login_info_body";
	private SQLiteDatabase mUserDB;
	private Context mContext;

	public LoginInfoBody getLoginInfoBody() {
		// The database is read only on a cache miss. A body cached by either helper is returned
		// without a query.
		if (AssistantApplication.mLoginInfoBody == null) {
			Cursor cur = mUserDB.query(TABLE_NAME, new String[] { "user_id",
					"json" }, null, null, null, null, null);
			cur.moveToFirst();
			// The loop parses every row and keeps the last one: rows X then Y yield Y. With no
			// rows, the cache stays null and null is returned.
			while (!cur.isAfterLast()) {
				String json = cur.getString(1);
				AssistantApplication.mLoginInfoBody = new Gson().fromJson(json,
						LoginInfoBody.class);
				cur.moveToNext();
			}
			cur.close();
		}
		return AssistantApplication.mLoginInfoBody;
	}

	public void saveLoginInfoBody(LoginInfoBody loginInfoBody) {
		if (loginInfoBody != null) {
			mUserDB.beginTransaction();
			try {
				ContentValues cv = new ContentValues();
				cv.put("user_id", loginInfoBody.getUserId());
				cv.put("json", new Gson().toJson(loginInfoBody));
				// The existence check runs inside the transaction, so the first save of a user id
				// inserts a row and each later save updates that row.
				if (checkLoginInfoBodyExist(loginInfoBody)) {
					mUserDB.update(TABLE_NAME, cv, "user_id = ?",
							new String[] { loginInfoBody.getUserId() });
				} else {
					mUserDB.insert(TABLE_NAME, null, cv);
				}
				// endTransaction commits only when this mark was set. A failure in the insert or
				// update rolls back.
				mUserDB.setTransactionSuccessful();
			} finally {
				mUserDB.endTransaction();
			}
		}
	}

	public void logoutUserInfo() {
		mUserDB.beginTransaction();
		try {
			// Passing no where-clause empties the table. The cache is nulled only after the delete
			// succeeds.
			mUserDB.delete(TABLE_NAME, null, null);
			AssistantApplication.mLoginInfoBody = null;
			mUserDB.setTransactionSuccessful();
		} finally {
			mUserDB.endTransaction();
		}
	}

	private boolean checkLoginInfoBodyExist(LoginInfoBody loginInfoBody) {
		Cursor cur = mUserDB.query(TABLE_NAME, null, "user_id=?",
				new String[] { loginInfoBody.getUserId() }, null, null, null);
		int ret = cur.getCount();
		cur.close();
		return ret > 0;
	}

	private UserDBHelper(Context applicationContext) {
		this.mContext = applicationContext;
	}

	public static synchronized UserDBHelper getInstance() {
		if (mDBInstance == null) {
			mDBInstance = new UserDBHelper(AssistantApplication.getInstance()
					.getApplicationContext());
			// Opening once at creation means every caller works on the same writable database.
			mDBInstance.open();
		}
		return mDBInstance;
	}

	private void open() {
		if (mUserDB == null || !mUserDB.isOpen()) {
			UserSQLiteOpenHelper uso = new UserSQLiteOpenHelper();
			mUserDB = uso.getWritableDatabase();
		}
	}

	class UserSQLiteOpenHelper extends SQLiteOpenHelper {
		private static final String CREAT_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " ( 'user_id' TEXT, 'json' TEXT );";

		private static final String UPDATE_TABLE_SQL = "DROP TABLE IF EXISTS "
				+ TABLE_NAME + ";";

		public UserSQLiteOpenHelper() {
			// Relies on the outer instance's context, so the helper cannot exist without an
			// enclosing UserDBHelper.
			super(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREAT_TABLE_SQL);
		}

		/**
		 * The database file is shared with MessageDBHelper, which may have created it first; then
		 * onCreate never runs here, so the table is made on open if it is missing.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			db.execSQL(CREAT_TABLE_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every stored row is lost here before onCreate recreates the table. Because the
			// version lives in the shared file, only the helper that first opens it at a higher
			// version receives this callback.
			db.execSQL(UPDATE_TABLE_SQL);
			onCreate(db);
		}
	}
}
