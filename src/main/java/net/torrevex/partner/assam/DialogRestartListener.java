/*
 * Click listener that closes a dialog and, when settings were given, sets their rememberMe to -1
 * and saves them, then starts LauncherActivity as a fresh task.
 */
package net.torrevex.partner.assam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import net.torrevex.partner.assam.model.Settings2;
import net.torrevex.partner.assam.store.SettingsStore;

final class DialogRestartListener implements View.OnClickListener {
	final Dialog dialog;
	final Settings2 message;
	final SettingsStore handler;
	final Activity activity;

	DialogRestartListener(Dialog dialog, Settings2 message, SettingsStore handler, Activity activity) {
		this.dialog = dialog;
		this.message = message;
		this.handler = handler;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		dialog.dismiss();
		// With null settings the save is skipped and only the dialog close and relaunch happen.
		if(message != null) {
			if (message.rememberMe != -1) {
				message.rememberMe = -1;
			}
			SettingsStore.saveSettings(message);
		}
		Intent intent = new Intent(activity, LauncherActivity.class);
		// NEW_TASK together with CLEAR_TASK removes the activities of the existing task, so
		// LauncherActivity becomes its only one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
	}
}
