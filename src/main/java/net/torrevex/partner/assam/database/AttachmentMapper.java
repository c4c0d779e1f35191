/*
 * Persists attachment rows linked to messages in the shared app database through one lazily
 * created instance built from the application object. Inserts, updates and deletes use the
 * writable handle opened in the constructor, and the lookups by message id or by attachment id use
 * the readable one. Insert and update failures are only logged, and callers see them as a return
 * value of -1 or 0.
 */
package net.torrevex.partner.assam.database;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Vector;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.model.Attachment;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.store.base.DatabaseHelper;
import net.torrevex.partner.assam.store.schema.DatabaseSchema;

public final class AttachmentMapper extends DatabaseHelper {

	public SQLiteDatabase writableDb = null;
	SQLiteDatabase readableDb = null;
	private static AttachmentMapper instance = null;

	private AttachmentMapper(Application application) {
		super(application, DatabaseSchema.appName);
		writableDb = getWritableDatabase();
		readableDb = getReadableDatabase();
	}

	/**
	 * If construction throws, null is returned and the next call retries.
	 */
	public static AttachmentMapper getInstance() {
		if (instance == null) {
			try {
				instance = new AttachmentMapper(
						CashewnutApplication.application);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return instance;
	}

	/**
	 * Rewrites name, path, type, size and padding of the row with the given id; messageId and
	 * originalPath are left as stored. Returns the number of rows changed, which is 0 when no row
	 * matches or the update throws.
	 */
	public int updateAttachment(Attachment attachment, int attachmentId) {

		int rowsAffected = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("attchment_name",
					attachment.name);
			values.put("attachment_path",
					attachment.path);
			values.put("attachment_type",
					attachment.type);
			values.put("attchment_size",
					attachment.size);
			values.put("attchment_padding",
					attachment.padding);

			rowsAffected = writableDb.update(
					"attachment",
					values,
					"attchment_id = ?",
					new String[] { String.valueOf(attachmentId) });
		} catch (Exception e) {
			Log.e("UserProfileMapper", "Error while updating data");
		}
		return rowsAffected;
	}

	/**
	 * Returns the new row id, or -1 if the insert throws; SQLiteDatabase.insert also returns -1
	 * for errors it reports itself.
	 */
	public long insertAttachment(Attachment attachment) {
		long newRowId = -1;
		ContentValues values = new ContentValues();
		values.put("message_id",
				attachment.messageId);
		values.put("attchment_name",
				attachment.name);
		values.put("attachment_path",
				attachment.path);
		values.put("attachment_type",
				attachment.type);
		values.put("attchment_size",
				attachment.size);
		values.put("attchment_padding",
				attachment.padding);
		values.put("attachment_original_path",
				attachment.originalPath);
		try {
			newRowId = writableDb.insert("attachment", null, values);
		} catch (Exception e) {
			Log.e("DbMessageMapper", "Error while saving data");
		}

		return newRowId;

	}

	/**
	 * Collects the value in column 0 of each row for the message. Returns an empty Vector when
	 * nothing matches, or null if reading the cursor throws. The finally block closes the cursor
	 * even after the return inside the try.
	 */
	public Vector getAttachmentsByMessageId(int messageId) {
		String selectQuery = "select * from  attachment  where message_id  =  "
				+ messageId;
		Cursor cursor = readableDb.rawQuery(selectQuery, null);
		try {
			Vector<Integer> attachmentIds = new Vector<Integer>();
			if (cursor.moveToFirst()) {
				do {
					attachmentIds.addElement(cursor.getInt(0));

				} while (cursor.moveToNext());
			}
			return attachmentIds;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}

		}

		return null;
	}

	/**
	 * Removes every attachment row and returns how many were deleted.
	 */
	public int deleteAll() {
		return writableDb.delete("attachment", null, null);
	}

	public Attachment getAttachment(int attachmentId) {
		Attachment attachment = null;
		String selectQuery = "select * from  attachment  where attchment_id  =  "
				+ attachmentId;
		try {
			Cursor cursor = readableDb.rawQuery(selectQuery, null);

			Mailbox message = new Mailbox();
			// The Attachment exists before any row is read, so an unmatched id returns an
			// Attachment with unset fields instead of null. Null comes back only when the query
			// itself throws. Columns 0 to 7 are read by position, and if several rows match, the
			// last one wins.
			attachment = new Attachment(message);
			try {
				if (cursor.moveToFirst()) {
					do {

						attachment.id = cursor.getInt(0);
						attachment.messageId = cursor.getInt(1);
						attachment.name = cursor.getString(2);
						attachment.path = cursor.getString(3);
						attachment.type = cursor.getString(4);
						attachment.size = cursor.getInt(5);
						attachment.padding = cursor.getInt(6);
						attachment.originalPath = cursor.getString(7);

					} while (cursor.moveToNext());
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attachment;
	}

}
