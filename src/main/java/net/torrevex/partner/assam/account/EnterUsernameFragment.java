/*
 * The first step of password recovery. The user enters an email address, which is checked locally
 * and then sent to the server's account/recovery endpoint by a background task. A zero status
 * shows a toast naming the address and opens EnterKeyFragment with that email as its argument,
 * keeping this screen on the back stack; other statuses only show a failure toast. Back and Up
 * both pop the fragment back stack when it has entries.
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
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.net.UnknownHostException;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.LauncherActivity;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.network.HttpRequestSender;
import net.torrevex.partner.assam.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class EnterUsernameFragment extends Fragment implements BackPressHandler {
	
	private static String LOG_TAG = "EnterUsernameFragment";

	View rootView = null;
	EditText usernameEditText;
	/**
	 * Trimmed text from the field, read on each Done press and reused in the success toast and the
	 * next screen's EMAIL argument.
	 */
	private String username;
	private boolean submitting = false;
	TextInputLayout usernameLayout;
		
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
       
        rootView = inflater.inflate(R.layout.enter_username, container, false);
        
        // Needed for this fragment's menu callbacks to be called.
        setHasOptionsMenu(true);
        
        usernameEditText = (EditText) rootView.findViewById(R.id.passwordUsername);
        usernameLayout = (TextInputLayout) rootView.findViewById(R.id.usernametextinput);
        
        Toolbar toolbar =  (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).setTitle(getString(R.string.forgot_password_title));
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Registers this fragment so the activity forwards Back presses to onBackPressed.
        if(getActivity() instanceof LauncherActivity) {
        	((LauncherActivity)getActivity()).setBackPressHandler(this);
        }
        
        return rootView;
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

        	   if(!submitting) {

					usernameEditText.setError(null);

					username = usernameEditText.getText().toString().trim();

					boolean cancel = false;
					View focusView = null;

					if (TextUtils.isEmpty(username.trim())) {
						usernameLayout.setError(getString(R.string.error_field_required));
						focusView = usernameEditText;
						cancel = true;
					}

					if(!cancel) {
						if(!Patterns.EMAIL_ADDRESS.matcher(username.trim()).matches()) {
							usernameLayout.setError(getString(R.string.signup_valid_email));
							focusView = usernameEditText;
							cancel = true;
						}
					}

					if(cancel)
						focusView.requestFocus();
					else {

						getActivity().getApplicationContext();
						if(CashewnutApplication.isNetworkConnected()) {

							// From API 11 the task runs on the thread-pool executor instead of the
							// default serial one.
							if(Build.VERSION.SDK_INT >= 11) {
								new SendRecoveryEmailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {username});
							}
							else {
								new SendRecoveryEmailTask().execute(new String[] {username});
							}
						} else {
							CashewnutApplication.showShortToast(getActivity(), getString(R.string.no_interner_connection));
						}
					}
				}

			   break;

		    case android.R.id.home:
		    	if(getFragmentManager().getBackStackEntryCount()>0){						
		    		getFragmentManager().popBackStack();
		    	}

		    	break; 
           }

           return super.onOptionsItemSelected(item);
    }

	@Override
	public void onBackPressed() {
		if(getFragmentManager().getBackStackEntryCount()>0){
			
			getFragmentManager().popBackStack();
		}
	}
    
	/**
	 * Takes a one-element parameter array holding the email; the field copy is what the failure
	 * toast shows.
	 */
	private final class SendRecoveryEmailTask extends AsyncTask {
		protected ProgressDialog progressDialog;
		String email = "";

		/**
		 * Issues a plain GET with the email in the URL path and no extra parameters, returning the
		 * reply body, or null if the request throws.
		 */
		protected String sendRecoveryEmail(String... params) {
			String result = null;
			email = params[0];
			
			try {
				HttpRequestSender sender = new HttpRequestSender();
				
				result = sender.get(AppConstants.userBaseUrl+"/user/"+email+"/account/recovery");
				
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
			progressDialog = ProgressDialog.show(getActivity(), "",
			getString(R.string.login_please_wait), true, false);
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			return sendRecoveryEmail((String[])arg0);
		}

		@Override
		protected void onPostExecute(Object result) {
			String response = (String) result;
			
			// A null or blank reply, as returned after a failed request, skips straight to
			// dismissing the dialog.
			if(response != null && !response.trim().equals("")) {
				
				try {
					
					JSONObject jsonObject = new JSONObject(response);
					int status = (Integer) jsonObject.get("status");
					if(status == 0){
						DebugLog.log(LOG_TAG+"ForgotPassword Call Success");

						CashewnutApplication.showShortToast(getActivity(), getString(R.string.login_link_sent_to)+" "+username);
						
						EnterKeyFragment enterUsernameFragment = new EnterKeyFragment();
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						Bundle bundle = new Bundle();
						// Only EMAIL is passed, so EnterKeyFragment does not prefill a key and its
						// FROMLOGIN flag stays false.
						bundle.putString("EMAIL", username);
						enterUsernameFragment.setArguments(bundle);						
						transaction.replace(android.R.id.content, enterUsernameFragment);
						// Kept on the back stack so Back from the key screen returns here.
						transaction.addToBackStack(null);						
						transaction.commitAllowingStateLoss();
					}
					else {
						CashewnutApplication.showShortToast(getActivity(), getString(R.string.login_failed_to_send1)+email);
					}
				}
				catch(JSONException e) {
					DebugLog.log(LOG_TAG+e.getMessage());
				}				
			}
			
			// Reached in every case, including replies that fail to parse as JSON, so the dialog
			// never stays up.
			progressDialog.dismiss();
		}
		
	}
}
