/*
 * Saves and reads the user's account and subscription profile in the torrevex_data table, mapping
 * each column to a UserProfile field. insertUserProfile writes every field. updateDeviceInfo,
 * updatePassword and updateSubscription each overwrite a subset of columns on the row whose
 * record1 equals the profile's record. getUserProfile reads a row back by column position, and
 * tableExists asks sqlite_master whether the table is present. getInstance lazily builds a shared
 * instance from the application context.
 */
package net.torrevex.partner.assam.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.store.base.DatabaseHelper;
import net.torrevex.partner.assam.store.schema.DatabaseSchema;
import net.torrevex.partner.assam.model.UserProfile;

/**
 * Store for the single-row "torrevex_data" profile table. Updates find the row by its record1 value.
 */
public final class UserProfileStore extends DatabaseHelper {

    public SQLiteDatabase writableDb = null;
    private SQLiteDatabase readableDb = null;

    private static UserProfileStore instance = null;


    /**
     * This constructor is public, so instances other than the one from getInstance can be created.
     */
    public UserProfileStore(Context context) {
        super(context, DatabaseSchema.appName);
        writableDb = this.getWritableDatabase();
        readableDb = this.getReadableDatabase();
    }


    /**
     * If construction throws, the stack trace is printed and null is returned, and the next call
     * tries again.
     */
    public static UserProfileStore getInstance() {
        if (instance == null) {
            try {
                instance = new UserProfileStore(CashewnutApplication.appContext);
            } catch (Exception userStore) {
                userStore.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Values are stored exactly as the profile holds them, with no encoding in this class, and
     * record goes into the record1 column. Returns the row id, or -1 if the insert throws.
     */
    public long insertUserProfile(UserProfile obj) {
        long rowId;
        ContentValues values = new ContentValues();
        values.put("username", obj.username);
        values.put("password", obj.password);
        values.put("record1", obj.record);
        values.put("email", obj.email);
        values.put("mobilenumber", obj.mobileNumber);
        values.put("countrycode", obj.countryCode);
        values.put("country_abbr", obj.countryAbbr);
        values.put("device_name", obj.deviceName);
        values.put("device_id", obj.deviceId);
        values.put("subscription_id" , obj.subscriptionId);
        values.put("subscription_type" , obj.subscriptionType);
        values.put("subscription_status", obj.subscriptionStatus);
        values.put("start_date", obj.startDate);
        values.put("end_date", obj.endDate);

        try{
            rowId = writableDb.insert("torrevex_data", null, values);
        }catch (Exception pEx){
            Log.e("DBUserProfileMapper", "Error while saving data");
            rowId = -1;
        }

        return rowId;
    }

    /**
     * Overwrites the device name, device id and all subscription columns. Returns 0 when no row
     * matches or when the update throws, because the error is only logged.
     */
    public int updateDeviceInfo(UserProfile profile) {
        int appCount = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();

        values.put("device_name", profile.deviceName);
        values.put("device_id", profile.deviceId);
        values.put("subscription_id" , profile.subscriptionId);
        values.put("subscription_type" , profile.subscriptionType);
        values.put("subscription_status", profile.subscriptionStatus);
        values.put("start_date", profile.startDate);
        values.put("end_date", profile.endDate);

        try{
            // String.valueOf on a null record yields the text "null", which matches only a row
            // whose record1 holds that text.
            appCount = db.update("torrevex_data", values, "record1 = ?",
                    new String[] { String.valueOf(profile.record)});
        }catch (Exception pEx){
            Log.e("Account Data", "Error while updating data");
        }

        return appCount;
    }

    /**
     * Returns true when sqlite_master lists a table named torrevex_data, even if that table has no
     * rows. Returns false when it is absent or the check throws.
     */
    public boolean tableExists() {
        boolean recordExists = false;
        String countQuery = "select DISTINCT tbl_name from sqlite_master where tbl_name = 'torrevex_data'";
        Cursor cursor = readableDb.rawQuery(countQuery, null);

        try {
            if (cursor != null && cursor.getCount() > 0) {
                recordExists = true;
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
        return recordExists;
    }



    /**
     * Changes only the password column of the row matched by record1. Returns 0 when no row
     * matches or on error.
     */
    public int updatePassword(UserProfile userProfiles) {

        int appCount = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("password", userProfiles.password);


        try{
            appCount = db.update("torrevex_data", values, "record1 = ?",
                    new String[] { String.valueOf(userProfiles.record)});
        }catch (Exception pEx){
            Log.e("Account Data", "Error while updating data");
        }

        return appCount;
    }


    /**
     * Returns an empty UserProfile when the table has no rows, and the last row's values when it
     * has several. Fields are read by column position, so this depends on the table's column
     * order.
     */
    public UserProfile getUserProfile() {

        String countQuery = "SELECT  * FROM  torrevex_data";
        Cursor cursor = readableDb.rawQuery(countQuery, null);
        UserProfile userProfiles = new UserProfile();

        try {
            if (cursor.moveToFirst()) {
                do {
                    userProfiles.username = cursor.getString(0);
                    userProfiles.password = cursor.getString(1);
                    userProfiles.record = cursor.getString(2);
                    userProfiles.email = cursor.getString(3);
                    userProfiles.mobileNumber = cursor.getString(4);
                    userProfiles.countryCode = cursor.getString(5);
                    userProfiles.countryAbbr = cursor.getString(6);
                    userProfiles.deviceName = cursor.getString(7);
                    userProfiles.deviceId = cursor.getString(8);
                    userProfiles.endDate = cursor.getString(9);
                    userProfiles.subscriptionId = cursor.getString(10);
                    userProfiles.subscriptionType = cursor.getString(11);
                    userProfiles.subscriptionStatus = cursor.getString(12);
                    userProfiles.startDate = cursor.getString(13);
                    userProfiles.endDate = cursor.getString(14);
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
        return userProfiles;
    }

    /**
     * Writes subscription type, status, start date and end date, but not subscription_id. The row
     * is matched by record1.
     */
    public int updateSubscription(UserProfile userProfiles) {

        int appCount = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("subscription_type", userProfiles.subscriptionType);
        values.put("subscription_status", userProfiles.subscriptionStatus);
        values.put("start_date", userProfiles.startDate);
        values.put("end_date", userProfiles.endDate);
        try{
            appCount = db.update("torrevex_data", values, "record1 = ?",
                    new String[] { String.valueOf(userProfiles.record)});
        }catch (Exception pEx){
            Log.e("Account Data", "Error while updating data");
        }

        return appCount;
    }

}
