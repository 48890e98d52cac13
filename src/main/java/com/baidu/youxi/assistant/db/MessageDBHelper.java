/*
 * Keeps the signed-in user's LoginInfoBody as Gson JSON in the message table of the shared
 * BDGameAssistant.db file, behind one lazily created instance. getInstance builds the object and
 * opens a writable database once, and later calls reuse it. Reads go through
 * AssistantApplication.mLoginInfoBody, a static cache that UserDBHelper also reads and writes.
 * saveLoginInfoBody writes only the table, so a value already cached stays what getLoginInfoBody
 * returns until logout clears it.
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

public class MessageDBHelper {

	private static MessageDBHelper mDBInstance = null;
	private static final String DATABASE_NAME = "BDGameAssistant.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "message";
	private SQLiteDatabase mMessageDB;
	private Context mContext;

	public LoginInfoBody getLoginInfoBody() {
		// The table is queried only while the shared cache is empty, so a cached value is returned
		// as is, including one loaded by UserDBHelper.
		if (AssistantApplication.mLoginInfoBody == null) {
			Cursor cur = mMessageDB.query(TABLE_NAME, new String[] { "user_id",
					"json" }, null, null, null, null, null);
			cur.moveToFirst();
			// Each row is parsed and overwrites the cache, so with rows A then B the result is B.
			// An empty table leaves the cache null, and null is returned.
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
			mMessageDB.beginTransaction();
			try {
				ContentValues cv = new ContentValues();
				cv.put("user_id", loginInfoBody.getUserId());
				cv.put("json", new Gson().toJson(loginInfoBody));
				// The check and the write share one transaction. Saving the same user id twice
				// inserts one row and then updates that row in place.
				if (checkLoginInfoBodyExist(loginInfoBody)) {
					mMessageDB.update(TABLE_NAME, cv, "user_id = ?",
							new String[] { loginInfoBody.getUserId() });
				} else {
					mMessageDB.insert(TABLE_NAME, null, cv);
				}
				// Without this mark, endTransaction rolls the write back. An exception before this
				// line skips the mark.
				mMessageDB.setTransactionSuccessful();
			} finally {
				mMessageDB.endTransaction();
			}
		}
	}

	public void logoutUserInfo() {
		mMessageDB.beginTransaction();
		try {
			// A null where-clause removes every row. The cache is cleared only if the delete
			// returns.
			mMessageDB.delete(TABLE_NAME, null, null);
			AssistantApplication.mLoginInfoBody = null;
			mMessageDB.setTransactionSuccessful();
		} finally {
			mMessageDB.endTransaction();
		}
	}

	private boolean checkLoginInfoBodyExist(LoginInfoBody loginInfoBody) {
		Cursor cur = mMessageDB.query(TABLE_NAME, null, "user_id=?",
				new String[] { loginInfoBody.getUserId() }, null, null, null);
		int ret = cur.getCount();
		cur.close();
		return ret > 0;
	}

	private MessageDBHelper(Context applicationContext) {
		this.mContext = applicationContext;
	}

	public static synchronized MessageDBHelper getInstance() {
		if (mDBInstance == null) {
			mDBInstance = new MessageDBHelper(AssistantApplication
					.getInstance().getApplicationContext());
			// open runs once, right after construction, so every later caller shares the same
			// writable database.
			mDBInstance.open();
		}
		return mDBInstance;
	}

	private void open() {
		if (mMessageDB == null || !mMessageDB.isOpen()) {
			MessageSQLiteOpenHelper helper = new MessageSQLiteOpenHelper();
			mMessageDB = helper.getWritableDatabase();
		}
	}

	class MessageSQLiteOpenHelper extends SQLiteOpenHelper {
		private static final String CREAT_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " ( 'user_id' TEXT, 'json' TEXT );";

		private static final String UPDATE_TABLE_SQL = "DROP TABLE IF EXISTS "
				+ TABLE_NAME + ";";

		public MessageSQLiteOpenHelper() {
			// Takes the context from the enclosing instance, so this helper can be built only
			// through one.
			super(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREAT_TABLE_SQL);
		}

		/**
		 * The database file is shared with UserDBHelper, which may have created it first; then
		 * onCreate never runs here, so the table is made on open if it is missing.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			db.execSQL(CREAT_TABLE_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Dropping discards every stored login row before onCreate rebuilds an empty table.
			// The version is stored in the shared file, so only the helper that first opens it at
			// a new version gets this call.
			db.execSQL(UPDATE_TABLE_SQL);
			onCreate(db);
		}
	}
}
