/*
 * Turns a search reply into the grouped results the search screen shows. The reply's "contacts"
 * object is split by ContactListJson into an email map and a phone map, then each record is filed
 * under its serverCashewName in the activity's matchesByKey. A name seen for the first time is
 * also appended to matchedKeys, the list behind ResultAdapter, and a refresh is posted to the UI
 * thread. Phone records are filed before email records, so a name's list holds its phone matches
 * first. matchedKeys is not cleared here; SearchClickListener clears it before each search.
 */
package net.torrevex.partner.assam.contacts.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import net.torrevex.partner.assam.contacts.json.ContactListJson;
import net.torrevex.partner.assam.contacts.model.ContactRecord;

final class ParseResponseRunnable implements Runnable {

    final SingleContactSearch.SearchTask activity;
    final String json;

    ParseResponseRunnable(SingleContactSearch.SearchTask activity,
            String json) {
        this.activity = activity;
        this.json = json;
    }

    @Override
    public final void run() {
        try {
            System.out.println("ttt --------------------------");
            // A reply without a "contacts" object throws here, before the clear below, so the
            // previous matches stay.
            JSONObject contactsObj = new JSONObject(json)
                    .getJSONObject("contacts");

            Map<String, ContactRecord> emailMap = ContactListJson
                    .parseEmails(contactsObj);
            Map<String, ContactRecord> phoneMap = ContactListJson
                    .parsePhones(contactsObj, emailMap);

            // Cleared so records from an earlier search are not mixed into the new lists.
            activity.searchActivity.matchesByKey.clear();
            if (phoneMap != null) {
                Set<Entry<String, ContactRecord>> entrs = phoneMap
                        .entrySet();
                Iterator<Entry<String, ContactRecord>> itr = entrs
                        .iterator();
                while (itr.hasNext()) {
                    Map.Entry<String, ContactRecord> entry = itr.next();
                    try {
                        ContactRecord record = entry.getValue();
                        // Example: two phone records named "x" give one key "x" in matchedKeys,
                        // one list of two records and one refresh.
                        if (activity.searchActivity.matchesByKey
                                .get(record.serverCashewName) == null) {
                            activity.searchActivity.matchesByKey.put(
                                    record.serverCashewName,
                                    new ArrayList<ContactRecord>());
                            activity.searchActivity.matchedKeys
                                    .add(record.serverCashewName);

                            activity.searchActivity
                                    .runOnUiThread(new NotifyMatchedRunnable(
                                            this));
                        }
                        activity.searchActivity.matchesByKey.get(
                                record.serverCashewName).add(record);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // A name already created in the phone pass only gets its email records appended, with
            // no second key or refresh.
            if (emailMap != null) {
                Set<Entry<String, ContactRecord>> entrs = emailMap
                        .entrySet();
                Iterator<Entry<String, ContactRecord>> itr = entrs
                        .iterator();
                while (itr.hasNext()) {
                    Map.Entry<String, ContactRecord> entry = itr.next();
                    try {
                        ContactRecord record = entry.getValue();
                        if (activity.searchActivity.matchesByKey
                                .get(record.serverCashewName) == null) {
                            activity.searchActivity.matchesByKey.put(
                                    record.serverCashewName,
                                    new ArrayList<ContactRecord>());
                            activity.searchActivity.matchedKeys
                                    .add(record.serverCashewName);
                            activity.searchActivity
                                    .runOnUiThread(new NotifyMapRunnable(
                                            this));
                        }
                        activity.searchActivity.matchesByKey.get(
                                record.serverCashewName).add(record);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
