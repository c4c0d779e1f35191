/*
 * Runs a diagnostics screen that reports server and AMQP status and message counts. onCreate fills
 * the status views with placeholders when the user is logged in. It then asks AmqpConnection and
 * AmqpChannelManager for their state, which it reads synchronously on the UI thread. For a
 * logged-in user it also starts a DiagnosisRefreshThread and a StatsLoadTask. The task fetches
 * message statistics in the background and writes the totals into the count views. Three static
 * check methods each open an HTTP connection, read the response code on the calling thread and
 * post it to the UI thread through a runnable. All three store their connection in one shared
 * field.
 */
package net.torrevex.partner.assam.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.connection.amqp.AmqpChannelManager;
import net.torrevex.partner.assam.connection.amqp.AmqpConnection;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the state of the servers and AMQP connections together with the message statistics.
 */

public class Diagnosis extends AppCompatActivity {

    TextView sthithiServerStatus, cashewServerStatus, amqpConnectionStatus;
    TextView connectionStatus, requestIdView, responseTypeView,
             messageStatus, sentCount, receivedCount,
             selfCount, groupsCount, totalMessagesCount;
    /**
     * The three target URLs come from AppConstants.
     */
    String serverUrl = AppConstants.versionCheckUrl, amqpHost = AppConstants.userBaseUrl,
           amqpQueue = AppConstants.rabbitMqManagementUrl;
    /**
     * Shared by all three check methods; each call overwrites it, so it only holds the most
     * recently opened connection.
     */
    HttpURLConnection connection = null;
    /**
     * Prefixed to every log message in this class.
     */
    static String TAG = "Diagnosis";

    /**
     * Opens the given URL and posts its response code to the UI thread.
     */
    static void checkSthithiServer(Diagnosis diagnosis, String url)
    {
        // getResponseCode blocks while it sends the request and waits for the status line, so call
        // this off the UI thread.
        try
        {
            diagnosis.connection = (HttpURLConnection) new URL(url).openConnection();
            // If the host is unreachable or the request fails, an IOException skips the UI post,
            // so the status view keeps its earlier text, such as "Testing".
            int responseCode = diagnosis.connection.getResponseCode();
            diagnosis.runOnUiThread(new SetFirstAnswerRunnable(diagnosis, responseCode));
        }
        catch(IOException e)
        {
            DebugLog.log(TAG + e.getMessage());
        }
    }

    /**
     * Same steps as checkSthithiServer, but the code is handed to SetSecondAnswerRunnable.
     */
    static void checkCashewServer(Diagnosis diagnosis, String url)
    {
        try
        {
            diagnosis.connection = (HttpURLConnection) new URL(url).openConnection();
            int responseCode = diagnosis.connection.getResponseCode();
            diagnosis.runOnUiThread(new SetSecondAnswerRunnable(diagnosis, responseCode));
        }
        catch(IOException e)
        {
            DebugLog.log(TAG + e.getMessage());
        }
    }

    /**
     * Same steps as checkSthithiServer, but the code is handed to SetThirdAnswerRunnable.
     */
    static void checkAmqpServer(Diagnosis diagnosis, String url)
    {
        try
        {
            diagnosis.connection = (HttpURLConnection) new URL(url).openConnection();
            int responseCode = diagnosis.connection.getResponseCode();
            diagnosis.runOnUiThread(new SetThirdAnswerRunnable(diagnosis, responseCode));
        }
        catch(IOException e)
        {
            DebugLog.log(TAG + e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        sthithiServerStatus     = (TextView) findViewById(R.id.sthithiServer);
        cashewServerStatus      = (TextView) findViewById(R.id.cashewServer);
        amqpConnectionStatus    = (TextView) findViewById(R.id.amqpConnection);
        connectionStatus        = (TextView) findViewById(R.id.connection);
        requestIdView           = (TextView) findViewById(R.id.request_id);
        responseTypeView        = (TextView) findViewById(R.id.response_type);
        messageStatus           = (TextView) findViewById(R.id.message_status);
        sentCount               = (TextView) findViewById(R.id.sent_count);
        receivedCount           = (TextView) findViewById(R.id.received_count);
        selfCount               = (TextView) findViewById(R.id.self_count);
        groupsCount             = (TextView) findViewById(R.id.groups_count);
        totalMessagesCount      = (TextView) findViewById(R.id.totalMessages_count);

        // Placeholders are set only for a logged-in user; the status checks below run either way
        // and overwrite some of these views.
        if(CashewnutApplication.isLoggedIn()) {
            sentCount.setText("--");
            receivedCount.setText("--");
            selfCount.setText("--");
            groupsCount.setText("--");
            totalMessagesCount.setText("--");
            sthithiServerStatus.setText("Testing");
            cashewServerStatus.setText("Testing");
            amqpConnectionStatus.setText("Testing");
            requestIdView.setText("Connecting");
            requestIdView.setText("Connecting");
            messageStatus.setText("Connecting");
        }
        try
        {
            // Called before the static status query; its return value is not kept.
            AmqpConnection.getInstance();
            // If this succeeds, it replaces the "Connecting" placeholder; if it throws, the
            // placeholder stays and only a log line is written.
            if(AmqpConnection.isConnected())
                messageStatus.setText("Connected");
            else
                messageStatus.setText("Disconnected");
        }
        catch(Exception e)
        {
            DebugLog.log(TAG + e.getMessage());
        }
        try
        {
            // Each queue check has its own try block, so a failure in one still lets the next view
            // be filled.
            AmqpChannelManager.getInstance();
            if(AmqpChannelManager.isRequestQueueConnected())
                requestIdView.setText("Connected");
            else
                requestIdView.setText("Disconnected");
        }
        catch(Exception e)
        {
            DebugLog.log(TAG + e.getMessage());
        }

        try
        {
            AmqpChannelManager.getInstance();
            if(AmqpChannelManager.isResponseQueueConnected())
                responseTypeView.setText("Connected");
            else
                responseTypeView.setText("Disconnected");
        }
        catch(Exception e)
        {
            DebugLog.log(TAG + e.getMessage());
        }

        // The refresh thread and the stats task start only for a logged-in user, which matches the
        // placeholders set above.
        if(CashewnutApplication.isLoggedIn())
        {
            new DiagnosisRefreshThread(this).start();
            try
            {
                // On HONEYCOMB and later, the thread-pool executor lets this task run in parallel
                // with other AsyncTasks instead of waiting in the serial queue.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    new StatsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    new StatsLoadTask().execute();
            }
            catch(Exception e)
            {
                DebugLog.log(TAG + e.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so no other handler sees the selection; Home sets RESULT_OK
        // and closes the screen.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
        return true;
    }
    /**
     * A non-static inner class, so it holds the activity and its callbacks write straight into the
     * activity's views.
     */
    private final class StatsLoadTask extends AsyncTask {
        protected ProgressDialog progressDialog;
        JSONObject statsJson = null;

        /**
         * Returns null on any exception, which onPostExecute treats as having nothing to show, so
         * the "--" placeholders stay.
         */
        protected final JSONObject fetchStats() {
            try {
                AccountHandler.getInstance();
                statsJson = AccountHandler.fetchMessageStats();
                return statsJson;
            } catch (Exception e) {
                DebugLog.log(TAG + e.getMessage());
                return null;
            }
        }

        /**
         * Runs on a worker thread; its return value arrives in onPostExecute on the UI thread.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            return fetchStats();
        }

        @Override
        protected final void onPostExecute(Object credentials) {
            // Counters start at zero, so a section that is not a JSON object shows 0.
            int sentCountVal = 0;
            int receivedCountVal = 0;
            int selfCountVal = 0;
            int groupsCountVal = 0;
            try {
                JSONObject statsJson = (JSONObject) credentials;
                if(statsJson != null) {
                    // A copy parsed from statsJson's text, used only for the instanceof checks;
                    // the values are read from statsJson itself.
                    JSONObject jsonObject = new JSONObject(statsJson.toString());
                    // The block runs if any one of the four keys is present.
                    if(statsJson.has("sent") || statsJson.has("received") || statsJson.has("self") || statsJson.has("groups")) {
                        // Counts under key "3" are left out of every total
                        if (jsonObject.get("sent") instanceof JSONObject) {
                            Iterator<String> keys = statsJson.getJSONObject("sent").keys();
                            while (keys.hasNext()) {
                                Object key = keys.next();
                                // The value is parsed before the key test, so an entry under "3"
                                // must still be numeric even though it is not added.
                                int stats = Integer.parseInt(statsJson.getJSONObject("sent").getString((String) key));
                                if(!key.equals("3")) {
                                    sentCountVal = sentCountVal + stats;
                                }
                            }
                        }
                        sentCount.setText(String.valueOf(sentCountVal));

                        if (jsonObject.get("received") instanceof JSONObject) {
                            Iterator<String> keys = statsJson.getJSONObject("received").keys();
                            while (keys.hasNext()) {
                                Object key = keys.next();
                                int stats = Integer.parseInt(statsJson.getJSONObject("received").getString((String) key));
                                if(!key.equals("3")) {
                                    receivedCountVal = receivedCountVal + stats;
                                }
                            }
                        }
                        receivedCount.setText(String.valueOf(receivedCountVal));

                        if (jsonObject.get("self") instanceof JSONObject) {
                            Iterator<String> keys = statsJson.getJSONObject("self").keys();
                            while (keys.hasNext()) {
                                Object key = keys.next();
                                int stats = Integer.parseInt(statsJson.getJSONObject("self").getString((String) key));
                                if(!key.equals("3")) {
                                    selfCountVal = selfCountVal + stats;
                                }
                            }
                        }
                        // Unlike the other three sections, "groups" holds a single number, not a
                        // map of counts.
                        groupsCountVal = Integer.parseInt(statsJson.getString("groups"));
                        groupsCount.setText(String.valueOf(groupsCountVal));
                        selfCount.setText(String.valueOf(selfCountVal));
                        // Messages to self are subtracted once. For example, sent
                        // {"1":"4","3":"2"}, received {"1":"6"} and self {"1":"1"} give 4, 6 and
                        // 1, so the total is 6 + 4 - 1 = 9.
                        int totalCnt = receivedCountVal + sentCountVal - selfCountVal;
                        totalMessagesCount.setText(String.valueOf(totalCnt));
                    }

                }
                // A JSONException above dismisses the dialog in the catch instead.
                progressDialog.dismiss();
            } catch (JSONException e) {
                DebugLog.log(TAG + e.getMessage());
                progressDialog.dismiss();
            }
        }
        @Override
        protected final void onPreExecute() {
            // Indeterminate (true) and not cancelable (false), so the user cannot dismiss it;
            // onPostExecute dismisses it on both of its paths.
            progressDialog = ProgressDialog.show(Diagnosis.this, "", getString(R.string.login_please_wait),true,false);
        }
    }
}
