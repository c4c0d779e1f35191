/*
 * Lets the user pick one account ID from a single-choice list built from the fragment arguments,
 * then registers it with the stored user's email through AccountHandler.addAccount on a background
 * task. The done menu item reads the checked row into selectedId, checks connectivity and starts
 * ValidateAccountTask. That task shows a progress dialog and calls the handler. On success it sets
 * CashewnutActivity.passwordValid, opens MainTabsActivity and finishes the host activity; on
 * failure it shows a toast and reopens the new-ID dialog. When its view is created, the fragment
 * also registers itself as the host's back-press handler and saves the current language name into
 * settings.
 */
package net.torrevex.partner.assam.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.LauncherActivity;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.MainTabsActivity;
import net.torrevex.partner.assam.model.Settings2;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.store.SettingsStore;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.util.DebugLog;

/**
 * Fragment to add a Cashewnut ID
 */
public final class AddAccountFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        BackPressHandler {
    private static String LOG_TAG = "AddAccountFragment";

    private Button createButton;
    LinearLayout mainLayout;
    Bundle arguments;
    ListView accountList;
    /**
     * Stays empty until the done item copies the checked row's text here; submitNewId sends it as
     * the account ID.
     */
    String selectedId = "";
    Intent pendingIntent = null;
    /**
     * The first back press sets this flag, and while it stays true the next back press finishes
     * the activity.
     */
    boolean backPressed = false;

    /**
     * Accepts ASCII letters and digits, optionally split once by a single '.' or '_', with at
     * least one character on each side, so the minimum length is two: "ab" and "a.b" match, while
     * "a", ".ab", "ab." and "a..b" do not. The pattern is compiled again on every call.
     */
    public static boolean isValidId(String text) {
        String validString = "^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$";
        Pattern pattern = Pattern.compile(validString);
        Matcher matcher = pattern.matcher(text);
        return matcher.matches();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_new_id:
                showAddIdDialog();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Exit takes two steps: the first press only shows the snackbar and schedules
        // ClearLoadingTask, and a second press while the flag is still set finishes the host
        // activity.
        if (backPressed) {
            getActivity().finish();
        } else {
            backPressed = true;
            CashewnutActivity.showSnackbar("CLick Again to exit", mainLayout);
            // A Handler built with no arguments uses the calling thread's looper, so
            // ClearLoadingTask runs there 2000 ms later.
            new Handler().postDelayed(new ClearLoadingTask(AddAccountFragment.this), 2000);
        }
    }

    /**
     * Builds the new-ID dialog from R.layout.new_account. Cancel goes to DismissClickListener, and
     * OK goes to CashewnutIdValidateListener, which receives the text field and the dialog. Any
     * exception while building it is only logged, and then no dialog appears.
     */
    public void showAddIdDialog() {
        try {
            final Dialog dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.new_account);
            dialog.setTitle(getString(R.string.create_account));
            final EditText capturedOutput = (EditText) dialog.findViewById(R.id.newid);
            // Dialog that asks the user for a new ID.
            Button button1 = (Button) dialog.findViewById(R.id.dialogButtonOK);
            Button button2 = (Button) dialog.findViewById(R.id.dialogButtonCancel);
            button2.setOnClickListener(new DismissClickListener(this, dialog));
            dialog.show();

            // Uses the button listeners to handle the users input.
            button1.setOnClickListener(new CashewnutIdValidateListener(this, capturedOutput, dialog));
        } catch (Exception ex) {
            DebugLog.log(LOG_TAG + ex.getMessage());
        }
    }

    /**
     * Sends selectedId and then the loaded user's email, which is the order ValidateAccountTask
     * reads them from its parameters.
     */
    public void submitNewId() {
        UserAccount userAccount = UserAccount.getInstance();
        String email = userAccount.loadUser().email;
        new ValidateAccountTask().execute(new String[]{selectedId, email});
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.add_account, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.new_account1, container, false);
        // Without this the framework does not call onCreateOptionsMenu, which adds the done item
        // handled in onOptionsItemSelected.
        setHasOptionsMenu(true);
        try {
            // The casts below need a host that is both an AppCompatActivity and a
            // LauncherActivity. Any exception in this block is logged, and the partly set up view
            // is still returned.
            Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).setTitle("Add Account");
            ((LauncherActivity) getActivity()).setBackPressHandler(AddAccountFragment.this);

            accountList = (ListView) rootView.findViewById(R.id.listview);
            mainLayout = (LinearLayout) rootView.findViewById(R.id.mainViewAddAccount);
            createButton = (Button) rootView.findViewById(R.id.create_new_id);
            createButton.setOnClickListener(this);

        /* Load list. */
            arguments = getArguments();
            // Without arguments the list gets no adapter and keeps the default choice mode, so
            // getCheckedItemPosition gives -1 and the done item only shows the "select one ID"
            // toast.
            if (arguments != null) {
                ArrayList<String> selfIds = arguments.getStringArrayList("self");
                ArrayList<String> otherArrayList = arguments.getStringArrayList("other");
                // Self IDs come first and then the other IDs; a null or empty list adds nothing.
                List<String> mergedList = new ArrayList<>();
                if (selfIds != null && selfIds.size() > 0) mergedList.addAll(selfIds);
                if (otherArrayList != null && otherArrayList.size() > 0) mergedList.addAll(otherArrayList);
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                        R.layout.simple_list_item_single_choice,
                        mergedList);
                accountList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                accountList.setAdapter(adapter);
            }
            /* Save the name of the current language, English by default. */
            Settings2 settings = new Settings2();
            SharedPreferences prefs = this.getActivity().getSharedPreferences("LanguagePrefs", Context.MODE_PRIVATE);
            String languageKey = "Language";
            String currentLanguage = prefs.getString(languageKey, "");
            // Maps the saved language code to a display name: "zh", "zh_CN" and "zh_TW" give
            // Chinese, "fr" gives French, and any other value gives English, including the empty
            // default when nothing is saved.
            if (currentLanguage.equals("zh") || currentLanguage.equals("zh_CN") || currentLanguage.equals("zh_TW")) {
                settings.language = getString(R.string.chinese);
            } else if (currentLanguage.equals("fr")) {
                settings.language = getString(R.string.french);
            } else {
                settings.language = getString(R.string.english);
            }
            // A fresh Settings2 is saved with only its language set here; its other fields keep
            // whatever the constructor gives them.
            SettingsStore.saveSettings(settings);
        } catch (Exception ex) {
            DebugLog.log(LOG_TAG + ex.getMessage());
        }
        return rootView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Because the method always returns true, every menu item counts as handled.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.done:
                // A value of -1 means no row is checked, which leads to the "select one ID" toast.
                int selectedItemIndex = accountList.getCheckedItemPosition();
                if (selectedItemIndex != -1) {
                    selectedId = accountList.getAdapter().getItem(selectedItemIndex).toString();
                    if (CashewnutApplication.isNetworkConnected()) {
                        submitNewId();
                    } else {
                        CashewnutApplication.showShortToast(getContext(), getString(R.string.no_interner_connection));
                    }
                } else {
                    CashewnutApplication.showShortToast(getContext(), "Please select one ID ");
                }
                break;
            default:
                break;
        }
        return true;
    }
    /**
     * execute passes the String[] itself as the varargs array, so the cast in doInBackground
     * succeeds: args[0] is the account ID and args[1] is the email.
     */
    private final class ValidateAccountTask extends AsyncTask {
        private String accountId;
        protected ProgressDialog progressDialog;

        private String secondaryId;

        @Override
        protected Object doInBackground(Object... params) {
            String[] args = (String[]) params;
            accountId = args[0];
            secondaryId = args[1];

            AccountHandler accountHandler = AccountHandler.getInstance();
            boolean result = accountHandler.addAccount(accountId,secondaryId);

            if (result) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is applied only while getFragmentManager is non-null, that is, while the
            // fragment is still attached.
            boolean resultValid = (Boolean) result;
            if (getFragmentManager() != null) {
                if (!resultValid) {
                    CashewnutApplication.showShortToast(getContext(), getResources().getString(R.string.msg_cashewnut_id_exist));
                    showAddIdDialog();
                } else {
                    // Sets the static flag before it starts MainTabsActivity and finishes the host
                    // activity.
                    CashewnutActivity.passwordValid = true;
                    Intent intent = new Intent(getActivity(), MainTabsActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
                if (getFragmentManager() != null) {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows an indeterminate progress dialog that has no title and cannot be cancelled;
            // onPostExecute dismisses it.
            Resources r = getActivity().getResources();
            progressDialog = ProgressDialog.show(getContext(),
                    "",
                    r.getString(R.string.dlg_add_cashewnut_id),
                    true,
                    false);
        }
    }
}
