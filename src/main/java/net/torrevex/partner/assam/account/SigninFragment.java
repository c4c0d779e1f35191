/*
 * Sign-in screen that checks email and password as they are typed and on submit, then runs
 * SignInTask to authenticate, register the device and fetch the account list off the UI thread.
 * When that list is non-empty, its first ID goes to the nested AccountCheckTask. A failed check
 * opens a dialog whose listeners retry with a new ID, and a passed check opens the main tabs.
 * Watchers and listeners in the package read and write this class's package-private fields
 * directly, so those fields hold the state shared by the whole flow.
 */
package net.torrevex.partner.assam.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.LauncherActivity;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.MainTabsActivity;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SigninFragment extends Fragment implements View.OnClickListener, BackPressHandler {

	/**
	 * Prefix for every debug log line from this fragment and its tasks.
	 */
	private static String logTag = "SigninFragment";
	TextInputLayout emailLayout;
	TextInputLayout passwordLayout;
	LinearLayout rootLayout;
	EditText emailInput;
	EditText passwordInput;
	private Button signInButton;
	private TextView forgotPasswordView;
	private TextView getIdView;
	private ImageView helpIcon;
	/**
	 * Trimmed copies of the inputs, kept current by the watchers and written back into the fields
	 * when the view is rebuilt.
	 */
	String email = "";
	String password = "";
	/**
	 * While true, the text watchers and attemptSignIn do nothing.
	 */
	boolean ignoreTextChanges = false;
	private ProgressDialog progressDialog;
	private TextView idView;
	/**
	 * Collects usernames from the latest successful sign-in. It is cleared before each new list is
	 * added.
	 */
	List<String> accountIds = new ArrayList<>();
	/**
	 * Last ID typed in the new-ID dialog, set by CashewnutIdConfirmListener.
	 */
	String newCashewnutId = "";
	TextWatcher emailWatcher = new EmailTextWatcher(this);
	TextWatcher passwordWatcher = new PasswordTextWatcher(this);
	/**
	 * Set by SignInTask from the loaded user's record.
	 */
	String profileId = "";
	/**
	 * Raw account-list reply, written in doInBackground and parsed in onPostExecute.
	 */
	String accountsJson = "";
	/**
	 * True for two seconds after a first back press; a second press in that window finishes the
	 * activity.
	 */
	boolean backPressed = false;

	/**
	 * Returns the username of each non-null entry in "device_accounts". A JSONException is logged
	 * and the names gathered so far are returned, so
	 * {"status":0,"device_accounts":[{"username":"a1"},null]} gives [a1], and a missing array
	 * gives an empty list.
	 */
	public static ArrayList<String> parseDeviceAccounts(String accountsJson) {
		ArrayList<String> accounts = new ArrayList<String>();

		try {
			JSONObject jobj = new JSONObject(accountsJson);
			int status = (int) jobj.get("status");
			JSONArray jsonArr = (JSONArray) jobj.get("device_accounts");
			if (jsonArr.length() > 0) {
				for (int i = 0; i < jsonArr.length(); i++) {
					if (!jsonArr.isNull(i)) {
						accounts.add(jsonArr.getJSONObject(i).getString(
								"username"));
					}
				}
			}
		} catch (JSONException e) {
			DebugLog.log(logTag + e.getMessage());
		}
		return accounts;

	}

	/**
	 * matches() requires the whole string, not just a part of it, to fit the platform email
	 * pattern.
	 */
	static boolean isValidEmail(CharSequence target) {
		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * Same as parseDeviceAccounts, but reads the "other_accounts" array.
	 */
	public static ArrayList<String> parseOtherAccounts(String accountsJson) {
		ArrayList<String> accounts = new ArrayList<String>();

		try {
			JSONObject jobj = new JSONObject(accountsJson);
			int status = (int) jobj.get("status");
			JSONArray jsonArr = (JSONArray) jobj.get("other_accounts");
			if (jsonArr.length() > 0) {
				for (int i = 0; i < jsonArr.length(); i++) {
					if (!jsonArr.isNull(i)) {
						accounts.add(jsonArr.getJSONObject(i).getString(
								"username"));
					}
				}
			}
		} catch (JSONException e) {
			DebugLog.log(logTag + e.getMessage());
		}
		return accounts;
	}

	@Override
	public void onBackPressed() {
		if (backPressed) {
			getActivity().finish();
		} else {
			backPressed = true;
			Snackbar.make(rootLayout, R.string.tap_back_to_exit,
					0).show();
			Handler handler = new Handler();
			// Clears backPressed after 2000 ms on this handler's thread, restarting the two-press
			// cycle.
			final Runnable r = new BackPressResetTask(this);
			handler.postDelayed(r, 2000);
		}
	}

	/**
	 * Validates the raw, untrimmed field text and starts SignInTask only when both fields pass and
	 * a network is connected.
	 */
	public final void attemptSignIn() {
		if (!ignoreTextChanges) {
			emailInput.setError(null);
			passwordInput.setError(null);

			// Store values at the time of the login attempt.
			String email = emailInput.getText().toString();
			String password = passwordInput.getText().toString();

			boolean cancel = false;

			// Check for a valid email address.
			if (TextUtils.isEmpty(email)) {
				emailLayout.setError(getString(R.string.error_field_required));
				emailInput.requestFocus();
				cancel = true;
			} else if (!isValidEmail(email)) {
				emailLayout
						.setError(getString(R.string.signin_enter_valid_email));
				emailInput.requestFocus();
				cancel = true;
			}

			// Check for a valid password.
			if (TextUtils.isEmpty(password)) {
				passwordLayout
						.setError(getString(R.string.error_field_required));
				// Focus goes to the first failing field, so the password takes focus only when the
				// email passed.
				if (!cancel)
					passwordInput.requestFocus();
				cancel = true;
			} else if (!cancel && password.length() < 4) {
				passwordLayout
						.setError(getString(R.string.edit_password_lessthan_4chars));
				passwordInput.requestFocus();
				cancel = true;
			}

			if (!cancel) {
				if (CashewnutApplication.isNetworkConnected()) {
					SignInTask signInTask = new SignInTask();
					signInTask.execute(email, password);
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden only when a sign-in actually starts.
					imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				} else {
					CashewnutApplication.showShortToast(getActivity(),
							getString(R.string.no_interner_connection));
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			attemptSignIn();
			break;
		case R.id.forgot_password:
			EnterUsernameFragment enterUsernameFragment = new EnterUsernameFragment();
			FragmentManager manager = getFragmentManager();
			FragmentTransaction fragmentTransaction = manager
					.beginTransaction();
			// Replaces the whole content view and adds a back-stack entry, so back returns to this
			// screen; commitAllowingStateLoss lets the commit run even after state has been saved.
			fragmentTransaction.replace(android.R.id.content, enterUsernameFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commitAllowingStateLoss();
			break;
		case R.id.get_torrevex_id:
			SignUpFragment newIdFragment = new SignUpFragment();
			FragmentManager newManager = getFragmentManager();
			FragmentTransaction newFragmentTransaction = newManager
					.beginTransaction();
			newFragmentTransaction.replace(android.R.id.content, newIdFragment);
			newFragmentTransaction.addToBackStack(null);
			newFragmentTransaction.commitAllowingStateLoss();
			break;
		case R.id.torrevex_id_help:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.torrevex_id_help).setPositiveButton(
					"OK", new HelpDialogListener(this));
			AlertDialog dialog = builder.create();
			// Outside touches don't close the help dialog; only its OK button does.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_signin, container, false);
		setHasOptionsMenu(true);

		// The fragment's own dialog; each task shows and dismisses a separate one, because their
		// progressDialog fields hide this one.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Please wait...");
		progressDialog.setCancelable(false);

		rootLayout = (LinearLayout) view.findViewById(R.id.linear);
		getIdView = (TextView) view.findViewById(R.id.get_torrevex_id);
		signInButton = (Button) view.findViewById(R.id.btn_login);
		helpIcon = (ImageView) view.findViewById(R.id.torrevex_id_help);
		forgotPasswordView = (TextView) view
				.findViewById(R.id.forgot_password);
		emailLayout = (TextInputLayout) view
				.findViewById(R.id.et_testinputusername);
		passwordLayout = (TextInputLayout) view
				.findViewById(R.id.et_testinputpassword);
		emailInput = (EditText) view.findViewById(R.id.et_username);
		// Saved text is restored before the watchers are added below, so the restore triggers no
		// validation.
		emailInput.setText(email);
		passwordInput = (EditText) view.findViewById(R.id.et_password);
		passwordInput.setText(password);
		idView = (TextView) view.findViewById(R.id.torrevex_id);

		Typeface typeFace = Typeface.createFromAsset(CashewnutApplication.appContext.getAssets(), "Roboto-Thin.ttf");
		idView.setTypeface(typeFace);
		passwordInput
				.setOnEditorActionListener(new SignInEditorListener(this));

		((LauncherActivity) getActivity()).setBackPressHandler(this);
		signInButton.setOnClickListener(this);
		forgotPasswordView.setOnClickListener(this);
		getIdView.setOnClickListener(this);
		helpIcon.setOnClickListener(this);
		emailInput.addTextChangedListener(emailWatcher);
		passwordInput.addTextChangedListener(passwordWatcher);
		emailInput.setOnFocusChangeListener(new EmailFocusListener(this));
		return view;
	}

	/**
	 * Represents an asynchronous login/registration task used to authenticate
	 * the user.
	 */
	final class SignInTask extends AsyncTask<String, Void, Integer> {
		/**
		 * Hides the fragment's progressDialog; this task's dialog is shown in onPreExecute and
		 * dismissed in onPostExecute.
		 */
		protected ProgressDialog progressDialog;
		private String email;
		private String password;

		/**
		 * Accepts one or more letters or digits, an optional single dot or underscore, then one or
		 * more letters or digits: "ab.cd" and "abc" match, "a..b" and "a_" do not. Callers check
		 * length separately.
		 */
		public boolean isValidId(String target) {
			final Pattern p = Pattern
					.compile("^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$");

			return p.matcher(target).matches();
		}

		/**
		 * Shows a modal OK-only alert; the later setCancelable(false) overrides the earlier true,
		 * so back can't close it.
		 */
		private void showMessage(String message) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					getActivity());
			alertDialog.setMessage(message).setCancelable(true)
					.setPositiveButton("OK", null).setCancelable(false).show();

		}

		@Override
		protected Integer doInBackground(String... credentials) {
			// These set the task's own email and password, not the fragment's fields of the same
			// names.
			this.email = credentials[0];
			this.password = credentials[1];

			AccountHandler.getInstance();
			// The result code is returned unchanged unless it is 0, which leads to the follow-up
			// calls below.
			int status = AccountHandler.authenticate(email, password);
			try {
				// Loaded whatever the result, and any failure is only logged.
				profileId = UserAccount.getInstance().loadUser().record;
			} catch (Exception e) {
				DebugLog.log(logTag + e.getMessage());
			}
			if (status == 0) {

				AccountHandler.getInstance();
				boolean isRegistered = AccountHandler.registerDevice(email);
				if (isRegistered) {
					AccountHandler.getInstance();
					accountsJson = AccountHandler.getAllAccounts(email);
					// Only a non-blank reply starting with "{" is parsed; any other reply leaves
					// status at 0.
					boolean isValidJsonString = accountsJson != null
							&& !accountsJson.trim().equals("")
							&& accountsJson.trim().startsWith("{");
					if (isValidJsonString) {
						int errorCode = -1;

						try {
							errorCode = (int) new JSONObject(accountsJson)
									.get("status");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// A reply status of 0 becomes 2 and 20004 passes through; any other code,
						// or a parse failure that leaves -1, keeps status at 0. Example:
						// authenticate gives 0, registerDevice gives true, and the reply
						// {"status":0,...} returns 2.
						switch (errorCode) {
						case 0:
							status = 2;
							break;
						case 20004:
							status = 20004;
						}

					}
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer status) {
			// A null fragment manager means the fragment is detached, so no UI is touched.
			if (getFragmentManager() != null) {
				// Status 0 can only come from authenticate returning 0 without a later conversion,
				// and it just toasts the task's own email.
				if (status == 0) {
					CashewnutApplication.showLongToast(getActivity(),
							getString(R.string.signin_your_torrevex_id) + " "
									+ email);
				} else if (status == 2) {
					DebugLog.log(logTag + "SignIn Call Success");
					ArrayList<String> deviceAccounts = new ArrayList<>();
					ArrayList<String> otherAccounts = new ArrayList<>();
					Bundle bundle = new Bundle();
					bundle.putString("email", SigninFragment.this.email);

					if (!accountsJson.trim().equals("")) {
						deviceAccounts = parseDeviceAccounts(accountsJson);
						otherAccounts = parseOtherAccounts(accountsJson);
					} else {
						showMessage(getString(R.string.Error_connecting_to_server));
					}
					if (deviceAccounts.size() > 0 || otherAccounts.size() > 0) {

						// Device accounts go in first, so the first device account is checked when
						// one exists, otherwise the first other account.
						accountIds.clear();
						if (deviceAccounts.size() > 0) {
							accountIds.addAll(deviceAccounts);
						}
						if (otherAccounts.size() > 0) {
							accountIds.addAll(otherAccounts);
						}
						String selectedId = accountIds.get(0);
						AccountCheckTask checkTask = new AccountCheckTask();
						// The ID goes first and the fragment's trimmed email second, the order
						// AccountCheckTask passes to addAccount.
						checkTask.execute(selectedId, SigninFragment.this.email);
					} else {
						// With no IDs at all, the ID sign-up screen opens with the email under the
						// "EMAIL" key.
						SignUpCashewIdFragment signUpCashewIdFragment = new SignUpCashewIdFragment();
						FragmentManager manager = getFragmentManager();
						FragmentTransaction fragmentTransaction = manager
								.beginTransaction();

						Bundle mailBundle = new Bundle();
						mailBundle.putString("EMAIL", SigninFragment.this.email);
						signUpCashewIdFragment.setArguments(mailBundle);
						fragmentTransaction.replace(android.R.id.content,
								signUpCashewIdFragment);

						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commitAllowingStateLoss();
					}
				} else if (status == 10203 || status == 10202) {
					showMessage(getString(R.string.sign_in_login_fail));

				} else if (status == -1) {
					showMessage(getString(R.string.Error_connecting_to_server));
				} else if (status == 20004) {
					showMessage(getString(R.string.remote_wipe_applied));
				}

				if (getFragmentManager() != null)
					progressDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			Resources resources = getResources();
			// Indeterminate and not cancelable, so the user can't interact until onPostExecute
			// closes it.
			progressDialog = ProgressDialog.show(SigninFragment.this.getContext(), "",
					resources.getString(R.string.btn_sign_in), true, false);
		}

		/**
		 * Nested in SignInTask so its dialog listeners can reach the task and, through
		 * getFragment, the fragment; callers create it with signInTask.new AccountCheckTask().
		 */
		final class AccountCheckTask extends AsyncTask<String, Void, Boolean> {

			protected ProgressDialog progressDialog;
			private String email;
			private String password;

			@Override
			protected Boolean doInBackground(String... credentials) {
				// Whatever the field names say, callers pass the chosen ID first and the
				// fragment's email second.
				this.email = credentials[0];
				this.password = credentials[1];
				boolean status = AccountHandler.getInstance().addAccount(email,
						password);
				return status;
			}

			@Override
			protected void onPostExecute(Boolean status) {
				if (getFragmentManager() != null) {

					// A false result shows the ID-exists toast and a dialog for another ID; its OK
					// listener validates the ID and starts a new check, and its cancel listener
					// only closes the dialog.
					if (status != true) {
						CashewnutApplication.showShortToast(
								getContext(),
								getResources().getString(
										R.string.msg_cashewnut_id_exist));
						try {
							final Dialog dialog = new Dialog(getFragment()
									.getContext());
							dialog.setContentView(R.layout.new_account);
							dialog.setTitle(getFragment().getString(
									R.string.create_account));
							final EditText newId = (EditText) dialog
									.findViewById(R.id.newid);
							Button okbutton = (Button) dialog
									.findViewById(R.id.dialogButtonOK);
							Button cancelbutton = (Button) dialog
									.findViewById(R.id.dialogButtonCancel);

							cancelbutton
									.setOnClickListener(new DismissDialogListener2(
											SignInTask.this, dialog));
							dialog.show();
							okbutton.setOnClickListener(
									new CashewnutIdConfirmListener(SignInTask.this, newId,
											dialog));
						} catch (Exception e) {
							DebugLog.log(logTag + e.getMessage());
						}
					} else {

						// Sets the app-wide passwordValid flag before the main tabs open;
						// finishing the activity keeps back from returning to sign-in.
						CashewnutActivity.passwordValid = true;
						Intent intent = new Intent(getActivity(),
								MainTabsActivity.class);
						startActivity(intent);
						getActivity().finish();

					}

					if (getFragmentManager() != null)
						progressDialog.dismiss();
				}
			}

			@Override
			protected void onPreExecute() {
				Resources resources = getActivity().getResources();
				// Indeterminate and not cancelable, so it stays until onPostExecute dismisses it.
				progressDialog = ProgressDialog.show(SigninFragment.this.getContext(), "",
						resources.getString(R.string.dlg_add_cashewnut_id),
						true, false);
			}

		}

		/**
		 * Lets the dialog listeners, which hold only the task, reach the enclosing fragment.
		 */
		final SigninFragment getFragment() {
			return SigninFragment.this;
		}
	}

}
