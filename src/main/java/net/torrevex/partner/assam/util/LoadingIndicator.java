package net.torrevex.partner.assam.util;

import android.app.Activity;
import android.app.ProgressDialog;

import net.torrevex.partner.assam.R;

/**
 * The one modal "please wait" dialog that screens show while a server request runs.
 */
public final class LoadingIndicator {
	private static ProgressDialog dialog;

	private LoadingIndicator() {
	}

	public static void show(Activity activity) {
		hide();
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(R.string.login_please_wait));
		dialog.setCancelable(false);
		dialog.show();
	}

	public static void hide() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				// the screen that showed it is already gone
				DebugLog.log("LoadingIndicator " + e.getMessage());
			}
			dialog = null;
		}
	}
}
