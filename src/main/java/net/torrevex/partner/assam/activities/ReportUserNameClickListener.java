/*
 * Opens the user-name editor with no extras, using request code 102, so the report activity can
 * recognise this result when the editor returns.
 */
package net.torrevex.partner.assam.activities;

import android.content.Intent;
import android.view.View;

final class ReportUserNameClickListener implements View.OnClickListener {

    final ReportActivity reportActivity;

    ReportUserNameClickListener(ReportActivity a) {
        reportActivity = a;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(reportActivity,EditUserNameActivity.class);
        reportActivity.startActivityForResult(intent,102);
    }

}
