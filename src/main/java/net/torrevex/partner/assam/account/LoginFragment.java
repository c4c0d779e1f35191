/*
 * Drives the password screen for the stored user. onCreateView loads the saved profile and saved
 * session, wires the click, touch and text listeners, and reads any shared file path, MIME type
 * and text from the arguments. Tapping login compares the typed password with the stored one. On a
 * match it either fetches the user's accounts through LoadAccountsTask, when no saved ID exists,
 * or opens the main or contact tabs; on a mismatch AuthenticateTask checks the password with the
 * server. The forgot-password link starts ForgotPasswordTask, and the backPressed flag together
 * with BackExitResetRunnable makes two back presses within two seconds leave the app.
 */
package net.torrevex.partner.assam.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.LauncherActivity;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.ContactTabsActivity;
import net.torrevex.partner.assam.activities.MainTabsActivity;
import net.torrevex.partner.assam.activities.list.MessageScheduler;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.model.Record;
import net.torrevex.partner.assam.model.Settings2;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.network.HttpRequestSender;
import net.torrevex.partner.assam.store.SettingsStore;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.util.DebugLog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoginFragment extends Fragment implements View.OnClickListener, BackPressHandler {
    /**
     * Set once, when the class is first loaded.
     */
    public static Date startTime = new Date();
    private static String TAG = LoginFragment.class.getSimpleName();
    /**
     * Records the remember-password switch after each tap on it: 1 for on, -1 for off; it stays 0
     * until the switch is tapped.
     */
    int rememberPasswordMode;
    TextInputLayout passwordLayout;
    FrameLayout mainLayout;
    private Context appContext;
    private String email = "";
    /**
     * Holds the text last typed in the password field, read when the login button is tapped.
     */
    private String password = "";
    private Button loginButton;
    private TextView usernameView;
    private TextView cashewIdView;
    private EditText passwordField;
    private TextView forgotPasswordView;
    private String tempValue = "";
    private SwitchCompat rememberPasswordSwitch;
    /**
     * Session record loaded from AccountMapper in onCreateView; its cashewnutId is copied into
     * savedUsername.
     */
    private Record savedSession;
    /**
     * A null or empty value sends a successful login to LoadAccountsTask instead of opening the
     * main screens.
     */
    private String savedUsername;
    /**
     * Profile loaded from UserAccount in onCreateView; its email is shown and its password is
     * compared with the typed one.
     */
    private UserProfile account;
    /**
     * Filled from the fragment arguments; a non-empty path or text sends a successful login to
     * ContactTabsActivity with these three values.
     */
    String shareFilePath = "";
    String shareMimeType = "";
    String shareText = "";
    boolean active = true;
    /**
     * Removes the password error once non-blank text is typed.
     */
    TextWatcher passwordWatcher = new LoginPasswordWatcher(this);
    /**
     * True during the two seconds after a first back press; set by onBackPressed and cleared by
     * BackExitResetRunnable, which is why it is package-private.
     */
    boolean backPressed = false;

    /**
     * Collects the username of each non-null entry in the device_accounts array. If the JSON is
     * malformed, the key is missing or an entry has no username, the JSONException is logged and
     * the names read so far are returned, so the list may be partial or empty. Example:
     * {"device_accounts":[{"username":"a"},null]} gives [a].
     */
    public static ArrayList<String> parseDeviceAccounts(String rootObject) {
        ArrayList<String> accountList = new ArrayList<String>();
        try {
            JSONObject object = new JSONObject(rootObject);
            JSONArray userArray = (JSONArray) object
                    .get("device_accounts");
            if (userArray.length() > 0) {
                for (int i = 0; i < userArray.length(); i++) {
                    if (!userArray.isNull(i)) {
                        JSONObject userDetail = userArray.getJSONObject(i);
                        String username = userDetail.getString("username");
                        accountList.add(username);
                    }
                }
            }
        } catch (JSONException e) {
            DebugLog.log(TAG + e.getMessage());
        }
        return accountList;
    }

    /**
     * Works the same way as parseDeviceAccounts but reads the other_accounts array;
     * LoadAccountsTask calls both on the same response.
     */
    public static ArrayList<String> parseOtherAccounts(String rootObject) {
        ArrayList<String> accountList = new ArrayList<String>();
        try {
            JSONObject object = new JSONObject(rootObject);
            JSONArray userArray = (JSONArray) object
                    .get("other_accounts");
            if (userArray.length() > 0) {
                for (int i = 0; i < userArray.length(); i++) {
                    if (!userArray.isNull(i)) {
                        JSONObject userDetail = userArray.getJSONObject(i);
                        String username = userDetail.getString("username");
                        accountList.add(username);
                    }
                }

            }
        } catch (JSONException e) {
            DebugLog.log(TAG + e.getMessage());
        }
        return accountList;
    }

    @Override
    public final void onBackPressed() {
        // A second back press within two seconds leaves to the home screen.
        if(backPressed) {
            // A failure to start the home screen or to finish the activity is only logged, and the
            // flag stays set until the reset runs.
            try {
                // Starting the home intent brings the launcher to the front, and finishing the
                // activity removes the login screen.
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                getActivity().finish();
            } catch(Exception e) {
                DebugLog.log(TAG + e.getMessage());
            }

        } else {
            // First press: set the flag, show the hint and schedule the reset after 2000 ms; a
            // second press before then takes the branch above.
            backPressed = true;
            Snackbar.make(mainLayout,  R.string.tap_back_to_exit, Snackbar.LENGTH_LONG).show();
            // The Handler is bound to the looper of the calling thread, so the reset runs on that
            // same thread.
            new Handler().postDelayed(new BackExitResetRunnable(this), 2000);
        }
    }

    @Override
    public final void onClick(final View v) {
        // Dispatches on the view ID to the remember-password switch, the login button or the
        // forgot-password link; any other ID is ignored.
        switch(v.getId()) {
            case R.id.remember_password:
                if(rememberPasswordSwitch.isChecked()) {
                    rememberPasswordMode = 1;
                } else {
                    rememberPasswordMode = -1;
                }
                break;
            case R.id.btn_login:
                // Any exception in the login path is logged and swallowed, so the screen stays as
                // it was.
                try {
                    password = passwordField.getText().toString();
                    // A blank or whitespace-only password shows an error on the layout, clears the
                    // field and refocuses it; LoginPasswordWatcher removes the error once
                    // non-blank text is typed.
                    if(TextUtils.isEmpty(password.trim())) {
                        passwordLayout.setError(getString(R.string.login_enter_password));
                        passwordField.setText("");
                        passwordField.requestFocus();
                    } else {
                        // A match with the locally stored password is accepted without a server
                        // call, and the static CashewnutActivity.passwordValid flag is set.
                        if(account.password.equals(password)) {
                            CashewnutActivity.passwordValid = true;
                            // With no saved ID, the accounts tied to the email are fetched, and
                            // LoadAccountsTask chooses between the add-account and sign-up
                            // screens; the soft keyboard is hidden first.
                            if(savedUsername == null || savedUsername.isEmpty()) {
                                if(CashewnutApplication.isNetworkConnected()) {
                                    new LoadAccountsTask().execute(account.email);
                                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                                } else {
                                    CashewnutApplication.showShortToast(getContext(), getString(R.string.no_interner_connection));
                                }
                            } else {
                                // With the switch on, rememberMe is stored as 1. If no settings
                                // exist yet, a fresh Settings2 is built with -1 or empty values in
                                // every other field. A failure here is logged and login continues.
                                if(rememberPasswordSwitch.isChecked()) {
                                    try {
                                        SettingsStore mSettingsStore = new SettingsStore();
                                        Settings2 settings = mSettingsStore.loadSettings();
                                        if(settings == null) {
                                            settings = new Settings2();
                                            settings.priority = -1;
                                            settings.expiryStatus = -1;
                                            settings.expiryMinutes = -1;
                                            settings.ack = -1;
                                            settings.restricted = -1;
                                            settings.autoresponseStatus = -1;
                                            settings.autoresponseMessage = "";
                                            settings.language = "";
                                            settings.hibernationTime = -1;
                                            settings.rememberMe = 1;
                                            settings.playNotification = -1;
                                            settings.signature = "";
                                        } else {
                                            settings.rememberMe = 1;
                                        }
                                        mSettingsStore.saveSettings(settings);
                                    } catch (Exception e) {
                                        DebugLog.log(TAG + e.getMessage());
                                    }
                                }
                                // A screen is opened only when the launcher is not already being
                                // started. Shared content goes to ContactTabsActivity with the
                                // three share extras; otherwise MainTabsActivity opens and the
                                // activity finishes.
                                if (!CashewnutActivity.launchingLauncher) {
                                    CashewnutActivity.launchingLauncher = false;
                                    if ((shareFilePath != null && !shareFilePath.equals("")) ||
                                            (shareText != null && !shareText.equals(""))) {
                                        //When the share menu option is chosen
                                        Intent intent = new Intent(getActivity(), ContactTabsActivity.class);
                                        intent.putExtra(getString(R.string.share_file_path), shareFilePath);
                                        intent.putExtra(getString(R.string.share_mime_type), shareMimeType);
                                        intent.putExtra(getString(R.string.share_text), shareText);
                                        startActivity(intent);
                                    } else {
                                        startActivity(new Intent(getActivity(), MainTabsActivity.class));
                                        getActivity().finish();
                                    }
                                }
                                // When the activity was started with an EXTRA_INTENT, the
                                // interaction time is stamped and the message scheduler's refresh
                                // timer is started; the scheduler settings are reloaded first if
                                // remember is on.
                                Intent launchIntent = getActivity().getIntent();
                                if (launchIntent != null) {
                                    if (launchIntent.hasExtra(Intent.EXTRA_INTENT)) {
                                        CashewnutActivity.lastUserInteractionTime = System.currentTimeMillis();

                                        if (rememberPasswordSwitch.isChecked()) {
                                            MessageScheduler.getInstance();
                                            MessageScheduler.loadSettings();
                                        }

                                        MessageScheduler.getInstance().startRefreshTimer();
                                    }
                                }
                                // Whichever screen was opened above, this branch ends by clearing
                                // the launcher flag and finishing the activity.
                                CashewnutActivity.launchingLauncher = false;
                                getActivity().finish();
                            }
                        } else {
                            // A mismatch is sent to the server together with the stored email, and
                            // AuthenticateTask saves the password locally if the server accepts
                            // it. Offline, a toast is shown and the field is cleared.
                            UserAccount mUserAccount = UserAccount.getInstance();
                            String emailId = mUserAccount.loadUser().email;
                            if(CashewnutApplication.isNetworkConnected()) {
                                new AuthenticateTask().execute(emailId, password);
                            } else {
                                CashewnutApplication.showShortToast(getContext(), getString(R.string.no_interner_connection));
                                passwordField.setText("");
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugLog.log(TAG + e.getMessage());
                }
            break;
            // Requests account recovery for the stored email; offline, only a toast is shown.
            case R.id.forgot_password: {
                UserAccount mUserAccount = UserAccount.getInstance();
                String emailId = mUserAccount.loadUser().email;
                if(CashewnutApplication.isNetworkConnected()) {
                    new ForgotPasswordTask().execute(emailId);
                } else {
                    CashewnutApplication.showShortToast(getContext(), getString(R.string.no_interner_connection));
                }
            }
            break;
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                   final Bundle savedInstanceState) {
        // The views are bound here before any listener can read them; onClick and both listener
        // classes depend on these fields being set.
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        setHasOptionsMenu(true);
        appContext = getActivity();

        //Avoid back press when login screen is shown.
        if(getActivity() instanceof LauncherActivity) {
            ((LauncherActivity)getActivity()).setBackPressHandler(this);
        }
        cashewIdView = (TextView) view.findViewById(R.id.cashewid);
        usernameView = (TextView) view.findViewById(R.id.et_username);
        passwordField = (EditText) view.findViewById(R.id.et_password);
        passwordLayout = (TextInputLayout) view.findViewById(R.id.et_inputLayoutPassword);
        passwordField.addTextChangedListener(passwordWatcher);
        rememberPasswordSwitch = (SwitchCompat) view.findViewById(R.id.remember_password);
        forgotPasswordView = (TextView) view.findViewById(R.id.forgot_password);
        mainLayout = (FrameLayout) view.findViewById(R.id.mainLayoutLogin);

        loginButton = (Button) view.findViewById(R.id.btn_login);

        // All visible text uses the app's regular typeface.
        usernameView.setTypeface(CashewnutApplication.getRegularTypeface());
        passwordField.setTypeface(CashewnutApplication.getRegularTypeface());
        forgotPasswordView.setTypeface(CashewnutApplication.getRegularTypeface());
        rememberPasswordSwitch.setTypeface(CashewnutApplication.getRegularTypeface());
        loginButton.setTypeface(CashewnutApplication.getRegularTypeface());

        // The stored profile supplies the email shown on screen and the password compared in
        // onClick.
        UserAccount mUserAccount = UserAccount.getInstance();
        account = mUserAccount.loadUser();
        usernameView.setText(account.email);

        // The saved session's cashewnutId decides which login path is taken; a non-empty ID is
        // shown in parentheses, for example (abc12).
        AccountMapper mapper = AccountMapper.getInstance();
        savedSession = mapper.getAccount();
        savedUsername = savedSession.cashewnutId;
        if (savedUsername != null && !savedUsername.equals("")) {
            cashewIdView.setText("(" + savedUsername + ")");
        }

        loginButton.setOnClickListener(this);
        rememberPasswordSwitch.setOnClickListener(this);
        forgotPasswordView.setOnClickListener(this);
        // Touching the password field makes it focusable again; the listener returns false, so the
        // field still receives the touch.
        passwordField.setOnTouchListener(new PasswordFocusTouchListener(this));
        Bundle arguments = getArguments();

        // The MIME type is read only when a file path is present, so shareMimeType stays empty for
        // text-only shares. Bundle.getString returns null for absent keys, and the login check
        // treats null like empty.
        if (arguments != null) {
            try {
                shareFilePath = arguments.getString(getString(R.string.share_file_path));
                if (shareFilePath != null && !shareFilePath.equals("")) {
                    shareMimeType = arguments.getString(getString(R.string.share_mime_type));
                }
                shareText = arguments.getString(getString(R.string.share_text));
            } catch (Exception e) {
                DebugLog.log(TAG + e.getMessage());
            }
        }
        return view;
    }

    /**
     * Checks the email and password with the server's authenticate endpoint in the background.
     * Back on the main thread it either reports a wrong password or saves the accepted password
     * locally. The parameters are the email, then the password.
     */
    private final class AuthenticateTask extends AsyncTask<String, Integer, String> {

        protected ProgressDialog progressDialog;
        String username = "";
        String password = "";
        @Override
        protected String doInBackground(final String... params) {
            username = params[0];
            password = params[1];
            String response = null;
            try {
                HttpRequestSender httpSender = new HttpRequestSender();
                // The password is sent as a request parameter and the email goes into the path, as
                // in userBaseUrl + /user/{email}/authenticate.
                ArrayList<NameValuePair> attributes = new ArrayList<NameValuePair>(
                        Arrays.asList(
                                new BasicNameValuePair("password", password)
                        )
                );
                response  = httpSender.getWithParams(
                        AppConstants.userBaseUrl + "/user/" + username + "/authenticate",
                        attributes
                );
            } catch(Exception e) {
                if(e instanceof UnknownHostException) {
                    CashewnutApplication.showShortToast(getContext(), getString(R.string.no_interner_connection));
                }
                DebugLog.log(TAG + e.getMessage());
            }
            return response;
        }

        @Override
        protected void onPreExecute() {
            // An indeterminate dialog that cannot be cancelled blocks input until onPostExecute
            // dismisses it.
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.login_please_wait), true, false);
        }

        @Override
        protected void onPostExecute(final String response) {
            // Parsing is skipped for a null or blank response and when the fragment no longer has
            // a fragment manager.
            if (response != null && !response.trim().equals("")) {
                if(getFragmentManager() != null) {
                    try {
                        JSONObject root = new JSONObject(response);
                        // A status of 0 means accepted, and the typed password is saved through
                        // UserAccount.updatePassword. Any other status clears the field and shows
                        // the incorrect-password message. A response without a status changes
                        // nothing.
                        if (root.has("status")) {
                            if ((Integer) root.get("status") != 0) {
                                DebugLog.logWithTag(TAG + getContext(), getString(R.string.login_incorrect_password));
                                CashewnutApplication.showShortToast(getContext(), getString(R.string.login_incorrect_password));
                                passwordField.setText("");
                            } else {
                                UserAccount.getInstance();
                                UserProfile mUserProfile = new UserProfile();
                                mUserProfile.email = username;
                                mUserProfile.record = username;
                                mUserProfile.password = password;
                                UserAccount.updatePassword(mUserProfile);
                            }
                        }
                    } catch (JSONException e) {
                        DebugLog.log(TAG + e.getMessage());
                    }
                }
            }
            // The dialog is dismissed only while the fragment still has a fragment manager.
            if(getFragmentManager() != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Asks the server to start account recovery for an email. On status 0 it replaces the screen
     * with EnterKeyFragment, passing EMAIL and FROMLOGIN=true, and adds that screen to the back
     * stack so that back returns to login; any other status shows a failure toast.
     */
    private final class ForgotPasswordTask extends AsyncTask<String, Integer, String> {

        protected ProgressDialog progressDialog;
        String email = "";
        @Override
        protected String doInBackground(final String... params) {
            String response = null;
            email = params[0];
            try {
                HttpRequestSender httpSender = new HttpRequestSender();
                // A GET request to userBaseUrl/user/{email}/account/recovery; a failure leaves
                // response null.
                response = httpSender.get(AppConstants.userBaseUrl + "/user" + "/" + email + "/account/recovery");
            } catch(Exception e) {
                if(e instanceof UnknownHostException) {
                    CashewnutApplication.showShortToast(getContext(), getString(R.string.no_interner_connection));
                }
                DebugLog.log(TAG + e.getMessage());
            }
            return response;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(),
                    "",
                    getString(R.string.login_please_wait),
                    true, false);
        }

        @Override
        protected void onPostExecute(final String response) {
            if (response != null && !response.trim().equals("")) {
                if(getFragmentManager() != null && getFragmentManager().beginTransaction() != null) {
                    try {
                        JSONObject mJsonObject = new JSONObject(response);
                        if ((Integer) mJsonObject.get("status") == 0) {
                            EnterKeyFragment mfragment = new EnterKeyFragment();
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            Bundle mbundle = new Bundle();
                            mbundle.putString("EMAIL", email);
                            mbundle.putBoolean("FROMLOGIN", true);
                            mfragment.setArguments(mbundle);
                            fragmentTransaction.replace(android.R.id.content, mfragment);
                            fragmentTransaction.addToBackStack(null);
                            // commitAllowingStateLoss lets the replacement go through even after
                            // the activity's state has been saved.
                            fragmentTransaction.commitAllowingStateLoss();
                            CashewnutApplication
                                    .showShortToast(getContext(), getString(R.string.login_link_sent_to) + " " + email);
                        } else {
                            CashewnutApplication
                                    .showShortToast(getContext(), getString(R.string.login_failed_to_send) + " " + email);
                        }
                    } catch (JSONException e) {
                        DebugLog.log(TAG + e.getMessage());
                        progressDialog.dismiss();
                    }
                }
            }
            if(getFragmentManager() != null && getFragmentManager().beginTransaction() != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Fetches the accounts for an email through AccountHandler and picks the next screen:
     * AddAccountFragment when either list is non-empty, SignUpCashewIdFragment otherwise.
     */
    private final class LoadAccountsTask extends AsyncTask<String, Integer, String> {

        protected ProgressDialog progressDialog;
        private String username;
        @Override
        protected String doInBackground(final String... params) {
            username = params[0];
            AccountHandler accountHandler = AccountHandler.getInstance();
            return accountHandler.getAllAccounts(username);
        }

        @Override
        protected void onPreExecute() {
            Resources resources = getActivity().getResources();
            progressDialog = ProgressDialog.show(getActivity(),
                    "",
                    resources.getString(R.string.dlg_login),
                    true, false);
        }

        @Override
        protected void onPostExecute(final String response) {
            // A null or blank response leaves the login screen in place and only dismisses the
            // dialog.
            if (response != null && !response.trim().equals("")) {

                ArrayList<String> deviceAccounts = new ArrayList<String>();
                ArrayList<String> otherAccounts = new ArrayList<String>();

                // The email travels under email and the two lists under self and other. For
                // example, a response with one device account and no other accounts still leads to
                // AddAccountFragment.
                Bundle addAccountBundle = new Bundle();
                addAccountBundle.putString("email", username);

                deviceAccounts.addAll(parseDeviceAccounts(response));
                otherAccounts.addAll(parseOtherAccounts(response));
                if (deviceAccounts.size() > 0 || otherAccounts.size() > 0) {
                    addAccountBundle.putStringArrayList("self", deviceAccounts);
                    addAccountBundle.putStringArrayList("other", otherAccounts);
                    AddAccountFragment addAccountFragment = new AddAccountFragment();
                    android.support.v4.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    addAccountFragment.setArguments(addAccountBundle);
                    fragmentTransaction.replace(android.R.id.content, addAccountFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                } else {
                    // With both lists empty, the sign-up screen receives the email under EMAIL;
                    // neither replacement is added to the back stack.
                    SignUpCashewIdFragment signUpCashewIdFragment = new SignUpCashewIdFragment();
                    android.support.v4.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    Bundle signUpBundle = new Bundle();
                    signUpBundle.putString("EMAIL", username);
                    signUpCashewIdFragment.setArguments(signUpBundle);
                    fragmentTransaction.replace(android.R.id.content, signUpCashewIdFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
            progressDialog.dismiss();
        }
    }
}
