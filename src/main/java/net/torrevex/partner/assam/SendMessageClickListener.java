/*
 * Click listener for a message dialog: when the typed text is non-empty and the network is
 * connected, it starts the activity's AuthenticateTask with the user's e-mail and that text, sets
 * chatOpen and closes the dialog. Otherwise nothing happens and the dialog stays open.
 */
package net.torrevex.partner.assam;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import net.torrevex.partner.assam.model.UserProfile;

final class SendMessageClickListener implements View.OnClickListener {
	final Dialog dialog;
	final UserProfile user;
	final EditText input;
	final CashewnutActivity activity;

	SendMessageClickListener(CashewnutActivity activity, EditText input, UserProfile user, Dialog dialog) {
		this.activity = activity;
		this.input = input;
		this.user = user;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		String msg = input.getText().toString();
		if (!msg.equals("") && CashewnutApplication.isNetworkConnected()) {
			// The task receives the login e-mail first and the message text second.
			activity.new AuthenticateTask().execute(new String[] {
					user.email, msg });
			CashewnutApplication.chatOpen = true;
			dialog.dismiss();
		}
	}
}
