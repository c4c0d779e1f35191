/*
 * Lets the user pick who to message, either by tapping a stored contact or by typing an id that is
 * checked against a pattern and then looked up on the server. onCreate builds the adapter over
 * filteredContacts and fills that list with loadContacts. Item clicks index the same list object
 * the adapter shows, because the adapter keeps a reference to it rather than a copy. A typed id
 * goes from submitRecipient to ProfileLookupTask, which fetches the profile off the UI thread,
 * stores the contact locally and opens the conversation. Both paths build the same conversation
 * intent, copy any forwarded file or message into it through handOnForwarded, and then finish this
 * screen.
 */
package net.torrevex.partner.assam.activities.list;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.network.HttpRequestSender;
import net.torrevex.partner.assam.util.ContactPhotos;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.ThreadIdGenerator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMessageActivity extends CashewnutActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

	static String TAG = "NewMessageActivity";
	ListView 				listView;
	Button 					requestButton;
	MenuItem doneMenuItem;
	EditText 				recipientEdit;
	/**
	 * Replaced in loadContacts by every stored contact, including the app's own entry, which
	 * filteredContacts leaves out.
	 */
	ArrayList<Contact> 		allContacts;
	ContactAdapter 			adapter;
	/**
	 * Handed by reference to ContactAdapter, so clearing or refilling it here changes what the
	 * list shows, and onItemClick reads it by the same positions.
	 */
	ArrayList<Contact> 		filteredContacts 	= 	new ArrayList<Contact>();
	ArrayList<Contact> 		recipients 			= 	new ArrayList<Contact>();
	Set<String> 			knownIds 			= 	new HashSet<String>();
	LinearLayout    startNewLayout;
	LinearLayout    requestLayout;
	
	/**
	 * Runs the profile request off the UI thread. onPreExecute shows a progress dialog that cannot
	 * be cancelled and that onPostExecute dismisses. The three fields are set by fetchProfile on
	 * the worker thread and read again on the UI thread, where contactId decides which contact is
	 * saved and opened.
	 */
	private final class ProfileLookupTask extends AsyncTask{
	    protected ProgressDialog progressDialog;
	    String userId="";
	    String contactId="";
	    String password="";

		/**
		 * Expects the user id, password and contact id in that order. Any exception is logged and
		 * an empty string is returned, which onPostExecute treats the same as a failed request.
		 */
		protected final String fetchProfile(final String... args){
			userId = args[0];
			password = args[1];
			contactId = args[2];
			String response = "";
			try{
				// The typed contact id goes into the URL path, while the password is sent as a
				// request parameter.
				final String url = AppConstants.userBaseUrl + "/user/" +  userId +"/otheruser/cashewnut/"+contactId+"/getprofile/";
				final ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>(
						Arrays.asList(new BasicNameValuePair[]{new BasicNameValuePair("password", password)}));
				response = new HttpRequestSender().getWithParams(url, postParams);
			}catch(Exception e){
				DebugLog.log(TAG+e.getMessage());
				
			}
			return response;
			
		}
		@Override
		protected final Object doInBackground(final Object[] args){
			return fetchProfile((String[]) args);
		}
		@Override
    	protected final void onPostExecute(final Object result){
			String response = (String)result;
			// An empty response covers both a failed request and an exception caught in
			// fetchProfile; either way the user is asked to try again.
			if(response==null || response.equals("")){
				final Context context = getApplicationContext();
				CashewnutApplication.showShortToast(context, getString(R.string.please_try_again));
			}
			else{
				try{
				    final JSONObject jsonObject = new JSONObject(response);
				    if (jsonObject.has("status")) {
						// The cast assumes the server sends status as a JSON integer.
						final Integer status = (Integer) jsonObject.get("status");
						// Status 0 means the profile was found: the contact is saved or refreshed
						// locally, and then its conversation is opened.
						if(status.intValue()==0){
							final String name = jsonObject.getString("name");
							final String phone = jsonObject.getString("phone");
							final String email = jsonObject.getString("email");
							final ContactMapper contactMapper = ContactMapper.getInstance();
							final Contact contact = contactMapper.getContact(contactId);
							// A stored contact with a non-blank first name counts as already known
							// and is updated; otherwise a new row is inserted. getContact must
							// return an object, not null, for this check to run.
							if(contact.firstName != null && contact.firstName.trim().length() > 0){
								contactMapper.updateContact(contactId, name, phone, email);								
							}
							else{
								contactMapper.insertContact(contactId, name, phone, email);								
							}
							final Intent intent = new Intent(NewMessageActivity.this,ConversationViewActivity.class);
							final Vector<String> participants = new Vector<String>();
							participants.add(contactId);
							// The thread id comes from the account id and this single participant,
							// the same way onItemClick derives it. Picking a contact from the list
							// or typing its id therefore leads to the same thread.
							final String threadId = ThreadIdGenerator.generate(accountId,participants);
							intent.putExtra("from", accountId);
							intent.putExtra("to", contactId);
							intent.putExtra("threadId", threadId);
							intent.putExtra("groupId", "");
							intent.putExtra("type", 0);
							handOnForwarded(intent);
							startActivity(intent);
							finish();							
						}
						else {
							// Only status 30002 gets its own message; any other non-zero status
							// closes the dialog without telling the user anything.
							if(status.intValue()==30002){
								final Context context = getApplicationContext();
								CashewnutApplication.showShortToast(context, getString(R.string.message_compose_not_exist));
							}
						}
				    }
				}catch(JSONException e){
					DebugLog.log(TAG+e.getMessage());
				}
			}
			// Reached after the success, failure and JSON-error paths, so the dialog from
			// onPreExecute is closed on each of them.
			progressDialog.dismiss();
		}
		@Override
    	protected final void onPreExecute(){
			progressDialog = ProgressDialog.show(NewMessageActivity.this, "", getString(R.string.login_please_wait),true,false);
		}
	}
	
	/**
	 * Hands the file or message this screen was asked to forward on to the conversation.
	 */
	final void handOnForwarded(Intent intent) {
		// Copies each of the four keys from the intent that started this screen. A key that is
		// absent yields null, which is put into the new intent as it is.
		for (String key : new String[]{"filePath", "mimeType", "forwarded_message", "forwarded_attchment"}) {
			intent.putExtra(key, getIntent().getStringExtra(key));
		}
	}

	/**
	 * Validates the typed id, then starts the server lookup if the device is online; otherwise it
	 * shows a toast.
	 */
	private void submitRecipient(){
		
		// Accepts letters or digits, then an optional single dot or underscore, then letters or
		// digits. For example "jo.ann" and "jo_ann" match, but "_jo", "jo." and "jo..ann" do not.
		String validChar = "^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$";
		// The text is lowercased first, so the uppercase branches of the pattern never match here.
		// For example " Jo.Ann " becomes "jo.ann", 6 characters, which passes.
		String editorContent = recipientEdit.getText().toString().trim().toLowerCase();
		boolean isRecipientValid = false;
		// The id needs at least three characters, so "ab" is rejected even though the pattern
		// alone would accept it.
		if (editorContent != null && !editorContent.trim().equals("") && editorContent.length() > 2){
			final Pattern p = Pattern.compile(validChar);
			final java.util.regex.Matcher m = p.matcher(editorContent);
			if(m.matches()){
				isRecipientValid = true;
			}
		}
		if(isRecipientValid){
			try{
				if (CashewnutApplication.isNetworkConnected()) {
					final ProfileLookupTask profileLookupTask = new ProfileLookupTask();
					// a String[] is passed so that doInBackground can cast its arguments back
					profileLookupTask.execute(new String[]{userProfile.record, userProfile.password, editorContent.toLowerCase().trim()});
				}
				else {
					Context context = getApplicationContext();
					CashewnutApplication.showShortToast(context,getString(R.string.no_interner_connection));
				}
			}catch(Exception e){
				DebugLog.log(TAG+e.getMessage());
			}			
		}
		else{
			final Context context = getApplicationContext();
			CashewnutApplication.showShortToast(context, getString(R.string.message_compose_valid_recipient));
			// Focus goes back to the field so the user can correct the id.
			recipientEdit.requestFocus();
		}
	}
	
	/**
	 * Clears filteredContacts and refills it from ContactMapper, skipping the contact whose
	 * cashewnutId equals AppConstants.appIdentifier, ignoring case. If an exception occurs, it is
	 * logged and the list keeps whatever was added before it.
	 */
	final void loadContacts() {
		try {
			filteredContacts.clear();
			allContacts = ContactMapper.getInstance().getAllContacts();
			if (allContacts != null) {
				for (int i = 0; i < allContacts.size(); i++) {
					Contact contact = allContacts.get(i);
					if (contact.cashewnutId.equalsIgnoreCase(AppConstants.appIdentifier)) {
						continue;
					}
					filteredContacts.add(contact);
					// A refresh is posted after each added contact. When called from onCreate on
					// the UI thread, runOnUiThread runs it at once.
					runOnUiThread(new AdapterRefresher(NewMessageActivity.this));
				}
			}
		}
		catch(Exception e){
			DebugLog.log(TAG+e.getMessage());
		}
	}
	
	/**
	 * Shows the list passed to the constructor. filterContacts rewrites that same list in place.
	 */
	public final class ContactAdapter extends BaseAdapter {
		Context context;	
		ArrayList<Contact> items;
		
		private SparseBooleanArray selectedPositions;
		
		LayoutInflater inflater;
		
		ContactPhotos imageLoader = new ContactPhotos();
		
		public ContactAdapter(Context context, ArrayList<Contact> allItems) {
			this.context = context;
			this.items = allItems;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			selectedPositions = new SparseBooleanArray();
		}
		/**
		 * Rebuilds items from allContacts, keeping contacts whose first name or cashewnut id
		 * contains the filter, ignoring case. A blank filter restores every contact. For example,
		 * "an" keeps both "Anita" and id "dan42". It returns items, or the given list unchanged
		 * when that list is null.
		 */
		public final ArrayList<Contact> filterContacts(ArrayList<Contact> allContacts,String filterString){
			ArrayList<Contact> filtered = null;
			filtered = allContacts;
			if(allContacts!=null){
				try{
					filterString = filterString.toLowerCase(Locale.getDefault());
					if (filterString.trim().length() > 0) {
						items.clear();
						for(Contact contact : allContacts){
							String displayName = contact.firstName;
							String cashewnutId = contact.cashewnutId;
							// A contact with a null firstName or cashewnutId throws here. The
							// catch below logs it, and items keeps only the matches added so far.
							if(displayName.toLowerCase(Locale.getDefault()).contains(filterString) || cashewnutId.toLowerCase(Locale.getDefault()).contains(filterString)){
								items.add(contact);
							}
						}
					}
					else{
						items.clear();
						items.addAll(allContacts);
					}
					// Tells the ListView to redraw from the rewritten items.
					notifyDataSetChanged();
				}catch(Exception e){
					DebugLog.log(TAG+e.getMessage());
				}
				filtered = items;
			}
			return filtered;
		}
		public final Contact getContact(int position){
			return items.get(position);
		}
		@Override
		public final int getCount() {
			return items.size();
		}
		@Override
		public final Object getItem(int position) {
			return  getContact(position);
			
		}
		@Override
		public final long getItemId(int position) {
			// The position doubles as the row id, so ids are not stable across filtering.
			return position;
		}
		@Override
		public final View getView(final int position,View convertView,ViewGroup parent ) {
			View view=convertView;
			
			
			// A recycled row is reused as it is, and only a null convertView inflates a new one.
			if (convertView == null) {
				
				view = inflater.inflate(R.layout.contact_list_item, parent, false);
				
			}
			
			
			//========== set picture =========================
			
			final ImageView icon = (ImageView)view.findViewById(R.id.icon);
			Bitmap iconBitmap = null;
			
			Contact contact = getContact(position);
			// The photo is loaded on every bind through the inherited appContext and stored on the
			// contact as well as shown.
			iconBitmap =  new ContactPhotos().loadContactBitmap(appContext, contact.phone, contact.firstName);
			contact.avatar = iconBitmap;
			icon.setImageBitmap(contact.avatar);
			
			
			final TextView contactName = (TextView)view.findViewById(R.id.name);
			contactName.setTypeface(CashewnutApplication.getRegularTypeface());
			// Concatenating with "" turns a null name into the text "null" rather than throwing.
			contactName.setText(""+contact.firstName);
			
			final TextView contactNo = (TextView)view.findViewById(R.id.cashewnutid);
			contactNo.setTypeface(CashewnutApplication.getRegularTypeface());
			contactNo.setText(""+contact.cashewnutId);
			
			return view;
		}
	}	
	
	@Override
	public void onClick(View view) {
        // Only the request button is handled; other views fall through.
        switch (view.getId()) {
            case R.id.request:
            	submitRecipient();
                break;
            default:
                break;
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_list);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		try{
			// Sets the inherited lastUserInteractionTime field to the creation time.
			lastUserInteractionTime = System.currentTimeMillis();
			listView = (ListView) findViewById(R.id.list);
			listView.getDrawingCache(false);
			listView.setScrollingCacheEnabled(false);
			listView.setCacheColorHint(0);
			recipientEdit = (EditText)findViewById(R.id.toedittext);
			startNewLayout=(LinearLayout)findViewById(R.id.StartNewlayout);
			requestLayout=(LinearLayout)findViewById(R.id.requestLayout);
			requestButton = (Button)findViewById(R.id.request);
			allContacts = new ArrayList<Contact>();
			// The adapter wraps filteredContacts before loadContacts fills it, so the refreshes
			// that loadContacts posts redraw this same list.
			adapter = new ContactAdapter(NewMessageActivity.this,filteredContacts);
			loadContacts();
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		    requestButton.setOnClickListener(this);
		}catch(Exception e){
			DebugLog.log(TAG+e.getMessage());
		}
		recipientEdit.addTextChangedListener(new  SearchTextWatcher(NewMessageActivity.this));
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getTrackedMenuInflater().inflate(R.menu.new_compse_menu, menu);
        doneMenuItem = menu.findItem(R.id.done);
        return true;
    }
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		try{
			// Position indexes filteredContacts, which is the adapter's own items list, so the row
			// tapped and the contact opened agree.
			Contact contact = filteredContacts.get(position);
			Intent intent = new Intent(NewMessageActivity.this,
					ConversationViewActivity.class);
			Vector<String> participants = new Vector<String>();
			participants.add(contact.cashewnutId);
			String threadId = ThreadIdGenerator.generate(accountId,participants);
			intent.putExtra("from", accountId);
			intent.putExtra("to", contact.cashewnutId);
			intent.putExtra("threadId", threadId);
			intent.putExtra("groupId", "");
			intent.putExtra("type", 0);
			handOnForwarded(intent);
			startActivity(intent);
			finish();
		}catch(Exception e){
			DebugLog.log(TAG+e.getMessage());
		}
	
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean b = false;

		// Back sets RESULT_OK, finishes and consumes the key. Every other key goes to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try{
				setResult(RESULT_OK);
				finish();
			}catch(Exception e){
				DebugLog.log(TAG+e.getMessage());		
			}
			b = true;
		}
		else
		{
			b = super.onKeyDown(keyCode, event);
		}

		return b;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		   super.onOptionsItemSelected(item);
		    switch (item.getItemId()) {
		        case android.R.id.home:
		        	setResult(RESULT_OK);
					finish();
		            break;
		        // Done runs the same validation and lookup as the request button.
		        case R.id.done:
		        	submitRecipient();
		            break;
		        default:
		            
		            break;
		    }
		   // Reports every item as handled, including ones the switch ignores.
		   return true;
	}

}
