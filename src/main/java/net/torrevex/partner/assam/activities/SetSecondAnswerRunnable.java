/*
 * Sets the cashew server status view to "Yes" when the stored code equals HTTP_OK (200) and "No"
 * for anything else, such as 404. Because it updates a view, it belongs on the UI thread.
 */
package net.torrevex.partner.assam.activities;

import java.net.HttpURLConnection;

final class SetSecondAnswerRunnable implements Runnable {

    final Diagnosis diagnosis;
    final int code;

    SetSecondAnswerRunnable(Diagnosis d,int c) {
        super();
        diagnosis = d;
        code = c;
    }

    @Override
    public final void run() {
        if (code==HttpURLConnection.HTTP_OK) {
            diagnosis.cashewServerStatus.setText("Yes");
        } else {
            diagnosis.cashewServerStatus.setText("No");
        }
    }

}
