/*
 * Screen for finding other users by one phone number or email address and sending them contact
 * requests. A click goes through SearchClickListener to SearchTask, which sends the query with the
 * stored user token and secret through AccountHandler.searchContact off the UI thread. Its reply
 * is handed to ParseResponseRunnable, which groups the matches by name into matchesByKey and
 * matchedKeys. ResultAdapter draws one row per name with an invite button whose state comes from
 * ContactMessageDb, and InviteAllClickListener sends requests to every record under that name.
 */
package net.torrevex.partner.assam.contacts.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.contacts.database.ContactMessageDb;
import net.torrevex.partner.assam.contacts.model.ContactRecord;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.database.AccountMapper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingleContactSearch extends CashewnutActivity{
		Intent launchIntent = null;
		
		String lastQuery = null;
		/**
		 * Static, so it is read by InviteAllClickListener; set in onCreate.
		 */
		static String currentUserId = "";

		String queryText = "";
		String queryHint = "";
		//string version of list of contacts 
		ArrayList<String> matchedKeys = new ArrayList<String>();
		ArrayList<String> pendingKeys = new ArrayList<String>();
		ArrayList<String> selectedKeys = new ArrayList<String>();
		/**
		 * Maps each server name to all records matched under it; matchedKeys lists the same names
		 * in first-seen order and backs resultAdapter.
		 */
		HashMap<String,ArrayList<ContactRecord>> matchesByKey = new HashMap<String,ArrayList<ContactRecord>>();
		HashMap<String,Integer> statusByKey = new HashMap<String,Integer>();
		EditText searchInput = null;
		ListView resultList = null;
		ResultAdapter resultAdapter = null;
		Button searchButton = null;
		/**
		 * Set in onCreate; onPostExecute uses it for the completion toast.
		 */
		public static Context activityContext = null;
				
		TextView titleView = null;

		@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{
		setContentView(R.layout.search_contact);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        lastUserInteractionTime = System.currentTimeMillis();
		launchIntent = getIntent();
		activityContext = this;
		
		// The adapter holds matchedKeys itself, so that list must only be changed in place.
		resultAdapter = new ResultAdapter(this, matchedKeys);
		resultList = (ListView)findViewById(R.id.listview);
		resultList.setAdapter(resultAdapter);
		resultList.getDrawingCache(false);
		resultList.setScrollingCacheEnabled(false);
		resultList.setCacheColorHint(0);

		//call back for search button click
		searchButton = (Button)findViewById(R.id.searchContact);
		searchInput = (EditText)findViewById(R.id.emailorphone);
		
		titleView = (TextView) findViewById(R.id.title);

		titleView = (TextView) findViewById(R.id.title);
		
		searchButton.setOnClickListener(new SearchClickListener(this));

		
		
		// Looked up on every start, so a user signed in after another one sends under their own id.
		currentUserId = AccountMapper.getInstance().getAccount().cashewnutId;
		
		// Token and secret used by SearchTask; if loading fails they keep their empty initial
		// values.
		UserAccount mAccount = UserAccount.getInstance();
		UserProfile userProfile = mAccount.loadUser();
		userToken = userProfile.record;
		userSecret = userProfile.password;
		
		}catch(Exception e)
		{
			e.printStackTrace();
		}


	}

		 /**
		  * The second setResult replaces the first, so the caller receives result code 107.
		  */
		 @Override
		 public boolean onKeyDown(int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK) 
		        {
		        	try{
		            setResult(Activity.RESULT_OK);
		            setResult(107);
		            finish();
		        }  catch(Exception e){
		            e.printStackTrace();
		          }
		            return true;
		        }

		        return super.onKeyDown(keyCode, event);
		    }


		    /**
		     * Home ends the screen like Back, with result 107; every item returns true.
		     */
		    @Override
		    public boolean onOptionsItemSelected(MenuItem item) {
		                super.onOptionsItemSelected(item);
		                switch (item.getItemId()) { 
		                            case android.R.id.home:

		                {
		                    setResult(Activity.RESULT_OK);
		                    setResult(107);
		                    finish();

		                }
		                    } 
		                return true;
		    }
	/**
	 * The whole string must match the platform's email pattern.
	 */
	static boolean isEmail(CharSequence target) {
		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * The whole string must match the platform's phone pattern.
	 */
	static boolean isPhone(CharSequence target){
		return Patterns.PHONE.matcher(target).matches();
	}
	
	
	
	private String userToken = "";
	private String userSecret = "";
	
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
		final class SearchTask extends AsyncTask           {
		protected ProgressDialog progressDialog = null;
		//outer activity, reached from the runnables posted by this task
		final SingleContactSearch searchActivity = SingleContactSearch.this;

		/**
		 * Builds a body with a "phone" and an "email" array, only one holding the query, and
		 * returns the server's reply or an empty string. Phone is tested first, so text that
		 * matches both patterns goes only into "phone". Example: "1234567" gives
		 * {"phone":["1234567"],"email":[]}. Text matching neither returns "" with no server call,
		 * which onPostExecute shows as an input error.
		 */
		protected final String searchContacts(String... aliases){
			String searchText = "";
		
			try{

				String queryText = aliases[0].trim().toLowerCase();
				JSONObject contact = new JSONObject();
				JSONArray phone = new JSONArray();
				JSONArray email = new JSONArray();

				if(!queryText.equals("") && SingleContactSearch.isPhone(queryText)){
					phone.put(queryText);
				}
				else if(!queryText.equals("") && SingleContactSearch.isEmail(queryText)){
					email.put(queryText);
				}
				else{
					return searchText;
				}

				contact.put("phone", phone);
				contact.put("email", email);

				String jsonString = contact.toString();

				searchText = AccountHandler.getInstance().searchContact(userToken, userSecret, new JSONObject(jsonString));

				runOnUiThread(new NoOpRunnable(this));
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			return searchText;
		}

		@Override
		protected final Object doInBackground(Object[] alias) {
			// SearchClickListener passes a String[], so the array's runtime type makes this cast
			// hold.
			return searchContacts((String[]) alias);
		}

		@Override
		protected final void onPostExecute(Object response) {
			String jsonString = (String)response;
			System.out.println("The response from json string is :"+jsonString);
			try{
				// A null or empty result means no usable reply: the input gets the error and
				// focus.
				if(jsonString !=null && !jsonString.equals("")){
					Handler hanler = new Handler();
					// Parsing is posted rather than run inline, so the toast below appears before
					// the results are filed.
					hanler.post(new ParseResponseRunnable(this, jsonString));
					CashewnutApplication.showLongToast(activityContext, getString(R.string.search_completed));
				}else{
					searchInput.setError(getString(R.string.search_contact_error));
					searchInput.requestFocus();
				}
				// Dismissed after either branch.
				progressDialog.dismiss();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}

		@Override
		protected final void onPreExecute() {
			// Shows an indeterminate dialog that the user cannot cancel while the search runs.
			Resources objResources = getResources();
			progressDialog = ProgressDialog.show(
					SingleContactSearch.this, "", objResources.getString(R.string.searchin_on_server),
					true, false);
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////////	
	public final class ResultAdapter extends ArrayAdapter<String> {
		/**
		 * The same list as matchedKeys: one entry per matched name.
		 */
		List<String> items;
		Context context;
		private int itemLayout = R.layout.search_item;
		//outer activity, reached from the click listener
		final SingleContactSearch searchActivity = SingleContactSearch.this;

		public ResultAdapter(Context context, List<String> values ) {
			super(context, R.layout.search_item, values);
			this.context = context;
			this.items = values;
		}

		@Override
		public final View getView(final int position, View convertView, ViewGroup parent) {	
			Activity main = (Activity)context;
			final LayoutInflater inflater = main.getLayoutInflater();
			//inflate itemLayout
			View resultItemView = null;
			resultItemView = inflater.inflate(itemLayout, parent, false);
			final Button inviteButton = (Button) resultItemView.findViewById(R.id.inviteButton);
			inviteButton.setTag(position);

			// The first record whose stored status for its id is 0 or 1 decides the state; other
			// statuses are passed over. Example: records with statuses 5 and 1 give 1, so the
			// button shows accepted.
			final ArrayList<ContactRecord> contacts = matchesByKey.get(items.get(position).toString());
			int contactsReqState = -1;

			for(int i=0; i< contacts.size(); i++){
				ContactRecord contact = contacts.get(i);
				
				if(ContactMessageDb.getInstance().getStatusByRecipient(contact.cashewId) == 0){
					contactsReqState = 0;
					break;
				}
				else if(ContactMessageDb.getInstance().getStatusByRecipient(contact.cashewId) == 1){
					contactsReqState = 1;
					break;
				}
			}

			// -1 means no record had status 0 or 1, so a live add button is shown.
			if(contactsReqState == -1){
				try{
				inviteButton.setText(context.getString(R.string.add_friend));
				inviteButton.setVisibility(View.VISIBLE);
				inviteButton.setEnabled(true);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}else if(contactsReqState == 0){
				try{
				// Status 0: the request was sent, so the button is disabled and grayed.
				inviteButton.setEnabled(false);
				inviteButton.setText(context.getString(R.string.req_sent));
				inviteButton.setTextColor(Color.GRAY);
				inviteButton.setVisibility(View.VISIBLE);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}else if(contactsReqState == 1){
				try{
				// Status 1: shown as accepted, also disabled and grayed.
				inviteButton.setEnabled(false);
				inviteButton.setText(context.getString(R.string.req_accepted));
				inviteButton.setTextColor(Color.GRAY);
				inviteButton.setVisibility(View.VISIBLE);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}

			// Each bind makes a fresh listener holding this row's position and button.
			inviteButton.setOnClickListener( new InviteAllClickListener(this, position, inviteButton));

			// The avatar is the name's first character, so each key must be non-empty.
			String avatarLetter = items.get(position).toString().substring(0, 1);
			int color = com.amulyakhare.textdrawable.util.ColorGenerator.getColor(avatarLetter); 
			TextDrawable avatarGenerator = TextDrawable.builder()
					.buildRound(avatarLetter, color);

			ImageView imageView = (ImageView) resultItemView.findViewById(R.id.contact_image);

			TextView nameTextView = (TextView) resultItemView.findViewById(R.id.name);
			nameTextView.setText(items.get(position).toString());
			imageView.setImageDrawable(avatarGenerator);

			resultItemView.setTag(position);
			
			return resultItemView;
			
		}

	}
}
