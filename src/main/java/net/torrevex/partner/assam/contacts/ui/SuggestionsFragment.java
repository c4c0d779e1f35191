package net.torrevex.partner.assam.contacts.ui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.contacts.database.ContactMessageDb;
import net.torrevex.partner.assam.contacts.database.ContactRequestDb;
import net.torrevex.partner.assam.contacts.database.EmailDb;
import net.torrevex.partner.assam.contacts.database.PhoneNumberDatabase;
import net.torrevex.partner.assam.contacts.json.ContactListJson;
import net.torrevex.partner.assam.contacts.model.ContactRecord;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.util.DebugLog;

import org.json.JSONObject;

/**
 * Contacts from the address book that the server knows: the address book's phone numbers and e-mail
 * addresses are searched on the server, the matches stored in table_phone_number / table_email_id
 * (contact_request_id = the address-book contact id, a row of table_contact_request_master) and
 * listed, except myself and my contacts, each with an invite button; "invite all" sends a contact
 * request to every one not yet asked.
 */
public final class SuggestionsFragment extends Fragment {

	private static String TAG = "SuggestionsFragment";
	ArrayList<ContactRecord> suggestions = new ArrayList<ContactRecord>();
	SuggestionAdapter adapter = null;
	String currentUserId = "";

	public SuggestionsFragment() {
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.suggestions_list, container, false);
		currentUserId = AccountMapper.getInstance().getAccount().cashewnutId;
		adapter = new SuggestionAdapter();
		((ListView) rootView.findViewById(R.id.listview)).setAdapter(adapter);
		rootView.findViewById(R.id.inviteAll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (ContactRecord record : suggestions)
					if (!isAsked(record))
						invite(record);
				adapter.notifyDataSetChanged();
			}
		});
		if (CashewnutApplication.isNetworkConnected())
			new SuggestionsTask().execute();
		else
			CashewnutApplication.showShortToast(getActivity().getApplicationContext(),
					getString(R.string.sender_network_unavailable));
		return rootView;
	}

	/** A request to this Cashew ID is pending (0) or accepted (1). */
	static boolean isAsked(ContactRecord record) {
		int status = ContactMessageDb.getInstance().getStatusByRecipient(record.cashewId);
		return status == 0 || status == 1;
	}

	final void invite(ContactRecord record) {
		boolean byPhone = record.phoneNumber != null;
		((CashewnutActivity) getActivity()).sendContactRequest(MessagingCoordinator.buildContact(currentUserId,
				record.cashewId, byPhone ? record.phoneNumber : record.emailId, record.serverCashewName, byPhone));
	}

	/** Phone numbers or e-mail addresses of the address book, each with its contact's id. */
	final HashMap<String, String> readAddressBook(android.net.Uri uri, String column, String idColumn) {
		HashMap<String, String> values = new HashMap<String, String>();
		ContentResolver resolver = CashewnutApplication.appContext.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[] { column, idColumn }, null, null, null);
			while (cursor != null && cursor.moveToNext())
				if (!TextUtils.isEmpty(cursor.getString(0)))
					values.put(cursor.getString(0).trim(), cursor.getString(1));
		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return values;
	}

	/** Searches the address book on the server, stores the matches and returns the ones to list. */
	final class SuggestionsTask extends AsyncTask<Object, Integer, ArrayList<ContactRecord>> {

		@Override
		protected final ArrayList<ContactRecord> doInBackground(Object... params) {
			ArrayList<ContactRecord> found = new ArrayList<ContactRecord>();
			try {
				HashMap<String, String> phones = readAddressBook(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
				HashMap<String, String> emails = readAddressBook(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.CONTACT_ID);
				if (phones.isEmpty() && emails.isEmpty())
					return found;
				UserProfile user = UserAccount.loadUser();
				String response = AccountHandler.searchContact(user.record, user.password,
						ContactListJson.buildContactsJson(phones, emails));
				if (TextUtils.isEmpty(response))
					return found;
				JSONObject contacts = new JSONObject(response).getJSONObject("contacts");
				Map<String, ContactRecord> emailMap = ContactListJson.parseEmails(contacts);
				Map<String, ContactRecord> phoneMap = ContactListJson.parsePhones(contacts, emailMap);
				List<String> myContacts = ContactMapper.getInstance().getCashewnutIds();
				ArrayList<ContactRecord> matches = new ArrayList<ContactRecord>();
				if (phoneMap != null)
					matches.addAll(phoneMap.values());
				if (emailMap != null)
					matches.addAll(emailMap.values());
				for (ContactRecord record : matches) {
					if (record.cashewId.equals(currentUserId) || myContacts.contains(record.cashewId))
						continue;
					store(record, record.phoneNumber != null ? phones.get(record.phoneNumber)
							: emails.get(record.emailId));
					found.add(record);
				}
			} catch (Exception e) {
				DebugLog.log(TAG + e.getMessage());
			}
			return found;
		}

		/** Stores a match under its address-book contact unless it is stored already. */
		final void store(ContactRecord record, String contactId) {
			record.contactRequestId = contactId;
			boolean stored = false;
			if (record.phoneNumber != null) {
				for (ContactRecord old : PhoneNumberDatabase.getInstance().findByCashewId(record.cashewId))
					stored |= record.phoneNumber.equals(old.phoneNumber);
				if (!stored)
					PhoneNumberDatabase.getInstance().insert(record);
			} else {
				for (ContactRecord old : EmailDb.getInstance().findByEmail(record.emailId))
					stored |= record.cashewId.equals(old.cashewId);
				if (!stored)
					EmailDb.getInstance().insertEmail(record);
			}
			if (ContactRequestDb.getInstance().findRequestsByContactId(contactId).isEmpty()) {
				ContactRecord request = new ContactRecord();
				request.contactId = contactId;
				// not asked yet; a sent request makes it 0, an accepted one 1
				request.acceptanceStatus = -1;
				ContactRequestDb.getInstance().insertRequest(request);
			}
		}

		@Override
		protected final void onPostExecute(ArrayList<ContactRecord> found) {
			suggestions.clear();
			suggestions.addAll(found);
			adapter.notifyDataSetChanged();
		}
	}

	final class SuggestionAdapter extends ArrayAdapter<ContactRecord> {

		SuggestionAdapter() {
			super(getActivity(), R.layout.search_item, suggestions);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.search_item, parent, false);
			final ContactRecord record = getItem(position);
			String name = TextUtils.isEmpty(record.serverCashewName) ? record.cashewId : record.serverCashewName;
			((TextView) row.findViewById(R.id.name)).setText(name);
			String letter = name.substring(0, 1);
			((ImageView) row.findViewById(R.id.contact_image)).setImageDrawable(
					com.amulyakhare.textdrawable.TextDrawable.builder().buildRound(letter, com.amulyakhare.textdrawable.util.ColorGenerator.getColor(letter)));
			Button inviteButton = (Button) row.findViewById(R.id.inviteButton);
			int status = ContactMessageDb.getInstance().getStatusByRecipient(record.cashewId);
			inviteButton.setEnabled(!isAsked(record));
			inviteButton.setText(status == 1 ? R.string.req_accepted : status == 0 ? R.string.req_sent : R.string.add_friend);
			inviteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					invite(record);
					notifyDataSetChanged();
				}
			});
			return row;
		}
	}
}
