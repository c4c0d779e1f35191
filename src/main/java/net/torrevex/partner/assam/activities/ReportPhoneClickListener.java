/*
 * Opens the phone-number editor with the current mobile number in the "phonenumber" extra. Request
 * code 101 lets the report activity tell this result apart in onActivityResult.
 */
package net.torrevex.partner.assam.activities;

import android.content.Intent;
import android.view.View;

final class ReportPhoneClickListener implements View.OnClickListener {

    final ReportActivity reportActivity;

    ReportPhoneClickListener(ReportActivity a) {
        reportActivity = a;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(reportActivity,EditPhoneNumberActivity.class);
        intent.putExtra("phonenumber",reportActivity.userProfile.mobileNumber);
        reportActivity.startActivityForResult(intent,101);
    }

}
