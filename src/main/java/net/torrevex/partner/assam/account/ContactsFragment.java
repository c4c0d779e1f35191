/*
 * Shows the signed-in user's contacts in a sticky-header list whose first two entries are special
 * rows, one for pending requests and one for adding a contact, followed by contacts queued from
 * ContactMapper. reloadContacts rebuilds the shared contacts list, which the adapter reads
 * directly until a search swaps in visibleContacts; EventBus events, swipe-to-refresh, the options
 * menu and page visibility all lead back to it. Tapping a contact opens a one-to-one conversation,
 * while a long press starts a selection mode whose menu action builds a group through
 * CreateGroupTask, which inserts the group, sends it and polls the store for its server thread id.
 * A floating button menu offers three ways to add contacts, and addedIds keeps an id from being
 * queued twice between reloads.
 */
package net.torrevex.partner.assam.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.MainTabsActivity;
import net.torrevex.partner.assam.activities.RequestsActivity;
import net.torrevex.partner.assam.activities.SuggestionsActivity;
import net.torrevex.partner.assam.activities.list.ConversationViewActivity;
import net.torrevex.partner.assam.activities.list.NewMessageActivity;
import net.torrevex.partner.assam.contacts.ui.SingleContactSearch;
import net.torrevex.partner.assam.contacts.database.ContactMessageDb;
import net.torrevex.partner.assam.contacts.model.ContactRequest;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.network.HttpRequestSender;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.util.ContactPhotos;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.EventBus;
import net.torrevex.partner.assam.util.LoadingIndicator;
import net.torrevex.partner.assam.util.ThreadIdGenerator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The fragment is itself the click listener of the four floating buttons, the EventBus listener
 * for the three contact events registered in onCreateView, and the item click listener of the
 * list.
 */
public final class ContactsFragment extends Fragment implements
		View.OnClickListener, EventBus.EventListener, AdapterView.OnItemClickListener {
	/**
	 * Prefixed directly onto each logged exception message.
	 */
	static String TAG = "ContactsFragment";
	ArrayList<Contact> contactList;
	StickyListHeadersListView listView;
	ContactsAdapter adapter;
	Contact requestsRow;
	Contact addContactRow;
	SwipeRefreshLayout swipeRefresh;
	/**
	 * Full list including the special rows; the adapter holds this same instance except while
	 * filterList points it at visibleContacts, so changes here show after notifyDataSetChanged
	 * only when no search is active.
	 */
	ArrayList<Contact> contacts = new ArrayList<Contact>();
	/**
	 * Reused buffer for search results, cleared and refilled on each non-blank query.
	 */
	ArrayList<Contact> visibleContacts = new ArrayList<Contact>();
	/**
	 * Read from AccountMapper in onCreateView; used to keep the user out of the list, as the
	 * sender in one-to-one threads and as group owner and first member.
	 */
	String myCashewnutId = "";
	/**
	 * Email and password from the loaded user profile, passed to fetchContactProfiles by
	 * ContactsUpdateTask.
	 */
	String accountName = "";
	String accountPassword = "";
	/**
	 * Pending content to carry into a conversation; onItemClick adds all four as extras only when
	 * filePath is non-empty, while onOptionsItemSelected and CreateGroupTask pass theirs without
	 * that check.
	 */
	String filePath = "";
	String mimeType = "";
	String forwardedMessage = "";
	String forwardedAttachment = "";
	Context context = null;
	View rootView = null;
	SearchView searchView = null;

	private FloatingActionButton fabMain;
	private FloatingActionButton fabAddByPhoneEmail;
	private FloatingActionButton fabAddBySuggestion;
	private FloatingActionButton fabAddById;

	private Animation rotateForwardAnim;
	private Animation rotateBackwardAnim;
	private Animation fabOpenAnim;
	private Animation fabCloseAnim;
	/**
	 * True while the three sub-buttons are shown; toggleFabMenu flips it, and onResume and hiding
	 * the page force it false.
	 */
	private Boolean fabMenuOpen = false;
	/**
	 * Ids already queued into contacts since the last reload; reloadContacts and addContactIfNew
	 * check and fill it so the same contact is not added twice.
	 */
	Set<String> addedIds = new HashSet<String>();
	LinearLayout phoneEmailLayout;
	LinearLayout suggestionLayout;
	LinearLayout byIdLayout;
	/**
	 * Last count stored by loadRequestCount; getView reads it when drawing the requests row.
	 */
	int requestCount = 0;

	/**
	 * Non-null only while a selection mode is running; toggleSelection starts it and
	 * onDestroyActionMode clears it.
	 */
	public ActionMode actionMode;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			if (actionMode == null) {
				Contact contact = adapter.getContact(position);
				// rowType 0 or below is an ordinary contact; 1 opens suggestions, 2 the requests
				// screen, and any other value does nothing.
				if (contact.rowType <= 0) {
					Intent conversationViewActivityIntent = new Intent(
							getActivity(), ConversationViewActivity.class);

					Vector<String> usersList = new Vector<String>();
					usersList.add(contact.cashewnutId);
					// The thread id is built from the user's own id plus a one-element list
					// holding the tapped contact's id.
					String threadId = ThreadIdGenerator.generate(myCashewnutId,
							usersList);
					conversationViewActivityIntent.putExtra("from",
							myCashewnutId);
					conversationViewActivityIntent.putExtra("to",
							contact.cashewnutId);
					conversationViewActivityIntent
							.putExtra("threadId", threadId);
					// groupId stays empty for a one-to-one thread; CreateGroupTask sets it to the
					// server thread id instead.
					conversationViewActivityIntent.putExtra("groupId", "");
					// Forward extras are added only when a file path is pending; the key
					// "forwarded_attchment" is spelled the same way in onOptionsItemSelected.
					if (!filePath.equals("")) {
						conversationViewActivityIntent.putExtra("filePath",
								filePath);
						conversationViewActivityIntent.putExtra("mimeType",
								mimeType);
						conversationViewActivityIntent.putExtra(
								"forwarded_message", forwardedMessage);
						conversationViewActivityIntent.putExtra(
								"forwarded_attchment", forwardedAttachment);
					}
					startActivityForResult(conversationViewActivityIntent,
							100);
				} else if (contact.rowType == 1) {
					Intent suggestionIntent = new Intent(getActivity(),
							SuggestionsActivity.class);
					startActivityForResult(suggestionIntent,
							100);
				} else if (contact.rowType == 2) {
					// loadRequestCount re-queries the database, so the choice uses the current
					// count rather than the cached requestCount.
					int count = loadRequestCount();
					if (count > 0) {
						Intent requestsIntent = new Intent(getActivity(),
								RequestsActivity.class);
						startActivityForResult(requestsIntent,
								100);
					} else {
						// The OK handler is empty, so the button only closes the dialog; touches
						// outside it do not.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setMessage(R.string.norequests)
								.setPositiveButton(
										"OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {

											}
										});
						AlertDialog alertDialog = builder.create();
						alertDialog.setCanceledOnTouchOutside(false);
						alertDialog.show();

					}
				}
			} else {
				// While selection mode is on, a tap toggles the row instead of opening it.
				toggleSelection(position);
			}
		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());

		}
	}

	/**
	 * SparseBooleanArray.get returns false for a missing key, so the first toggle of a row yields
	 * checked true. Only rows with rowType 0 or below can be selected; tapping a special row
	 * changes nothing.
	 */
	void toggleSelection(int position) {
		try {
			boolean checked = !adapter.selectedItems.get(position);
			if ((adapter.contacts.get(position).rowType <= 0)) {
				if (checked) {
					adapter.selectedItems.put(position, true);
				} else {
					// Deleting the key rather than storing false keeps size() equal to the number
					// of selected rows, which anySelected and the title count depend on.
					adapter.selectedItems.delete(position);
				}
				adapter.notifyDataSetChanged();
			}
			boolean anySelected = adapter.selectedItems.size() > 0;
			if ((contacts.get(position).rowType <= 0)) {
				// The mode starts on the first selection and ends when the last one is cleared;
				// ending it runs onDestroyActionMode, which resets actionMode.
				if (anySelected && actionMode == null) {
					actionMode = getActivity().startActionMode(
							new ActionModeCallback());
				} else if (!anySelected && actionMode != null) {
					actionMode.finish();
				}

				if (actionMode != null) {
					// Example: with three rows selected the title is "3" followed by the
					// conversation_view_selected string.
					String labelP = String
							.valueOf(adapter.selectedItems.size())
							+ " "
							+ getString(R.string.conversation_view_selected);
					actionMode.setTitle(labelP);
				}
			}
		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());
		}
	}

	private final class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = false;
			switch (item.getItemId()) {
			case R.id.createpGroup:
				ArrayList<Contact> addedContacts = new ArrayList<Contact>();
				try {
					SparseBooleanArray selected = adapter.selectedItems;
					// Walks the selection from last key to first, so contacts are collected in
					// reverse list order: positions 2 and 5 give [contact at 5, contact at 2].
					// getContact reads the adapter's current list, which is the filtered one
					// during a search.
					for (int i = (selected.size() - 1); i >= 0; i--) {
						if (selected.valueAt(i)) {
							addedContacts.add(adapter.getContact(selected
									.keyAt(i)));
						}
					}
					// Group creation, including the wait for the server, runs in CreateGroupTask;
					// the selection mode stays open here.
					new CreateGroupTask().execute(addedContacts);
				} catch (Exception e) {
					DebugLog.log(TAG + e.getMessage());
				}

				handled = true;
				break;

			default:
				break;
			}
			// Only the group action reports the click as handled.
			return handled;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.contacts_actionmode_menu,
					menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// A fresh array drops every selection so highlights disappear on the redraw, and
			// clearing actionMode lets the next long press start a new mode.
			adapter.selectedItems = new SparseBooleanArray();
			adapter.notifyDataSetChanged();
			actionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu is never changed after creation.
			return false;
		}

	};

	/**
	 * Reloads the user's contact list from the database in the background.
	 */
	private final class RefreshContactsTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			Void result = null;
			result = refreshContacts();
			return result;
		}

		/**
		 * This only posts RefreshRunnable to the list view, so reloadContacts itself runs on the
		 * UI thread; the "-1" and true arguments passed by setUserVisibleHint are not read.
		 */
		protected Void refreshContacts() {
			listView.post(new RefreshRunnable());
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Void row) {
			super.onPostExecute(row);
		}

	}

	/**
	 * Fetches another user's profile and stores it through ContactMapper; execute takes the
	 * account name, the password and the contact id, in that order.
	 */
	final class RequestsHolder extends AsyncTask<String, Integer, String> {
		protected ProgressDialog progressDialog;
		String names = "";
		String contactId = "";
		String password = "";

		protected String fetchProfile(String... param) {
			String result = "";
			names = param[0];
			password = param[1];
			contactId = param[2];

			try {
				// The name and contact id are placed into the path as given; the password goes as
				// a request parameter.
				String url = AppConstants.userBaseUrl + "/user/" + names
						+ "/otheruser/cashewnut/" + contactId
						+ "/getprofile/";
				HttpRequestSender sender = new HttpRequestSender();
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(
						Arrays.asList(new BasicNameValuePair("password",
								password)));
				// Any failure is only logged, leaving result empty, which onPostExecute answers
				// with the try-again toast.
				result = sender.getWithParams(url, params);

			} catch (Exception e) {
				DebugLog.log(TAG + e.getMessage());
			}
			return result;
		}

		@Override
		protected String doInBackground(String... param) {
			return fetchProfile(param);
		}

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
			// it.
			progressDialog = ProgressDialog.show(getActivity(), "",
					getString(R.string.login_please_wait), true, false);
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if (result != null && !result.equals("")) {
				JSONObject profile;
				try {
					profile = new JSONObject(result);

					Integer status = (Integer) profile.get("status");

					// Status 0 carries the profile and 30002 shows the "does not exist" message;
					// other statuses are ignored.
					if (status == 0) {
						String displayName = profile.getString("name");
						String phoneNumber = profile.getString("phone");
						String email = profile.getString("email");
						
						ContactMapper contactMapper = ContactMapper.getInstance();
						Contact contact = contactMapper.getContact(contactId);
						// A stored contact with a non-blank first name counts as existing and is
						// updated; otherwise a new row is inserted.
						if (contact.firstName != null && contact.firstName.trim().length() > 0) {
							contactMapper.updateContact(contactId, displayName, phoneNumber, email);
						} else {
							contactMapper.insertContact(contactId, displayName, phoneNumber, email);
						}
					} else if (status == 30002) {
						CashewnutApplication.showShortToast(getActivity(),
								getString(R.string.message_compose_not_exist));
					}
				} catch (JSONException e) {
					DebugLog.log(TAG + e.getMessage());
				}
			} else {
				CashewnutApplication.showShortToast(getActivity(),
						getString(R.string.please_try_again));
			}
		}
	}

	/**
	 * Refreshes the profiles of the given contact ids from the server, then rebuilds the list.
	 */
	final class ContactsUpdateTask extends
			AsyncTask<ArrayList<String>, Void, Boolean> {
		ArrayList<String> selectedList = new ArrayList<String>();

		protected Boolean sendContactUpdate(
				ArrayList<String>... selectedContacts) {
			// The result is true whether or not the fetch throws, so onPostExecute still reloads
			// the list and stops the refresh spinner after a failure.
			final boolean result = true;
			selectedList = selectedContacts[0];
			try {

				AccountHandler.getInstance().fetchContactProfiles(accountName,
						accountPassword, selectedList);
			} catch (Exception e) {
				DebugLog.log(TAG + e.getMessage());
			}
			return result;
		}

		@Override
		protected Boolean doInBackground(ArrayList<String>... selectedContacts) {
			return sendContactUpdate(selectedContacts);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// onPostExecute runs on the UI thread, so the rebuild here touches the list
				// directly.
				reloadContacts();
				swipeRefresh.setRefreshing(false);
			}
		}
	}

	/**
	 * Turns the selected contacts into a group conversation and returns the Intent that opens it,
	 * or null when that cannot be done.
	 */
	final class CreateGroupTask extends
			AsyncTask<ArrayList<Contact>, Void, Intent> {
		final ContactsFragment fragment = ContactsFragment.this;
		/**
		 * Return the index of the first occurrence of value in jsonArray
		 * following the standard contract of List.indexOf.
		 */
		private int indexOfString(JSONArray jsonArray, String value) {
			// Uses value.equals, so only String elements equal to value match; returns -1 when
			// none does.
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					if (value.equals(jsonArray.get(i))) {
						return i;
					}
				} catch (JSONException e) {
					DebugLog.log(TAG + e.getMessage());
				}
			}
			return -1;
		}

		protected Intent createGroupConversation(ArrayList<Contact> users) {
			try {
				// doInBackground runs off the main thread, so the toast goes through
				// runOnUiThread; returning null makes onPostExecute only hide the indicator.
				if (!CashewnutApplication.isNetworkConnected()) {
					try {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								CashewnutApplication
										.showShortToast(
												getActivity(),
												context.getString(R.string.network_error));
							}
						});
					} catch (Exception e) {
						DebugLog.log(TAG + e.getMessage());
					}
					return null;
				}
				// Example: three selected contacts give the title "3 Recipients".
				String threadSubject = users.size() + " Recipients";
				if (threadSubject.equals("")) {
					return null;
				}
				if (users != null && users.size() > 0) { // selected contacts
															// to chat with as
															// a group

					JSONArray arrayList = new JSONArray();
					// The user's own id comes first and each selected id is appended once, so own
					// id "a" with selections "b", "a", "b" gives ["a", "b"].
					arrayList.put(myCashewnutId);
					for (int j = 0; j < users.size(); j++) {
						int index = -1;
						index = indexOfString(arrayList,
								users.get(j).cashewnutId);
						if (index < 0) {
							arrayList.put(users.get(j).cashewnutId);
						}
					}

					Listing group = new Listing();
					group.title = threadSubject;
					group.owner = myCashewnutId;
					group.members = arrayList;
					long id = 0;

					GroupStore store = GroupStore.getInstance();

					// insertGroup returns the local row id, kept as localId and later used as the
					// key to read the group back.
					id = store.insertGroup(group);

					group.localId = (int) id;
					group.action = 0;
					MessagingCoordinator.getInstance().sendGroup(group);

					int i = 0;

					// Poll until the server has assigned the group a thread id
					String threadId = null;
					// Sleeps 2 seconds before each read; i runs from 0 to 8, so there are at most
					// nine reads, about 18 seconds, before the task gives up with null.
					while (true) {

						Thread.sleep(2000);
						Listing grp = null;
						// The local row id from insertGroup is the key for reading the group back;
						// the thread id arrives later in its groupId.
						final String groupSid = String.valueOf((int) id);
						if (groupSid != null
								&& !groupSid.trim().equalsIgnoreCase("")) {
							grp = GroupStore.getInstance().getGroup(groupSid,
									false);
							if (grp.groupId != null
									&& !grp.groupId.equals("")) {
								threadId = grp.groupId;
							}
						}
						if (threadId != null && !threadId.equals("")) {
							break;
						}

						if (i++ < 8) {
							continue;
						}

						break;
					}
					if (threadId == null || threadId.equals("")) {
						return null;
					}

					// Both threadId and groupId carry the server-assigned id, and "to" is empty
					// since a group has no single recipient.
					Intent conversationIntent = new Intent(context,
							ConversationViewActivity.class);
					conversationIntent.putExtra("from", myCashewnutId);
					conversationIntent.putExtra("to", "");
					conversationIntent.putExtra("threadId", threadId);
					conversationIntent.putExtra("groupId", threadId);
					conversationIntent.putExtra("filePath", filePath);
					conversationIntent.putExtra("mimeType", mimeType);
					conversationIntent.putExtra("forwarded_message",
							forwardedMessage);
					return conversationIntent;
				} else {
					return null;
				}

			} catch (Exception e) {
				DebugLog.log(TAG + e.getMessage());
			}
			return null;
		}

		@Override
		protected Intent doInBackground(ArrayList<Contact>... users) {
			Intent ci = createGroupConversation(users[0]);
			return ci;
		}

		@Override
		protected void onPreExecute() {
			// Shown before the wait and hidden in onPostExecute whether or not an Intent came
			// back.
			LoadingIndicator.show(getActivity());
		}

		@Override
		protected void onPostExecute(Intent ci) {
			super.onPostExecute(ci);
			LoadingIndicator.hide();
			if (ci != null)
				try {
					// Skips the launch if the fragment was detached during the wait.
					if (getActivity() != null)
						ContactsFragment.this.startActivityForResult(ci,
								100);
				} catch (Exception e) {
					DebugLog.log(TAG + e.getMessage());
				}
		}

	}

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public ContactsFragment() {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		try {
			getActivity().getMenuInflater().inflate(R.menu.new_contacts_menu,
					menu);

			MenuItem searchItem = menu.findItem(R.id.action_search);
			// The sync item stays hidden, so its menu case is reached only if other code shows it.
			MenuItem syncItem = menu.findItem(R.id.contacts_sync);
			syncItem.setVisible(false);
			// The cast needs the host to be MainTabsActivity; otherwise the exception is logged
			// and the search item gets no listener.
			searchView = new SearchView(((MainTabsActivity) getActivity())
					.getSupportActionBar().getThemedContext());
			MenuItemCompat.getActionView(searchItem);
			MenuItemCompat.setActionView(searchItem, searchView);
			searchView.setOnQueryTextListener(new SearchQueryListener());

		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.contact_fragment_list_new,
				container, false);
		// Without this call the fragment's onCreateOptionsMenu is not invoked.
		setHasOptionsMenu(true);
		try {
			listView = (StickyListHeadersListView) rootView
					.findViewById(R.id.list);
			swipeRefresh = (SwipeRefreshLayout) rootView
					.findViewById(R.id.activity_main_swipe_refresh_layout);
			listView.getDrawingCache(false);
			contactList = new ArrayList<Contact>();
			context = getActivity();

			// action menu buttons


			fabMain = (FloatingActionButton) rootView.findViewById(R.id.fab);
			fabAddBySuggestion = (FloatingActionButton) rootView.findViewById(R.id.fab_add_by_suggestion);
			fabAddByPhoneEmail = (FloatingActionButton) rootView.findViewById(R.id.fab_add_by_phone_email);
			fabAddById = (FloatingActionButton) rootView.findViewById(R.id.fab_add_by_id);
			// layout containers for action menu
			phoneEmailLayout = (LinearLayout) rootView.findViewById(R.id.fab_add_by_phone_email_layout);
			suggestionLayout = (LinearLayout) rootView.findViewById(R.id.fab_add_by_suggestion_layout);
			byIdLayout = (LinearLayout) rootView.findViewById(R.id.fab_add_by_id_layout);

			fabOpenAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fab_open);
			fabCloseAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fab_close);
			// Sub-button layouts start hidden to match fabMenuOpen being false.
			phoneEmailLayout.setVisibility(View.GONE);
			suggestionLayout.setVisibility(View.GONE);
			byIdLayout.setVisibility(View.GONE);
			rotateForwardAnim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_forward);
			rotateBackwardAnim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_backward);

			fabMain.setOnClickListener(this);
			fabAddBySuggestion.setOnClickListener(this);
			fabAddByPhoneEmail.setOnClickListener(this);
			fabAddById.setOnClickListener(this);
			myCashewnutId = AccountMapper.getInstance().getAccount().cashewnutId;
			UserAccount.getInstance();
			UserProfile user = UserAccount.loadUser();
			accountName = user.email;
			accountPassword = user.password;
			// The adapter keeps a reference to contacts itself, so rows added by AddItemTask
			// appear once it is notified.
			adapter = new ContactsAdapter(getActivity(), contacts);

			// The matching unregister is in onDestroy.
			EventBus.getInstance().register(this, EventBus.CONTACT_ADDED);
			EventBus.getInstance().register(this, EventBus.CONTACT_CHANGED);
			EventBus.getInstance().register(this, EventBus.CONTACTS_RELOADED);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);

			listView.setOnItemLongClickListener(new ItemLongClickListener());
			swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
			swipeRefresh
					.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							// On API 11 and later the thread pool executor lets the fetch run
							// without waiting behind other AsyncTasks on the default serial queue.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
								new ContactsUpdateTask()
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												(ArrayList<String>) ContactMapper
														.getInstance()
														.getCashewnutIds());
							} else {
								new ContactsUpdateTask().execute((ArrayList<String>) ContactMapper
										.getInstance().getCashewnutIds());
							}

						}
					});
		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());
		}

		// Ends any selection mode left over from before the view was created.
		if (actionMode != null) {
			actionMode.finish();
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getInstance().unregister(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Home returns RESULT_OK to the host activity and closes it.
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
			return true;
		// Only these two cases break out of the switch; home, new message and every other item
		// return early.
		case R.id.contacts_sync:
			break;
		case R.id.contacts_add:
			try {
				showAddByIdDialog();
				adapter.notifyDataSetChanged();
				break;
			} catch (Exception e) {
				DebugLog.log(TAG + e.getMessage());
				break;
			}
		case R.id.contacts_new:
			try{
			Intent addYourselfIntent = new Intent(getActivity(),
					NewMessageActivity.class);
			addYourselfIntent.putExtra("filePath", filePath);
			addYourselfIntent.putExtra("mimeType", mimeType);
			addYourselfIntent.putExtra("forwarded_message", forwardedMessage);
			addYourselfIntent.putExtra("forwarded_attchment", forwardedAttachment);
			// The host activity starts NewMessageActivity and is then finished.
			getActivity().startActivityForResult(addYourselfIntent,
					100);
			getActivity().finish();
			}catch(Exception e){
				DebugLog.log(TAG + e.getMessage());
			}
			return true;
		default:
			return true;
		}
		// Sync and add both refresh the contact profiles from the server
		try {
			// Unlike swipe-to-refresh this uses plain execute and skips the refresh entirely when
			// offline.
			if (CashewnutApplication.isNetworkConnected()) {
				ArrayList<String> cashewnutIds = new ArrayList<String>();
				cashewnutIds = (ArrayList<String>) ContactMapper.getInstance()
						.getCashewnutIds();
				new ContactsUpdateTask().execute(cashewnutIds);
			}
		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());
		}
		return true;
	}

	static public boolean isValidCashewnutId(String cashewnutId) {
		// Letters and digits, optionally joined by a single dot or underscore
		if (cashewnutId != null && !cashewnutId.trim().equals("")
				&& (cashewnutId.length() > 2)) {

			// The length check requires at least three characters. Examples: "ab.c" and "a_b"
			// match; "ab" fails the length check, "a..b" has two separators and "ab_" ends in a
			// separator, so both fail; any space fails.
			Pattern pattern = Pattern
					.compile("^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$");

			Matcher matcher = pattern.matcher(cashewnutId);

			return matcher.matches();
		} else {
			return false;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		try {
			// isVisible() is false until the view is added, so hints that arrive before
			// onCreateView do nothing, which also keeps the unassigned buttons untouched.
			if (isVisible()) {
				try {
					if (isVisibleToUser) {
						// The size includes the two special rows, so a reload runs only with at
						// most eight other entries: an empty list triggers it, a list of twenty
						// does not.
						if (contacts.size() <= 10) {
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
								new RefreshContactsTask()
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												"-1", true);
							} else {
								new RefreshContactsTask().execute("-1",
										true);
							}
						}
					}
				} catch (Exception e) {
					DebugLog.log(TAG + e.getMessage());
				}
				// Leaving the page ends any selection and closes the button menu with the same
				// steps as toggleFabMenu's closing branch.
				if (!isVisibleToUser) {
					if (listView != null && actionMode != null) {
						actionMode.finish();
					}

				}
				if (!isVisibleToUser) {
					fabMain.startAnimation(rotateBackwardAnim);
					fabAddBySuggestion.startAnimation(fabCloseAnim);
					fabAddByPhoneEmail.startAnimation(fabCloseAnim);
					fabAddById.startAnimation(fabCloseAnim);
					fabAddBySuggestion.setClickable(false);
					fabAddByPhoneEmail.setClickable(false);
					fabAddById.setClickable(false);

					fabMenuOpen = false;
					phoneEmailLayout.setVisibility(View.GONE);
					suggestionLayout.setVisibility(View.GONE);
					byIdLayout.setVisibility(View.GONE);
				}
			}

		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());
		}
	}

	/**
	 * Executed when the contacts database is updated.
	 */
	@Override
	public void onEvent(int what, Object... args) {
		try {
			// A reload event posts the full rebuild to the list view's thread.
			if (what == EventBus.CONTACTS_RELOADED) {
				try {
					listView.post(new RefreshRunnable());
				} catch (Exception e) {
					DebugLog.log(TAG + e.getMessage());
				}
			} else if (args[0] instanceof ContactRequest) {
				loadRequestCount();
			} else {

				Contact contact = (Contact) args[0];
				// Other events carry a Contact; entries with no first name, or named as the app
				// identifier, are ignored.
				if (contact != null && contact.firstName != null
						&& !contact.firstName.equals("")
						&& !contact.firstName.equalsIgnoreCase(AppConstants.appIdentifier)) {
					// The thread only runs addContactIfNew, which posts the actual list change
					// back to the list view.
					new Thread(new AccountInsertRunnable(what, contact))
							.start();
				}

			}
		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());
		}
	}

	/**
	 * Compares ids case-insensitively and shows a toast on the first match. The special rows have
	 * empty ids, so an empty id counts as already added.
	 */
	boolean isContactAlreadyAdded(String cashewnutId) {
		for (Contact contact : contacts) {
			if (contact.cashewnutId.equalsIgnoreCase(cashewnutId)) {
				CashewnutApplication.showShortToast(getActivity(),
						getString(R.string.already_added_contact));
				return true;
			}
		}
		return false;
	}

	public static void markSuggestionsRequested() {
		// Stores the consent flag that onClick reads from the same preference file and key to skip
		// the suggestions dialog; commit writes it synchronously.
		SharedPreferences preferences = CashewnutApplication.appContext
				.getSharedPreferences("suggestions_user_requset", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("suggestions_user_requset", true);
		editor.commit();
	}

	/**
	 * Binds each row to one of three layouts by rowType and supplies first-letter section headers
	 * for ordinary contacts.
	 */
	public final class ContactsAdapter extends BaseAdapter implements
			StickyListHeadersAdapter {
		CompoundButton.OnCheckedChangeListener checkedListener = new AccountCheckListener(this);
		Context context;
		ArrayList<Contact> contacts;
		LayoutInflater inflater;
		/**
		 * Keyed by list position; true marks a row selected for the action mode and highlights it
		 * in getView.
		 */
		SparseBooleanArray selectedItems;

		ContactPhotos avatarLoader = new ContactPhotos();

		public ContactsAdapter(Context _context, ArrayList<Contact> contacts) {
			this.context = _context;
			this.contacts = contacts;
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			selectedItems = new SparseBooleanArray();
		}

		public Contact getContact(int position) {
			return contacts.get(position);
		}

		// ListAdapter INTERFACE
		@Override
		public int getCount() {
			int count = contacts.size();
			return count;
		}

		@Override
		public Object getItem(int position) {
			return getContact(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Contact contact = getContact(position);

			// The avatar is cached on the Contact, so the loader runs only the first time each
			// contact object is drawn.
			if (contact != null && contact.avatar == null) {
				contact.avatar = avatarLoader.loadContactBitmap(getContext(),
						contact.phone, contact.firstName);
			}
			// convertView is not reused; every call inflates a new row layout.
			View view = null;
			if (contact.rowType > 0) {

				if (contact.rowType == 3) { // For adding contact row
					view = this.inflater.inflate(R.layout.contact_item_single,
							parent, false);
				} else if (contact.rowType == 2) { // Pending requests row
					view = this.inflater.inflate(
							R.layout.contacts_static_list_item, parent, false);
					RequestCountHolder holder = new RequestCountHolder();
					holder.names = (TextView) view
							.findViewById(R.id.static_contact_names);
					holder.count = (TextView) view
							.findViewById(R.id.request_count);
					view.setTag(holder);
					// Both branches show the count view, with the number when positive and the
					// "none" string otherwise.
					if (requestCount > 0) {
						holder.count.setVisibility(View.VISIBLE);
						holder.count.setText("" + requestCount);
					} else {
						holder.count.setVisibility(View.VISIBLE);
						holder.count.setText(R.string.none);
					}
				}
			} else {
				view = this.inflater.inflate(R.layout.contact_list_itemnew,
						parent, false);
				ContactHolder holder = new ContactHolder();
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.cashewnutId = (TextView) view
						.findViewById(R.id.cashewnutid);
				holder.checkBox = (CheckBox) view.findViewById(R.id.cbBox);
				view.setTag(holder);

				ContactHolder holder2 = (ContactHolder) view.getTag();

				holder2.icon.setImageBitmap(contact.avatar);
				holder2.name
						.setTypeface(CashewnutApplication.getRegularTypeface(),
								Typeface.BOLD);
				holder2.name.setText("" + contact.firstName);
				holder2.cashewnutId.setTypeface(CashewnutApplication
						.getRegularTypeface());
				holder2.cashewnutId.setText("" + contact.cashewnutId);
				holder2.checkBox.setOnCheckedChangeListener(checkedListener);
				// The checkbox gets the position as its tag and the contact's selected flag; that
				// flag is separate from selectedItems, which drives only the background colour
				// below.
				holder2.checkBox.setTag(Integer.valueOf(position));
				holder2.checkBox.setChecked(contact.selected);
				view.setBackgroundColor(selectedItems.get(position) ? AppConstants.primaryColor
						: Color.TRANSPARENT);

			}

			return view;
		}

		private class ContactHolder {
			ImageView icon;
			TextView name;
			TextView cashewnutId;
			CheckBox checkBox;
		}

		private class RequestCountHolder {
			TextView names;
			TextView count;
		}

		@Override
		public long getHeaderId(int position) {
			// Ordinary rows share a header id per first character of the first name: "Anna" gives
			// 65 and "anna" 97, so case splits sections. Rows of any other rowType use id 0.
			if (contacts.get(position).rowType == 0) {
				String headerText = "" + contacts.get(position).firstName.subSequence(0, 1).charAt(0);
				return headerText.charAt(0);
			}
			return 0;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderHolder holder;
			try {
				// Header views are recycled through the tag holder; rows whose rowType is not 0
				// hide the label.
				if (convertView != null) {
					holder = (HeaderHolder) convertView.getTag();
				} else {
					holder = new HeaderHolder();
					convertView = inflater.inflate(R.layout.header, parent, false);
					holder.label = (TextView) convertView.findViewById(R.id.text1);
					convertView.setTag(holder);
				}

				if (contacts.get(position).rowType == 0) {
					String headerText = "" + contacts.get(position).firstName.subSequence(0, 1).charAt(0);
					holder.label.setText(headerText);
					holder.label.setVisibility(View.VISIBLE);
				} else {
					holder.label.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				DebugLog.log(TAG + e.getMessage());
			}
			return convertView;
		}

		private class HeaderHolder {
			TextView label;
		}
	}

	public void showAddByIdDialog() {
		try {
			final Dialog dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.add_contact);
			dialog.setTitle(getString(R.string.add_by_cashew_id));

			final EditText text = (EditText) dialog
					.findViewById(R.id.add_contact);
			Button dialogCancel = (Button) dialog
					.findViewById(R.id.dialogButtonCancel);
			Button dialogOk = (Button) dialog.findViewById(R.id.dialogButtonOK);

			// Both handlers get the fragment and the dialog; the OK handler also gets the text
			// field and is attached after show().
			dialogCancel.setOnClickListener(new DismissClickListener2(this, dialog));

			dialog.show();

			dialogOk.setOnClickListener(new AddContactClickListener(this, text, dialog));
		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());
		}
	}

	// Search CLick Listener
	private class SearchQueryListener implements
			SearchView.OnQueryTextListener {
		@Override
		public boolean onQueryTextSubmit(String query) {
			// Returning true consumes the submit; filtering happens only as the text changes.
			return true;
		}

		@Override
		public boolean onQueryTextChange(String query) {
			query = query.toLowerCase();

			filterList(query.toString());
			return false;
		}
	}

	private void filterList(String query) {
		try {
			final String myQuery = query.toLowerCase();
			// A blank or whitespace-only query restores the full list. Otherwise the special rows
			// are always kept and contacts stay when their lower-cased first name contains the
			// query: "an" keeps "Anna" and "Joan", and contacts with no first name are dropped.
			if (query.trim().length() > 0) {
				visibleContacts.clear();
				for (Contact currentContact : contacts) {
					if (currentContact.rowType > 0) {
						visibleContacts.add(currentContact);
					} else if (currentContact.firstName == null || !currentContact.firstName.toLowerCase().contains(myQuery)) {
					} else {
						visibleContacts.add(currentContact);
					}
				}
				adapter.contacts = visibleContacts;
				// Setting the adapter again makes the list rebuild from the swapped backing list.
				listView.setAdapter(adapter);
			} else {
				resetSpecialRows();
				adapter.contacts = contacts;
				listView.setAdapter(adapter);
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each resume recounts requests, ends any selection and forces the button menu closed.
		loadRequestCount();
		if (actionMode != null) {
			actionMode.finish();
		}
		fabMain.startAnimation(rotateBackwardAnim);
		fabAddBySuggestion.startAnimation(fabCloseAnim);
		fabAddByPhoneEmail.startAnimation(fabCloseAnim);
		fabAddById.startAnimation(fabCloseAnim);
		fabAddBySuggestion.setClickable(false);
		fabAddByPhoneEmail.setClickable(false);
		fabAddById.setClickable(false);

		fabMenuOpen = false;
		phoneEmailLayout.setVisibility(View.GONE);
		suggestionLayout.setVisibility(View.GONE);
		byIdLayout.setVisibility(View.GONE);
	}

	// Counts the pending contact requests and re-sorts the contact list
	public int loadRequestCount() {
		int count = 0;
		Cursor cursor = null;
		try {
			ContactMessageDb.getInstance();
			cursor = ContactMessageDb.getPendingMessagesFromOthers();
			// With no pending request the count drops to 0; sorting happens only when there is one.
			requestCount = 0;
			// The count is the number of cursor rows; the list is sorted with
			// ContactNameComparator on the calling thread and the redraw is posted to the list
			// view.
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getCount();
				requestCount = count;
				Collections.sort(contacts, new ContactNameComparator(this));
				listView.post(new NotifyAdapterTaskTwo());
			}
		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());
		} finally {
			// The cursor is closed in every case, including after an exception.
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					DebugLog.log(TAG + e.getMessage());
				}
			}
		}
		return requestCount;
	}

	private class NotifyAdapterTaskTwo implements Runnable {
		public void run() {
			adapter.notifyDataSetChanged();
		}
	}

	private class ItemLongClickListener implements
			AdapterView.OnItemLongClickListener {
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {
			try {
				toggleSelection(pos);
			} catch (Exception e) {
				DebugLog.log(TAG + e.getMessage());
			}
			// Returning true consumes the long press so the item click does not also fire.
			return true;
		}
	}

	@Override
	public void onClick(View v) {
		// Each sub-button first calls toggleFabMenu, which closes the open menu, before doing its
		// own work.
		switch (v.getId()) {
			case R.id.fab:
				toggleFabMenu();
				break;
            case R.id.fab_add_by_suggestion:
                toggleFabMenu();
                SharedPreferences preferences = CashewnutApplication.appContext
                        .getSharedPreferences("suggestions_user_requset", Context.MODE_PRIVATE);
                boolean hasSuggested = preferences.getBoolean("suggestions_user_requset", false);
                // The consent dialog appears until it is accepted once; accepting stores the flag
                // and opens suggestions, while cancel does nothing.
                if (hasSuggested) {
                    openSuggestions();

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.acessStringAlert);
                    builder.setMessage(R.string.suggestionAcceptString);


                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            markSuggestionsRequested();
                            openSuggestions();
                        }

                    });

                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;

		case R.id.fab_add_by_phone_email:
			toggleFabMenu();
			Bundle bundle2 = new Bundle();
			bundle2.putString("item_id", "fab_id_add_contact_by_phone_email");
			bundle2.putString("item_name", "addContact phone_email");
			bundle2.putString("content_type", "fabButton");
			// Logs a select_content analytics event before opening the contact search with request
			// code 107.
			CashewnutActivity.analytics.logEvent("select_content", bundle2);

			Intent intent = new Intent(getActivity(),
					SingleContactSearch.class);
			startActivityForResult(intent, 107);
			break;

		case R.id.fab_add_by_id:
			try {
				toggleFabMenu();
				Bundle bundle3 = new Bundle();
				bundle3.putString("item_id", "fab_id_add_contact_by_id");
				bundle3.putString("item_name", "addContact cashewnutId");
				bundle3.putString("content_type", "fabButton");
				CashewnutActivity.analytics.logEvent("select_content", bundle3);
				showAddByIdDialog();
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				DebugLog.log(TAG + e.getMessage());
			}
			break;
		}
	}

	/**
	 * The open and closed states keep animations, clickability and layout visibility in step.
	 */
	public void toggleFabMenu() {
		if (fabMenuOpen) {
			fabMain.startAnimation(rotateBackwardAnim);
			fabAddBySuggestion.startAnimation(fabCloseAnim);
			fabAddByPhoneEmail.startAnimation(fabCloseAnim);
			fabAddById.startAnimation(fabCloseAnim);
			fabAddBySuggestion.setClickable(false);
			fabAddByPhoneEmail.setClickable(false);
			fabAddById.setClickable(false);

			fabMenuOpen = false;
			phoneEmailLayout.setVisibility(View.GONE);
			suggestionLayout.setVisibility(View.GONE);
			byIdLayout.setVisibility(View.GONE);
		} else {
			// Layouts are made visible before the open animations start, since views that are GONE
			// are not drawn; when closing they are hidden after the close animations are started.
			phoneEmailLayout.setVisibility(View.VISIBLE);
			suggestionLayout.setVisibility(View.VISIBLE);
			byIdLayout.setVisibility(View.VISIBLE);
			fabMain.startAnimation(rotateForwardAnim);
			fabAddBySuggestion.startAnimation(fabOpenAnim);
			fabAddByPhoneEmail.startAnimation(fabOpenAnim);
			fabAddById.startAnimation(fabOpenAnim);
			fabAddBySuggestion.setClickable(true);
			fabAddByPhoneEmail.setClickable(true);
			fabAddById.setClickable(true);
			fabMenuOpen = true;
		}
	}

	/**
	 * Callers in this class run it on the UI thread, either through RefreshRunnable posted to the
	 * list view or from ContactsUpdateTask.onPostExecute.
	 */
	void reloadContacts() {
		try {
			// Order matters: fresh special rows, clear both the list and addedIds, put the special
			// rows at positions 0 and 1, recount requests, then queue each stored contact as an
			// AddItemTask so they follow the special rows in store order.
			resetSpecialRows();
			contacts.clear();
			addedIds.clear();
			contacts.add(requestsRow);
			contacts.add(addContactRow);
			loadRequestCount();
			listView.post(new NotifyAdapterTask());

			contactList = ContactMapper.getInstance().getAllContacts();
			if (contactList != null) {
				for (int i = 0; i < contactList.size(); i++) {
					final Contact contact = contactList.get(i);
					// Skips ids already queued in this pass, the user's own id and the app
					// identifier.
					if (!addedIds.contains(contact.cashewnutId)
							&& !contact.cashewnutId.equals(myCashewnutId)
							&& !contact.cashewnutId.equalsIgnoreCase(AppConstants.appIdentifier)) {
						addedIds.add(contact.cashewnutId);
						listView.post(new AddItemTask(contact));
					}
				}
			}
		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());
		}
	}

	private class AddItemTask implements Runnable {
		Contact contactFromStore = null;

		AddItemTask(Contact contact) {
			contactFromStore = contact;
		}

		public void run() {
			// Adds to the full list, so the contact is kept when a search is cleared.
			contacts.add(contactFromStore);
			adapter.notifyDataSetChanged();
		}
	}

	private class NotifyAdapterTask implements Runnable {
		public void run() {
			adapter.notifyDataSetChanged();
		}
	}

	// Adds a newly announced contact that is not yet in the list
	void addContactIfNew(int what, Contact contact) {
		try {
			// addedIds.add returns false for an id already present, so a duplicate stops the test
			// there; because it runs before the other checks, the own id and the app identifier
			// are recorded in addedIds even though they are not added. CONTACT_CHANGED events add
			// nothing here.
			if (what == EventBus.CONTACT_ADDED
					&& addedIds.add(contact.cashewnutId)
					&& !contact.cashewnutId.equals(myCashewnutId)
					&& !contact.cashewnutId.equalsIgnoreCase(AppConstants.appIdentifier)) {
				listView.post(new AddItemTask(contact));
			}
		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());
		}
	}

	// Handles contact events off the UI thread
	private class AccountInsertRunnable implements Runnable {
		Contact contact;
		int what = -1;

		AccountInsertRunnable(int what, Contact contact) {
			this.what = what;
			this.contact = contact;
		}

		public void run() {
			addContactIfNew(what, contact);
		}
	}

	/**
	 * Used by RefreshContactsTask and by the CONTACTS_RELOADED event so the rebuild happens on the
	 * list view's thread.
	 */
	private class RefreshRunnable implements Runnable {
		public void run() {
			reloadContacts();
		}

	}

	public void openSuggestions() {
		Bundle bundle1 = new Bundle();
		bundle1.putString("item_id", "fab_id_add_contact_suggestion");
		bundle1.putString("item_name", "addContactFromSuggestion");
		bundle1.putString("content_type", "fabButton");
		CashewnutActivity.analytics.logEvent("select_content", bundle1);

		Intent suggestionIntent = new Intent(getActivity(),
				SuggestionsActivity.class);
		// Request code 107 matches the other add-contact flows launched from onClick.
		startActivityForResult(suggestionIntent, 107);
	}

	/**
	 * Special rows have empty names and ids; rowType 2 is the requests row and 3 the add-contact row.
	 */
	void resetSpecialRows() {
		// Each call replaces both fields with new objects, which reloadContacts then places at the
		// top of contacts.
		requestsRow = new Contact();
		requestsRow.firstName = "";
		requestsRow.cashewnutId = "";
		requestsRow.rowType = 2;
		addContactRow = new Contact();
		addContactRow.firstName = "";
		addContactRow.cashewnutId = "";
		addContactRow.rowType = 3;
	}

}
