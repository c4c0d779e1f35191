/*
 * Sets the sthithi server status view to "Yes" when the stored HTTP code is 200 (HTTP_OK) and "No"
 * otherwise, e.g. 500. It touches a view, so it runs on the UI thread.
 */
package net.torrevex.partner.assam.activities;

import java.net.HttpURLConnection;

final class SetFirstAnswerRunnable implements Runnable {

    final Diagnosis diagnosis;
    final int code;

    SetFirstAnswerRunnable(Diagnosis d,int c) {
        super();
        diagnosis = d;
        code = c;
    }

    @Override
    public final void run() {
        if (code==HttpURLConnection.HTTP_OK) {
            diagnosis.sthithiServerStatus.setText("Yes");
        } else {
            diagnosis.sthithiServerStatus.setText("No");
        }
    }

}
