/*
 * Holds the SQL that builds the application's SQLite schema and the steps that apply it to a
 * database. createTables issues CREATE TABLE IF NOT EXISTS for every table, so running it on an
 * existing database leaves the tables and their data in place. It then adds two message columns
 * when a probe finds them absent. createIndexes builds lookup indexes on those tables, so it needs
 * createTables to have run first. Some table definitions are public string fields that
 * createTables also executes.
 */
package net.torrevex.partner.assam.store.schema;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import net.torrevex.partner.assam.AppConstants;

public final class DatabaseSchema {

    public final static String appName = AppConstants.shortAppName ;
    /**
     * Spliced into autoResponseTable as the autoincrement key column name, together with
     * tempColumn below.
     */
    private static String respIdColumn = "resp_id";
    public static String tempColumn = "temp";

    /**
     * Built once at class initialisation, so a later assignment to tempColumn does not change this
     * string.
     */
    public final static String autoResponseTable =
            "CREATE TABLE IF NOT EXISTS auto_response(" +
                    respIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "resp_to TEXT," +
                    "resp_message TEXT," +
                    "resp_time INTEGER ," +
                    tempColumn + " TEXT)";

    /**
     * Column order here is the one insertRecipients binds by position, with rec_local_id left to
     * autoincrement; message_id refers to the message table.
     */
    public static String recipientTable = "CREATE TABLE IF NOT EXISTS  recipient(rec_local_id INTEGER PRIMARY KEY AUTOINCREMENT ,message_id INTEGER,rec_cashewnut_id TEXT,rec_read_status INTEGER,rec_ack_status INTEGER,rec_delete_status INTEGER,FOREIGN KEY(message_id) REFERENCES  message(message_id))";


    public static String groupsTable = "CREATE TABLE IF NOT EXISTS  groups(group_id INTEGER PRIMARY KEY AUTOINCREMENT ,server_group_id TEXT,group_name TEXT,group_created_by TEXT,group_type INTEGER,group_members TEXT, group_admins TEXT, group_features TEXT, creation_time INTEGER,last_update_time INTEGER ,group_extras TEXT )";

    public static void createTables(SQLiteDatabase db){

        Log.d("== table check ==", " Checking whether exists  the table" );

        db.execSQL("CREATE TABLE IF NOT EXISTS torrevex_user_data(record1 TEXT,record2 TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS accounts(cashewnut_id TEXT,creation_date TEXT,status TEXT,start_msg_id INTEGER ,last_msg_id INTEGER)");


        // An existing message table is kept as it is, since IF NOT EXISTS skips this statement;
        // the ALTER steps below supply the two newer columns.
        String createMessageTable = "CREATE TABLE IF NOT EXISTS message(message_id INTEGER PRIMARY KEY AUTOINCREMENT,server_msgid INTEGER,msg_from TEXT,msg_type INTEGER ,msg_folder TEXT,priority INTEGER ,restricted INTEGER,ack INTEGER ,expiry_minuts INTEGER,expiry_time INTEGER,schedule_status INTEGER,schedule_time INTEGER,msg_subject TEXT ,creation_time INTEGER,last_update_time INTEGER ,send_status INTEGER,  number_of_bodyParts INTEGER,delete_status INTEGER, message_version TEXT, from_this_device INTEGER, group_id TEXT, group_name TEXT )";

        db.execSQL(createMessageTable);

        db.execSQL("CREATE TABLE IF NOT EXISTS attachment(attchment_id INTEGER PRIMARY KEY AUTOINCREMENT,message_id INTEGER,attchment_name TEXT,attachment_path TEXT, attachment_type TEXT, attchment_size INTEGER,attchment_padding INTEGER, attachment_original_path TEXT, FOREIGN KEY(message_id) REFERENCES message(message_id))");

        db.execSQL(recipientTable);

        db.execSQL("CREATE TABLE IF NOT EXISTS settings(settings_priority INTEGER,settings_restricted INTEGER,settings_expiry_minuts INTEGER,settings_expiry_status INTEGER,settings_ack INTEGER,settings_language TEXT,hibernation_time INTEGER,remember_me INTEGER,play_notification INTEGER,signature TEXT,autoresponse_message TEXT,autoresponse_status INTEGER)");

        db.execSQL("CREATE TABLE IF NOT EXISTS contacts(contact_id INTEGER PRIMARY KEY AUTOINCREMENT,contact_server_id INTEGER,contact_linked_id TEXT,first_name TEXT,last_name TEXT,walnut_id TEXT,cashewnut_id TEXT,peanut_id TEXT,phone TEXT,email TEXT,photo_url TEXT ,photo INTEGER ,notes TEXT ,last_update_date DATE)");

        db.execSQL(groupsTable);

        db.execSQL(autoResponseTable);

        db.execSQL("CREATE TABLE IF NOT EXISTS in_app_purchase(local_message_id INTEGER PRIMARY KEY AUTOINCREMENT,sthithi_bill_id TEXT,sthithi_bill_date TEXT,sthithi_bill_request_details TEXT,google_inapp_billdetails TEXT,sthithi_inapp_finalbilldetails TEXT,google_status INTEGER,sthithi_status INTEGER)");

        // Contact request tables of contacts/database; their DAOs read the columns by position.
        db.execSQL("CREATE TABLE IF NOT EXISTS table1_contact_message(local_id INTEGER PRIMARY KEY AUTOINCREMENT,server_id TEXT,message_from TEXT,message_to TEXT,message_type INTEGER,message_status INTEGER,message_comments TEXT,creation_time INTEGER,last_updated_time INTEGER,phone_number TEXT,email_id TEXT,server_name TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS table_contact_request_master(id INTEGER PRIMARY KEY AUTOINCREMENT,contact_id TEXT,acceptance_status INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS table_email_id(id INTEGER PRIMARY KEY AUTOINCREMENT,email_id TEXT,contact_request_id TEXT,server_cashew_name TEXT,cashew_id TEXT,individual_status INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS table_phone_number(id INTEGER PRIMARY KEY AUTOINCREMENT,phone_number TEXT,contact_request_id TEXT,server_cashew_name TEXT,cashew_id TEXT,individual_status INTEGER)");

        // Add columns missing from older message tables
        boolean cpCol = columnExists(db, "message", "client_params");
        boolean notCol = columnExists(db, "message", "no_of_tries");
        // An ALTER runs only when its column is absent, because adding a column that already
        // exists makes SQLite raise an error; calling createTables again is therefore harmless.
        if (!cpCol) db.execSQL("ALTER TABLE message ADD COLUMN client_params TEXT ; ");
        if (!notCol) db.execSQL("ALTER TABLE message ADD COLUMN no_of_tries INTEGER ; ");



    }

    /**
     * Reports whether tableName has columnName by reading the column names of an empty result set;
     * any error while querying is logged and yields false.
     */
    private static boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {

        Cursor c = null;

        try {

            // LIMIT 0 returns no rows, yet the cursor still carries the table's column names,
            // which is all getColumnIndex needs.
            String q = "SELECT * FROM " + tableName + " LIMIT 0";

            c = db.rawQuery(q, null);

            // getColumnIndex gives -1 for a name the cursor lacks, e.g. no_of_tries on a message
            // table that does not have it yet.
            int index = c.getColumnIndex(columnName);

            if (index != -1) return true;

        }

        catch (Exception e) {
            Log.d("... - existsColumnInTable", "When checking whether a column exists in the table, an error occurred: " + e.getMessage());
        }

        finally {
            // Runs on every path, including the early return true, so the probe cursor is always
            // closed.
            if (c != null) c.close();
        }

        return false;
    }

    /**
     * Indexes message by msg_from and recipient by message_id and rec_cashewnut_id; IF NOT EXISTS
     * makes repeat calls no-ops, and the tables must already exist.
     */
    public static void createIndexes(SQLiteDatabase db) {

        Log.d("== table check ==", " Creating Indexes for the table" );

        db.execSQL("CREATE INDEX IF NOT EXISTS INDEX_MESSAHE ON message(msg_from)");
        db.execSQL("CREATE INDEX IF NOT EXISTS INDEX_RECEPIENT_MSGID ON recipient(message_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS INDEX_RECEPIENT_CASHEWNUT_ID ON recipient(rec_cashewnut_id)");

    }
}
