/*
 * Dismisses the dialog passed to its constructor whenever the view it listens to is clicked, with
 * no other effect.
 */
package net.torrevex.partner.assam.activities;

import android.app.Dialog;
import android.view.View;

final class DismissDialogClickListener implements View.OnClickListener {
	final Dialog dialog;
	final MainSettingsActivity activity;
	DismissDialogClickListener(MainSettingsActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}
	@Override
	public final void onClick(View view) {
		dialog.dismiss();
	}
}
