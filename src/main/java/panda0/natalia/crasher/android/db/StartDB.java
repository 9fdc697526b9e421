/*
 * Keeps pending registration payloads in the starttable table of the CrashReporter.db SQLite
 * database so they can be sent again later. Each row holds the post text and an upload counter;
 * store caps the table at 50 rows, the counter methods add one and delete rows that reach a limit
 * from ParamPref, and the getters turn rows into HttpSubmit objects with action "register". Each
 * method that touches the database is synchronized on the instance, opens it, closes it in
 * finally, and hands any exception to CrashExceptionHandler.reportException instead of throwing.
 */
package panda0.natalia.crasher.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import panda0.natalia.crasher.android.CrashExceptionHandler;
import panda0.natalia.crasher.android.conf.ParamPref;
import panda0.natalia.crasher.android.proto.HttpSubmit;

public class StartDB {

	private Context context_;
	/**
	 * Created once by initDB from the constructor with version 14; every other method assumes it
	 * is non-null.
	 */
	private DBHelper db_helper_ = null;

	public StartDB(Context context) {
		context_ = context;
		this.initDB();
	}

	public synchronized void initDB() {
		if (db_helper_ == null) {
			db_helper_ = new DBHelper(context_, "CrashReporter.db",
					14);
		}
	}

	/**
	 * Returns true once insert has been called without an exception; the new row starts with
	 * max_upload_num 0.
	 */
	public synchronized boolean store(String post_data) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ContentValues values = null;
		boolean result = false;

		try {
			db = db_helper_.getWritableDatabase();
			cursor = db.rawQuery("SELECT * FROM starttable", null);
			cursor.moveToFirst();

			// table full: drop the oldest row before inserting
			if (cursor.getCount() == 50) {
				// cursor.getInt(0) reads the first column of the first row of the unordered
				// SELECT; exactly one row goes, so once 50 rows are stored the table stays at 50
				// on each later store.
				db.execSQL("Delete From starttable where _id="
						+ cursor.getInt(0));
			}
			values = new ContentValues();
			values.put("post", post_data);
			values.put("max_upload_num", 0);
			db.insert("starttable", null, values);
			result = true;
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (values != null) {
				values.clear();
			}
			if (db != null) {
				db.close();
			}
		}
		return result;
	}

	public synchronized void remove(int id) {
		SQLiteDatabase db = null;
		try {

			db = db_helper_.getWritableDatabase();
			String sql = "Delete From starttable where _id";
		// An id of -1 targets the row with the largest _id; any other value is appended to the SQL
		// as a number.
		if (id == -1) {
				sql += "=(select max(_id) from starttable)";
			} else {
				sql += "=" + id;
			}
			db.execSQL(sql);
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public synchronized void incrUpdloadNumOf(int id) {
		SQLiteDatabase db = null;

		try {
			db = db_helper_.getReadableDatabase();
			String set_sql = "update starttable set max_upload_num=max_upload_num+1 where _id";
			if (id == -1) {
				set_sql += "=(select max(_id) from starttable)";
			} else {
				set_sql += "=" + id;
			}

			db.execSQL(set_sql);

			// The delete covers the whole table, not just the updated row; with a limit of 3, any
			// row whose count has reached 3 is removed.
			int max_upload_num = ParamPref.maxCrashAnnalNum(context_);

			String del_sql = "Delete From starttable where max_upload_num>="
					+ max_upload_num;
			db.execSQL(del_sql);
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null) {
				db.close();
			}

		}
	}

	public synchronized HttpSubmit getLastToSubmit() {
		HttpSubmit iuploaddata = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = db_helper_.getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM starttable", null);

			// Returns null when the table is empty or a read fails; otherwise it reads the post
			// column (index 1) of the cursor's last row.
			if (cursor.getCount() > 0) {
				cursor.moveToLast();
				iuploaddata = new HttpSubmit();
				iuploaddata.setAction("register");
				iuploaddata.setPostData(cursor.getString(1));
			}
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}

		return iuploaddata;
	}

	public synchronized List<HttpSubmit> getAllToSubmit() {

		List<HttpSubmit> iuploaddatalist = new ArrayList<HttpSubmit>();
		HttpSubmit iuploaddata;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = db_helper_.getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM starttable", null);
			// Returns an empty list, never null, when the table is empty or the read fails; rows
			// read before a failure stay in the list.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					iuploaddata = new HttpSubmit();
					iuploaddata.setAction("register");
					iuploaddata.setPostData(cursor.getString(1));
					iuploaddatalist.add(iuploaddata);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return iuploaddatalist;
	}

	public synchronized void clearAndReset() {
		SQLiteDatabase db = null;
		try {
			db = db_helper_.getReadableDatabase();
			db.execSQL("delete from starttable;");
			// Resets the counter kept in sqlite_sequence so new rows start again from _id 1.
			db.execSQL("update sqlite_sequence set seq=0 where name='starttable';");
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public synchronized void incrUpdloaNumOfAllRecords() {
		SQLiteDatabase db = null;
		try {
			db = db_helper_.getReadableDatabase();
			String set_sql = "update starttable set max_upload_num=max_upload_num+1";
			db.execSQL(set_sql);

			// Unlike incrUpdloadNumOf, the limit here comes from ParamPref.c; every row gains one,
			// then all rows at or above that limit are deleted.
			int max_upload_num = ParamPref.c(context_);

			String del_sql = "delete From starttable where max_upload_num>="
					+ max_upload_num;
			db.execSQL(del_sql);
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

}
