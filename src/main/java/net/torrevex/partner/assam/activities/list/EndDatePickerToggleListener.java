/*
 * Switches the date filter dialog to its end-date tab. The start picker is removed from the
 * layout, the end picker is shown, and the two tab backgrounds are recolored.
 */
package net.torrevex.partner.assam.activities.list;

import android.graphics.Color;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import net.torrevex.partner.assam.R;

final class EndDatePickerToggleListener implements View.OnClickListener {
    final LinearLayout startLayout;
    final LinearLayout endLayout;
    final DatePicker startPicker;
    final DatePicker endPicker;
    final ConversationViewActivity activity;

    EndDatePickerToggleListener(ConversationViewActivity conversationViewActivity, DatePicker startPicker, DatePicker endPicker, LinearLayout startLayout, LinearLayout endLayout) {
        this.activity = conversationViewActivity;
        this.startPicker = startPicker;
        this.endPicker = endPicker;
        this.startLayout = startLayout;
        this.endLayout = endLayout;
    }

    public final void onClick(View view) {
        // GONE rather than INVISIBLE lets the end picker take the start picker's space, so only
        // one picker fills the dialog at a time. The start picker keeps its chosen date while
        // hidden.
        startPicker.setVisibility(View.GONE);
        endPicker.setVisibility(View.VISIBLE);
        // The end tab takes the primary color and the start tab turns white. This is how the
        // dialog shows which picker is active.
        startLayout.setBackgroundColor(Color.WHITE);
        endLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.colorPrimary));
    }
}
