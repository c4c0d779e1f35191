/*
 * Edits the user's display name. onCreate loads the stored profile and fills the field with its
 * username. Tapping OK requires a name of at least 2 characters after trimming and a network
 * connection, then runs SaveUserNameTask. The task asks the server to accept the name, updates the
 * local account and posts PROFILE_UPDATED with the new name. onPostExecute then finishes with
 * result 102 if the task succeeded.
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
import net.torrevex.partner.assam.util.EventBus;

public class EditUserNameActivity extends CashewnutActivity implements View.OnClickListener {
    private EditText userNameField;
    private Button okButton;
    UserProfile userInfo;
    UserAccount userAccount;
    private static String TAG = "EditUserNameActivity";

    /**
     * Only the OK button is handled; it is the only view given this listener.
     */
    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.btn_ok:
            {
                userNameField.setError(null);

                String userName = userNameField.getText().toString().trim();

                boolean validate = true;
                // An empty name gets the required-field error; otherwise a 1-character name such
                // as "A" gets the minimum-length error, and "Al" passes.
                if (TextUtils.isEmpty(userName.trim())) {
                    userNameField.setError(getString(R.string.error_field_required));
                    userNameField.requestFocus();
                    validate = false;
                } else {
                    if (userName.length() < 2) {
                        userNameField.setError(getString(R.string.signup_username_min_2chars));
                        userNameField.requestFocus();
                        validate = false;
                    }
                }
                if (validate) {
                    if (CashewnutApplication.isNetworkConnected()) {
                        // The single-element array becomes the whole params array, which
                        // doInBackground casts back to String[].
                        new SaveUserNameTask().execute(new String[]{userName});
                    } else {
                        // When offline, only a toast is shown and the screen stays open.
                        CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
                    }
                }
            }
            break;
        }
    }

    private final class SaveUserNameTask extends AsyncTask
    {
        /**
         * Kept as a field so onPostExecute can return the submitted name even when the update
         * failed.
         */
        String newUserName="";
        protected ProgressDialog progressDialog;
        /**
         * Returns "" on success and null when the server refuses the name or any step throws. Then
         * neither the local update nor the event happens.
         */
        protected final String updateUserName(String... info)
        {
            newUserName = info[0];
            try
            {
                AccountHandler.getInstance();
                // The server must accept the name before anything changes locally.
                if (!AccountHandler.checkAccountName(userInfo.record, newUserName))
                    return null;

                // The update profile carries only the record and the new username.
                UserProfile userProfile = new UserProfile();
                userProfile.record = userInfo.record;
                userProfile.username = newUserName;
                userAccount.updateMobile(userProfile);
                // Posted from the background thread; the bus hands it to the listeners on the UI
                // thread.
                EventBus.getInstance().post(EventBus.PROFILE_UPDATED, new Object[]{newUserName});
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
            // Runs on a worker thread, so the server call, the local update and the event post all
            // happen off the UI thread.
            return updateUserName((String[])params);
        }

        @Override
        protected final void onPreExecute()
        {
            // Not cancelable, so the user waits for onPostExecute, which always dismisses it
            // before finishing.
            progressDialog = ProgressDialog.show(EditUserNameActivity.this, "", getString(R.string.login_please_wait),true,false);
        }

        /**
         * Result code 102 carries the submitted name and is set only when the update succeeded.
         */
        @Override
        protected final void onPostExecute(Object result) {
            progressDialog.dismiss();
            // The intent only carries the name back to the caller; it is never started.
            Intent intent = new Intent(CashewnutActivity.appContext, EditUserNameActivity.class);
            intent.putExtra("username", newUserName);
            if (result != null)
                setResult(102, intent);
            // The screen closes whether or not the update succeeded; a failure shows no message
            // here.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_username);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        userNameField=(EditText)findViewById(R.id.reg_mobile);
        okButton = (Button)findViewById(R.id.btn_ok);
        // Only the OK button gets this listener, so onClick has a single case.
        okButton.setOnClickListener(this);

        findViewById(R.id.RootView);
        userAccount = UserAccount.getInstance();
        // userInfo must be set here because updateUserName reads userInfo.record.
        userInfo = UserAccount.loadUser();
        // This reads userInfo.username directly, so loadUser() must return a profile here.
        userNameField.setText(userInfo.username);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            // Returns true for every item; Home sets RESULT_OK and leaves without saving.
            case android.R.id.home:
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
        return true;
    }
}
