/*
 * Shows the user's contacts in a list and starts conversations from it. loadContacts fills
 * visibleContacts, the list handed to ContactListAdapter, from ContactMapper, leaving out the
 * user's own id and "CASHEW"; it runs on view creation, on resume and after a sync. A tap opens
 * ConversationViewActivity for one contact and passes along file and forwarded values read from
 * the launching intent. Once selection mode is active, taps toggle rows instead, and the group
 * action runs CreateGroupTask, which stores and sends a group and waits for its server id.
 * FetchProfileTask and SyncContactsTask pull profiles from the server and refresh the list.
 */
package net.torrevex.partner.assam.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.list.ConversationViewActivity;
import net.torrevex.partner.assam.activities.list.NewMessageActivity;
import net.torrevex.partner.assam.adapter.ContactListAdapter;
import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.network.HttpRequestSender;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.LoadingIndicator;
import net.torrevex.partner.assam.util.ThreadIdGenerator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    static String TAG = "ContactsFragment";
    /**
     * Own id from AccountMapper. It hides the user from the list, is the sender in conversation
     * intents and is the first group member.
     */
    private String currentUserId = "";
    ListView listView;
    ContactListAdapter adapter;
    ArrayList<Contact> allContacts;
    /**
     * Ids added through FetchProfileTask since the last loadContacts; adding the same id again is
     * reported as already added.
     */
    Set<String> knownIds = new HashSet<>();
    /**
     * The same list object is given to the adapter, so it is cleared and refilled in place rather
     * than replaced.
     */
    ArrayList<Contact> visibleContacts = new ArrayList<>();
    public ActionMode actionMode;
    private FloatingActionButton fab;
    ArrayList<Contact> selectedContacts = new ArrayList<>();
    String accountName = "";
    String token = "";
    /**
     * These four values come from the launching intent and are passed on to whichever conversation
     * or compose screen is opened.
     */
    String filePath = "";
    String mimeType = "";
    String forwardedMessage = "";
    String forwardedAttachment = "";
    Context context = null;
    View rootView = null;
    SearchView searchView = null;

    /**
     * Returns true for ids longer than two characters made of letters and digits, optionally split
     * once by a single dot or underscore with letters or digits on both sides. For example, "a.b"
     * passes; "ab" fails the length test although it matches the pattern; "a..b" and "abc_" fail
     * the pattern.
     */
    public static boolean isValidId(String id)
    {
        if (id == null || id.trim().equals("") || id.length() <= 2) {
            return false;
        }
        else
        {
            String regex = "^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$" ;
            // The pattern is compiled anew on each call.
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(id);
            boolean b_match = m.matches();
            return b_match ;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contact_fragment_list, container, false);
        setHasOptionsMenu(true);

        try
        {
            listView = (ListView) rootView.findViewById(R.id.list);
            listView.getDrawingCache(false);
            listView.setScrollingCacheEnabled(false);
            listView.setCacheColorHint(0);
            allContacts = new ArrayList<Contact>();
            context = getActivity();
            Intent intent = getActivity().getIntent();
            fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
            fab.setOnClickListener(this);
            // Extras are read only when the intent carries at least one; otherwise the fab keeps
            // its layout visibility and the forward fields stay empty.
            if (intent != null && intent.getExtras() != null && intent.getExtras().size() > 0) {
                try {
                    if (intent.getBooleanExtra("fabVisibity", false))
                        fab.setVisibility(View.VISIBLE);
                    else
                        fab.setVisibility(View.GONE);
                    filePath = intent.getStringExtra("filePath");
                    if (filePath != null && !filePath.equals("")) {
                        mimeType = intent.getStringExtra("mimeType");
                    }
                    forwardedAttachment = intent.getStringExtra("forwarded_attchment");
                    mimeType = intent.getStringExtra("mimeType");
                    forwardedMessage = intent.getStringExtra("forwarded_message");
                }
                catch (Exception e) {
                    DebugLog.log(TAG + e.getMessage());
                }
            }
            // currentUserId has to be set before loadContacts, because the filter compares each
            // contact against it; until this line it is the empty string.
            currentUserId = AccountMapper.getInstance().getAccount().cashewnutId;
            UserProfile user = UserAccount.getInstance().loadUser();
            accountName = user.record;
            // The stored password serves as the token that SyncContactsTask sends with its
            // request.
            token = user.password;
            loadContacts();
            // The adapter is built after the first loadContacts, which skips notifyDataSetChanged
            // while adapter is still null.
            adapter = new ContactListAdapter(getActivity(), visibleContacts);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(new ItemLongClickListener(this));
        }
        catch (Exception e) {
            DebugLog.log(TAG + e.getMessage());
        }
        if (actionMode != null) {
            actionMode.finish();
        }
        return rootView;
    }

    /**
     * Rebuilds visibleContacts from all stored contacts. The own-id test is case-sensitive, while
     * "CASHEW" is matched ignoring case. A contact with a null cashewnutId throws inside the loop;
     * the exception is logged and the list keeps the contacts added up to that point.
     */
    final void loadContacts() {
        try {
            visibleContacts.clear();
            knownIds.clear();
            Contact contact = null;
            allContacts = ContactMapper.getInstance().getAllContacts();
            if (allContacts != null)
            {
                for (int i = 0; i < allContacts.size(); i++)
                {
                    contact = allContacts.get(i);
                    if (!contact.cashewnutId.equals(currentUserId) && !contact.cashewnutId.equalsIgnoreCase("CASHEW")) {
                        visibleContacts.add(contact);
                    }
                }
            }
            if (adapter != null) adapter.notifyDataSetChanged();
        }
        catch (Exception e) {
            DebugLog.log(TAG + e.getMessage());
        }
    }

    /**
     * Fetches one user's profile and stores it as a contact. Parameters are, in order, the owner
     * id, the password and the contact id. doInBackground keeps them in fields so onPostExecute
     * can use contactId.
     */
    final class FetchProfileTask extends AsyncTask<String, Void, String> {
        String ownerId = "";
        String password = "";
        String contactId = "";
        protected ProgressDialog progressDialog;

        protected final String fetchProfile(String... urls) {
            ownerId = urls[0];
            password = urls[1];
            contactId = urls[2];
            String response = "";
            try {
                String url = AppConstants.userBaseUrl + "/user/" + ownerId + "/" +
                        "otheruser" + "/" + "YOUR_APP_ID" + "/" + contactId + "/" + "getprofile/";
                HttpRequestSender requestSender = new HttpRequestSender();
                // The password is sent as a request parameter named password.
                response = requestSender.getWithParams(url,
                        new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair("password", password))));

            } catch (Exception exception) {
                DebugLog.log(TAG + exception .getMessage());
            }
            // The response stays empty when the request throws, which makes JSON parsing fail in
            // onPostExecute.
            return response;
        }

        @Override
        protected String doInBackground(String... urls) {
            return fetchProfile(urls);
        }

        @Override
        protected final void onPostExecute(String response) {
            try {
                JSONObject result = new JSONObject(response);
                // With status 0 the name, phone and email are read and stored; 30002 shows the
                // not-exist toast; any other status only closes the dialog.
                Integer status = (Integer) result.get("status");
                if(status == 0)
                {
                    String userName = result.getString("name");
                    String userPhone = result.getString("phone");
                    String userEmail = result.getString("email");
                    ContactMapper mapper = ContactMapper.getInstance();
                    Contact c = mapper.getContact(contactId);
                    // A stored contact with a non-blank first name is updated; otherwise a new row
                    // is inserted.
                    if (c.firstName != null && c.firstName.trim().length() > 0) {
                        mapper.updateContact(contactId, userName, userPhone, userEmail);
                    } else {
                        mapper.insertContact(contactId, userName, userPhone, userEmail);
                    }
                    c.firstName = userName;
                    c.phone = userPhone;
                    c.email = userEmail;
                    c.cashewnutId = contactId;
                    // Set.add returns false for an id already in knownIds, so the list is extended
                    // and re-sorted only on the first add since the last reload.
                    boolean added = knownIds.add(c.cashewnutId);
                    if (added) {
                        visibleContacts.add(c);
                        Collections.sort(visibleContacts, new ContactNameComparator(this));
                        adapter.notifyDataSetChanged();
                        CashewnutApplication.showShortToast(getActivity(), getString(R.string.added_contact));
                    } else {
                        CashewnutApplication.showShortToast(getActivity(), getString(R.string.already_added_contact));
                    }
                }
                else if (status == 30002) {
                    CashewnutApplication.showShortToast(getActivity(), getString(R.string.message_compose_not_exist));
                }
                // The dialog is dismissed here if parsing succeeds. A JSONException, including one
                // from an empty response after a network error, dismisses it in the catch below.
                progressDialog.dismiss();
            } catch (JSONException je) {
                DebugLog.log(TAG + je.getMessage());
                progressDialog.dismiss();
            }
        }

        @Override
        protected final void onPreExecute() {
            // The dialog is indeterminate and not cancelable, so it stays up until onPostExecute
            // dismisses it.
            this.progressDialog = ProgressDialog.show(getActivity(),
                    "", getString(R.string.login_please_wait), true, false);
        }
    }

    /**
     * Sends the given contact ids to AccountHandler.fetchContactProfiles together with the stored
     * account name and token.
     */
    private final class SyncContactsTask extends AsyncTask<ArrayList<String>, Void, Boolean> {
        ArrayList<String> cashewnutIds = new ArrayList<>();
        protected ProgressDialog progressDialog;

        protected final Boolean syncContacts(ArrayList<String>... params) {
            cashewnutIds = params[0];
            try {
                AccountHandler handler = AccountHandler.getInstance();
                handler.fetchContactProfiles(accountName, token, cashewnutIds);
            } catch (Exception exception) {
                DebugLog.log(TAG + exception.getMessage());
            }
            // true is returned even after an exception, so onPostExecute always reloads the list
            // from the database.
            return true;
        }

        @Override
        protected Boolean doInBackground(ArrayList<String>... params) {
            return syncContacts(params);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (result) {
                loadContacts();
            }
            progressDialog.dismiss();
        }

        @Override
        protected final void onPreExecute() {
            this.progressDialog = ProgressDialog.show(getActivity(),
                    "", getString(R.string.login_please_wait), true, false);
        }
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab:
                try {
                    showAddContactDialog();
                    // The dialog does not block, so this refresh runs before any contact can be
                    // added.
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    DebugLog.log(TAG + e.getMessage());
                }
                break;
            default:
                break;
        }
    }

    public final void showAddContactDialog() {
        try {
            final Dialog d = new Dialog(getActivity());
            d.setContentView(R.layout.add_contact);
            d.setTitle(getString(R.string.add_contact));
            final EditText phoneID = (EditText) d.findViewById(R.id.add_contact);
            Button b1 = (Button) d.findViewById(R.id.dialogButtonOK);
            Button b2 = (Button) d.findViewById(R.id.dialogButtonCancel);
            b2.setOnClickListener(new DismissClickListener(this, d));
            d.show();
            // The OK button's listener receives the id field and the dialog; the dialog is already
            // showing when the listener is attached.
            b1.setOnClickListener(new ValidateIdClickListener(this, phoneID, d));
        } catch (Exception e) {
            DebugLog.log(TAG + e.getMessage());
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Outside action mode a tap opens a one-to-one conversation; inside it, the tap only
            // toggles that row's selection.
            if (actionMode == null) {
                // position indexes visibleContacts, the list that was passed to the adapter.
                Contact contact = visibleContacts.get(position);
                Intent intent = new Intent(getActivity(), ConversationViewActivity.class);
                Vector<String> recipients = new Vector<>();
                recipients.add(contact.cashewnutId);
                // The thread id comes from ThreadIdGenerator given the own id and a one-element
                // recipient list; groupId stays empty for a direct conversation.
                String threadId = ThreadIdGenerator.generate(currentUserId, recipients);
                intent.putExtra("from", currentUserId);
                intent.putExtra("to", contact.cashewnutId);
                intent.putExtra("threadId", threadId);
                intent.putExtra("groupId", "");
                intent.putExtra("filePath", filePath);
                intent.putExtra("mimeType", mimeType);
                intent.putExtra("forwarded_message", forwardedMessage);
                intent.putExtra("forwarded_attchment", forwardedAttachment);
                getActivity().startActivity(intent);
                // The host activity finishes after launching the conversation, so it is removed
                // from the back stack.
                getActivity().finish();
            } else {
                toggleSelection(position);
            }
        } catch (Exception e) {
            DebugLog.log(TAG + e.getMessage());
        }
    }

    /**
     * Selected positions live in the adapter's SparseBooleanArray. get returns false for absent
     * keys, and unselecting deletes the key, so size() counts the selected rows. The first
     * selection starts action mode, removing the last one finishes it, and the title shows the
     * count, for example "2 " followed by the selected label.
     */
    void toggleSelection(int position) {
        try {
            boolean enable = false;
            ContactListAdapter contactAdapter = adapter;
            if (!contactAdapter.selectedItems.get(position)) {
                contactAdapter.selectedItems.put(position, true);
            } else {
                contactAdapter.selectedItems.delete(position);
            }
            contactAdapter.notifyDataSetChanged();
            if (adapter.selectedItems.size() > 0) {
                enable = true;
            }
            if (enable && actionMode == null) {
                actionMode = getActivity().startActionMode(new SelectionActionCallback());
            } else if (!enable && actionMode != null) {
                actionMode.finish();
            }
            if (actionMode != null) {
                String title = String.valueOf(adapter.selectedItems.size()) + " " + getString(R.string.conversation_view_selected);
                actionMode.setTitle(title);
            }
        } catch (Exception e) {
            DebugLog.log(TAG + e.getMessage());
        }
    }
    @SuppressWarnings("ConstantConditions")
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.contacts_new:
                try {
                    Intent i = new Intent(getActivity(), NewMessageActivity.class);
                    i.putExtra("filePath", filePath);
                    i.putExtra("mimeType", mimeType);
                    i.putExtra("forwarded_message", forwardedMessage);
                    i.putExtra("forwarded_attchment", forwardedAttachment);
                    getActivity().startActivity(i);
                    getActivity().finish();
                } catch (Exception e) {
                    DebugLog.log(TAG + e.getMessage());
                }
                break;
            case R.id.contacts_add:
                try {
                    showAddContactDialog();
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    DebugLog.log(TAG + e.getMessage());
                }
                // falls through: adding a contact also runs the contact sync
            case R.id.contacts_sync:
                try {
                    ArrayList<String> ids = new ArrayList<>();
                    // ContactMapper's id list is cast to ArrayList; if it is another list type,
                    // the ClassCastException is logged and no sync starts.
                    ids = (ArrayList<String>) ContactMapper.getInstance().getCashewnutIds();
                    SyncContactsTask syncContactsTask = new SyncContactsTask();
                    syncContactsTask.execute(ids);
                } catch (Exception e) {
                    DebugLog.log(TAG + e.getMessage());
                }
                break;
            case android.R.id.home:
                // Home reports RESULT_OK to the caller before closing.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                return true;
        }
        // true is returned for every item, handled or not, so the menu event counts as consumed
        // here.
        return true;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            getActivity().getMenuInflater().inflate(R.menu.contacts_menu, menu);
            MenuItem item = menu.findItem(R.id.action_search);
            // The search view is built from the support action bar's themed context, which
            // requires the host to be ContactTabsActivity. Any other host throws; the exception is
            // logged and no search view is set.
            searchView = new SearchView(((ContactTabsActivity) getActivity()).getSupportActionBar().getThemedContext());
            MenuItemCompat.getActionView(item);
            MenuItemCompat.setActionView(item, searchView);
            searchView.setOnQueryTextListener(new SearchQueryListener(this));
        } catch (Exception e) {
            DebugLog.log(TAG + e.getMessage());
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloads on every resume so that contacts changed elsewhere appear; on first display this
        // repeats the load from onCreateView.
        loadContacts();
    }

    /**
     * Creates a group from the selected contacts in the background and returns an intent for its
     * conversation. The result is null when offline, when nothing is selected, or when no server
     * id arrives.
     */
    final class CreateGroupTask extends AsyncTask<ArrayList<Contact>, Void, Intent> {
        final ContactsFragment fragment = ContactsFragment.this;
        protected final Intent createGroupIntent(ArrayList<Contact> selectedContacts) {
            try {
                if (!CashewnutApplication.isNetworkConnected()) {
                    try {
                        // The toast goes through runOnUiThread because this method runs on the
                        // background thread.
                        getActivity().runOnUiThread(new NetworkUnavailableToastRunnable(this));
                    } catch (Exception e) {
                        DebugLog.log(TAG + e.getMessage());
                    }
                    return null;
                }
                Intent intent = null;
                // The title is the member count, for example "3 Recipients". With no contacts it
                // is "0 Recipients", and the size test below leaves the intent null.
                String groupName =  selectedContacts.size() + " Recipients";
                if (!groupName.equals("") && selectedContacts != null && selectedContacts.size() > 0) {
                    // The member list starts with the own id. Each selected id is appended only if
                    // indexOfRecipient does not already find it, so duplicates are dropped.
                    final JSONArray tags = new JSONArray();
                    tags.put(currentUserId);
                    for (int i = 0; i < selectedContacts.size(); i++) {
                        int index = indexOfRecipient(tags, selectedContacts.get(i).cashewnutId);
                        if (index < 0) {
                            tags.put(selectedContacts.get(i).cashewnutId);
                        }
                    }
                    Listing listing = new Listing();
                    listing.title = groupName;
                    listing.owner = currentUserId;
                    listing.members = tags;
                    // The local row id returned by insertGroup, narrowed to int, is the key the
                    // poll below looks the group up by.
                    int groupId = (int) GroupStore.getInstance().insertGroup(listing);
                    listing.localId = groupId;
                    listing.action = 0;
                    MessagingCoordinator.getInstance().sendGroup(listing);
                    String threadId = null;
                    // poll the stored group until the server has assigned it a thread id
                    for (int i = 0; i <= 8; i++) {
                        // The loop runs nine times, from 0 to 8, sleeping 2000 ms each time, so it
                        // waits up to about 18 seconds. If no id appears it returns a null intent,
                        // and the group stays stored locally.
                        Thread.sleep(2000);
                        String groupID = String.valueOf(groupId);
                        if (groupID != null && !groupID.trim().equalsIgnoreCase("")) {
                            Listing updatedGroup = GroupStore.getInstance().getGroup(groupID, false);
                            // A non-empty groupId on the stored listing is taken as the server's
                            // id and becomes the thread id.
                            if (updatedGroup.groupId != null && !updatedGroup.groupId.equals("")) {
                                threadId = updatedGroup.groupId;
                            }
                        }
                        if (threadId != null && !threadId.equals("")) {
                            break;
                        }
                    }
                    if (threadId != null && !threadId.equals("")) {
                        intent = new Intent(context, ConversationViewActivity.class);
                        intent.putExtra("from", currentUserId);
                        intent.putExtra("to", "");
                        intent.putExtra("threadId", threadId);
                        // For a group, threadId and groupId both carry that id, and "to" is empty.
                        intent.putExtra("groupId", threadId);
                        intent.putExtra("filePath", filePath);
                        intent.putExtra("mimeType", mimeType);
                        intent.putExtra("forwarded_message", forwardedMessage);
                    }
                }
                return intent;
            } catch (Exception e) {
                DebugLog.log(TAG + e.getMessage());
            }
            return null;
        }

        /**
         * Linear search that compares the id with each array element and returns the first
         * matching index, or -1. An element that throws JSONException is logged and skipped.
         */
        final int indexOfRecipient(JSONArray array, String cashewnutId) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    if (cashewnutId.equals(array.get(i))) {
                        return i;
                    }
                } catch (JSONException e) {
                    DebugLog.log(TAG + e.getMessage());
                }
            }
            return -1;
        }

        @Override
        protected Intent doInBackground(ArrayList<Contact>... params) {
            return createGroupIntent(params[0]);
        }

        @Override
        protected final void onPostExecute(Intent intent) {
            super.onPostExecute(intent);
            LoadingIndicator.hide();
            // A null intent means the group was not created or not confirmed, so only the
            // indicator is hidden.
            if (intent != null) {
                try {
                    // The conversation starts only while the fragment is still attached to an
                    // activity.
                    if (getActivity() != null) {
                        context.startActivity(intent);
                        getActivity().finish();
                    }
                } catch (Exception e) {
                    DebugLog.log(TAG + e.getMessage());
                }
            }
        }

        @Override
        protected final void onPreExecute() {
            LoadingIndicator.show(getActivity());
        }
    }

    private final class SelectionActionCallback implements ActionMode.Callback {
        @Override
        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.contacts_actionmode_menu, menu);
            return true;
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.createpGroup:
                    ArrayList<Contact> contacts = new ArrayList<Contact>();
                    try {
                        SparseBooleanArray selected = adapter.selectedItems;
                        int length = selected.size();
                        // Walks the selection array from its last index to its first, keeps only
                        // true values, and maps each key, a list position, to a contact. With
                        // positions 1 and 4 selected, the list holds the contact at 4 and then the
                        // one at 1.
                        for (int i = length - 1; i >= 0; i--) {
                            if (selected.valueAt(i)) {
                                Contact selectedItem = adapter.getContact(selected.keyAt(i));
                                contacts.add(selectedItem);
                            }
                        }
                        new CreateGroupTask().execute(contacts);
                    } catch (Exception e) {
                        DebugLog.log(TAG + e.getMessage());
                    }

                    // The item is reported as handled; action mode stays open while the task runs.
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            // A fresh array drops every selection, and clearing actionMode lets the next tap open
            // a conversation again.
            adapter.selectedItems = new SparseBooleanArray();
            adapter.notifyDataSetChanged();
            actionMode = null;
        }
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        // Only when the page is hidden and the list exists is the list's current choice mode read
        // and set again.
        if (!isVisibleToUser && listView != null) {
            int currentMode = listView.getChoiceMode();
            listView.setChoiceMode(currentMode);
        }
    }
}
