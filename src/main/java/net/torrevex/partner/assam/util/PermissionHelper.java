package net.torrevex.partner.assam.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.List;

/**
 * Checks and asks for runtime permissions for a screen. Without a named permission it deals with
 * the ones the camera path needs (camera, and storage for the picture file).
 */
public final class PermissionHelper {
	public static final int REQUEST_CODE = 21;
	private static final String[] CAMERA_PERMISSIONS = {
			Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	public final Activity activity;
	public final Context context;
	public int requestCode = REQUEST_CODE;

	public PermissionHelper(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	public boolean hasPermission(String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean hasPermissions() {
		for (String permission : CAMERA_PERMISSIONS) {
			if (!hasPermission(permission)) {
				return false;
			}
		}
		return true;
	}

	public void requestPermissions() {
		ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, requestCode);
	}

	/**
	 * Adds a permission that is not granted to the list. Returns false when it is missing and the
	 * user should be told why before asking: always for a required one, otherwise when the
	 * system shows no rationale of its own.
	 */
	public boolean addPermission(List<String> list, String permission, boolean required) {
		if (!hasPermission(permission)) {
			list.add(permission);
			return !required && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
		}
		return true;
	}
}
