package net.torrevex.partner.assam.util;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.TypedValue;

import java.io.File;


import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutApplication;

/**
 * Picture helpers shared by the profile, group and gallery screens.
 */
public final class BitmapUtil {

	private BitmapUtil() {
	}

	/** Decodes the picture file at path; null when there is none. */
	public static Bitmap loadBitmap(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/** Free space of the external storage, in MB. */
	public static long getAvailableSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBytes() / (1024L * 1024L);
	}

	/** Draws the drawable on a bitmap of the given size. */
	public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	public static Bitmap resize(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** The file path behind a picked content Uri (the media store's data column). */
	public static String getPath(Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = CashewnutApplication.appContext.getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/** Tells the media store about a new or changed picture file. */
	public static void refreshMedia(String path) {
		Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scan.setData(Uri.fromFile(new File(path)));
		CashewnutApplication.appContext.sendBroadcast(scan);
	}

	/** Turns the bitmap upright according to its EXIF orientation value. */
	public static Bitmap rotate(Bitmap bitmap, int orientation) {
		Matrix matrix = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.postRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270);
				break;
			default:
				return bitmap;
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				CashewnutApplication.appContext.getResources().getDisplayMetrics());
	}

	/** The file a camera picture of the user or group id is written to: ProfilePics/<id>.jpg. */
	public static File createImageFile(String id) {
		return new File(StorageUtils.ensureDirectory(AppConstants.profilePicsFolder) + id + ".jpg");
	}

	/** A round picture with the initial of the name, for contacts without a photo. */
	public static Bitmap createNameBitmap(String name) {
		String letter = (name == null || name.trim().equals("")) ? "?" : name.trim().substring(0, 1).toUpperCase();
		return drawableToBitmap(com.amulyakhare.textdrawable.TextDrawable.builder().buildRound(letter, com.amulyakhare.textdrawable.util.ColorGenerator.getColor(letter)), 100, 100);
	}
}
