/*
 * Starts ReportActivity from the shared application context for a result. Request code 110 is what
 * the tabs activity's onActivityResult receives when that screen returns.
 */
package net.torrevex.partner.assam.activities;

import android.content.Intent;
import android.view.View;

import net.torrevex.partner.assam.CashewnutActivity;

final class OpenReportClickListener implements View.OnClickListener {

    final MainTabsActivity tabsActivity;

    OpenReportClickListener(MainTabsActivity a) {
        tabsActivity = a;
    }

    @Override
    public final void onClick(View view) {

        Intent myIntent = new Intent(CashewnutActivity.appContext,ReportActivity.class);
        tabsActivity.startActivityForResult(myIntent,110);
    }

}
