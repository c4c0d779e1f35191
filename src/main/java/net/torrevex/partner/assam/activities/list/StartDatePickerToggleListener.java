/*
 * Click handler for the start tab of a two-tab date picker: it shows the start picker and hides
 * the end picker, then colours the start tab with the primary colour and resets the end tab to
 * white so the active tab stands out.
 */
package net.torrevex.partner.assam.activities.list;

import android.graphics.Color;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import net.torrevex.partner.assam.R;

final class StartDatePickerToggleListener implements View.OnClickListener
{
    final ConversationViewActivity activity;
    final DatePicker startPicker;
    final DatePicker endPicker;
    final LinearLayout startTab;
    final LinearLayout endTab;

    StartDatePickerToggleListener(ConversationViewActivity activity, DatePicker startPicker, DatePicker endPicker, LinearLayout startTab, LinearLayout endTab)
    {
        super();
        this.activity = activity;
        this.startPicker = startPicker;
        this.endPicker = endPicker;
        this.startTab = startTab;
        this.endTab = endTab;
    }

    @Override
    public final void onClick(View view)
    {
        this.startPicker.setVisibility(View.VISIBLE);
        // GONE rather than INVISIBLE, so only one picker takes up the shared space at a time.
        this.endPicker.setVisibility(View.GONE);
        this.startTab.setBackgroundColor(this.activity.getResources().getColor(R.color.colorPrimary));
        this.endTab.setBackgroundColor(Color.WHITE);
    }
}
