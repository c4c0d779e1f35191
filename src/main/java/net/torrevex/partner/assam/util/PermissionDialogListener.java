package net.torrevex.partner.assam.util;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

import java.util.List;

/**
 * "OK" of the dialog that explains the permissions: asks for the listed ones.
 */
public final class PermissionDialogListener implements DialogInterface.OnClickListener {
	final PermissionHelper helper;
	final List<String> permissions;

	public PermissionDialogListener(PermissionHelper helper, List<String> permissions) {
		this.helper = helper;
		this.permissions = permissions;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ActivityCompat.requestPermissions(helper.activity,
				permissions.toArray(new String[permissions.size()]), helper.requestCode);
	}
}
