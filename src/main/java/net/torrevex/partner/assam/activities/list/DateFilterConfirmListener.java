/*
 * Confirm button of the date filter dialog. When the activity has at least one item, it shows the
 * loading indicator and starts a DateFilterThread that reads this listener's pickers and filter
 * key. It then dismisses the dialog.
 */
package net.torrevex.partner.assam.activities.list;

import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.LoadingIndicator;

final class DateFilterConfirmListener implements View.OnClickListener {
    final DatePicker startPicker;
    final DatePicker endPicker;
    final String filterKey;
    final Dialog dialog;
    final ConversationViewActivity activity;

    DateFilterConfirmListener(ConversationViewActivity conversationViewActivity, DatePicker startPicker, DatePicker endPicker, String filterKey, Dialog filterDialog) {
        this.activity = conversationViewActivity;
        this.startPicker = startPicker;
        this.endPicker = endPicker;
        this.filterKey = filterKey;
        this.dialog = filterDialog;
    }

    public final void onClick(View view) {
        // An empty item list skips filtering entirely, so no thread starts and the indicator is
        // never shown. When a thread does start, it hides the indicator itself after filterByDate
        // returns.
        if (this.activity.items.size() > 0) {
            try {
                LoadingIndicator.show(CashewnutActivity.instance);
                new DateFilterThread(this).start();
            } catch (Exception e) {
                DebugLog.log(ConversationViewActivity.logTag + e.getMessage());
            }
        }

        // The dialog closes whether filtering started, was skipped, or threw while starting.
        dialog.dismiss();
    }
}
