/*
 * Lets a user choose an ID and register it for their email. onCreateView sets up the toolbar,
 * registers the fragment as the launcher's back-press handler and attaches SignUpCashewIdWatcher,
 * which validates as the user types. The menu's done item repeats the same checks; if they pass,
 * RegisterCashewIdTask sends the lower-cased ID with the stored email through AccountHandler.
 * Success opens MainTabsActivity and finishes the activity, failure shows an already-exists error,
 * and two back presses within two seconds finish the activity.
 */
package net.torrevex.partner.assam.account;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.LauncherActivity;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.MainTabsActivity;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.util.DebugLog;

public final class SignUpCashewIdFragment extends Fragment implements BackPressHandler {
    private static String TAG = SignUpCashewIdFragment.class.getSimpleName();
    EditText cashewIdField;
    TextInputLayout cashewIdLayout;
    LinearLayout mainView;
    /**
     * The trimmed text of the ID field, written by both the watcher and the done handler.
     */
    String cashewId;
    private String email;
    /**
     * Set by the first back press and cleared by ClearFlagRunnable 2000 ms later.
     */
    boolean backPressed = false;
    TextWatcher cashewIdWatcher = new SignUpCashewIdWatcher(this);

    /**
     * Accepts ASCII letters and digits with at most one dot or underscore, which needs at least
     * one letter or digit on each side. For example, abc.de and ab_12 match, while .abc, ab..c and
     * a.b_c do not. Length is checked separately by the callers.
     */
    public static boolean isValidCashewId(String username) {
        Pattern cashewPattern = Pattern.compile("^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$");
        Matcher matcher = cashewPattern.matcher(username);
        return matcher.matches();
    }

    /**
     * Register ID with server
     */
    private final class RegisterCashewIdTask extends AsyncTask<String, Integer, Boolean> {
        protected ProgressDialog progressDialog;
        private String cashewId;
        private String emailId;

        /**
         * The parameters are the ID, then the email; the result is whatever addAccount reports.
         */
        @Override
        protected Boolean doInBackground(final String... params) {
            cashewId = params[0];
            emailId = params[1];
            AccountHandler accountHandler = AccountHandler.getInstance();
            boolean isRegistered = accountHandler.addAccount(cashewId, emailId);
            return isRegistered ? true : false;
        }

        @Override
        protected void onPreExecute() {
            Resources resources = getContext().getResources();
            // An indeterminate dialog that cannot be cancelled stays up until onPostExecute
            // dismisses it.
            progressDialog = ProgressDialog.show(getContext(), "",
                    resources.getString(R.string.dlg_add_cashewnut_id),
                    true, false);
        }

        @Override
        protected void onPostExecute(final Boolean registered) {
            // Results are applied only while the fragment still has a fragment manager.
            if (getFragmentManager() != null) {
                // A false result is shown as the ID-already-exists error under the field, and the
                // user can edit and retry.
                if (!registered) {
                    cashewIdLayout.setError(getString(R.string.msg_cashewnut_id_exist));
                } else {
                    //Successfully registered.
                    DebugLog.log(TAG + " Registration for Cahewid Sueecess");
                    // Success marks the password valid, opens the main tabs and finishes the host
                    // activity.
                    CashewnutActivity.passwordValid = true;
                    Intent intent = new Intent(getActivity(), MainTabsActivity.class);
                    startActivity(intent);
                    cancel(true);
                    getActivity().finish();
                }
                if (getFragmentManager() != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /*
     * Handles the back button press.
     */

    @Override
    public final void onBackPressed() {
        // A second press within two seconds finishes the activity; the first press shows the hint
        // and schedules ClearFlagRunnable to reset the flag after 2000 ms.
        if(backPressed) {
            getActivity().finish();
        } else {
            backPressed = true;
            CashewnutActivity.showSnackbar(getString(R.string.tap_back_to_exit), mainView);
            new Handler().postDelayed(new ClearFlagRunnable(this), 2000);
        }
    }

    /**
     * Adds the sign-up menu whose done item onOptionsItemSelected handles; the setHasOptionsMenu
     * call in onCreateView is what makes this method run.
     */
    @Override
    public final void onCreateOptionsMenu(
            final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.signup_menu, menu);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View signupCashewid = inflater.inflate(R.layout.new_cashewid, container, false);
        setHasOptionsMenu(true);
        // The layout's toolbar becomes the action bar so the menu appears there; these casts need
        // the host to be both an AppCompatActivity and a LauncherActivity.
        Toolbar toolbar = (Toolbar) signupCashewid.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).setTitle("SIGN UP");
        mainView = (LinearLayout)signupCashewid.findViewById(R.id.mainView);
        cashewIdField = (EditText) signupCashewid.findViewById(R.id.et_messengerid_register);
        cashewIdLayout = (TextInputLayout) signupCashewid.findViewById(R.id.cashewidtextinput);
        //Avoid back press when login screen is shown.
        ((LauncherActivity)getActivity()).setBackPressHandler(this);
        // When opened from login, EMAIL comes from LoadAccountsTask's bundle.
        Bundle arguments = getArguments();
        if (arguments != null) {
            email = arguments.getString("EMAIL");
        }
        cashewIdField.addTextChangedListener(cashewIdWatcher);
        return signupCashewid;
    }

    /**
     * On done, validates the trimmed ID with the watcher's rules: not empty, 5 to 25 characters
     * and matching isValidCashewId. For example, ab.cd passes, while abcd fails on length. A valid
     * ID is registered in lower case with the stored email.
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.done:
                cashewIdField.setError(null);
                cashewId = cashewIdField.getText().toString().trim();
                boolean cashidValid = true;
                if (TextUtils.isEmpty(cashewId.trim())) {
                    cashewIdLayout.setError(getString(R.string.error_field_required));
                    cashewIdField.requestFocus();
                    cashidValid = false;
                } else if (cashewId.length() < 5 || cashewId.length() > 25 ||
                        !isValidCashewId(cashewId)) {
                    cashewIdLayout.setError(getString(R.string.cashewid_valid));
                    cashewIdField.requestFocus();
                    cashidValid = false;
                }
                if (cashidValid) {
                    UserAccount mUserAccount = UserAccount.getInstance();
                    String emailId = mUserAccount.loadUser().email;
                    new RegisterCashewIdTask().execute(cashewId.toLowerCase(), emailId);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
