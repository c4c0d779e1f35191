/*
 * Base activity that treats most framework callbacks and input dispatches as user activity by
 * stamping a shared static timestamp, so that lockAfterInactivity can send the user back to
 * LauncherActivity once the app has been idle too long. If the app is in the background when the
 * lock fires, lockPending is set and onResume does the relaunch later. onCreate records this
 * activity in the static instance and appContext fields, sets up analytics, schedules a recurring
 * CashewService job, uploads the push token once, and caches account data. The two AsyncTask
 * classes call the server off the main thread and act in onPostExecute on a JSON "status" field,
 * where 0 means success. The class also handles deep-link key entry, password and activation
 * dialogs, and contact request sending.
 */
package net.torrevex.partner.assam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import net.torrevex.partner.assam.account.EnterKeyFragment;
import net.torrevex.partner.assam.connection.amqp.CashewService;
import net.torrevex.partner.assam.contacts.database.ContactMessageDb;
import net.torrevex.partner.assam.contacts.model.ContactRequest;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Record;
import net.torrevex.partner.assam.model.Settings2;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.network.HttpRequestSender;
import net.torrevex.partner.assam.store.SettingsStore;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.util.Base64Codec;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.EventBus;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CashewnutActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate from this activity's context; null until the first activity of this
     * type has been created.
     */
    public static FirebaseAnalytics analytics;
    /**
     * Built at field initialisation with this activity as its context.
     */
    private final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
    /**
     * Holds the most recently created activity, not the application context; setDbReloadFlag and
     * TokenUploadTask read shared preferences through it, so they need onCreate to have run first.
     */
    public static Context appContext;
    /**
     * Set when the idle lock fires while the app is not in the foreground; relaunchLauncher clears
     * it and onResume checks it.
     */
    public static boolean lockPending = false;
    /**
     * Set by relaunchLauncher; while true, lockAfterInactivity does nothing. No code in this class
     * resets it.
     */
    public static boolean launchingLauncher = false;
    private static boolean hasPendingRequest = false;
    /**
     * Set to true by AuthenticateTask when the server accepts the password; no code in this class
     * sets it back to false.
     */
    public static boolean passwordValid = false;
    protected static String[] placeholderStrings = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    /**
     * Epoch milliseconds of the last counted interaction. Because it is static, it is shared by
     * every activity of this type, so activity in any screen postpones the lock.
     */
    public static long lastUserInteractionTime;
    /**
     * Replaced with a new dispatcher each time onCreate runs.
     */
    public static FirebaseJobDispatcher jobScheduler = null;
    static String logTag = "CashewnutActivity";
    /**
     * The currently running activity.
     */
    public static CashewnutActivity instance;
    /**
     * Cashew ID of the active account, filled in onCreate; it stays an empty string if loading the
     * account fails.
     */
    public String accountId = "";
    /**
     * The signed-in account's Cashew ID, kept for code without an activity at hand.
     */
    public static String currentUserId;
    /**
     * Cached User Profile object.
     */
    public UserProfile userProfile = null;
    /**
     * Cached instance of the notification manager.
     */
    private NotificationManager notificationManager = null;
    /**
     * Read in onCreate; TokenUploadTask stores this field's value in preferences when the upload
     * succeeds.
     */
    String firebaseToken = null;
    /**
     * Package version name, set in onCreate; stays null if loading fails there.
     */
    String versionName;
    /**
     * Returns the currently running activity.
     * This depends on the lifecycle methods being correctly overridden.
     *
     * @return the currently running activity
     */
    public static Activity getCurrentActivity() {
        // Returns null until some activity has run onCreate or onResume; nothing in this class
        // clears instance, so it can still point to an activity that has paused.
        if (instance != null) {
            return instance;
        }
        return null;
    }

    /**
     * Locks the app if it has been inactive for longer than the
     * threshold.
     *
     * @param inactivityThreshold the maximum amount of time for
     *                            which inactivity is allowed, expressed in milliseconds.
     */
    public static void lockAfterInactivity(long inactivityThreshold) {
        // Example: with a threshold of 300000 ms and the last interaction 400000 ms ago, 400000 >
        // 300000, so the lock fires. If a relaunch is already under way, the whole check is
        // skipped, so repeated calls cannot start the launcher twice.
        if (!launchingLauncher && System.currentTimeMillis() - lastUserInteractionTime > inactivityThreshold) {
            // Check whether the app is in the foreground.
            if (CashewnutApplication.isInForeground()) {
                relaunchLauncher();
            } else {
                // Flag the lock up if the app isn't currently visible.
                lockPending = true;
            }
        }
    }

    /**
     * Displays a modal dialog asking for the password to activate the device.
     */

    public static void showActivateDialog(final Context currentContext, String autoPasswordMessage) {
        try {
            // The dialog cannot be dismissed by touching outside it. The user profile and settings
            // are loaded when the dialog is shown and passed to the button listeners, which handle
            // confirming and cancelling. Any exception here is only logged.
            final Dialog dialog = new Dialog(currentContext);
            dialog.setContentView(R.layout.deactivate_device);
            dialog.setTitle(currentContext.getString(R.string.activate_device_title));
            dialog.setCanceledOnTouchOutside(false);
            // This can be a different object from currentContext: the text and the listeners use
            // the running activity, while the dialog itself is built on the given context.
            final Activity currentActivity = getCurrentActivity();
            UserAccount.getInstance();
            final UserProfile userProfile = UserAccount.loadUser();
            SettingsStore settingsStore = new SettingsStore();
            final Settings2 settings = SettingsStore.loadSettings();

            //Initializing dialog Views
            final EditText password = (EditText) dialog.findViewById(R.id.et_password);
            TextView passwordText = (TextView) dialog.findViewById(R.id.activateDeviceText);
            // The caller's message is joined directly in front of the standard text, so the caller
            // must supply any spacing or punctuation between them.
            passwordText.setText(autoPasswordMessage + currentActivity.getString(R.string.activate_device_text));
            Button confirm = (Button) dialog.findViewById(R.id.dialogButtonActivate);
            Button cancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
            dialog.show();
            confirm.setOnClickListener(new PasswordConfirmListener(password, userProfile, dialog, currentContext, currentActivity, settings, settingsStore));
            cancel.setOnClickListener(new DialogRestartListener(dialog, settings, settingsStore, currentActivity));
        } catch (Exception ex) {
            DebugLog.log(logTag + ex.getMessage());
        }
    }


    public static void clearDirectory(String path) {
        // Deletes only the direct children of the directory and ignores each delete result, so
        // non-empty subdirectories stay in place. A path that does not exist, or one that is a
        // plain file, is left alone.
        File dir = new File(path);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }

    /**
     * Displays a Snackbar notification message.
     *
     * @param text     the text to display within the Snackbar
     * @param coordLay location where Snackbar can find a view to put
     *                 itself in.
     */
    public static void showSnackbar(String text, View coordLay) {
        // The view is used to find a parent view for the Snackbar; the message stays up for the
        // long duration.
        Snackbar snackbar = Snackbar.make(coordLay, text, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Starts the launcher activity, passing along the current intent.
     */
    public static void relaunchLauncher() {
        // Both flags change before the launcher starts: launchingLauncher blocks further lock
        // checks, and lockPending is cleared because the lock is being handled now.
        launchingLauncher = true;
        lockPending = false;

        // cancel new message notifications first
        CashewnutApplication.cancelNotifications();

        // An activity must be running here, because its intent is forwarded to the launcher as
        // EXTRA_INTENT and it starts the new activity.
        Activity currActiv = CashewnutActivity.getCurrentActivity();
        Intent launchIntent = new Intent(currActiv, LauncherActivity.class);
        launchIntent.putExtra(Intent.EXTRA_INTENT,
                currActiv.getIntent());
        currActiv.startActivity(launchIntent);
    }


    public static void setActivationPending() {
        // Toggles one way only. Existing settings with rememberMe 1 are changed to 0 and saved;
        // existing settings with any other value return without saving. When no settings exist, a
        // new record with -1 and empty-string defaults and rememberMe 1 is saved.
        try {
            SettingsStore settingsStore = new SettingsStore();
            Settings2 settings = settingsStore.loadSettings();
            if (settings != null) {
                if (settings.rememberMe == 1) {
                    settings.rememberMe = 0;
                } else {
                    return;
                }
            } else {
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
            }
            settingsStore.saveSettings(settings);
        } catch (Exception ex) {
            DebugLog.log(logTag + ex.getMessage());
        }
    }

    public static void setDbReloadFlag() {
        final String DBRELOAD = "DBReload";
        // Both the preferences file and the key are named "DBReload". commit writes synchronously,
        // so the flag is on disk before the method returns. appContext must already be set by
        // onCreate.
        SharedPreferences prefs = appContext.getSharedPreferences(DBRELOAD, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        String key = DBRELOAD;
        prefEditor.putBoolean(key, true);
        prefEditor.commit();
    }

    protected final void handleDeepLink(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            String fromEmail = uri.getQueryParameter("username");
            String ents = uri.getEncodedQuery();
            String key = "";
            String[] enArr = ents == null ? new String[0] : ents.split("&");
            for (String item : enArr) {
                // Every parameter whose text starts with "key" matches, and the last match wins.
                // If there is no '=', indexOf returns -1 and substring(0) keeps the whole item, so
                // "key" yields "key".
                if (item.startsWith("key")) {
                    key = item.substring(item
                            .indexOf("=") + 1);
                }
            }
            if (fromEmail == null || fromEmail.equals("") || key == null || key.equals("")) {
                CashewnutApplication.showShortToast(appContext, getString(R.string.please_click_on_correct_link));
                return;
            } else if (userProfile != null && userProfile.email != null && !userProfile.email.equals("")) {
                if (userProfile.email.equals(fromEmail)) {
                    EnterKeyFragment enterKey = new EnterKeyFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putString("EMAIL", fromEmail);
                    bundle.putString("KEY", key);
                    bundle.putBoolean("FROMLOGIN", true);
                    enterKey.setArguments(bundle);
                    fragmentTransaction.replace(android.R.id.content, enterKey);
                    // Adding to the back stack lets Back return to the previous content.
                    // commitAllowingStateLoss lets the transaction go ahead even after the state
                    // has been saved, but it can then be lost if the activity is restored.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                } else {
                    showMessageDialog(getString(R.string.email_doesnot_match));
                }
            } else {
                EnterKeyFragment enterKey = new EnterKeyFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("EMAIL", fromEmail);
                bundle.putString("KEY", key);
                enterKey.setArguments(bundle);
                fragmentTransaction.replace(android.R.id.content, enterKey);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Empty in this class; subclasses override it to react to posted events.
     */
    public void onEvent(Object payload, int code) {
    }

    public final void sendContactRequest(ContactRequest contactRequest) {
        // When there is no network, the request is dropped without any message to the user.
        boolean isOnline = CashewnutApplication.isNetworkConnected();
        if (isOnline) {
            try {
                ContactMessageDb cmdb = ContactMessageDb.getInstance();
                // The request is stored locally first, and the returned row id is cast to int. A
                // negative value means the insert failed, and in that case nothing is sent and no
                // toast is shown.
                int intval = (int) cmdb.insertMessage(contactRequest);
                if (intval >= 0) {
                    MessagingCoordinator messageCoordinator = MessagingCoordinator.getInstance();
                    // The toast only confirms that the request was handed to the coordinator with
                    // its row id, not that it was delivered.
                    messageCoordinator.sendContact(contactRequest, intval);
                    CashewnutApplication.showShortToast(this.getApplicationContext(), getString(R.string.req_sent));
                }
            } catch (Exception e) {
                DebugLog.log(logTag + e.getMessage());
            }
        }
    }

    /**
     * Like the other framework overrides below, it stamps lastUserInteractionTime before
     * delegating, so layout, menu, lifecycle and input events all count as activity for
     * lockAfterInactivity.
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        lastUserInteractionTime = System.currentTimeMillis();

        super.addContentView(view, params);
    }

    protected final void showMessageDialog(String message) {
        // The dialog can be dismissed with Back or by touching outside it.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(true).setPositiveButton("", null)
                .show();
    }

    public final MenuInflater getTrackedMenuInflater() {
        // Same as getMenuInflater, except that inflating a menu through it also counts as user
        // activity.
        lastUserInteractionTime = System.currentTimeMillis();

        return super.getMenuInflater();
    }

    /**
     * Overridden to facilitate app locking.
     */
    @Override
    public void closeOptionsMenu() {
        lastUserInteractionTime = System.currentTimeMillis();
        super.closeOptionsMenu();
    }

    public final void showPasswordDialog() {
        try {
            // The user profile is loaded each time the dialog opens, and the send listener
            // receives the password field and that profile. Cancel is wired before the dialog is
            // shown, send after. Exceptions are only logged.
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.enter_password);
            dialog.setTitle(getString(R.string.login_enter_password));
            final EditText password = (EditText) dialog.findViewById(R.id.password);
            dialog.findViewById(R.id.password_text);
            password.setTypeface(CashewnutApplication.getRegularTypeface());
            final Button send = (Button) dialog.findViewById(R.id.dialogButtonOK);
            final Button cancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
            UserAccount.getInstance();
            final UserProfile userProfile = UserAccount.loadUser();
            cancel.setOnClickListener(new DialogDismissListener(this, dialog));
            dialog.show();
            send.setOnClickListener(new SendMessageClickListener(this, password, userProfile, dialog));
        } catch (Exception ex) {
            DebugLog.log(logTag + ex.getMessage());
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        lastUserInteractionTime = System.currentTimeMillis();

        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        lastUserInteractionTime = System.currentTimeMillis();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        lastUserInteractionTime = System.currentTimeMillis();

        return super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        lastUserInteractionTime = System.currentTimeMillis();

        return super.dispatchPopulateAccessibilityEvent(event);
    }

    /**
     * Overriden to facilitate app locking.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // If dispatching the touch throws, the error is logged and the event is reported as not
        // consumed instead of crashing the activity.
        boolean result = false;
        try {
            lastUserInteractionTime = System.currentTimeMillis();
            result = super.dispatchTouchEvent(ev);
        } catch (Exception ex) {
            DebugLog.log(logTag + ex.getMessage());
        }
        return result;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        lastUserInteractionTime = System.currentTimeMillis();

        return super.dispatchTrackballEvent(ev);
    }

    public final void startBackgroundSync() {
        // When offline, nothing happens. When online, each call starts its own new plain thread,
        // and nothing prevents two from running at once.
        boolean isOnline = CashewnutApplication.isNetworkConnected();
        if (isOnline) {
            Thread thread = new Thread(new ClearConnectionRunnable(this));
            thread.start();
        }
    }

    public final void logoutOnUiThread() {
        // Posts the logout to the main thread, so background threads can call this method.
        runOnUiThread(new LogoutRunnable(this));
    }

    @Override
    public ActionBar getSupportActionBar() {
        lastUserInteractionTime = System.currentTimeMillis();

        return super.getSupportActionBar();
    }

    @Override
    public void invalidateOptionsMenu() {
        lastUserInteractionTime = System.currentTimeMillis();

        super.invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The saved language is applied again on every configuration change, such as rotation or a
        // system locale change, before the superclass handles it.
        lastUserInteractionTime = System.currentTimeMillis();
        CashewnutApplication.applySavedLanguage();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Raw AsyncTask that checks a password with the server. args[0] is the username and args[1] is
     * the password; the two are kept in fields so onPostExecute can store the verified pair.
     */
    public final class AuthenticateTask extends AsyncTask {
        String username = "";
        String password = "";

        protected final String authenticate(String... args) {
            // Verify the entered password matches.
            String response = null;
            username = args[0];
            password = args[1];

            try {
                // Sends a GET to the user's authenticate endpoint with the password as a
                // parameter. Any failure leaves response null, which onPostExecute ignores.
                response = new HttpRequestSender().getWithParams(AppConstants.userBaseUrl + "/user/" + username + "/authenticate",
                        new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair("password", password))));
            } catch (Exception e) {
                if (e instanceof UnknownHostException) {
                    CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
                }
                DebugLog.log(logTag + e.getMessage());
            }
            return response;
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            return authenticate((String[]) args);
        }

        @Override
        protected final void onPostExecute(Object response) {
            String responseJson = (String) response;
            // Null or blank responses, and responses without a status field, change nothing. A
            // status other than 0 turns sound off and, if chatOpen is set, shows an error and
            // reopens the password dialog.
            if (responseJson != null && !responseJson.trim().equals("")) {
                try {
                    JSONObject jobj = new JSONObject(responseJson);
                    if (jobj.has("status")) {
                        Integer status = (Integer) jobj.get("status");
                        if (status != 0) {
                            if (CashewnutApplication.chatOpen) {
                                CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.login_incorrect_password));
                                showPasswordDialog();
                            }
                            CashewnutApplication.soundEnabled = false;
                        } else {
                            // Update the stored password to match the
                            // one that has just been successfully
                            // verified.
                            UserAccount.getInstance();
                            // Only the record and password are set on the profile handed to
                            // updatePassword; the stored password becomes the one the server just
                            // accepted.
                            UserProfile verifiedUser = new UserProfile();
                            verifiedUser.record = username;
                            verifiedUser.password = password;
                            UserAccount.updatePassword(verifiedUser);
                            CashewnutApplication.soundEnabled = true;
                            passwordValid = true;
                            // The event is posted only after passwordValid is set, so anything
                            // handling the toggle sees the updated flag.
                            EventBus.getInstance().post(EventBus.CONTEXT_MENU_TOGGLED, Boolean.TRUE);
                            if (CashewnutApplication.chatOpen) {
                                CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.valid_password));
                                CashewnutApplication.chatOpen = false;
                            }
                        }
                    }
                } catch(JSONException ex) {
                    DebugLog.log(logTag + ex.getMessage());
                }
            }
        }

        @Override
        protected final void onPreExecute() {
        }
    }

    @Override
    protected void onDestroy() {
        lastUserInteractionTime = System.currentTimeMillis();
        // Asks the VM to run garbage collection as the activity is destroyed; the VM is free to
        // ignore the request.
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        lastUserInteractionTime = System.currentTimeMillis();

        super.onPanelClosed(featureId, menu);
    }

    /**
     * Overriden to facilitate app locking.
     */
    @Override
    protected void onStop() {

        lastUserInteractionTime = System.currentTimeMillis();
        super.onStop();
    }

    /**
     * Overridden to facilitate app locking.
     */
    @Override
    public void onPause() {
        // The timestamp is taken before exitForeground, so the last touch before the app leaves
        // the screen counts as activity.
        lastUserInteractionTime = System.currentTimeMillis();

        super.onPause();
        // Pairs with enterForeground in onResume; lockAfterInactivity checks this foreground state
        // to choose between relaunching now and deferring.
        CashewnutApplication.exitForeground();
    }

    /**
     * Overriden to facilitate app locking.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        lastUserInteractionTime = System.currentTimeMillis();

        super.onPostCreate(savedInstanceState);
    }

    /**
     * Overriden to facilitate app locking.
     */
    @Override
    protected void onPostResume() {
        lastUserInteractionTime = System.currentTimeMillis();

        super.onPostResume();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        lastUserInteractionTime = System.currentTimeMillis();

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Overriden to facilitate app locking.
     */
    @Override
    protected void onResume() {
        // instance is set first because relaunchLauncher, which may run below, reads it.
        // FLAG_SECURE is read from preferences again on each resume, so a changed setting takes
        // effect when the user returns. A pending lock runs only when CashewnutApplication.ready
        // is false.
        lastUserInteractionTime = System.currentTimeMillis();
        instance = this;

        super.onResume();
        if (isFlagSecureEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (CashewnutApplication.ready == false) {
            CashewnutApplication.enterForeground();
            if (lockPending) {
                relaunchLauncher();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        lastUserInteractionTime = System.currentTimeMillis();

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        lastUserInteractionTime = System.currentTimeMillis();

        super.onTitleChanged(title, color);
    }

    @Override
    public void openOptionsMenu() {
        lastUserInteractionTime = System.currentTimeMillis();

        super.openOptionsMenu();
    }

    @Override
    public void setContentView(int layoutResID) {
        lastUserInteractionTime = System.currentTimeMillis();

        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        lastUserInteractionTime = System.currentTimeMillis();

        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        lastUserInteractionTime = System.currentTimeMillis();

        super.setContentView(view, params);
    }


    /**
     * This and the next three overrides stamp the time and then call the platform Activity
     * progress methods instead of the support versions.
     */
    @Override
    public void setSupportProgress(int progress) {
        lastUserInteractionTime = System.currentTimeMillis();

        super.setProgress(progress);
    }

    @Override
    public void setSupportProgressBarIndeterminate(boolean indeterminate) {
        lastUserInteractionTime = System.currentTimeMillis();

        super.setProgressBarIndeterminate(indeterminate);
    }

    @Override
    public void setSupportProgressBarIndeterminateVisibility(
            boolean visible) {
        lastUserInteractionTime = System.currentTimeMillis();

        super.setProgressBarIndeterminateVisibility(visible);
    }

    @Override
    public void setSupportProgressBarVisibility(boolean visible) {
        lastUserInteractionTime = System.currentTimeMillis();

        super.setProgressBarVisibility(visible);
    }

    @Override
    public void supportInvalidateOptionsMenu() {
        lastUserInteractionTime = System.currentTimeMillis();

        super.supportInvalidateOptionsMenu();
    }

    /**
     * Overridden to set up analytics, the Firebase token upload, job
     * scheduling and the cached account data.
     *
     * @param savedInstanceState bundle parameter from activity launch
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appContext points to this activity, so later static uses of it go through the most
        // recently created activity.
        analytics = FirebaseAnalytics.getInstance(this);
        appContext = this;
        // getToken can return null if no token has been issued yet; that value is still what gets
        // uploaded.
        firebaseToken = FirebaseInstanceId.getInstance().getToken();
        DebugLog.log("New Firebase token: " + firebaseToken);
        String mToken = firebaseToken;
        try {
            SharedPreferences fireToken = appContext.getSharedPreferences("FirebaseToken", Context.MODE_PRIVATE);
            String checkToken = fireToken.getString("FirebaseToken", null);
            // The upload runs only when no token is recorded under "FirebaseToken" and the device
            // is online. Once an upload succeeds, the token is stored there, so later onCreate
            // calls skip this step.
            if (checkToken == null) {
                if (CashewnutApplication.isNetworkConnected()) {
                    TokenUploadTask tsk = new TokenUploadTask();
                    // Runs on the thread pool instead of the default serial executor, so it is not
                    // queued behind other AsyncTasks.
                    tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mToken});
                }
            }
        } catch (Exception fe) {
            DebugLog.log("Exception in firebase instance is" + fe.getMessage());
        }
        GooglePlayDriver dispatcher = new GooglePlayDriver(appContext);
        // On every onCreate, a new dispatcher is made and a recurring CashewService job is
        // scheduled with an execution window of 5 to 40 seconds and exponential retry.
        jobScheduler = new FirebaseJobDispatcher(dispatcher);
        DebugLog.log("scheduler builder");
        final FirebaseJobDispatcher scheduler = jobScheduler;
        Job.Builder jobBuilder = new Job.Builder(scheduler.builderDriver);
        jobBuilder.serviceClass = CashewService.class;
        jobBuilder.tag = "";
        jobBuilder.recurring = true;
        jobBuilder.trigger = Trigger.executionWindow(5, 40);
        jobBuilder.retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
        jobBuilder.lifetime = 1;
        jobBuilder.constraints = new int[]{2};
        final Job job = jobBuilder.build();
        jobScheduler.driver.schedule(job);
        // The flag is only set here; clearing it when the preference is off is done in onResume.
        if (isFlagSecureEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        lastUserInteractionTime = System.currentTimeMillis();
        instance = this;

        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        CashewnutApplication.applySavedLanguage();

        try {
            UserAccount.getInstance();
            // Any failure while loading the profile, the active account or the package info is
            // only logged; fields not yet assigned keep their defaults, such as an empty
            // accountId.
            userProfile = UserAccount.loadUser();
            AccountMapper accounts = AccountMapper.getInstance();
            Record activeAccount = accounts.getAccount();
            accountId = activeAccount.cashewnutId;
            currentUserId = accountId;
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ex1) {
            DebugLog.log(logTag + ex1.getMessage());
        }


        // The notification manager is looked up once and cached for the life of this activity.
        if (notificationManager == null) {
            notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    public final boolean isFlagSecureEnabled() {
        boolean flagSecure;
        final String CONTENTPREFERENCES = "ContentPreferences";
        SharedPreferences contentPrfs = getSharedPreferences(CONTENTPREFERENCES, Context.MODE_PRIVATE);
        // Both the preferences file and the boolean key are named "ContentPreferences"; the
        // default is false, so screens can be captured until the flag is turned on.
        flagSecure = contentPrfs.getBoolean(CONTENTPREFERENCES, false);
        return flagSecure;
    }

    /**
     * Raw AsyncTask that posts the push token passed as args[0]. It sends only when a stored user
     * with a username exists; otherwise it returns null and onPostExecute does nothing.
     */
    private final class TokenUploadTask extends AsyncTask {

        protected final String uploadToken(String... args) {
            String response = null;
            try {
                String uploaded = args[0];
                UserAccount.getInstance();
                UserProfile userProfile = UserAccount.loadUser();
                if (userProfile != null && userProfile.username != null) {
                    String serverAddress = AppConstants.apiBaseUrl + "";
                    String paramUsername = "";
                    ArrayList<NameValuePair> requestParameters = new ArrayList<NameValuePair>();
                    //Initializing Parameters
                    requestParameters.add(new BasicNameValuePair(paramUsername, "android"));
                    requestParameters.add(new BasicNameValuePair("mode", "playstore"));
                    requestParameters.add(new BasicNameValuePair("token", uploaded));

                    // The auth key combines the login id, password,
                    // account Cashew ID and device id, fetched freshly
                    // from the store.
                    UserAccount.getInstance();
                    AccountMapper accounts = AccountMapper.getInstance();
                    UserProfile authenticatinguser = UserAccount.loadUser();
                    Record activeAccount = accounts.getAccount();
                    AccountHandler.getInstance();
                    String deviceId = AccountHandler.getDeviceId();
                    String authkey = "";
                    // The auth key is built only when the record, password and Cashew ID are all
                    // non-blank and a device id exists. It joins these four values in that order
                    // and Base64-encodes the bytes. If any part is missing, auth_key keeps its
                    // initial value.
                    if (!authenticatinguser.record.trim().equals("")
                            && !authenticatinguser.password.trim()
                            .equals("")
                            && !activeAccount.cashewnutId.trim().equals("")
                            && deviceId != null) {
                        authkey = authenticatinguser.record
                                + ""
                                + authenticatinguser.password
                                + ""
                                + activeAccount.cashewnutId
                                + ""
                                + deviceId;
                        authkey = Base64Codec.encode(authkey.getBytes());
                    }
                    requestParameters.add(new BasicNameValuePair("auth_key", authkey));

                    // Now we can actually send the request.
                    HttpRequestSender tokenRequest = new HttpRequestSender();
                    // The parameters are sent as a POST to the API base URL; exceptions are only
                    // logged and leave response null.
                    response = tokenRequest.post(serverAddress, requestParameters);
                    DebugLog.log("Response from server is" + response);
                }
            } catch (Exception e) {
                if (e instanceof UnknownHostException) {
                    CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
                }
                DebugLog.log(logTag + e.getMessage());
            }
            return response;
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            return uploadToken((String[]) args);
        }

        @Override
        protected final void onPostExecute(Object response) {
            String responseJson = (String) response;
            if (responseJson != null && !responseJson.equals("")) {

                try {
                    JSONObject jobj = new JSONObject(responseJson);
                    if (jobj.has("status")) {
                        Integer status = (Integer) jobj.get("status");

                        // Only status 0 records the token. The stored value is the activity's
                        // firebaseToken field, which onCreate also passed in as the uploaded
                        // argument.
                        if (status == 0) {

                            SharedPreferences mToken = appContext.getSharedPreferences("FirebaseToken", Context.MODE_PRIVATE);
                            SharedPreferences.Editor Editor = mToken.edit();
                            Editor.putString("FirebaseToken", firebaseToken);
                            // apply writes asynchronously, unlike the synchronous commit in
                            // setDbReloadFlag.
                            Editor.apply();
                        }
                    }
                } catch (JSONException ex) {
                    DebugLog.log(logTag + ex.getMessage());
                }
            }
        }

        @Override
        protected final void onPreExecute() {
        }

    }
}
