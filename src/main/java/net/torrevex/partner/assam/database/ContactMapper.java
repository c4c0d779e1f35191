/*
 * Manages the contacts table in the shared app database through one lazily created instance. It
 * offers single inserts and updates keyed on cashewnut_id, a batch update inside one transaction,
 * a lookup of one contact, and lists of all contacts, phones, emails and ids. insertContact also
 * posts a CONTACT_ADDED event on the app EventBus carrying the new Contact. The read methods catch
 * cursor errors, close the cursor in a finally block and return whatever they gathered.
 */
package net.torrevex.partner.assam.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.store.base.DatabaseHelper;
import net.torrevex.partner.assam.store.schema.DatabaseSchema;
import net.torrevex.partner.assam.util.EventBus;

public final class ContactMapper extends DatabaseHelper {

	SQLiteDatabase writableDb = null;
	SQLiteDatabase readableDb = null;
	private static ContactMapper instance = null;

	private ContactMapper(Context context) {
		super(context, DatabaseSchema.appName);
		writableDb = getWritableDatabase();
		readableDb = getReadableDatabase();
	}

	/**
	 * If construction throws, null is returned and the next call retries.
	 */
	public static ContactMapper getInstance() {
		if (instance == null) {
			try {
				instance = new ContactMapper(CashewnutApplication.appContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return instance;
	}

	/**
	 * Returns the new row id, or -1 on failure. The CONTACT_ADDED event is posted before the
	 * insert runs, so listeners receive the contact even when the insert then fails, and no row id
	 * is set on that Contact.
	 */
	public long insertContact(String cashewnutId, String name, String number,
			String email) {

		long newRowId = -1;
		Contact contact = new Contact();
		contact.cashewnutId = cashewnutId;
		contact.firstName = name;
		contact.email = email;
		contact.phone = number;
		// notify listeners about the new contact
		EventBus.getInstance().post(EventBus.CONTACT_ADDED,
				new Object[] { contact });

		ContentValues values = new ContentValues();
		values.put("first_name", name);
		values.put("cashewnut_id", cashewnutId);
		values.put("phone", number);
		values.put("email", email);
		try {
			newRowId = writableDb.insert("contacts", null,
					values);
		} catch (Exception e) {
			Log.e("DbContactsMapper", "Error while saving data");
		}

		return newRowId;

	}

	/**
	 * Returns an empty Contact when the id is null or blank, or when no row matches. Only the
	 * first matching row is used, and the id is bound as a query argument rather than spliced into
	 * the SQL. Only firstName, phone and email are filled; cashewnutId is left unset.
	 */
	public Contact getContact(String cashewnutId) {
		Contact contact = new Contact();
		if (cashewnutId != null && cashewnutId.trim().length() > 0) {
			Cursor cursor = null;
			try {
				String query = "SELECT first_name,phone,email FROM  contacts  where cashewnut_id  =  ?";
				cursor = readableDb.rawQuery(query, new String[] { cashewnutId });

				if (cursor != null && cursor.moveToFirst()) {
					contact.firstName = cursor.getString(0);
					contact.phone = cursor.getString(1);
					contact.email = cursor.getString(2);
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
		}
		return contact;
	}

	/**
	 * Updates each contact in the list, keyed on its cashewnutId, inside a single transaction, so
	 * either all the updates commit or none do. A contact with no matching row changes nothing and
	 * is not inserted. An empty list commits an empty transaction.
	 */
	public void updateContacts(ArrayList<Contact> contactsList) {

		try {
			this.writableDb.beginTransaction();

			for (int count = 0; count < contactsList.size(); count++) {
				Contact contact = contactsList.get(count);
				ContentValues values = new ContentValues();
				values.put("first_name",
						contact.firstName);
				values.put("cashewnut_id",
						contact.cashewnutId);
				values.put("phone",
						contact.phone);
				values.put("email",
						contact.email);

				this.writableDb
						.update("contacts",
								values,
								"cashewnut_id = ?",
								new String[] { contact.cashewnutId });
			}
			// A failure inside the loop jumps to the catch, so setTransactionSuccessful is not
			// reached and the transaction is rolled back.
			this.writableDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// This must run on every path. Without it the connection would stay inside an open
				// transaction, and an exception skips setTransactionSuccessful, so the updates are
				// rolled back.
				this.writableDb.endTransaction();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * Returns the number of rows whose cashewnut_id matched, widened to long. It is 0 when nothing
	 * matches or the update throws. The cashewnut_id column is rewritten with its own value.
	 */
	public long updateContact(String cashewnutId, String name, String number,
			String email) {

		int rowsAffected = 0;
		ContentValues values = new ContentValues();
		values.put("first_name", name);
		values.put("cashewnut_id", cashewnutId);
		values.put("phone", number);
		values.put("email", email);
		try {

			rowsAffected = writableDb.update("contacts",
					values,
					"cashewnut_id = ?",
					new String[] { cashewnutId });
		} catch (Exception e) {
			Log.e("Update ContactsMapper", "Error while updating data");
		}
		return rowsAffected;
	}

	public ArrayList<Contact> getAllContacts() {

		// Rows come back sorted by first_name ascending. The four selected columns map by position
		// to id, firstName, cashewnutId and phone. Email is not selected, so it stays unset on
		// each Contact.
		String selectQuery = "SELECT DISTINCT (cashewnut_id) contact_id,first_name,cashewnut_id,phone FROM  contacts ORDER BY first_name ASC";

		Cursor cursor = this.readableDb.rawQuery(selectQuery, null);
		ArrayList<Contact> contactList = new ArrayList<Contact>();
		try {

			if (cursor.moveToFirst()) {
				do {
					Contact contact = new Contact();
					contact.id = cursor.getInt(0);
					contact.firstName = cursor.getString(1);
					contact.cashewnutId = cursor.getString(2);
					contact.phone = cursor.getString(3);
					contactList.add(contact);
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

		return contactList;

	}

	/**
	 * Rows with a NULL phone are skipped.
	 */
	public List<String> getPhones() {

		List<String> phoneList = new ArrayList<String>();
		String selectQuery = "SELECT  phone FROM contacts";

		// An empty table yields an empty list, and an error partway through returns the phones
		// gathered up to that point.
		Cursor cursor = readableDb.rawQuery(selectQuery, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					String phone = cursor.getString(0);
					if (phone != null) {
						phoneList.add(phone);
					}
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
		return phoneList;
	}

	/**
	 * A NULL id ends the loop early with the ids gathered so far.
	 */
	public List<String> getCashewnutIds() {

		List<String> cashewnutIdList = new ArrayList<String>();
		String selectQuery = "SELECT  cashewnut_id FROM contacts";

		// Ids come back in the order SQLite returns the rows, and duplicates are kept.
		Cursor cursor = readableDb.rawQuery(selectQuery, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					String cashewnutId = cursor.getString(0);
					cashewnutIdList.add(cashewnutId.toString());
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
		return cashewnutIdList;
	}

	/**
	 * As with phones, rows with a NULL email are skipped.
	 */
	public List<String> getEmails() {

		List<String> emailList = new ArrayList<String>();

		String selectQuery = "SELECT  email FROM contacts";
		Cursor cursor = readableDb.rawQuery(selectQuery, null);

		try {

			if (cursor.moveToFirst()) {
				do {
					String email = cursor.getString(0);
					if (email != null) {
						emailList.add(email);
					}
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
		return emailList;
	}

	/**
	 * Deletes every contact and returns how many rows were removed. No EventBus event is posted
	 * for the removed contacts.
	 */
	public int deleteAll() {
		return writableDb.delete("contacts", null, null);
	}

}
