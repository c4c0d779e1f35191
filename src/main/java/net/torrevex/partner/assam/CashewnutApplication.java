package net.torrevex.partner.assam;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.LruCache;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.torrevex.partner.assam.activities.MainTabsActivity;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Record;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.EventBus;

/**
 * The application: holds the app-wide state (contexts, foreground flag, notification state,
 * the in-memory bitmap cache) and the small helpers the screens share (toasts, network check,
 * typefaces, the saved language).
 */
public class CashewnutApplication extends Application {
	public static final String TAG = "CashewnutApplication";
	public static final String logPrefix = TAG + ": ";
	/** Channel of the app's notifications (needed from Android 8 on). */
	public static final String NOTIFICATION_CHANNEL = "messages";

	public static CashewnutApplication application;
	public static Context appContext;

	public static NotificationManager notificationManager;
	public static Notification lastNotification;
	public static int notificationId;
	public static int counter;

	/** Set while the password re-check dialog is in use. */
	public static boolean chatOpen = false;
	/** Set once the password has been re-checked with the server. */
	public static boolean soundEnabled = false;
	public static boolean notificationsEnabled = true;
	/** True while one of the app's screens is in the foreground. */
	public static boolean ready = false;
	public static boolean locked = false;

	/** Request code of a runtime permission request -> string resource of its explanation. */
	public static Map<Integer, Integer> runtimePermissionMsgs = new HashMap<Integer, Integer>();

	private static final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public static CashewnutApplication getInstance() {
		return application;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		appContext = getApplicationContext();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		applySavedLanguage();
		if (Build.VERSION.SDK_INT >= 24) {
			// Tells the screens (IS_NETWORK_ACTIVE listeners) when the network comes and goes.
			((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(
					new ConnectivityManager.NetworkCallback() {
						@Override
						public void onAvailable(Network network) {
							EventBus.getInstance().post(EventBus.IS_NETWORK_ACTIVE, Boolean.TRUE);
						}

						@Override
						public void onLost(Network network) {
							EventBus.getInstance().post(EventBus.IS_NETWORK_ACTIVE, Boolean.FALSE);
						}
					});
		}
	}

	public static void showShortToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/** True when the device has a connected network. */
	public static boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** True when an account (Cashew ID) is stored on this device. */
	public static boolean isLoggedIn() {
		try {
			Record account = AccountMapper.getInstance().getAccount();
			return account != null && account.cashewnutId != null && !account.cashewnutId.trim().equals("");
		} catch (Exception e) {
			DebugLog.log(logPrefix + e.getMessage());
			return false;
		}
	}

	public static Typeface getRegularTypeface() {
		return Typeface.DEFAULT;
	}

	public static Typeface getBoldTypeface() {
		return Typeface.DEFAULT_BOLD;
	}

	public static void cacheBitmap(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			bitmapCache.put(key, bitmap);
		}
	}

	public static Bitmap getCachedBitmap(String key) {
		return key == null ? null : bitmapCache.get(key);
	}

	public static void removeCachedBitmap(String key) {
		if (key != null) {
			bitmapCache.remove(key);
		}
	}

	public static void cancelNotifications() {
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
	}

	public static void enterForeground() {
		ready = true;
	}

	public static void exitForeground() {
		ready = false;
	}

	public static boolean isInForeground() {
		return ready;
	}

	/**
	 * Saves the language picked by its shown name (English, French, Chinese) under the
	 * "LanguagePrefs"/"Language" preference as a language code, then applies it.
	 */
	public static void setLanguage(String languageName) {
		String code = "en";
		if (languageName.equalsIgnoreCase(appContext.getString(R.string.chinese))) {
			code = "zh";
		} else if (languageName.equalsIgnoreCase(appContext.getString(R.string.french))) {
			code = "fr";
		}
		SharedPreferences.Editor editor = appContext.getSharedPreferences("LanguagePrefs", Context.MODE_PRIVATE).edit();
		editor.putString("Language", code);
		editor.commit();
		applySavedLanguage();
	}

	/** Applies the language code saved by setLanguage, if any, to the app's resources. */
	@SuppressWarnings("deprecation")
	public static void applySavedLanguage() {
		if (appContext == null) {
			return;
		}
		String code = appContext.getSharedPreferences("LanguagePrefs", Context.MODE_PRIVATE).getString("Language", "");
		if (code.equals("")) {
			return;
		}
		Locale locale = code.startsWith("zh_") ? new Locale("zh", code.substring(3)) : new Locale(code);
		Locale.setDefault(locale);
		Resources res = appContext.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/**
	 * Shows the new-message notification. Tapping it opens the main screen when the app is in
	 * front, otherwise the launcher (the password lock).
	 */
	public final void showMessageNotification(Mailbox mailbox) {
		Class<?> target = isInForeground() ? MainTabsActivity.class : LauncherActivity.class;
		Intent intent = new Intent(this, target);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (notificationManager != null) {
			notificationManager.cancel(notificationId);
		}
		notificationId = (int) System.currentTimeMillis();
		PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String text = getString(R.string.app_receive_message);
		lastNotification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(R.drawable.ic_stat_name)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		notificationManager.notify(notificationId, lastNotification);
	}
}
