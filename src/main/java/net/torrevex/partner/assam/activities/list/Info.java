/*
 * Shows a diagnostics screen with device id, stored and unread message counts, the number of
 * groups this account belongs to, AMQP connection state, and two version strings fetched over
 * HTTP. onCreate reads the local values on the main thread and, when online, starts LoadInfoTask,
 * which fetches both URLs in the background and writes the results into the version views. The
 * email row builds a plain-text report of account, device, app and network details and hands it to
 * a mail app. The menu offers a sync and a confirmed reload of local data through
 * ConfirmClearListener.
 */
package net.torrevex.partner.assam.activities.list;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.callback.MessageHandlers;
import net.torrevex.partner.assam.connection.amqp.AmqpConnection;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.network.HttpRequestSender;
import net.torrevex.partner.assam.network.RequestClient;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.EventBus;
import net.torrevex.partner.assam.util.StorageUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class Info extends CashewnutActivity implements View.OnClickListener {
    private static String TAG = "Info";
    /**
     * Starts empty, so onCreate always replaces it with the account's id; the unread count and
     * group membership both depend on it being set first.
     */
    String cashewId = "";
    TextView deviceIdView,messageAllView,unreadCountView,pushBadgeView, connectView,groupsCountView,versionView,sthitiVersionView,emailView;
    RelativeLayout emailLayout;
    TelephonyManager telephonyManager;
    String deviceId;
    long messageCount;
    /**
     * Number of distinct group ids this account is a member of, counted once in onCreate.
     */
    int  groupCount = 0;
    ArrayList<Listing> groups;
    int unreadMessages;
    /**
     * primaryUrl fills versionView and secondaryUrl fills sthitiVersionView, through results[1]
     * and results[0] of LoadInfoTask.
     */
    String primaryUrl = AppConstants.versionCheckUrl;
    String secondaryUrl = AppConstants.sthithiVersionUrl;

    // Posts a UI update for this screen to the main thread.
    static void refreshOnUiThread(Info info) {
        // From the main thread runOnUiThread runs the updater at once, and from any other thread
        // it is queued.
        info.runOnUiThread(new InfoUiUpdater(info));
    }

    // Clears the local data on the main thread, asks for the full sync that reloads it from the
    // server (the Chats tab clears its list and starts it), and shows the new counts.
    static void runCacheClear(Info info) {
        // Called off the main thread, the clear and the refresh are queued in that order, so the
        // counts are read after the clear.
        info.runOnUiThread(new CacheClearTask(info));
        EventBus.getInstance().post(EventBus.EVENT_INITIAL_SYNC);
        refreshOnUiThread(info);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.email:
            case R.id.emailLayout:
                String versionName = "";
                int versionCode = 0;


                // If the package lookup fails, the report shows version "" and code 0.
                try{
                    PackageInfo pInfo;
                    pInfo = getPackageManager( ).getPackageInfo(getPackageName(), 0);
                    versionName = pInfo.versionName;
                    versionCode = pInfo.versionCode;

                }catch (PackageManager.NameNotFoundException e){
                    DebugLog.log(TAG + e.getMessage());
                }
                String networkmode = "";
                try {
                    ConnectivityManager  cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    cm.getActiveNetworkInfo();
                    // Mobile is checked before WiFi, so the report says "Mobile Data" when both
                    // are connected, and the value stays empty when neither is.
                    NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (ni != null && ni.isConnectedOrConnecting()) {
                        networkmode = "Mobile Data";
                    }
                    else {
                        ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        if (ni != null && ni.isConnectedOrConnecting()) {
                            networkmode = "WiFi";
                        }
                    }
                }catch (Exception e){
                    DebugLog.log(TAG + e.getMessage());
                }
                StringBuilder messageText = new StringBuilder();
                // A single try covers every line, so if one line throws, the lines already added
                // stay and the rest are dropped.
                try{
                    messageText.append("Email: " + userProfile.email + System.lineSeparator());
                    messageText.append(getString(R.string.cashew_id) + this.cashewId + System.lineSeparator());
                    messageText.append("Device ID: " + deviceId + System.lineSeparator());
                    messageText.append("OS: " + "Android" + "(" + Build.VERSION.RELEASE + ")" + System.lineSeparator());
                    messageText.append("App version: " + versionName + "(" + versionCode + ")" + System.lineSeparator());
                    messageText.append("Network: " + networkmode + System.lineSeparator());
                    messageText.append(" Messages in DB: " + MessageDatabase.getInstance().countServerMessages());
                }catch (Exception e){
                 DebugLog.log(TAG + e.getMessage());
                }

                // ACTION_SENDTO with a mailto URI limits the choice to email apps; with none
                // installed a toast is shown instead.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"+ "support@messenger.example"));
                intent.putExtra(Intent.EXTRA_EMAIL,"support@messenger.example");
                intent.putExtra(Intent.EXTRA_SUBJECT,CashewnutApplication.application.getString(R.string.support_mail_subject));
                intent.putExtra(Intent.EXTRA_TEXT,messageText.toString());
                try {
                    startActivityForResult(intent, 109);
                } catch (ActivityNotFoundException ex) {
                    DebugLog.log(TAG + ex.getMessage());
                    CashewnutApplication.showShortToast(CashewnutApplication.application, "No email clients installed.");
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        deviceIdView = (TextView) findViewById(R.id.deviceid);
        messageAllView = (TextView) findViewById(R.id.messageall);
        unreadCountView = (TextView) findViewById(R.id.unreadmessagecount);
        pushBadgeView = (TextView) findViewById(R.id.pushbadge);
        connectView = (TextView) findViewById(R.id.connect);
        groupsCountView = (TextView) findViewById(R.id.groupscount);
        versionView = (TextView) findViewById(R.id.version);
        sthitiVersionView = (TextView) findViewById(R.id.Sthitiversion);
        emailLayout = (RelativeLayout) findViewById(R.id.emailLayout);
        emailView = (TextView) findViewById(R.id.email);
        telephonyManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE);
        try {
            // getDeviceId can throw SecurityException when the app lacks permission.
            deviceId = telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            // Android 10 and later keep the IMEI from ordinary apps: ANDROID_ID stands in, as below.
            deviceId = Settings.Secure.getString(CashewnutApplication.application.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // A device with no phone radio uses ANDROID_ID whatever getDeviceId returned; only here,
        // when that is null, the id becomes Build.HARDWARE followed by Build.DEVICE.
        if(telephonyManager.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) {
             deviceId = Settings.Secure.getString(CashewnutApplication.application.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null) {
                deviceId = Build.HARDWARE + Build.DEVICE;
            }
        }
        deviceIdView.setText(deviceId);
        emailView.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        if (cashewId == null ||cashewId.trim().equals("")) {
            cashewId = AccountMapper.getInstance().getAccount().cashewnutId;
        }
        // countUnreadForOthers takes cashewId, which is why the id is resolved just above.
        unreadMessages  = MessageDatabase.getInstance().countUnreadForOthers(cashewId);
        unreadCountView.setText("" + unreadMessages);
        messageCount = MessageDatabase.getInstance().countServerMessages();
        messageAllView.setText("" + messageCount);
        groups = GroupStore.getInstance().getAllGroups();
        // The set counts each group id only once. An id that appears on several
        // entries is counted a single time, and only when this account is listed among its
        // members.
        Set<String> set = new HashSet<String>();
        // With a null group list, groupsCountView keeps its layout text.
        if (groups != null) {
            for(int i = 0; i < groups.size(); i++) {
                Listing e = groups.get(i);
                if(isMemberOfGroup(e.groupId.trim())){
                    if(set.add(e.groupId)){
                        groupCount++;
                    }
                }
            }
            groupsCountView.setText("" + groupCount);
        }
        // The badge field shows the same unread count as the unread field.
        pushBadgeView.setText("" +unreadMessages);
        // Online, both version fields show "--" until LoadInfoTask replaces them; offline, they
        // keep their layout text.
        if(CashewnutApplication.isNetworkConnected()){
          versionView.setText("--");
          sthitiVersionView.setText("--");
        }
        if(CashewnutApplication.isNetworkConnected()){
            new LoadInfoTask().execute();/*Sthithi, Version check*/
        }
        try {
            // Any exception from connecting leaves connectView at its layout text.
            AmqpConnection.connect();
            if( AmqpConnection.isConnected()){
                connectView.setText("Yes");
            }else{
                connectView.setText("No");
            }
        }catch (Exception e){
          DebugLog.log(TAG + e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getTrackedMenuInflater().inflate(R.menu.diagnisis, menu);
        return true;
    }

    /**
     * Looks up the stored listing for the group and returns true at the first member string equal
     * to the trimmed cashewId. An unknown group, a null cashewId or a JSON error gives false.
     */
    public final boolean isMemberOfGroup(String groupId){
        Listing listingEntry = StorageUtils.lookupEntry(groupId);
        if(listingEntry != null){
            try {
                JSONArray groupUsers = listingEntry.members;
                for(int i=0;i<groupUsers.length();i++){
                    if(cashewId != null && cashewId.trim().equals(groupUsers.getString(i))) return true;
                }
            }catch (JSONException e){
                DebugLog.log(TAG + e.getMessage());
            }
        }
        return  false;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.refresh:
                if (CashewnutApplication.isNetworkConnected()) {
                    MessageHandlers.getInstance().startSync(false);
                    if(CashewnutApplication.soundEnabled == false) {
                        showPasswordDialog();
                    }
                    break;
                }else {
                    CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
                    break;
                }
            // The dialog can be cancelled with Back, and the negative button has no listener, so
            // it only dismisses; only the positive button runs ConfirmClearListener.
            case R.id.reloaddb:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.confirm);
                builder.setCancelable(true);
                builder.setMessage(R.string.confirm_reload);
                builder.setPositiveButton(R.string.ok, new ConfirmClearListener(this));
                builder.setNegativeButton(R.string.no, null);
                builder.show();
                break;
        }
        return true;
    }
    /**
     * onPreExecute shows the progress dialog on the main thread, fetchVersions runs in the
     * background, and onPostExecute fills both views and dismisses the dialog on the main thread.
     */
    private final class LoadInfoTask extends AsyncTask<String, Void, String[]> {
        protected ProgressDialog progressDialog;
        /**
         * Slot 0 holds the reply from secondaryUrl and slot 1 the reply from primaryUrl. If the
         * first request throws, the second is skipped and both slots stay null.
         */
        String [] results = new String[2];
        protected final String[] fetchVersions() {
            try{
                RequestClient client  = new HttpRequestSender();
                results[0] = client.get(secondaryUrl);
                results[1] = client.get(primaryUrl);
            }catch (Exception e){
                DebugLog.log(TAG + e.getMessage());
            }
            return results;
        }

        @Override
        protected final String[] doInBackground(String... args) {
            return fetchVersions();
        }

        @Override
        protected final void onPostExecute(String[] results) {
            try{
                if (results != null) {
                    sthitiVersionView.setText(results[0]);
                    versionView.setText(results[1]);
                }
                // Dismissed even when results is null, so the dialog closes after every fetch.
                progressDialog.dismiss();
            }catch (Exception e){
                DebugLog.log(TAG + e.getMessage());
            }
        }
        @Override
        protected final void onPreExecute() {
            // The dialog is indeterminate and not cancelable, so the screen waits until
            // onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(Info.this, "",
                    getString(R.string.login_please_wait), true, false);
        }
    }
}
