/*
 * Stores in-app purchase records in the in_app_purchase table, and lookups and updates find rows
 * by sthithi_bill_id. The three bill-detail text fields are encrypted with accountKey and
 * Base64-encoded on write, then decoded on read by the private encrypt and decrypt helpers; status
 * values are stored as plain integers. insertPurchase creates a row, updateGoogleDetails and
 * updateFinalDetails each rewrite a separate pair of columns, and getPurchase and getAllPurchases
 * read rows back. getInstance lazily creates one shared instance from the application object.
 */
package net.torrevex.partner.assam.database;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.crypto.CipherKey;
import net.torrevex.partner.assam.crypto.Cipher;
import net.torrevex.partner.assam.store.base.DatabaseHelper;
import net.torrevex.partner.assam.store.schema.DatabaseSchema;
import net.torrevex.partner.assam.util.Base64Codec;
import net.torrevex.partner.assam.model.InAppPurchase;

public final class InAppPurchaseStore extends DatabaseHelper {

    /**
     * Both handles are opened once in the constructor and reused by every query and write below.
     */
    SQLiteDatabase writableDb = null;
    SQLiteDatabase readableDb = null;

    private static InAppPurchaseStore instance = null;

    private InAppPurchaseStore(Application application) {
        super(application, DatabaseSchema.appName);
        writableDb = this.getWritableDatabase();
        readableDb = this.getReadableDatabase();
    }


    /**
     * If the constructor throws, the stack trace is printed and null is returned, and the next
     * call tries again.
     */
    public static InAppPurchaseStore getInstance() {
        if (instance == null) {
            try {
                instance = new InAppPurchaseStore(CashewnutApplication.application);
            } catch (Exception accountStore) {
                accountStore.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * This one key encrypts every detail field of every row. Reads decrypt with the same value, so
     * rows written under a different value would not decode back to their text.
     */
    private String accountKey = "YOUR_ACCOUNT_KEY";

    /**
     * Rewrites only google_inapp_billdetails and google_status on rows whose sthithi_bill_id
     * equals stringId. Returns the rows changed, which is 0 when none match or the update throws
     * (only logged), or -1 when encrypt throws UnsupportedEncodingException, which is an
     * IOException.
     */
    public int updateGoogleDetails(InAppPurchase obj, String stringId) {

        int rowAffected = 0;

        try {

            String bilDetailsEncrypted = encrypt(accountKey, obj.googleBillDetails);
            ContentValues values = new ContentValues();
            values.put("google_inapp_billdetails", bilDetailsEncrypted);
            values.put("google_status", obj.googleStatus);
            try {
                rowAffected = writableDb.update("in_app_purchase", values, "sthithi_bill_id = ?", new String[]{stringId});
            } catch (Exception e) {
                Log.e("InAppMapper", "Error while updating data");
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            rowAffected = -1;
        }
        return rowAffected;

    }

    /**
     * rowAffected starts at -1 and stays -1 if encryption or the insert fails; otherwise it holds
     * the row id from SQLiteDatabase.insert. Blank detail strings pass through encrypt unchanged,
     * so they are stored as given.
     */
    public long insertPurchase(InAppPurchase object) {

        long rowAffected = -1;

        try {
            String bilDetailsEncrypted = encrypt(accountKey, object.billRequestDetails);
            String bilDetailsGoogleEncrypted = encrypt(accountKey, object.googleBillDetails);
            String finalBillDetailsEncrypted = encrypt(accountKey, object.finalBillDetails);

            ContentValues values = new ContentValues();
            values.put("sthithi_bill_id", object.billId);
            values.put("sthithi_bill_date", object.billDate);
            values.put("sthithi_bill_request_details", bilDetailsEncrypted);
            values.put("google_inapp_billdetails", bilDetailsGoogleEncrypted);
            values.put("sthithi_inapp_finalbilldetails", finalBillDetailsEncrypted);
            values.put("google_status", object.googleStatus);
            values.put("sthithi_status", object.status);

            try {

                    rowAffected = writableDb.insert("in_app_purchase", null, values);

            } catch (Exception e) {
                Log.e("DBInAppMapper", "Error while saving data");
            }

        } catch (IOException e1) {
            e1.printStackTrace();
            rowAffected = -1;
        }
        return rowAffected;
    }


    /**
     * Returns the first matching row, or null when no row matches or any step fails, including
     * decrypting a field.
     */
    public InAppPurchase getPurchase(String stringBillId) {

        InAppPurchase accountData = null;
        try {

            String countQuery = "select * from  in_app_purchase  where sthithi_bill_id  =  ?";
            Cursor cursor = readableDb.rawQuery(countQuery, new String[]{String.valueOf(stringBillId)});

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                accountData = new InAppPurchase();
                // Columns are read by position: 0 id, 1 bill id, 2 date, 3 to 5 the encrypted
                // details in the same order insertPurchase writes them, 6 google status, 7 status.
                accountData.id = cursor.getInt(0);
                accountData.billId = cursor.getString(1);
                accountData.billDate = cursor.getString(2);

                String key = cursor.getString(3);
                String shared = cursor.getString(4);
                String secret = cursor.getString(5);

                String keyKey = decrypt(accountKey, key);
                String sharedKey = decrypt(accountKey, shared);
                String secretKey = decrypt(accountKey, secret);

                accountData.billRequestDetails = keyKey;
                accountData.googleBillDetails = sharedKey;
                accountData.finalBillDetails = secretKey;

                accountData.googleStatus = cursor.getInt(6);
                accountData.status = cursor.getInt(7);
                return accountData;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }


    /**
     * Follows the same pattern as updateGoogleDetails, but writes sthithi_inapp_finalbilldetails
     * and sthithi_status. Returns 0 on no match or a database error, and -1 on an encoding error.
     */
    public int updateFinalDetails(InAppPurchase obj, String stringId) {

        int rowAffected = 0;

        try {

            String bilFinalDetailsEncrypted = encrypt(accountKey, obj.finalBillDetails);
            ContentValues values = new ContentValues();
            values.put("sthithi_inapp_finalbilldetails", bilFinalDetailsEncrypted);
            values.put("sthithi_status", obj.status);
            try {
                rowAffected = writableDb.update("in_app_purchase", values, "sthithi_bill_id = ?", new String[]{stringId});
            } catch (Exception e) {
                Log.e("InAppMapper", "Error while updating data");
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            rowAffected = -1;
        }
        return rowAffected;

    }

    /**
     * Returns an empty list for an empty table. An exception stops the loop, and the rows decoded
     * so far are returned.
     */
    public ArrayList<InAppPurchase> getAllPurchases() {

        ArrayList<InAppPurchase> bills = new ArrayList<>();
        try {
            InAppPurchase accountData;

            String countQuery = "select * from  in_app_purchase";
            Cursor cursor = readableDb.rawQuery(countQuery, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        accountData = new InAppPurchase();
                        accountData.id = cursor.getInt(0);
                        accountData.billId = cursor.getString(1);
                        accountData.billDate = cursor.getString(2);

                        String key = cursor.getString(3);
                        String shared = cursor.getString(4);
                        String secret = cursor.getString(5);

                        String keyKey = decrypt(accountKey, key);
                        String sharedKey = decrypt(accountKey, shared);
                        String secretKey = decrypt(accountKey, secret);

                        accountData.billRequestDetails = keyKey;
                        accountData.googleBillDetails = sharedKey;
                        accountData.finalBillDetails = secretKey;

                        accountData.googleStatus = cursor.getInt(6);
                        accountData.status = cursor.getInt(7);
                        bills.add(accountData);

                    } while (cursor.moveToNext());


                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bills;
    }


    // Encrypts the text with the given key and encodes the result as text; blank input is returned unchanged.
    private static String encrypt(String password, String data) throws UnsupportedEncodingException {
        if (data == null || data.trim().equals(""))
            return data;
        CipherKey code = new CipherKey(password);
        // Text is turned into UTF-8 bytes before encryption, and decrypt rebuilds it with UTF-8,
        // so non-ASCII characters survive the round trip.
        byte[] encodedBytes = Cipher.encrypt(code, data.getBytes("UTF-8"));
        return Base64Codec.encode(encodedBytes);
    }

    // Reverses encrypt(); blank input is returned unchanged.
    private static String decrypt(String password, String encoded) throws UnsupportedEncodingException {
        if (encoded == null || encoded.trim().equals(""))
            return encoded;
        // Base64 is undone first, reversing the last step of encrypt.
        byte[] encryptedData = Base64Codec.decode(encoded);
        CipherKey code = new CipherKey(password);
        byte[] decodedBytes = Cipher.process(code, encryptedData, true);
        return new String(decodedBytes, "UTF-8");

    }

}
