/*
 * Reads and writes rows of the SQLite groups table and converts them to and from Listing objects.
 * getInstance lazily builds one shared instance from the application context, and its constructor
 * opens the database handles that the insert, query and delete methods reuse. Member, admin and
 * feature lists are stored as JSON array text in group_members, group_admins and group_features,
 * and each reader parses that text back into JSONArray values. updateGroup and getGroup take a
 * flag that chooses between the server group id and the local group_id key.
 */
package net.torrevex.partner.assam.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.store.base.DatabaseHelper;
import net.torrevex.partner.assam.store.schema.DatabaseSchema;
import net.torrevex.partner.assam.model.Listing;

import org.json.JSONArray;

/**
 * GROUPS table service
 */

public final class GroupStore extends DatabaseHelper {


    /**
     * Opened once in the constructor and used by insertGroup and deleteAllGroups.
     */
    public SQLiteDatabase writableDb = null;
    private SQLiteDatabase readableDb = null;

    /**
     * Lazily set by getInstance and stays null if construction failed.
     */
    private static GroupStore instance = null;

    private GroupStore(Context context) {
        super(context, DatabaseSchema.appName);
        writableDb = this.getWritableDatabase();
        readableDb = this.getReadableDatabase();
    }

    /**
     * Needs CashewnutApplication.appContext to be set before the first call. If the constructor
     * throws, the stack trace is printed and null is returned, and the next call tries again.
     */
    public static GroupStore getInstance() {
        if (instance == null) {
            try {
                instance = new GroupStore(CashewnutApplication.appContext);
            } catch (Exception productListStore) {
                productListStore.printStackTrace();
            }
        }
        return instance;
    }


    /**
     * When server_group is true, rows are matched on server_group_id using group.groupId;
     * otherwise they are matched on group_id using group.localId. Returns the number of rows
     * changed, which is 0 when nothing matches or when the update throws, because the exception is
     * only logged.
     */
    public int updateGroup(Listing group, boolean server_group) {
        int affectedRowCount = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();

        values.put("server_group_id", group.groupId);
        values.put("group_name", group.title);
        values.put("group_created_by", group.owner);
        // Concatenating with "" turns a null list into the text "null". The readers below treat
        // that text as an absent list instead of parsing it.
        values.put("group_members", group.members + "");
        values.put("group_admins", group.admins + "");
        values.put("group_features", group.features + "");
        values.put("creation_time", Long.valueOf(group.createdAt));
        values.put("last_update_time", Long.valueOf(group.updatedAt));
        // Only this method writes group_extras; insertGroup leaves that column unset.
        values.put("group_extras", group.status);

        try {

            if (server_group) {
                affectedRowCount = db.update("groups", values, "server_group_id = ?",
                        new String[]{String.valueOf(group.groupId)});
            } else
                affectedRowCount = db.update("groups", values, "group_id = ?",
                        new String[]{String.valueOf(group.localId)});
        } catch (Exception pEx) {
            Log.e("groups", "Error while updating data");
        }

        return affectedRowCount;
    }

    /**
     * Returns the new row id, or -1 when building the values or inserting throws.
     * SQLiteDatabase.insert itself also returns -1 when the insert fails.
     */
    public long insertGroup(Listing group) {

        long rowId = 0;
        try {
            // Null lists are stored as the text "[]", not "null". One empty array serves all three
            // defaults; it is only turned into text here, so sharing it does not mix the lists.
            JSONArray defaultvalue = new JSONArray();
            JSONArray members = group.members == null ? defaultvalue : group.members;
            JSONArray administrators = group.admins == null ? defaultvalue : group.admins;
            JSONArray features = group.features == null ? defaultvalue : group.features;
            ContentValues values = new ContentValues();
            values.put("server_group_id", group.groupId);
            values.put("group_name", group.title);
            values.put("group_created_by", group.owner);
            values.put("group_members", members + "");
            values.put("group_admins", administrators + "");
            values.put("group_features", features + "");
            values.put("creation_time", Long.valueOf(group.createdAt));
            values.put("last_update_time", Long.valueOf(group.updatedAt));

            rowId = writableDb.insert("groups", null, values);

        } catch (Exception pEx) {
            Log.e("DBGroupsMapper", "Error while saving data");
            rowId = -1;
        }

        return rowId;

    }

    /**
     * Returns groups that have a server id and whose member text contains serverNumber wrapped in
     * double quotes, ordered by name ignoring case. Example: serverNumber 98765 gives the pattern
     * %"98765"%, which matches ["12345","98765"] but not ["198765"], because the quote must come
     * right before the 9.
     */
    public ArrayList<Listing> getGroupsByMember(String serverNumber) {

        String group_select_query = "SELECT  * FROM  groups WHERE server_group_id IS NOT NULL AND group_members LIKE ?"
                + " ORDER BY lower(group_name)";
        Cursor cursor = readableDb.rawQuery(group_select_query, new String[]{"%\"" + serverNumber + "\"%"});

        ArrayList<Listing> groups = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    Listing group_data = new Listing();
                    // Columns are read by position: 0 local id, 1 server id, 2 name, 3 creator, 5
                    // to 7 the JSON lists, 8 and 9 the times, 10 extras. Index 4 is not read, so
                    // this depends on the table's column order.
                    group_data.localId = cursor.getInt(0);
                    group_data.groupId = cursor.getString(1);
                    group_data.title = cursor.getString(2);
                    group_data.owner = cursor.getString(3);
                    // If this text is not a JSON array, for example "null", JSONArray throws. The
                    // catch below then ends the loop, and the returned list holds only the rows
                    // read before that point.
                    group_data.members = new JSONArray("" + cursor.getString(5));
                    String administrators = "" + cursor.getString(6);
                    String features = "" + cursor.getString(7);

                    // "" + null yields "null", so the null test here always passes. The "null"
                    // text test is what skips an absent value and leaves admins unset.
                    if(administrators != null && !administrators.equals("") && !administrators.equalsIgnoreCase("null"))
                        group_data.admins = new JSONArray(administrators);

                    if(features != null && !features.equals("") && !features.equalsIgnoreCase("null"))
                        group_data.features = new JSONArray(features);

                    group_data.createdAt = cursor.getLong(8);
                    group_data.updatedAt = cursor.getLong(9);
                    group_data.status = cursor.getString(10);

                    groups.add(group_data);
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            // Groups already added before the exception stay in the returned list.
            ex.printStackTrace();
        } finally {
            try {
                // The finally block closes the cursor whether reading succeeded or failed.
                if (cursor != null)
                    cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        return groups;
    }

    /**
     * @param server_group true=server group, false=local group
     */
    public Listing getGroup(String group_id, boolean server_group) {

        // The query key is chosen by server_group, and group_id is bound as a string parameter in
        // both cases.
        String group_select_query;
        Cursor cursor = null;

        // An empty Listing is returned when nothing matches, never null; callers must check a field
        // such as groupId to tell a miss from a hit.
        Listing group_data = new Listing();
        try {
            if (server_group) {
                group_select_query = "SELECT  * FROM  groups where server_group_id=?";
            } else {
                group_select_query = "SELECT  * FROM  groups where group_id=?";
            }
            // The cursor is created inside the try, so a failing query still reaches the
            // null-checked close in finally.
            cursor = readableDb.rawQuery(group_select_query, new String[]{String.valueOf(group_id)});
            if (cursor.moveToFirst()) {
                do {
                    // If several rows match, each one overwrites the same object, so the values of
                    // the last row are returned.
                    group_data.localId = cursor.getInt(0);
                    group_data.groupId = cursor.getString(1);
                    group_data.title = cursor.getString(2);
                    group_data.owner = cursor.getString(3);
                    group_data.members = new JSONArray("" + cursor.getString(5));
                    String administrators = "" + cursor.getString(6);
                    String features = "" + cursor.getString(7);

                    if(administrators != null && !administrators.equals("") && !administrators.equalsIgnoreCase("null"))
                        group_data.admins = new JSONArray(administrators);

                    if(features != null && !features.equals("") && !features.equalsIgnoreCase("null"))
                        group_data.features = new JSONArray(features);

                    group_data.createdAt = cursor.getLong(8);
                    group_data.updatedAt = cursor.getLong(9);
                    group_data.status = cursor.getString(10);
                } while (cursor.moveToNext());
            }

        } catch (Exception pEx) {
            // A parse failure leaves the Listing holding only the fields set before it.
            pEx.printStackTrace();
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return group_data;

    }

    /**
     * Returns every row that has a server id, ordered by group_name in SQLite's default binary
     * order, so "Zeta" sorts before "alpha". Unlike getGroupsByMember, members text of "null" is
     * skipped here, leaving members unset instead of ending the read.
     */
    public ArrayList<Listing> getAllGroups() {

        String group_select_query = "SELECT  * FROM  groups WHERE server_group_id IS NOT NULL"
                + " ORDER BY group_name ASC";
        Cursor cursor = readableDb.rawQuery(group_select_query, null);

        ArrayList<Listing> groups = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    Listing group_data = new Listing();
                    group_data.localId = cursor.getInt(0);
                    group_data.groupId = cursor.getString(1);
                    group_data.title = cursor.getString(2);
                    group_data.owner = cursor.getString(3);
                    String members = "" + cursor.getString(5);
                    if(!members.equals("") && !members.equalsIgnoreCase("null"))
                    group_data.members = new JSONArray(members);
                    String administrators = "" + cursor.getString(6);
                    String features = "" + cursor.getString(7);

                    if(administrators != null && !administrators.equals("") && !administrators.equalsIgnoreCase("null"))
                    group_data.admins = new JSONArray(administrators);

                    if(features != null && !features.equals("") && !features.equalsIgnoreCase("null"))
                    group_data.features = new JSONArray(features);

                    group_data.createdAt = cursor.getLong(8);
                    group_data.updatedAt = cursor.getLong(9);
                    group_data.status = cursor.getString(10);
                    groups.add(group_data);
                } while (cursor.moveToNext());
            }

        } catch (Exception pEx) {
            pEx.printStackTrace();
        } finally {

            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
        return groups;
    }

    public int deleteAllGroups() {

        // A null where clause removes every row of the groups table.
        int countRowsDeleted = writableDb.delete("groups", null, null);
        return countRowsDeleted;

    }

}
