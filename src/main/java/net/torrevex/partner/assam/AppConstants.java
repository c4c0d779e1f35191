package net.torrevex.partner.assam;

import android.graphics.Color;

/**
 * Settings shared by the whole app. The server addresses point at this machine: the stub
 * server over HTTP and the local RabbitMQ. They are not final so a test can repoint them.
 */
public final class AppConstants {
	/** Base of the user REST calls; callers append "/user/...". No trailing slash. */
	public static String userBaseUrl = "http://127.0.0.1:8086";
	public static String apiBaseUrl = userBaseUrl + "/api";
	public static String versionCheckUrl = userBaseUrl + "/version";
	public static String sthithiVersionUrl = userBaseUrl + "/version/secondary";
	public static String messageStatsUrl = userBaseUrl + "/stats";
	public static String rabbitMqManagementUrl = "http://127.0.0.1:15672/";

	public static String amqpHost = "127.0.0.1";
	public static int amqpPort = 5672;
	public static String amqpUser = "guest";
	public static String amqpPassword = "guest";
	public static String amqpVirtualHost = "/";

	/** Sent as the "partner" form value at sign-up. */
	public static String editionCode = "assam";
	/** Path segment of the device info call. */
	public static String tierCode = "cashewnut";
	/** Root folder on external storage. */
	public static String appName = "Cashewnut";
	/** Name of the SQLite database file. */
	public static String shortAppName = "cashewnut";
	/** Id of the app's own system account, left out of contact lists. */
	public static String appIdentifier = "CASHEW";
	/** Folder (under appName) of the user and group pictures. */
	public static String profilePicsFolder = "ProfilePics";
	/** Background of a selected list row. */
	public static int primaryColor = Color.parseColor("#3F51B5");
	/** Turns on the group admin and mute features. */
	public static boolean groupFeaturesEnabled = true;

	private AppConstants() {
	}
}
