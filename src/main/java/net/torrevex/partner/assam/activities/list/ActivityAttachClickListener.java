/*
 * Handles a tap on the group icon. A main admin, co-admin or admin gets a picture-source dialog;
 * anyone else has the icon's click listener removed.
 */
package net.torrevex.partner.assam.activities.list;

import android.app.AlertDialog;
import android.view.View;

import net.torrevex.partner.assam.R;

final class ActivityAttachClickListener implements View.OnClickListener {
    final GroupProfileActivity activity;

    ActivityAttachClickListener(GroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (this.activity.isMainAdmin || this.activity.isCoAdmin || this.activity.isAdmin) {
            GroupProfileActivity groupProfileActivity = this.activity;
            // The three labels are built once and shared with the choice listener, which compares
            // the tapped label against these same strings.
            CharSequence[] charSequenceArr = new CharSequence[]{groupProfileActivity.getString(R.string.attach_take_photo), groupProfileActivity.getString(R.string.choose_from_Gallery), groupProfileActivity.getString(R.string.dlg_cancel)};
            AlertDialog.Builder builder = new AlertDialog.Builder(groupProfileActivity);
            builder.setTitle(groupProfileActivity.getString(R.string.choose_picture));
            builder.setItems(charSequenceArr, new PhotoSourceChoiceListener(groupProfileActivity, charSequenceArr));
            builder.show();
            return;
        }
        // Detaching the listener means later taps on the icon by a non-admin do nothing at all.
        this.activity.iconView.setOnClickListener(null);
    }
}
