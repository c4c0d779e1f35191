/*
 * One step of a password-recovery flow. It takes an email and an optional prefilled key from its
 * arguments and lets the user enter or edit the key. On the Done action a background task sends
 * both to the server's account/recovery endpoint. A zero status in the JSON reply replaces this
 * screen with EnterPasswordFragment, passing the email and the FROMLOGIN flag on and keeping this
 * screen on the back stack; any other status only shows a toast. Back and Up both pop the fragment
 * back stack.
 */
package net.torrevex.partner.assam.account;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.LauncherActivity;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.network.HttpRequestSender;
import net.torrevex.partner.assam.util.DebugLog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class EnterKeyFragment extends Fragment implements BackPressHandler{
	
	private static String LOG_TAG = "EnterKeyFragment";

	View rootView = null;
	/**
	 * Holds the prefilled KEY argument at first, then the trimmed text read on each Done press.
	 */
	private String key;
	EditText keyEditText; 
	TextInputLayout keyInputLayout;
	/**
	 * Defaults to empty but is overwritten by the EMAIL argument; Bundle.getString gives null when
	 * that key is absent.
	 */
	String email = "";
	/**
	 * Passed through unchanged to EnterPasswordFragment, which uses it to choose the screen shown
	 * after a successful change.
	 */
	boolean fromLogin = false;
		
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
       
        rootView = inflater.inflate(R.layout.enter_key_value, container, false);
        
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        
        Bundle bundle = getArguments();
        if(bundle != null) {
        	email = bundle.getString("EMAIL");
        	key = bundle.getString("KEY");
        	if(bundle.containsKey("FROMLOGIN"))
        		fromLogin = bundle.getBoolean("FROMLOGIN");
        }
        
        keyEditText = (EditText) rootView.findViewById(R.id.key_value);
        keyInputLayout = (TextInputLayout) rootView.findViewById(R.id.keytextinput);
        
        // Only a non-empty key is copied into the field, so an absent or empty KEY leaves the
        // field as the layout defines it.
        if(key != null && !key.equals("")) {
        	keyEditText.setText(key);
        }
                 	
        Toolbar toolbar =  (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).setTitle(getString(R.string.forgot_password_title));
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Registers this fragment so the activity forwards Back presses to onBackPressed; other
        // host activities are not told about it.
        if(getActivity() instanceof LauncherActivity) {
        	((LauncherActivity)getActivity()).setBackPressHandler(this);
        }
        
        return rootView;
    }

    private void navigateBack() {
    	// The null check covers a fragment no longer attached, and the pop happens only when the
    	// stack has an entry, so on a root screen nothing happens.
    	if(getFragmentManager()!=null){
			if(getFragmentManager().getBackStackEntryCount()>0){
				getFragmentManager().popBackStack();
			}
		}
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
         super.onCreateOptionsMenu(menu, inflater);
         getActivity().getMenuInflater().inflate(R.menu.username_menu,menu);
         
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

           switch (item.getItemId()) {
          
           case R.id.done:

        	   keyEditText.setError(null);
				
				// The key is not validated on this screen; it is sent as typed, minus surrounding
				// spaces, and an empty key still goes to the server.
				key = keyEditText.getText().toString().trim();
				
				getActivity().getApplicationContext();
				if(CashewnutApplication.isNetworkConnected()) {
					
					// From API 11 the task is put on the thread-pool executor so it runs in
					// parallel rather than queued on the default serial executor.
					if(Build.VERSION.SDK_INT >= 11) {
						new VerifyKeyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {email, key});
					}
					else {
						new VerifyKeyTask().execute(new String[] {email, key});
					}
				}
				else {
					CashewnutApplication.showShortToast(getActivity(), getString(R.string.no_interner_connection));
				}				
				
				break;
                                     
           case android.R.id.home:
                  navigateBack();
                  break;                  

           }

           // Both handled cases still fall through to the superclass, whose return value is passed
           // back.
           return super.onOptionsItemSelected(item);
    }

	@Override
	public void onBackPressed() {
		navigateBack();
		
	}
    
	/**
	 * The parameter array is [email, key]. The task shows a modal progress dialog, makes the
	 * request off the main thread and interprets the reply back on the main thread.
	 */
	private final class VerifyKeyTask extends AsyncTask {
		protected ProgressDialog progressDialog;
		String key = "";
		String email = "";

		/**
		 * Sends the key as a "key" name-value parameter with the email inside the URL path, and
		 * returns the reply body, or null when the request throws; a host lookup failure also
		 * shows the no-connection toast.
		 */
		protected String sendKey(String... params) {
			String result = null;
			email = params[0];
			key = params[1];
			
			try {
				HttpRequestSender sender = new HttpRequestSender();
				
				result = sender.getWithParams(AppConstants.userBaseUrl+"/user/"+email+"/account/recovery", 
				new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair("key", key))) );
				
				return result;
			}
			catch(Exception e) {
				
				if(e instanceof UnknownHostException)
					CashewnutApplication.showShortToast(getActivity(), getString(R.string.no_interner_connection));
				
				DebugLog.log(LOG_TAG+e.getMessage());
			}
			
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user cannot dismiss it while the request
			// runs.
			progressDialog = ProgressDialog.show(getActivity(), "",
			getString(R.string.login_please_wait), true, false);
		}
		
		@Override
		protected Object doInBackground(Object... arg0) {
			return sendKey((String[])arg0);
		}

		@Override
		protected void onPostExecute(Object result) {
			String response = (String) result;
			
			// A null or blank reply, as returned after a failed request, or a detached fragment
			// skips all handling; only the dialog dismissal below may still run.
			if(response != null && !response.trim().equals("") && getFragmentManager() != null) {
				
				try {
					
					JSONObject jsonObject = new JSONObject(response);
					// A status of 0 is success. A few other codes each map to their own message,
					// and any other value shows the generic invalid-entry toast.
					int status = (Integer) jsonObject.get("status");
					if(status == 0){
						EnterPasswordFragment enterPasswordFragment = new EnterPasswordFragment();
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						Bundle bundle = new Bundle();
						bundle.putString("EMAIL", email);
						bundle.putBoolean("FROMLOGIN", fromLogin);
						enterPasswordFragment.setArguments(bundle);						
						// Replaces the activity's content root; adding the transaction to the back
						// stack means Back from the password screen returns here.
						transaction.replace(android.R.id.content, enterPasswordFragment);
						transaction.addToBackStack(null);
						transaction.commitAllowingStateLoss();
					}
					else if(status == 1) {
						CashewnutApplication.showShortToast(getActivity(), getString(R.string.error_processing_request));
					} else if(status == 10002) {
						CashewnutApplication.showShortToast(getActivity(), getString(R.string.email_id_invalid));
					} else if(status == 10003) {
						CashewnutApplication.showShortToast(getActivity(), getString(R.string.user_account_disabled));
					} else if(status == 10402) {
						CashewnutApplication.showShortToast(getActivity(), getString(R.string.invalid_key_entered));
					} else if(status == 10403) {
						CashewnutApplication.showShortToast(getActivity(), getString(R.string.key_expired));
					}
					else {					
						CashewnutApplication.showShortToast(getActivity(), getString(R.string.invalid_entry));
					}
				}
				catch(JSONException e) {
					DebugLog.log(""+LOG_TAG+""+e.getMessage());
				}				
			}
			
			// The dialog is dismissed only while the fragment still has a fragment manager.
			if(getFragmentManager() != null) {
				progressDialog.dismiss();
			}
		}
		
	}
}
