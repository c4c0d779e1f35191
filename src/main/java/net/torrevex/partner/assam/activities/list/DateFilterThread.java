/*
 * Background thread that turns the two picked dates into a millisecond range. It calls the
 * activity's filterByDate with that range and the filter key, then hides the loading indicator.
 */
package net.torrevex.partner.assam.activities.list;

import java.util.Calendar;

import net.torrevex.partner.assam.util.LoadingIndicator;

final class DateFilterThread extends Thread {
    final DateFilterConfirmListener confirmListener;

    DateFilterThread(DateFilterConfirmListener dateFilterConfirmListener) {
        this.confirmListener = dateFilterConfirmListener;
    }

    public final void run() {
        Calendar Date = Calendar.getInstance();
        Calendar re = Calendar.getInstance();

        // The start bound is local midnight of the start day and the end bound is 23:59:59 of the
        // end day, so picking one day for both spans that whole day. Calendar.set does not clear
        // milliseconds, so both bounds keep the current time's millisecond part.
        Date.set(confirmListener.startPicker.getYear(), confirmListener.startPicker.getMonth(), confirmListener.startPicker.getDayOfMonth(), 0, 0, 0);

        long from = Date.getTimeInMillis();
        re.set(confirmListener.endPicker.getYear(), confirmListener.endPicker.getMonth(), confirmListener.endPicker.getDayOfMonth(), 23, 59, 59);

        long until = re.getTimeInMillis();
        this.confirmListener.activity.filterByDate(Long.valueOf(from), Long.valueOf(until), confirmListener.filterKey);
        LoadingIndicator.hide();
    }
}
