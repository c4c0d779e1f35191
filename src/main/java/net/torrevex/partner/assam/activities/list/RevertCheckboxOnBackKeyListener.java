/*
 * Treats the back key in the feature4 dialog like a cancel. It sets the switch to the opposite of
 * the passed state and closes the dialog.
 */
package net.torrevex.partner.assam.activities.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

final class RevertCheckboxOnBackKeyListener implements DialogInterface.OnKeyListener {
    final GroupProfileActivity activity;
    final boolean checked;
    final Dialog dialog;

    RevertCheckboxOnBackKeyListener(GroupProfileActivity groupProfileActivity, boolean checked, Dialog dialog) {
        this.activity = groupProfileActivity;
        this.checked = checked;
        this.dialog = dialog;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        // 4 is the back key
        if (i == 4) {
            this.activity.feature4Switch.setChecked(!this.checked);
            this.dialog.dismiss();
        }
        // Returning true for every key, back or not, marks all key events as handled, so the
        // dialog's default key handling never runs.
        return true;
    }
}
