/*
 * Edits the user's mobile number. onCreate fills the field from the "phonenumber" extra, sets the
 * country to +91 and "IN", and loads the stored profile. Tapping the country code opens
 * CountrySearchActivity with request 1, and the result updates the country fields and the button
 * label. Tapping OK reads the code back from the button, checks that code and number are present
 * and that the number has at least 7 characters, then runs SavePhoneNumberTask. The task asks the
 * server to accept the number, updates the local account and finishes with result 101 on success.
 */
package net.torrevex.partner.assam.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.util.DebugLog;

public class EditPhoneNumberActivity extends CashewnutActivity implements View.OnClickListener {
    private EditText phoneField;
    private Button spinner, countryCodeButton;
    private String phoneNumber, country, countryCode, countryAbbr;
    String placeholder="";
    UserAccount userAccount;
    private Button okButton;
    UserProfile userInfo;
    private static String TAG = "EditPhoneNumberActivity";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the country search, is handled; other results are ignored.
        switch (requestCode)
        {
            case 1: {
                    if (resultCode == Activity.RESULT_OK)
                    {
                        // Without data, the previous country selection and button label stay.
                        if(data == null)
                            break;
                        country     = data.getStringExtra("Country");
                        countryCode = data.getStringExtra("Code");
                        countryAbbr = data.getStringExtra("Abbr");
                        // The "+" shown here is stripped again in onClick before the code is sent.
                        countryCodeButton.setText("+" + countryCode);
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {

        switch(view.getId())
        {
            case R.id.btn_ok:
                {
                    countryCodeButton.setError(null);
                    phoneField.setError(null);

                    // The code is read back from the button text, not from the countryCode field,
                    // so the sent value is always the one displayed; for example, "+91" becomes
                    // "91".
                    countryCode = countryCodeButton.getText().toString().trim();
                    if(countryCode.startsWith("+"))
                        countryCode = countryCode.substring(1);

                    phoneNumber = phoneField.getText().toString().trim();

                    boolean validate = true;
                    // Each later check runs only while validate is still true, so only the first
                    // failing field gets an error and focus.
                    if (TextUtils.isEmpty(countryCode.trim()))
                    {
                        countryCodeButton.setError(getString(R.string.error_field_required));
                        countryCodeButton.requestFocus();
                        validate = false;
                    }
                    if (validate && TextUtils.isEmpty(phoneNumber.trim()))
                    {
                        phoneField.setError(getString(R.string.error_field_required));
                        phoneField.requestFocus();
                        validate = false;
                    }
                    // Length is counted after trimming and includes any character, so "12345"
                    // fails and "1234567" passes.
                    if (validate && phoneNumber.length() < 7) {
                        phoneField.setError(getString(R.string.signup_mobile_number_7char));
                        phoneField.requestFocus();
                        validate = false;
                    }
                    if (validate) {
                        if (CashewnutApplication.isNetworkConnected()) {
                            // The order must match what updatePhoneNumber expects: number,
                            // abbreviation, code.
                            new SavePhoneNumberTask().execute(new String[]{phoneNumber, countryAbbr, countryCode});
                        } else {
                            CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
                        }
                    }
                }
            break;
            case R.id.country_code:
                {
                    Intent intent = new Intent(EditPhoneNumberActivity.this, CountrySearchActivity.class);
                    startActivityForResult(intent, 1);
                }
            break;
        }
    }

    private final class SavePhoneNumberTask extends AsyncTask
    {
        /**
         * The submitted values are copied into fields so that onPostExecute can put them in the
         * result intent.
         */
        String phoneNumber="", countryAbbr="", countryCode="";
        protected ProgressDialog progressDialog;
        /**
         * Expects three values in order: number, country abbreviation, country code. It returns ""
         * on success, and null when the server refuses the number or an exception is thrown.
         */
        protected final String updatePhoneNumber(String... info)
        {
            phoneNumber     = info[0];
            countryAbbr = info[1];
            countryCode = info[2];
            try
            {
                AccountHandler.getInstance();
                // The local account is changed only after the server accepts the number; a refusal
                // returns null without touching it.
                if(AccountHandler.checkMobileAccount(userInfo.record, phoneNumber, countryCode, countryAbbr))
                {
                    // The update profile carries only the record and the three phone fields.
                    UserProfile userProfile = new UserProfile();
                    userProfile.record = userInfo.record;
                    userProfile.countryAbbr = countryAbbr;
                    userProfile.countryCode = countryCode;
                    userProfile.mobileNumber = phoneNumber;
                    userAccount.updateMobile(userProfile);
                }
                else
                    return null;
                return "";
            }
            catch(Exception e)
            {
                DebugLog.log(TAG+e.getMessage());
                return null;
            }
        }
        @Override
        protected final Object doInBackground(Object[] params) {
            return updatePhoneNumber((String[]) params);
        }

        @Override
        protected final void onPreExecute()
        {
            progressDialog = ProgressDialog.show(EditPhoneNumberActivity.this, "", getString(R.string.login_please_wait),true,false);
        }

        /**
         * finish() happens for every outcome; result code 101 with the submitted values is set
         * only when the update succeeded.
         */
        @Override
        protected final void onPostExecute(Object result) {
            progressDialog.dismiss();
            // The intent only carries the result extras back to the caller; it is never started.
            Intent intent = new Intent(CashewnutActivity.appContext, EditPhoneNumberActivity.class);
            intent.putExtra("phonenumber", phoneNumber);
            intent.putExtra("countrycode", countryCode);
            if (result != null)
                setResult(101, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_mobile_number);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        String data = getIntent().getStringExtra("phonenumber");

        phoneField = (EditText)findViewById(R.id.reg_mobile);
        phoneField.setText(data);
        spinner = (Button)findViewById(R.id.spinner);
        countryCodeButton = (Button)findViewById(R.id.country_code);
        // These defaults stand until a country is picked; countryCode itself is set later, from
        // the button text in onClick.
        countryCodeButton.setText("+91");
        countryAbbr = "IN";
        okButton = (Button)findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);
        countryCodeButton.setOnClickListener(this);
        userAccount = UserAccount.getInstance();
        // userInfo must be loaded before the save task runs, because the task reads
        // userInfo.record.
        userInfo = UserAccount.loadUser();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item; Home sets RESULT_OK without saving anything.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
        return true;
    }
}
