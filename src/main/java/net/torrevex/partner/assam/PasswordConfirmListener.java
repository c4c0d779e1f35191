package net.torrevex.partner.assam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import net.torrevex.partner.assam.model.Settings2;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.store.SettingsStore;

/**
 * Activate button of the activate-device dialog. The typed password must be the stored one; the
 * device is then activated on the server, the pending activation flag is cleared and the dialog
 * closes. Cancel is DialogRestartListener.
 */
final class PasswordConfirmListener implements View.OnClickListener {
	final EditText password;
	final UserProfile user;
	final Dialog dialog;
	final Context context;

	PasswordConfirmListener(EditText password, UserProfile user, Dialog dialog, Context context, Activity activity, Settings2 settings, SettingsStore store) {
		this.password = password;
		this.user = user;
		this.dialog = dialog;
		this.context = context;
	}

	@Override
	public final void onClick(View v) {
		if (!password.getText().toString().equals(user.password)) {
			CashewnutApplication.showShortToast(context, context.getString(R.string.login_incorrect_password));
		} else if (CashewnutApplication.isNetworkConnected()) {
			new ActivateTask().execute(user.email);
		} else {
			CashewnutApplication.showShortToast(context, context.getString(R.string.no_interner_connection));
		}
	}

	private final class ActivateTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return AccountHandler.activateDevice(params[0]);
		}

		@Override
		protected void onPostExecute(String response) {
			// activateDevice answers "" unless the server accepted the activation.
			if (response != null && !response.equals("")) {
				context.getSharedPreferences("ActivatePreferences", Context.MODE_PRIVATE).edit()
						.putBoolean("ISACTIVATE", false).apply();
				dialog.dismiss();
			} else {
				CashewnutApplication.showShortToast(context, context.getString(R.string.error_processing_request));
			}
		}
	}
}
