/*
 * The last step of password recovery. The user types a new password twice, the entries are checked
 * locally, and a background task sends the email and password to the server's password/change
 * endpoint. The email and FROMLOGIN flag come from the arguments set by EnterKeyFragment. On a
 * zero status, the FROMLOGIN flow stores the new password in the local user account and shows
 * LoginFragment, while otherwise SigninFragment is shown; neither is added to the back stack.
 * Other statuses show a toast and leave the user on this screen.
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
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.model.UserProfile;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class EnterPasswordFragment extends Fragment implements BackPressHandler {
	
	private static String LOG_TAG = "EnterPasswordFragment";

	View rootView = null;
	/**
	 * Together with repeatPassword, holds trimmed copies of the two fields, refreshed on each Done
	 * press.
	 */
	private String password;
	
	private String repeatPassword;
	
	EditText newPasswordEditText;
    EditText repeatPasswordEditText;
    TextInputLayout newPasswordLayout;
    TextInputLayout repeatPasswordLayout;
	
	String email = "";
	/**
	 * Decides which screen opens after a successful change and whether the local account record is
	 * updated.
	 */
	boolean fromLogin = false;
		
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
       
        rootView = inflater.inflate(R.layout.enter_password1, container, false);
        
        // Needed for this fragment's menu callbacks to be called.
        setHasOptionsMenu(true);
        
        Bundle bundle = getArguments();
        if(bundle != null) {
        	email = bundle.getString("EMAIL");
        	if(bundle.containsKey("FROMLOGIN"))
        		fromLogin = bundle.getBoolean("FROMLOGIN");
        }
        
        newPasswordEditText = (EditText) rootView.findViewById(R.id.enter_new_password);
        repeatPasswordEditText = (EditText) rootView.findViewById(R.id.et_password_register);
		
        newPasswordLayout = (TextInputLayout) rootView.findViewById(R.id.newPasswordTextLaout);
        repeatPasswordLayout = (TextInputLayout) rootView.findViewById(R.id.repeatPasswordTextLaout);
                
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

    private void navigateBack() {
    	
    	// Pops only when the back stack has an entry; after EnterKeyFragment's transaction that
    	// reverses to the key screen.
    	if(getFragmentManager().getBackStackEntryCount()>0){
			
			getFragmentManager().popBackStack();
		} 
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
         super.onCreateOptionsMenu(menu, inflater);
         getActivity().getMenuInflater().inflate(R.menu.signup_menu,menu);
         
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

           switch (item.getItemId()) {
          
           case R.id.done:

        	   newPasswordEditText.setError(null);
   			   repeatPasswordEditText.setError(null);
				
				// Values are trimmed before checking, so a password of only spaces counts as empty
				// and surrounding spaces are never sent.
				password = newPasswordEditText.getText().toString().trim();
				repeatPassword = repeatPasswordEditText.getText().toString().trim();
    				
				// The checks stop at the first failure, so only one error is shown and focusView
				// points at the field that failed.
				boolean cancel = false;
    	        View focusView = null;
				
				if (TextUtils.isEmpty(password.trim())) {
		        	newPasswordLayout.setError(getString(R.string.error_field_required));
		            focusView = newPasswordEditText;
		            cancel = true;
		        }
		        
		        if(!cancel) {
	    			// Length is counted after trimming; for example " abc " becomes "abc", length
	    			// 3, and is rejected, while "abcd" passes.
	    			if(password.length() < 4) {
	    				newPasswordLayout.setError(getString(R.string.edit_password_lessthan_4chars));
			            focusView = newPasswordEditText;
			            cancel = true;
	    			}
	    		}
				
				if(!cancel) {
	    		
		    		if (TextUtils.isEmpty(repeatPassword.trim())) {
		    			repeatPasswordLayout.setError(getString(R.string.error_field_required));
		                focusView = repeatPasswordEditText;
		                cancel = true;
		            }
		    		
		    		if(!cancel) {
		    		
		    			// An exact, case-sensitive comparison of the trimmed values; "abcd"
		    			// against "abcD" fails here and puts the error on the repeat field.
		    			if(!password.equals(repeatPassword)) {
		    				repeatPasswordLayout.setError(getString(R.string.error_passwords_are_not_equal));
				            focusView = repeatPasswordEditText;
				            cancel = true;
		    			}
		    		}
		    	}
								
				// focusView is set whenever cancel is true, since each failing check sets both.
				if(cancel)
		            focusView.requestFocus();
		        else {	
		    			        	
		        	getActivity().getApplicationContext();
		        	if(CashewnutApplication.isNetworkConnected()) {
				    	// From API 11 the task runs on the thread-pool executor instead of the
				    	// default serial one.
				    	if(Build.VERSION.SDK_INT >= 11) {
							new ChangePasswordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {email, password});
						} else {
							new ChangePasswordTask().execute(new String[] {email, password});
						}
				    }
				    else {
						CashewnutApplication.showShortToast(getActivity(), getString(R.string.no_interner_connection));
					}				    				    
	            }
		        
			   break;
		    
	           case android.R.id.home:
	                  navigateBack();
	                  break;
           }

           return super.onOptionsItemSelected(item);
    }

	@Override
	public void onBackPressed() {
		navigateBack();
		
	}
    
	/**
	 * The parameter array is [email, password]; the task's own fields keep these so onPostExecute
	 * can use them after the request.
	 */
	private final class ChangePasswordTask extends AsyncTask {
		protected ProgressDialog progressDialog;
		String password = "";
		String email = "";

		/**
		 * Sends the password as a "password" name-value parameter with the email in the URL path,
		 * and returns the reply body, or null on any exception.
		 */
		protected String sendPassword(String... params) {
			String result = null;
			email = params[0];
			password = params[1];
			
			try {
				HttpRequestSender sender = new HttpRequestSender();
				
				result = sender.getWithParams(AppConstants.userBaseUrl+"/user/"+email+"/password/change",
				new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair("password", password))));
				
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
		protected Object doInBackground(Object... arg0) {
			return sendPassword((String[])arg0);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), "",
			getString(R.string.login_please_wait), true, false);
		}

		@Override
		protected void onPostExecute(Object result) {
			String response = (String) result;
			
			// Skips all handling for a null or blank reply or a detached fragment.
			if(response != null && !response.trim().equals("") && getFragmentManager() != null) {
				
				try {
					
					JSONObject jsonObject = new JSONObject(response);
					
					DebugLog.log(LOG_TAG+"The Server response is: "+jsonObject);
					
					// A status of 0 is success. The codes 1, 10002 and 10003 each log and toast
					// their own message, and any other value uses the connection-error message.
					int status = (Integer) jsonObject.get("status");
					
					if(status == 0){
						
						DebugLog.log(LOG_TAG+"ChagePassword Call Success");
						
						// Only the FROMLOGIN flow writes the new password to the local user
						// account, using the email as both email and record, before going to
						// LoginFragment.
						if(fromLogin) {
							UserAccount.getInstance();
							UserProfile userProfile = new UserProfile();
							userProfile.email = email;
							userProfile.record = email;
							userProfile.password = password;
                            UserAccount.updatePassword(userProfile);
							LoginFragment loginFragment = new LoginFragment();
							FragmentTransaction transaction = getFragmentManager().beginTransaction();
							transaction.replace(android.R.id.content, loginFragment);						
							// Not added to the back stack, so Back from the next screen does not
							// reopen this form.
							transaction.commitAllowingStateLoss();
						} else {
							SigninFragment signinFragment = new SigninFragment();
						    FragmentTransaction transaction = getFragmentManager().beginTransaction();
						    transaction.replace(android.R.id.content, signinFragment);
						    transaction.commitAllowingStateLoss();
						}
					}
					else if(status == 1) {
						DebugLog.logWithTag(LOG_TAG+getActivity(), getString(R.string.error_processing_request));
						CashewnutApplication.showShortToast(getActivity(), getString(R.string.error_processing_request));
					} else if(status == 10002) {
						DebugLog.logWithTag(LOG_TAG+getActivity(), getString(R.string.error_retry));
						CashewnutApplication.showShortToast(getActivity(), getString(R.string.error_retry));
					} else if(status == 10003) {
						DebugLog.logWithTag(LOG_TAG+getActivity(), getString(R.string.user_account_disabled));
						CashewnutApplication.showShortToast(getActivity(), getString(R.string.user_account_disabled));
					} else {
						DebugLog.logWithTag(LOG_TAG+getActivity(), getString(R.string.error_connecting_server));
						CashewnutApplication.showShortToast(getActivity(), getString(R.string.error_connecting_server));
					}
				}
				catch(JSONException e) {
					DebugLog.log(LOG_TAG+e.getMessage());
				}				
			}
			
			// The dialog is dismissed only while the fragment is still attached to a fragment
			// manager.
			if(getFragmentManager() != null) {
				progressDialog.dismiss();
			}
		}
		
	}
}
