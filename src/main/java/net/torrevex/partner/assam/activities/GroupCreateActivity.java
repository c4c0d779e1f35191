/*
 * Drives a contact-picking screen that either creates a new group or adds members to an existing
 * one, chosen by the "status" intent extra (1 or 2). onCreate reads that mode and the group id,
 * sets up the name field and list, and fills the list through refreshContacts. That list leaves
 * out the user's own id, the app identifier and, when adding, current members. Menu actions
 * validate the selection and start GroupSubmitTask. Its background step either inserts and sends a
 * new group or sends a member change through MessagingCoordinator, then polls GroupStore every two
 * seconds for the result. The selection is read back from the adapter's checkedStates map by
 * getSelectedContacts, which the menu handler and both submit paths call.
 */
package net.torrevex.partner.assam.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.list.ConversationViewActivity;
import net.torrevex.partner.assam.adapter.GroupCreateAdapter;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.LoadingIndicator;
import net.torrevex.partner.assam.util.StorageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on CashewnutActivity for getTrackedMenuInflater, used when building the menu, and for the
 * static getCurrentActivity, which launches the conversation screen after a group is created.
 */
public class GroupCreateActivity extends CashewnutActivity {

    /**
     * Prefixed directly to each logged exception message, with no separator between them.
     */
    static String TAG = "GroupCreateActivity";

    GroupCreateAdapter adapter;
    EditText groupNameField;
    ListView listView;
    View line;

    /**
     * Reused result buffer: getSelectedContacts clears and refills this same list on every call,
     * so a list returned earlier changes on the next call.
     */
    ArrayList<Contact> selectedContacts;
    /**
     * Contacts that pass the refreshContacts filters, sorted; it may still hold repeated ids,
     * which are dropped only when copying into displayedContacts.
     */
    ArrayList<Contact> availableContacts = new ArrayList<>();
    /**
     * The list handed to GroupCreateAdapter in onCreate; refreshContacts clears and refills this
     * same object rather than assigning a new one.
     */
    ArrayList<Contact> displayedContacts = new ArrayList<>();
    ArrayList<Contact> contactBuffer = new ArrayList<>();
    /**
     * Existing group loaded in mode 2; it stays null in mode 1, which makes refreshContacts offer
     * every contact.
     */
    Listing group;
    /**
     * Activity reference that the background task passes to LoadingIndicator.
     */
    Activity activity;
    /**
     * Empty until onCreate reads the account; it must be set before refreshContacts runs, because
     * that method filters this id out of the list.
     */
    String ownCashewId = "";
    /**
     * Any other value, including the default 0 when the extra is missing, inflates no menu and
     * leaves the name field and divider as the layout defines them.
     */
    private int groupMode = 0; // 1 for new group, 2 for adding members to a group
    /**
     * Server id of the group being extended, from the "group_id" extra; it becomes null when that
     * extra is absent, so every use checks for null as well as blank.
     */
    private String groupId = "";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true unless validation fails; false is returned for an empty selection, a blank
        // name or no network.
        boolean retVal = true;
        super.onOptionsItemSelected(item);
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.add_member:
                try {
                    ArrayList<Contact> contList = getSelectedContacts();
                    // The add path checks only the selection and group id here; the network check
                    // happens inside addMembers on the background thread. With a blank group id
                    // nothing runs and true is still returned.
                    if (contList != null && contList.size() > 0) {
                        if (groupId != null && !groupId.trim().equalsIgnoreCase("")) {
                            // Mode 2 makes the task call addMembers, which reads the selection
                            // again itself.
                            new GroupSubmitTask().execute(2);
                        }
                    } else {
                        CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.please_select_atleast_one_contact));
                        retVal = false;
                    }
                } catch (Exception e) {
                    DebugLog.log(TAG + e.getMessage());
                }
                break;
            case R.id.next:
                //Validate a group name & atleast one contact should be available & submit to server
                try {
                    // The create path checks network first, then selection, then a non-blank name,
                    // and stops at the first failure.
                    if (CashewnutApplication.isNetworkConnected()) {
                        ArrayList<Contact> contList = getSelectedContacts();
                        if (contList != null && contList.size() > 0) {
                            String groupName = groupNameField.getText().toString();
                            if (groupName != null && !groupName.trim().equals("")) {
                                // Mode 0 makes the task build and send the group and return the
                                // intent for its conversation.
                                new GroupSubmitTask().execute(0);
                            } else {
                                groupNameField.setError(getString(R.string.error_field_required));
                                groupNameField.requestFocus();
                                retVal = false;
                            }
                        } else {
                            CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.please_select_atleast_one_contact));
                            retVal = false;
                        }
                    } else {
                        runOnUiThread(new GroupCreateOfflineRunnable(this));
                        retVal = false;
                    }
                } catch (Exception e) {
                    DebugLog.log(TAG + e.getMessage());
                }

                break;
            case android.R.id.home:
                // Back navigation also reports RESULT_OK, even when nothing was submitted.
                setResult(RESULT_OK);
                finish();

                break;
            default:
                break;
        }
        return retVal;
    }

    /***
     * Background task that creates a group or adds members to it on the server
     */
    private final class GroupSubmitTask extends AsyncTask {


        /**
         * params[0] must be an Integer: 0 creates, 2 adds members, and any other value does
         * nothing and returns null. In mode 2, a true result from addMembers sets RESULT_OK and
         * calls finish from this background thread, and onPostExecute then receives null.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            Intent intent = null;
            int mode = ((Integer) params[0]).intValue();
            if (mode == 0) {
                intent = createGroupIntent();
            } else if (mode == 2) {
                boolean status = addMembers();
                if (status) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
            return intent;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // A null result, from mode 2 or from a create whose poll ran out, only hides the
            // indicator and leaves this screen open.
            Intent intent = (Intent) o;
            super.onPostExecute(intent);
            LoadingIndicator.hide();

            if (intent != null) {
                try {
                    // The conversation starts from whichever activity CashewnutActivity reports as
                    // current, and this screen finishes only when such an activity exists.
                    if (CashewnutActivity.getCurrentActivity() != null) {
                        CashewnutActivity.getCurrentActivity().startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    DebugLog.log(TAG + e.getMessage());
                }
            }
        }

        @Override
        protected final void onPreExecute() {
            // Shown on the UI thread before the background work begins and hidden again in
            // onPostExecute.
            LoadingIndicator.show(activity);
        }

        private GroupSubmitTask() {
            super();
        }
    }

    /***
     * Creates a group from the selected contacts and waits for the server to assign its id
     *
     * @return Intent opening the group conversation, or null
     */
    private Intent createGroupIntent() {
        // Returns null when nothing is selected, when any step throws, or when no server id shows
        // up within the poll window.
        Intent intent = null;
        try {

            // Validate contacts are selected
            ArrayList<Contact> contList = getSelectedContacts();

            // Read group name
            String groupName = groupNameField.getText().toString();

            // The name is not validated again here; onOptionsItemSelected checked it before
            // starting the task.
            if (contList != null && contList.size() > 0) {

                // Collect member cashew ids to be sent to the server
                JSONArray m = new JSONArray();

                // Add own cashew id
                m.put(ownCashewId);

                // Add selected contacts once each
                for (int i = 0; i < contList.size(); i++) {
                    // The own id sits at index 0, so a selected contact equal to the owner is not
                    // added twice, and repeats from getSelectedContacts are dropped the same way.
                    // Example: own id A and selection [B, B, C] give members [A, B, C].
                    int index = indexOfContact(m, contList.get(i).cashewnutId);
                    if (index < 0) {
                        m.put(contList.get(i).cashewnutId);
                    }
                }

                // Create the new group record
                Listing newGroup = new Listing();
                newGroup.title = groupName;
                // owner and changedBy both record the creating account.
                newGroup.owner = ownCashewId;
                newGroup.members = m;
                // Set other group fields
                newGroup.status = getString(R.string.group_available);
                newGroup.changedBy = ownCashewId;

                // The row id returned by insertGroup is narrowed to int and becomes localId, the
                // key the poll below uses to find this record again.
                try {
                    // Insert group into local database
                    int id = (int) GroupStore.getInstance().insertGroup(newGroup);
                    // Set assigned group record id
                    newGroup.localId = id;

                    // Set new group flag
                    newGroup.action = 0;

                    // Send new group to server
                    MessagingCoordinator.getInstance().sendGroup(newGroup);

                    // Poll until the server has assigned a group id
                    int count = 0;
                    String grpId;
                    // Each pass sleeps two seconds, then checks. count is compared before it is
                    // incremented, so passes with count 0 to 7 continue and the ninth pass stops.
                    // That allows at most nine checks over about eighteen seconds, ending early
                    // once GroupStore returns a server id for the local record.
                    while (true) {
                        Thread.sleep(2000);

                        grpId = resolveGroupId(String.valueOf(id));
                        if (grpId != null && !grpId.equals("")) {
                            break;
                        } else if (count++ < 8) {
                            continue;
                        } else {
                            break;
                        }
                    }

                    if (grpId != null && !grpId.equals("")) {
                        // The server id serves as both thread id and group id, with the sender set
                        // to the own id and an empty recipient.
                        intent = new Intent(this, ConversationViewActivity.class);
                        intent.putExtra("from", ownCashewId);
                        intent.putExtra("to", "");
                        intent.putExtra("threadId", grpId);
                        intent.putExtra("groupId", grpId);
                    }
                } catch (Exception e) {
                    DebugLog.log(TAG + e.getMessage());
                }
            }
        } catch (Exception e) {
            DebugLog.log(TAG + e.getMessage());
        }
        return intent;
    }

    /***
     * Returns the server-assigned id of a locally stored group
     *
     * @param groupId local group record id
     * @return the server group id, or null if not assigned yet
     */
    private static String resolveGroupId(String groupId) {
        // Returns null for a blank local id, for a record with no server id yet, or when the
        // lookup throws; a null record fails on the field access and is caught.
        String eid = null;
        try {
            if (groupId != null && !groupId.trim().equalsIgnoreCase("")) {
                Listing group = GroupStore.getInstance().getGroup(groupId, false);
                if (group.groupId != null && !group.groupId.equals("")) {
                    eid = group.groupId;
                }
            }
        } catch (Exception e) {
            DebugLog.log(TAG + e.getMessage());
        }
        return eid;
    }

    /**
     * Searches a members array whose entries are either plain id strings or objects with a
     * "cashew_id" field, and returns the first matching index or -1. Matching is exact and
     * case-sensitive. Object entries without the field never match, and a JSONException on one
     * element is logged without stopping the scan. Example: ["A", {"cashew_id":"B"}] with cId "B"
     * gives 1.
     */
    static int indexOfContact(JSONArray contList, String cId) {
        int index = -1;
        for (int i = 0; i < contList.length(); i++) {
            try {
                if (contList.get(i) instanceof String) {
                    if (cId.equals(contList.get(i))) {
                        index = i;
                        break;
                    }
                } else {
                    JSONObject contObj = contList.getJSONObject(i);
                    if (contObj.has("cashew_id")) {
                        String id = contObj.getString("cashew_id");
                        if (cId.equals(id)) {
                            index = i;
                            break;
                        }
                    }
                }
            } catch (JSONException je) {
                DebugLog.log(TAG + je.getMessage());
            }
        }
        return index;
    }

    /**
     * Inflates the menu for the current mode and attaches a search view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action_search item must exist in the inflated menu; any failure is logged and false
        // is returned, which keeps the options menu from being shown.
        boolean retVal = true;
        try {
            MenuInflater menuInflater = getTrackedMenuInflater();
            if (groupMode == 1) {
                menuInflater.inflate(R.menu.newgroup_menu, menu);
            } else if (groupMode == 2) {
                menuInflater.inflate(R.menu.addgroup_menu, menu);
            }
            MenuItem item = menu.findItem(R.id.action_search);
            // A new SearchView built on the action bar's themed context replaces the item's action
            // view, and GroupSearchListener receives its query text.
            SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
            MenuItemCompat.getActionView(item);
            MenuItemCompat.setActionView(item, searchView);
            searchView.setOnQueryTextListener(new GroupSearchListener(this));
        } catch (Exception e) {
            DebugLog.log(TAG + e.getMessage());
            retVal = false;
        }
        return retVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        try {
            // Get passed data

            Intent intent = getIntent();
            if (intent != null) {
                // A missing "status" extra leaves mode 0, so neither branch below nor either menu
                // applies.
                groupMode = intent.getIntExtra("status", 0);
                groupId = intent.getStringExtra("group_id");
            }

            setContentView(R.layout.group_create_activity);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            //show back button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // Get group name field and divider
            groupNameField = (EditText) findViewById(R.id.groupname);
            line = findViewById(R.id.line);
            if (groupMode == 1) {
                groupNameField.setVisibility(View.VISIBLE);
                line.setVisibility(View.VISIBLE);
            } else if (groupMode == 2) {
                getSupportActionBar().setTitle(getResources().getString(R.string.select_contact));
                groupNameField.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
                // Loads the existing group so that refreshContacts can hide its current members.
                group = StorageUtils.lookupEntry(groupId);

            }
            groupNameField.setOnTouchListener(new FocusOnTouchListener(this));
            // Get contact list view
            listView = (ListView) findViewById(R.id.list);
            // Turns off the list's scrolling cache and sets a transparent cache color hint.
            listView.getDrawingCache(false);
            listView.setScrollingCacheEnabled(false);
            listView.setCacheColorHint(Color.TRANSPARENT);

            // Create a buffer to hold selected contact records
            selectedContacts = new ArrayList<>();
            // The own id and the adapter are set before refreshContacts, which filters on that id
            // and reads adapter.checkedStates. Without the adapter, the refresh would throw, catch
            // the error itself and leave the list empty.
            ownCashewId = AccountMapper.getInstance().getAccount().cashewnutId;
            adapter = new GroupCreateAdapter(GroupCreateActivity.this, displayedContacts);
            // Set adapter with the filtered items if any
            listView.setAdapter(adapter);
            // Load contacts
            refreshContacts(group);
        } catch (Exception e) {
            DebugLog.log(TAG + e.getMessage());
        }
    }

    /**
     * Sends only the selected ids, marked with action 2, then polls for the stored record to grow.
     * Returns false when offline, when nothing is selected, when the group id is blank, when the
     * stored entry's localId is negative, or on an exception; otherwise it returns true.
     */
    public final boolean addMembers() {
        try {
            if (CashewnutApplication.isNetworkConnected()) {
                ArrayList<Contact> contList = getSelectedContacts();
                if (contList != null && contList.size() > 0) {
                    if (groupId != null && !groupId.trim().equalsIgnoreCase("")) {
                        Listing existingEntry = GroupStore.getInstance().getGroup(groupId, true);
                        if (existingEntry.localId >= 0) {
                            // Member count before the change; success means the stored record has
                            // more members than this. Example: 3 members before and 5 after the
                            // server update gives 5 > 3, so it succeeds.
                            int len = existingEntry.members.length();
                            // Collect participant contacts to be sent to the server
                            JSONArray m = new JSONArray();
                            // m starts empty, so unlike group creation the own id is not included,
                            // and only repeats within the selection are removed; ids already in
                            // the group are not checked here.
                            for (int i = 0; i < contList.size(); i++) {
                                int index = indexOfContact(m, contList.get(i).cashewnutId);
                                if (index < 0) {
                                    m.put(contList.get(i).cashewnutId);
                                }
                            }
                            // Nothing to send
                            if (m.length() <= 0) {
                                return true;
                            }
                            // The change record carries the existing local and server ids so that
                            // the send targets that group.
                            Listing modGroup = new Listing();
                            modGroup.localId = existingEntry.localId;
                            modGroup.groupId = groupId;
                            modGroup.changedBy = ownCashewId;
                            // Set changes to be sent to the server
                            modGroup.members = m;
                            // Set the action as modify
                            modGroup.action = 2;
                            try {
                                // Send group modify to server
                                MessagingCoordinator.getInstance().sendGroup(modGroup);
                                // Poll until the member count has grown
                                int count = 0;
                                boolean success = false;
                                // Uses the same poll as group creation: two-second sleeps, with
                                // count tested before incrementing, so the ninth pass, with count
                                // 8, breaks. The toast is posted once, just before returning on
                                // success.
                                while (true) {
                                    Thread.sleep(2000);
                                    Listing groupRec = GroupStore.getInstance().getGroup(existingEntry.localId + "", false);
                                    if (groupRec.groupId != null && !groupRec.groupId.equals("")) {
                                        success = groupRec.members.length() > len;
                                        if (success) {
                                            runOnUiThread(new MemberAddedToastRunnable(this));
                                        }
                                    }
                                    if (success) {
                                        return true;
                                    }
                                    if (count++ >= 8) {
                                        break;
                                    }
                                }
                                // After the poll runs out it still returns true, so the task sets
                                // RESULT_OK and finishes whether or not growth was seen.
                                return true;
                            } catch (Exception e) {
                                DebugLog.log(TAG + e.getMessage());
                            }
                        }
                    }
                }
            } else {
                runOnUiThread(new GroupCreateNetworkErrorRunnable(this));
            }
        } catch (Exception e) {
            DebugLog.log(TAG + e.getMessage());
        }
        return false;
    }

    /**
     * Rebuilds the answer from adapter.checkedStates on each call. True entries are looked up
     * through contactManager, stamped with their id and selected flag, and appended to
     * adapter.selectedItems. False entries remove contacts with that id from selectedItems,
     * compared ignoring case. Only contacts flagged selected reach the result.
     */
    public final ArrayList<Contact> getSelectedContacts() {
        try {
            selectedContacts.clear();
            GroupCreateAdapter currentAdapter = adapter;
            ArrayList<Contact> selectedContacts1 = new ArrayList<>();
            // Sync the adapter's selection list with its checked states
            if (currentAdapter.checkedStates.size() > 0) {
                for (Map.Entry<String, Boolean> entry : currentAdapter.checkedStates.entrySet()) {
                    if (entry.getValue().booleanValue()) {
                        Contact contact = currentAdapter.contactManager.getContact(entry.getKey());
                        contact.cashewnutId = entry.getKey();
                        contact.selected = entry.getValue().booleanValue();
                        // Appends without checking for an existing copy, so selectedItems can hold
                        // the same contact more than once across calls.
                        currentAdapter.selectedItems.add(contact);
                        continue;
                    }
                    if (!entry.getValue().booleanValue() && currentAdapter.checkedStates.containsKey(entry.getKey())
                            && currentAdapter.selectedItems.size() > 0) {
                        for (Iterator<Contact> it = currentAdapter.selectedItems.iterator(); it.hasNext(); ) {
                            Contact contact = it.next();
                            if (contact.cashewnutId.equalsIgnoreCase(entry.getKey())) {
                                it.remove();
                            }
                        }
                    }
                }
            }
            for (Contact contact : currentAdapter.selectedItems) {
                if (contact.selected) {
                    selectedContacts1.add(contact);
                }
            }
            // selectedContacts1 gets the selected items and then every item again, so each
            // selected contact appears at least twice in the result; the submit paths collapse
            // repeats with indexOfContact.
            selectedContacts1.addAll(currentAdapter.selectedItems);
            for (Contact contact : selectedContacts1) {
                if (contact.selected) {
                    selectedContacts.add(contact);
                }
            }
        } catch (Exception e) {
            // On an exception, such as a null adapter, the partly filled buffer is returned.
            DebugLog.log(TAG + e.getMessage());
        }
        return selectedContacts;
    }

    /**
     * Refills displayedContacts in place from ContactMapper's full list, restoring each contact's
     * checked state from the adapter so that selections carry over into the reloaded list.
     */
    final void refreshContacts(Listing group) {
        try {
            displayedContacts.clear();
            availableContacts.clear();
            ArrayList<Contact> contactInfoList = ContactMapper.getInstance().getAllContacts();
            for (int i = 0; i < contactInfoList.size(); i++) {
                Contact cInfo = contactInfoList.get(i);
                if (adapter.checkedStates.containsKey(cInfo.cashewnutId)) {
                    cInfo.selected = adapter.checkedStates.get(cInfo.cashewnutId);
                }
                // The own id is excluded by exact match and the app identifier ignoring case; this
                // if has no braces and governs the whole member check below.
                if (!ownCashewId.equals(cInfo.cashewnutId) && !cInfo.cashewnutId.equalsIgnoreCase(AppConstants.appIdentifier))
                    if (group != null && group.members != null) {
                        JSONArray classFields = group.members;
                        ArrayList<Contact> filteredContacts = new ArrayList<>();
                        for (int c = 0; c < classFields.length(); c++) {
                            if (classFields.get(c) instanceof String) {
                                // Get contact
                                String cId = classFields.getString(c);
                                if (cId.equals(cInfo.cashewnutId)) {
                                    filteredContacts.add(cInfo);
                                }
                            } else {
                                JSONObject contObj = classFields.getJSONObject(c);
                                if (contObj.has("cashew_id")) {
                                    String cId = contObj.getString("cashew_id");
                                    // A status that is not an integer throws
                                    // NumberFormatException, which ends the whole refresh through
                                    // the outer catch before sorting, leaving the lists with only
                                    // what was added so far.
                                    int answer = Integer.parseInt(contObj.getString("status"));
                                    if (answer > 0) {
                                        if (cId.equals(cInfo.cashewnutId)) {
                                            filteredContacts.add(cInfo);
                                        }
                                    }
                                }
                            }
                        }
                        if (!filteredContacts.contains(cInfo)) {
                            availableContacts.add(cInfo);//not yet a member of the group
                        }
                    } else {
                        availableContacts.add(cInfo);//if it is a new group....
                    }

            }


            // Sorting happens before repeats are dropped, so for a repeated cashew id the first
            // copy in sorted order is the one kept for display.
            Collections.sort(availableContacts, new GroupContactNameComparator(this));
            // Drop duplicate cashew ids
            Set<String> set = new HashSet<>();
            for (Contact contact : availableContacts) {
                if (set.add(contact.cashewnutId)) {
                    displayedContacts.add(contact);
                }
            }
        } catch (Exception e) {
            DebugLog.log(TAG + e.getMessage());
        }
    }
}
