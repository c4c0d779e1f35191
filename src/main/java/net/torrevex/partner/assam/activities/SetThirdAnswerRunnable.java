/*
 * Writes "Yes" into the AMQP connection status view when the stored code is 200 (HTTP_OK), and
 * "No" for every other value, such as 503. It changes a view, so it must run on the UI thread.
 */
package net.torrevex.partner.assam.activities;

import java.net.HttpURLConnection;

final class SetThirdAnswerRunnable implements Runnable {

    final Diagnosis diagnosis;
    final int code;

    SetThirdAnswerRunnable(Diagnosis d,int c) {
        super();
        diagnosis = d;
        code = c;
    }

    @Override
    public final void run() {
        if (code==HttpURLConnection.HTTP_OK) {
            diagnosis.amqpConnectionStatus.setText("Yes");
        } else {
            diagnosis.amqpConnectionStatus.setText("No");
        }
    }

}
