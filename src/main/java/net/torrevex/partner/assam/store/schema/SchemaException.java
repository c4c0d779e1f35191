/*
 * An SQLiteException subtype that can be raised with or without a message.
 */
package net.torrevex.partner.assam.store.schema;

import android.database.sqlite.SQLiteException;

public final class SchemaException extends SQLiteException {

	public SchemaException() {
	}

	public SchemaException(String error) {
		super(error);
	}
}
