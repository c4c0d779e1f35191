/*
 * Forwards a tap on the feature4 switch to the activity's dialog, passing the switch's state. The
 * group given to the constructor is stored but not read here.
 */
package net.torrevex.partner.assam.activities.list;

import android.view.View;

import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.util.DebugLog;

final class ApplyCheckboxStateListener implements View.OnClickListener {
    final GroupProfileActivity activity;
    final Listing group;

    ApplyCheckboxStateListener(GroupProfileActivity groupProfileActivity, Listing group) {
        this.activity = groupProfileActivity;
        this.group = group;
    }

    @Override
    public final void onClick(View view) {
        try {
            // A click listener on a switch runs after the toggle, so true means the switch was
            // just turned on.
            if (this.activity.feature4Switch.isChecked()) {
                this.activity.showFeature4Dialog(true);
            } else {
                this.activity.showFeature4Dialog(false);
            }
        } catch (Exception e) {
            DebugLog.log(GroupProfileActivity.LOG_TAG + e.getMessage());
        }
    }
}
