/*
 * Creates the starttable queue of unsent registers, with an auto-numbered id, the posted JSON and
 * an attempt count per row. Moving to a new database version drops the table, with every queued
 * register in it, and creates it again.
 */
package panda0.natalia.crasher.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds starttable, the queue of unsent registers that StartDB reads and writes.
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE starttable(_id INTEGER PRIMARY KEY AUTOINCREMENT, post TEXT, max_upload_num INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS starttable");
		onCreate(db);
	}
}
