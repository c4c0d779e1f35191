/*
 * Shows a one-page sign-up form and registers the user on the server. onCreateView inflates the
 * form, sets up the toolbar, attaches one validating TextWatcher per field and defaults the
 * country to India. The watchers write trimmed text back into this fragment's package-private
 * fields. A picked country arrives as an EventBus COUNTRY_PICKED event or through onActivityResult
 * with request code 100. The Done item re-validates every field and, when online, runs SignUpTask,
 * which registers the user, saves the profile, registers the device, adds the account and opens
 * MainTabsActivity.
 */
package net.torrevex.partner.assam.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.LauncherActivity;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.MainTabsActivity;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.EventBus;

public final class SignUpFragment
extends Fragment
implements View.OnClickListener,
		BackPressHandler,
		EventBus.EventListener
{

    /**
     * Prefix for DebugLog messages from the sign-up task; the message text is appended directly
     * after it.
     */
    private static String TAG = "SignUpPhoneNumberFragment";

    /**
     * Trimmed field values, refreshed both by the watchers and by the Done handler before sending.
     * The mobile value ends up with the country code prefixed.
     */
    String username;
    String password;
    String email;
    String mobile;
    EditText usernameField;
    EditText passwordField;
    EditText emailField;
    EditText mobileField;
    TextInputLayout usernameLayout;
    TextInputLayout emailLayout;
    TextInputLayout mobileLayout;
    TextInputLayout passwordLayout;

    private Button countryCodeButton;

    /**
     * Shows only the calling code. Both MobileWatcher and the Done handler read the country code
     * back from this button's text.
     */
    Button countryTextButton;
    EditText cashewIdField;
    String cashewId;
    TextInputLayout cashewIdLayout;
    String countryCode;
    /**
     * Starts empty and is filled from a picked country or from the India default in onCreateView.
     */
    private String countryAbbr = "";

    private String countryName;

    /**
     * When true, the email, mobile and password watchers return early and the Done item skips
     * validation and submission. The username and Cashew id watchers ignore it.
     */
    boolean suppressValidation = false;


    /**
     * One watcher per field, each holding this fragment; they are attached to their fields in
     * onCreateView.
     */
    TextWatcher usernameWatcher = new UsernameWatcher(this);

    TextWatcher emailWatcher = new EmailWatcher(this);

    TextWatcher passwordWatcher = new PasswordWatcher(this);

    TextWatcher mobileWatcher = new MobileWatcher(this);

    TextWatcher cashewIdWatcher = new CashewIdWatcher(this);


    /**
     * The whole string must match Patterns.EMAIL_ADDRESS, so surrounding spaces fail; callers trim
     * first.
     */
    static boolean isEmailValid(CharSequence email) {return Patterns.EMAIL_ADDRESS.matcher(email).matches();}


    /**
     * Accepts ASCII letters and digits with at most one dot or underscore between two non-empty
     * runs. "ravi.k" and "ravi_99" match, while ".ravi", "ravi." and "ra..vi" do not. Length
     * limits are applied by the callers.
     */
    public static boolean isCashewIdValid(String cashewId)
    {
        String CASHEW_ID_PATTERN = "^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$";

        Pattern pattern = Pattern.compile(CASHEW_ID_PATTERN);
        Matcher matcher = pattern.matcher(cashewId);
        return matcher.matches();

    }


    public SignUpFragment() {}


    /**
     * Pops the top back-stack entry, such as the CountrySearchFragment added by onClick. With an
     * empty back stack it does nothing.
     */
    @Override
    public final void onBackPressed() {
        if (this.getFragmentManager().getBackStackEntryCount() > 0) {
            this.getFragmentManager().popBackStack();
        }
    }


    /**
     * @param arrobject first object: the Intent carrying the picked country
     */
    @Override
    public final void onEvent(int event_id,Object ... arrobject) {
        // Only COUNTRY_PICKED events are handled, matching the registration made in onCreateView.
        if (event_id != EventBus.COUNTRY_PICKED) return;
        // A missing or non-Intent first argument throws before any field is assigned, so the catch
        // leaves the previous country in place.
        try {
            Intent intent = (Intent)arrobject[0];
            if (intent != null) {
                this.countryName = intent.getStringExtra("Country");
                this.countryCode = intent.getStringExtra("Code");
                this.countryAbbr = intent.getStringExtra("Abbr");
                // For a pick with Abbr "US" and Code "1", the code button shows "US  1" and the
                // text button shows "1".
                this.countryCodeButton.setText(this.countryAbbr + "  " + this.countryCode);
                this.countryTextButton.setText(this.countryCode);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // 100 is the value onClick stores under the "SignUpFragment" key in the search fragment's
        // arguments. Results that are not RESULT_OK, or that carry no data, are ignored.
        case 100:
            if (resultCode != Activity.RESULT_OK || data == null) break;
            this.countryName = data.getStringExtra("Country");
            this.countryCode = data.getStringExtra("Code");
            this.countryAbbr = data.getStringExtra("Abbr");
            this.countryCodeButton.setText(this.countryAbbr + "  " + this.countryCode);
            this.countryTextButton.setText(this.countryCode);
        }
    }


    @Override
    public final void onClick(View view)
    {
        switch (view.getId()) {
        case R.id.country_code:
            // The search screen replaces the whole activity content and goes on the back stack, so
            // back or home pops it and returns to this form.
            Fragment countrySearchFragment = new CountrySearchFragment();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putInt("SignUpFragment", 100);
            countrySearchFragment.setArguments(bundle);
            transaction.replace(android.R.id.content, countrySearchFragment);
            transaction.addToBackStack(null);
            // commitAllowingStateLoss lets the transaction run even after the activity state has
            // been saved; the change may then be lost if that state is restored.
            transaction.commitAllowingStateLoss();
            break;
        default:
        }
    }


    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        this.getActivity().getMenuInflater().inflate(R.menu.new_signup_menu, menu);
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.single_step_register, container, false);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        this.setHasOptionsMenu(true);

        // The layout's own toolbar becomes the action bar. The casts below require the host to be
        // both an AppCompatActivity and a LauncherActivity, and this fragment is registered as its
        // back-press handler.
        Toolbar toolbar = v.findViewById(R.id.toolbar);

        ((AppCompatActivity) this.getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) this.getActivity()).setTitle("Sign Up");
        ((AppCompatActivity) this.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) this.getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((LauncherActivity) this.getActivity()).setBackPressHandler(this);

        // locate the form input widgets
        this.usernameField   = v.findViewById(R.id.et_username_register);
        this.passwordField   = v.findViewById(R.id.et_password_register);
        this.emailField      = v.findViewById(R.id.et_email_register);
        this.mobileField     = v.findViewById(R.id.reg_mobile);
        this.countryCodeButton = v.findViewById(R.id.country_code);
        this.countryTextButton = v.findViewById(R.id.country_text);


        this.cashewIdField = v.findViewById(R.id.et_messengerid_register);

        // locate the text input layouts that show the errors
        this.usernameLayout  = v.findViewById(R.id.usernametextinput);
        this.emailLayout     = v.findViewById(R.id.emailtextlayout);
        this.mobileLayout    = v.findViewById(R.id.phonenumbertextlayout);
        this.passwordLayout  = v.findViewById(R.id.passwordtextlayout);
        this.cashewIdLayout  = v.findViewById(R.id.cashewidtextinput);

        // attach the validation listeners
        this.usernameField  .addTextChangedListener(this.usernameWatcher);
        this.passwordField  .addTextChangedListener(this.passwordWatcher);
        this.mobileField    .addTextChangedListener(this.mobileWatcher);
        this.emailField     .addTextChangedListener(this.emailWatcher);
        this.cashewIdField  .addTextChangedListener(this.cashewIdWatcher);

        // fall back to India when no country has been picked yet
        if (this.countryCode == null || this.countryCode.trim().equals("")) {
            this.countryName = "India";
            // The code is stored without a plus sign; the plus appears only in the button label,
            // as in "IN + 91".
            this.countryCode = "91";
            this.countryAbbr = "IN";

            this.countryCodeButton.setText(this.countryAbbr + " + " + this.countryCode);
            this.countryTextButton.setText(this.countryCode);
        } else {
            this.countryCodeButton.setText(this.countryAbbr + " + " + this.countryCode);
            this.countryTextButton.setText( this.countryCode);
        }

        // attach the listeners
        this.countryCodeButton.setOnClickListener(this);
        // Registration lets onEvent apply a country chosen in the search screen.
        EventBus.getInstance().register(this, EventBus.COUNTRY_PICKED);

        return v;
    }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case android.R.id.home:
        {
            if (this.getFragmentManager().getBackStackEntryCount() > 0){
                this.getFragmentManager().popBackStack();}

            break;
        }
        // Re-validates every field in a fixed order: username, email, password, country code,
        // mobile, then Cashew id. Each check after the username ones runs only while approval is
        // still true, so only the first failure gets its message and focus. The errors set
        // directly on the widgets are cleared first.
        case R.id.done:
        {
            if (this.suppressValidation) break;

            // clear the error messages
            this.usernameField   .setError(null);
            this.passwordField   .setError(null);
            this.countryCodeButton.setError(null);
            this.mobileField     .setError(null);
            this.emailField      .setError(null);
            this.cashewIdField   .setError(null);

            // refresh local text information
            this.username    = this.usernameField.getText().toString().trim();
            this.email       = this.emailField.getText().toString().trim();
            this.password    = this.passwordField.getText().toString().trim();
            // Read from countryTextButton's text, which mirrors the picked or default code.
            this.countryCode = this.countryTextButton.getText().toString().trim();
            this.mobile      = this.mobileField.getText().toString().trim();
            this.cashewId    = this.cashewIdField.getText().toString().trim();
            boolean approval = true;

            // validate the user name
            if (TextUtils.isEmpty(this.username.trim())) {
                this.usernameLayout.setError(this.getString(R.string.error_field_required));
                this.usernameField.requestFocus();
                approval = false;
            }
            // Not guarded by approval, so an empty name triggers both checks and this length
            // message replaces the required one. "Jo" fails here and "Joe" passes.
            if (this.username.length() < 3) {
                this.usernameLayout.setError(this.getString(R.string.name_at_least_2_characters));
                this.usernameField.requestFocus();
                approval = false;
            }

            // validate the email address
            if (approval && TextUtils.isEmpty(this.email.trim())) {
                this.emailLayout.setError(this.getString(R.string.error_field_required));
                this.emailField.requestFocus();
                approval = false;
            }
            if (approval && !isEmailValid(this.email.trim())) {
                this.emailLayout.setError(this.getString(R.string.signup_valid_email));
                this.emailField.requestFocus();
                approval = false;
            }

            // validate password
            if (approval && TextUtils.isEmpty(this.password.trim())) {
                this.passwordLayout.setError(this.getString(R.string.error_field_required));
                this.passwordField.requestFocus();
                approval = false;
            }
            if (approval && this.password.length() < 4) {
                this.passwordLayout.setError(this.getString(R.string.edit_password_lessthan_4chars));
                this.passwordField.requestFocus();
                approval = false;
            }

            // validate the country code
            if (approval && TextUtils.isEmpty(this.countryCode.trim())) {
                // The error is set on the button itself, and focus is not moved.
                this.countryTextButton.setError(this.getString(R.string.error_field_required));
                approval = false;
            }

            // validate the mobile number
            if (approval && TextUtils.isEmpty(this.mobile.trim())) {
                this.mobileLayout.setError(this.getString(R.string.error_field_required));
                this.mobileField.requestFocus();
                approval = false;
            }
            if (approval) {
                // Checked before the code is prefixed, so only typed characters count; at least 7
                // are needed.
                if (this.mobile.length() < 7) {
                    this.mobileLayout.setError(this.getString(R.string.signup_mobile_number_7char));
                    this.mobileField.requestFocus();
                    approval = false;
                }
            }

            // validate the Cashew id
            if (approval && TextUtils.isEmpty(this.cashewId.trim())) {
                this.cashewIdLayout.setError(this.getString(R.string.error_field_required));
                this.cashewIdField.requestFocus();
                approval = false;
            }
            else if (approval && (this.cashewId.length() < 5 || cashewId.length() > 25 || !isCashewIdValid(cashewId))) {

                // Reached when the id is outside 5 to 25 characters or fails isCashewIdValid, the
                // same rule CashewIdWatcher uses. "abcd" fails on length, while "ab.cd" passes.
                this.cashewIdLayout.setError(this.getString(R.string.cashewid_valid));
                this.cashewIdField.requestFocus();
                approval = false;
            }

            // The code is prefixed only after every check passes. With "91" and "9876543210", the
            // value sent is "919876543210".
            if (approval) {
                // prefix the mobile number with the country calling code
                this.mobile = this.countryCode + this.mobile;

                // go ahead and try registering a new user
                if (CashewnutApplication.isNetworkConnected()) {
                    // doInBackground reads this array by index, so reordering it changes what
                    // registerUser receives. The Cashew id is sent lowercased, and the last slot
                    // holds a single space.
                    new SignUpTask().execute(new String[]{this.username, this.password, this.countryCode, this.countryAbbr, this.mobile, this.email, this.cashewId.toLowerCase(), " "});
                    break;
                }
                // Reached only when validation passed but the device is offline; nothing is sent.
                CashewnutApplication.showShortToast(this.getContext(), this.getString(R.string.no_interner_connection));
            }
        }
        }
        // Every path, handled or not, ends by returning the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Raw AsyncTask: the String[] from the Done handler arrives as Object[], and the Integer
     * status returns as Object to onPostExecute on the main thread.
     */
    private final class SignUpTask
    extends AsyncTask {


        /**
         * Created in onPreExecute and dismissed at the end of onPostExecute.
         */
        protected ProgressDialog progressDialog;


        private SignUpTask() {}


        /**
         * Shows a cancelable alert whose single OK button just closes it.
         */
        private void showMessage(String message) {
            new AlertDialog.Builder(SignUpFragment.this.getActivity())
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton("OK", null)
            .show();
        }


        @Override
        protected final Object doInBackground(Object[] obj)
        {
            String[] arrobject = (String[]) obj;
            UserAccount.getInstance();
            // A status of 0 is treated as success by onPostExecute; the other values handled there
            // are mapped to messages.
            int nStatus = AccountHandler.getInstance().registerUser(arrobject[0],
                    arrobject[1],
                    arrobject[3],
                    arrobject[4],
                    arrobject[5],
                    arrobject[6],
                    arrobject[7]);
            // The profile is saved from the fragment's fields whatever the status, with the email
            // given in two positions and the prefixed mobile number.
            UserAccount.saveUser(
                    new UserProfile(username, password, email, email, mobile, countryCode, countryAbbr, ""));

            // Device registration with the email, then adding the Cashew id account, run only when
            // registerUser returned 0.
            if (nStatus == 0) {
                if (AccountHandler.getInstance().registerDevice(email)) {
                    nStatus = 0;}}

            if (nStatus == 0) {
                if (AccountHandler.getInstance().addAccount(cashewId, email)) {
                    nStatus = 0;}}

            return nStatus;
        }


        @Override
        protected final void onPostExecute(Object obj)
        {
            Integer status = (Integer) obj;
            // A null FragmentManager means the fragment is no longer attached, so no UI is
            // touched.
            if (SignUpFragment.this.getFragmentManager() !=null) {

                if (status == 0) {
                    DebugLog.log(TAG + "Registrastion Call Success");
                    CashewnutApplication.showLongToast(SignUpFragment.this.getContext(),
                            SignUpFragment.this.getString(R.string.signin_your_torrevex_id) + " " + SignUpFragment.this.email);

                    DebugLog.log(TAG + " Registration for Cahewid Sueecess");
                    // Sets CashewnutActivity's static passwordValid flag before MainTabsActivity
                    // is started and the current activity is finished.
                    CashewnutActivity.passwordValid = true;
                    Intent intent = new Intent(SignUpFragment.this.getActivity(), MainTabsActivity.class);
                    SignUpFragment.this.startActivity(intent);
                    cancel(true);
                    SignUpFragment.this.getActivity().finish();
                } else {
                    // Listed codes each map to one message. A nonzero code not listed here shows
                    // nothing, and only the progress dialog is dismissed.
                    if (status == 80101 || status == 80102 || status == 80103) {
                        DebugLog.log(TAG + SignUpFragment.this.getString(R.string.invalid_promo));
                        showMessage(SignUpFragment.this.getString(R.string.invalid_promo));
                    } else if (status == 10102) {
                        DebugLog.log(TAG + SignUpFragment.this.getString(R.string.email_registered));
                        showMessage(SignUpFragment.this.getString(R.string.email_registered));
                    } else if (status == 10104) {
                        DebugLog.log(TAG + SignUpFragment.this.getString(R.string.Invalid_email_or_telephone_number));
                        showMessage(SignUpFragment.this.getString(R.string.Invalid_email_or_telephone_number));
                    } else if (status == -1) {
                        DebugLog.log(TAG + SignUpFragment.this.getString(R.string.Error_connecting_to_server));
                        showMessage(SignUpFragment.this.getString(R.string.Error_connecting_to_server));
                    } else if (status == 30103 || status == 30203) {
                        DebugLog.log(TAG + SignUpFragment.this.getString(R.string.msg_cashewnut_id_exist));
                        showMessage(SignUpFragment.this.getString(R.string.msg_cashewnut_id_exist));
                    }
                }
                // Runs for both success and failure results.
                if (SignUpFragment.this.getFragmentManager() != null) {
                    this.progressDialog.dismiss();
                }
            }
        }


        @Override
        protected final void onPreExecute() {
            // The dialog is indeterminate and not cancelable, so the user waits until
            // onPostExecute dismisses it.
            Resources resources = getActivity().getResources();
            this.progressDialog = ProgressDialog.show(SignUpFragment.this.getActivity(), "", resources.getString(R.string.dlg_reg), true, false);
        }
    }
}
