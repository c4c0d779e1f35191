/*
 * Click listener for a dialog button: a click calls the activity's static setActivationPending,
 * then relaunchLauncher, and only after both dismisses the dialog it was given.
 */
package net.torrevex.partner.assam;

import android.app.Dialog;
import android.view.View;

final class DialogDismissListener implements View.OnClickListener {
	final Dialog dialog;
	final CashewnutActivity activity;
	
	DialogDismissListener(CashewnutActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View v) {
		CashewnutActivity.setActivationPending();
		CashewnutActivity.relaunchLauncher();
		dialog.dismiss();
	}
}
