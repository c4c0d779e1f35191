/*
 * Registers each new Firebase instance token with the app's backend and saves it on the device
 * when the backend accepts it. onTokenRefresh stores the token in a field and, when online, runs
 * TokenRegistrationTask on the thread pool executor. In the background the task posts os, mode,
 * the token and the AMQP auth key to pnsRegister.php, but only if a stored user with a record
 * exists. onPostExecute parses the reply and writes the token to the "FirebaseToken" preferences
 * only when status is 0.
 */
package net.torrevex.partner.assam.connection.amqp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.HttpRequestSender;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.util.DebugLog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    String token = null;

    @Override
    public final void onTokenRefresh() {

        token = FirebaseInstanceId.getInstance().getToken();
        DebugLog.log("Refreshed token: " + token);

        // The local copy shadows the field but holds the same value, so the token posted and the
        // one later saved match.
        String token = this.token;

        // When offline the token is neither registered nor saved here.
        if (CashewnutApplication.isNetworkConnected())
            new TokenRegistrationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{token});
    }

    private final class TokenRegistrationTask extends AsyncTask {
        @Override
        protected final void onPreExecute() {
        }

        protected final String registerToken(String... tokens) {

            String msg = null;

            try {
                String token = tokens[0];

                UserAccount.getInstance();
                UserProfile user = UserAccount.loadUser();

                // With no user or no record, msg stays null, so onPostExecute does nothing.
                if (user != null && user.record != null) {
                    String serverUrl = AppConstants.apiBaseUrl + "/pnsRegister.php";

                    HttpRequestSender sender = new HttpRequestSender();

                    List<NameValuePair> vars = new ArrayList<NameValuePair>();
                    vars.add(new BasicNameValuePair("os", "android"));
                    vars.add(new BasicNameValuePair("mode", "playstore"));
                    vars.add(new BasicNameValuePair("token", token));

                    AmqpChannelManager manager = AmqpChannelManager.getInstance();
                    String authKey = manager.getAuthKey();
                    vars.add(new BasicNameValuePair("auth_key", authKey));

                    // The auth key is read from the AMQP manager right before the request, so it
                    // comes from that manager's current state.
                    msg = sender.post(serverUrl, vars);

                    DebugLog.log("Response from server is" + msg);
                }

            } catch (Exception ex) {

                // Only an unknown host shows the no-connection toast; every failure logs and
                // returns null.
                if (ex instanceof UnknownHostException) {
                    CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
                }
                msg = null;
                DebugLog.log("exception is" + ex.getMessage());
            }

            return msg;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The task was started with a String[] as its varargs array, so this cast gets the
            // token array unchanged.
            return registerToken((String[]) params);
        }

        @Override
        protected final void onPostExecute(Object result) {

            String msg = (String) result;

            if (msg != null && !msg.equals("")) {
                try {

                    JSONObject userObject = new JSONObject(msg);
                    int status = -1;

                    if (userObject.has("status")) {
                        // status must be an integer JSON value. For example, {"status":0} saves
                        // the token, while {"status":1} leaves the preferences unchanged.
                        status = (Integer) userObject.get("status");

                        if (status == 0) {
                            SharedPreferences prefs = getApplicationContext().getSharedPreferences("FirebaseToken", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Saves the outer field set in onTokenRefresh, under the same key as
                            // the preferences file name.
                            editor.putString("FirebaseToken", token);
                            editor.apply();
                        }
                    }

                } catch (JSONException e) {
                    DebugLog.log("exception is" + e.getMessage());
                }
            }
        }
    }
}
