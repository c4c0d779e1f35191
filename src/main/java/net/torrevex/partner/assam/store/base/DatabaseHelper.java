package net.torrevex.partner.assam.store.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.torrevex.partner.assam.store.schema.DatabaseSchema;

/**
 * Base of every mapper and DAO: one SQLiteOpenHelper on the file named by DatabaseSchema.appName.
 * All instances share one open database, so a transaction held by one mapper does not lock out
 * the others. The schema is created on each open; every statement is IF NOT EXISTS.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static SQLiteDatabase shared = null;

	/**
	 * The writable handle, opened in the constructor.
	 */
	public SQLiteDatabase database = null;

	public DatabaseHelper(Context context, String name) {
		super(context, name, null, 1);
		database = getWritableDatabase();
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		synchronized (DatabaseHelper.class) {
			if (shared == null || !shared.isOpen()) {
				shared = super.getWritableDatabase();
			}
			return shared;
		}
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// the tables are created in onOpen, which runs after this on every open
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		DatabaseSchema.createTables(db);
		DatabaseSchema.createIndexes(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
