/*
 * Keeps the application settings as a single row of the settings table, through the SettingsMapper
 * singleton. saveSettings checks whether a row exists and then inserts or updates, and
 * loadSettings maps the first row into a new Settings2.
 */
package net.torrevex.partner.assam.store;

import android.database.Cursor;

import net.torrevex.partner.assam.database.SettingsMapper;
import net.torrevex.partner.assam.model.Settings2;

public final class SettingsStore {


    public static void saveSettings(Settings2 s){


        SettingsMapper sm = SettingsMapper.getInstance();

        Cursor c = null;
        // Starts true, so a failed query or a null cursor (whose getCount call throws and is
        // caught) leads to an insert rather than an update.
        boolean empty = true;

        try{

            c = sm.querySettings();

            if (c == null) {
                empty=true;
            }
            if (c.getCount() <= 0){
                c.close();
                empty=true;
            } else {
                empty=false;
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        if (empty){
            sm.insertSettings(s);
        } else {
            sm.updateSettings(s);
        }

    }


    /**
     * Returns null when the table has no row, the cursor is null or reading fails.
     */
    public static Settings2 loadSettings() {


        SettingsMapper sm = SettingsMapper.getInstance();

        Cursor c = null;

        Settings2 res=null;
        try{

            c = sm.querySettings();

            if (c != null && c.getCount() > 0) {

                c.moveToFirst();

                res=new Settings2();

                // Positions 0 to 11 follow the column order of the settings table in
                // DatabaseSchema, from settings_priority to autoresponse_status.
                res.priority=c.getInt(0);
                res.restricted=c.getInt(1);
                res.expiryMinutes=c.getInt(2);
                res.expiryStatus=c.getInt(3);
                res.ack=c.getInt(4);
                res.language=c.getString(5);
                res.hibernationTime=c.getInt(6);
                res.rememberMe=c.getInt(7);
                res.playNotification=c.getInt(8);
                res.signature=c.getString(9);
                res.autoresponseMessage=c.getString(10);
                res.autoresponseStatus=c.getInt(11);

            }

        } catch (Exception e){

            e.printStackTrace();

        } finally {

            // c stays null if querySettings returned null or threw before assigning it.
            if (c != null) {
                c.close();
            }

        }


        return res;

    }
}
