/*
 * Saves and restores the user's phone numbers as encrypted, Base64-encoded text through the
 * private encrypt and decrypt helpers. The key for record2 is recovered only by decrypting
 * record1, so getUserData must decode record1 before record2. updateRecord2 finds its row by
 * re-encrypting the mobile number with accountKey. getInstance keeps one shared instance, although
 * the public constructor can still create others.
 */
package net.torrevex.partner.assam.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.crypto.CipherKey;
import net.torrevex.partner.assam.crypto.Cipher;
import net.torrevex.partner.assam.store.base.DatabaseHelper;
import net.torrevex.partner.assam.store.schema.DatabaseSchema;
import net.torrevex.partner.assam.util.Base64Codec;

/**
 * Store for "torrevex_user_data". record1 holds the mobile number encrypted with accountKey, and
 * record2 holds the server number encrypted with the plain mobile number as its key.
 */
public final class UserDataStore extends DatabaseHelper {

    public SQLiteDatabase writableDb = null;
    private SQLiteDatabase readableDb = null;

    private static UserDataStore instance = null;

    /**
     * Writes and reads must use the same value here, or record1, and through it record2, will not
     * decode.
     */
    private String accountKey = "YOUR_ACCOUNT_KEY";
    public UserDataStore(Context context) {
        super(context, DatabaseSchema.appName);
        writableDb = this.getWritableDatabase();
        readableDb = this.getReadableDatabase();
    }

    /**
     * Needs CashewnutApplication.appContext to be set. On failure it prints the stack trace and
     * returns null, and the next call tries again.
     */
    public static UserDataStore getInstance() {
        if (instance == null) {
            try {
                instance = new UserDataStore(CashewnutApplication.appContext);
            } catch (Exception userStore) {
                userStore.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Returns the new row id, or -1 if encrypting or inserting throws. A blank serverMobileNumber
     * is stored unchanged, because encrypt returns blank input as is.
     */
    public long insertUserData(String mobileNumber,String serverMobileNumber) {
        long rowId;
        try{
        ContentValues values = new ContentValues();
        values.put("record1", encrypt(accountKey, mobileNumber));
        values.put("record2", encrypt(mobileNumber, serverMobileNumber));
        rowId = writableDb.insert("torrevex_user_data", null, values);
        }catch (Exception pEx){
            Log.e("DBUserProfileMapper", "Error while saving data");
            rowId = -1;
        }

        return rowId;
    }

    /**
     * Returns the number of rows changed: 0 when no row's record1 equals the re-encrypted mobile
     * number, or when an exception is logged.
     */
    public int updateRecord2(String mobileNumber,String serverMobileNumber) {
        int appCount = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            ContentValues values = new ContentValues();

            values.put("record2", encrypt(mobileNumber, serverMobileNumber));

            // Matching on ciphertext works because encrypt() always gives the same output for the
            // same input and key.
            appCount = db.update("torrevex_user_data", values, "record1 = ?",
                    new String[]{encrypt(accountKey, mobileNumber)});
        } catch (Exception pEx) {
            Log.e("Account Data", "Error while updating data");
        }

        return appCount;
    }

    /**
     * Returns the decrypted server number from the last row read, or "" when the table is empty or
     * decryption of the first row fails. It assumes columns 0 and 1 are record1 and record2.
     */
    public String getUserData() {
        String countQuery = "SELECT  * FROM  torrevex_user_data";
        Cursor cursor = readableDb.rawQuery(countQuery, null);
        String mobilenumber = "";

        try {

            if (cursor.moveToFirst()) {
                do {
                    // record1 is decrypted with the account key; its value is the key for record2
                    String record1 = cursor.getString(0);
                    String record2 = cursor.getString(1);
                    String actual_record1 = decrypt(accountKey, record1);
                    // If either decrypt throws, the catch ends the loop, and mobilenumber keeps
                    // the value from the previous row, or "".
                    String actual_record2 = decrypt(actual_record1, record2);
                    mobilenumber = actual_record2;
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mobilenumber;
    }
    // Encrypts the text with the given key and encodes the result as text; blank input is returned unchanged.
    private static String encrypt(String password, String data) throws UnsupportedEncodingException {
        if (data == null || data.trim().equals(""))
            return data;
        CipherKey code = new CipherKey(password);
        byte[] encodedBytes = Cipher.encrypt(code, data.getBytes("UTF-8"));
        return Base64Codec.encode(encodedBytes);
    }

    // Reverses encrypt(); blank input is returned unchanged.
    private static String decrypt(String password, String encoded) throws UnsupportedEncodingException {
        if (encoded == null || encoded.trim().equals(""))
            return encoded;
        byte[] encryptedData = Base64Codec.decode(encoded);
        CipherKey code = new CipherKey(password);
        byte[] decodedBytes = Cipher.process(code, encryptedData, true);
        return new String(decodedBytes, "UTF-8");

    }
}
