/*
 * Shows and edits the user's stored message, notification and login settings, along with read-only
 * account details: the subscription, the count of other devices, and entry points to reports,
 * diagnosis, password change, data reload and logout. onCreate binds the views, registers this
 * activity as the click and toggle listener, starts a background device count when online and
 * fills the controls from SettingsStore; onResume fills them again. Leaving through Back or the
 * toolbar home button calls saveSettings, which turns the controls back into a Settings2 record,
 * stores it and restarts the MessageScheduler refresh timer. Network work runs in AsyncTask inner
 * classes that update shared fields and views in onPostExecute, and EventBus events for network
 * state and subscription refresh arrive through onEvent.
 */
package net.torrevex.partner.assam.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.list.Info;
import net.torrevex.partner.assam.activities.list.MessageScheduler;
import net.torrevex.partner.assam.callback.MessageHandlers;
import net.torrevex.partner.assam.inappbilling.BillingManager;
import net.torrevex.partner.assam.inappbilling.InAppBillingActivity;
import net.torrevex.partner.assam.model.InAppPurchase;
import net.torrevex.partner.assam.model.Record;
import net.torrevex.partner.assam.model.Settings2;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.network.HttpRequestSender;
import net.torrevex.partner.assam.network.InAppBillingHandler;
import net.torrevex.partner.assam.network.ProfileApi;
import net.torrevex.partner.assam.store.ContactRecords;
import net.torrevex.partner.assam.store.SettingsStore;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.ui.view.CustomSeekBar;
import net.torrevex.partner.assam.ui.view.SeekBarZone;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.EventBus;
import net.torrevex.partner.assam.util.StorageUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single OnClickListener and OnCheckedChangeListener for every control and dispatches
 * on view id, so a new clickable view needs both a setOnClickListener call in onCreate and a case
 * in onClick.
 */
public class MainSettingsActivity extends CashewnutActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener, EventBus.EventListener {
	TextView cashewIdLabel;
	TextView changePasswordLabel;
	TextView messageSettingsLabel;
	TextView priorityLabel;
	TextView expiryLabel;
	TextView restrictedLabel;
	TextView acknowledgementLabel;
	TextView notificationSettingsLabel;
	TextView additionalSettingsLabel;
	TextView rememberLabel;
	TextView autoResponseLabel;
	TextView inviteLabel;
	TextView reportsLabel;
	TextView advancedLabel;
	TextView refreshLabel;
	TextView reloadDataLabel;
	TextView deviceCountLabel;
	TextView subscriptionTypeLabel;
	TextView subscriptionStatusLabel;
	TextView subscriptionIdLabel;
	TextView subscriptionStartDateLabel;
	TextView subscriptionEndDateLabel;
	RelativeLayout devicesLayout;
	RelativeLayout refreshLayout;
	RelativeLayout reloadDataLayout;
	RelativeLayout subscriptionStartLayout;
	RelativeLayout subscriptionEndLayout;
	RelativeLayout subscriptionLayout;
	RelativeLayout diagnosisLayout;
	RelativeLayout logoutLayout;
	TextView subscriptionDetailsLabel;
	TextView subscriptionTypeTitle;
	TextView subscriptionIdTitle;
	TextView subscriptionStatusTitle;
	TextView diagnosisLabel;
	TextView logoutLabel;
	MenuItem inAppPurchaseMenuItem;
	private SwitchCompat loginScreenCheckbox;
	Spinner languageSpinner;
	Spinner hibernateSpinner;
	CustomSeekBar prioritySeekBar;
	SwitchCompat autoResponseCheckbox;
	SwitchCompat expiryCheckbox;
	SwitchCompat rectractionCheckbox;
	SwitchCompat ackCheckbox;
	EditText autoResponseText;
	EditText expiryMinutesText;
	RelativeLayout changePasswordLayout;
	RelativeLayout reportsLayout;
	RelativeLayout inviteLayout;
	/**
	 * Set only when a device fetch returns status 0 with a non-empty list, and passed to
	 * DeviceList as the "devicesList" extra.
	 */
	String devicesJson = null;
	RelativeLayout advancedLayout;
	/**
	 * Becomes true after any status-0 device response, even one with an empty list; while it is
	 * false, a tap on the device row retries the fetch.
	 */
	boolean hasDevices = false;
	/**
	 * Priority scale shared by the four thresholds below; loadSettingsIntoViews turns each
	 * threshold into a zone width as a percentage of this value.
	 */
	private float maxPriority = 1000;
	private float redThreshold = 250;
	private float yellowThreshold = 250;
	private float greenThreshold = 250;
	private float grayThreshold = 250;
	JSONArray devicesArray = null;
	private ArrayList<SeekBarZone> seekBarZones;
	private SeekBarZone seekBarZone;
	TextView seekThumbLabel;
	/**
	 * Loaded in onCreate and reloaded by refreshSubscriptionInfo; onCreateOptionsMenu reads its
	 * subscription type, so it must be set before the menu is built.
	 */
	UserProfile accountInfo = null;
	SwitchCompat playSoundCheckbox;
	SwitchCompat vibrateCheckbox;
	TextView playNotificationLabel;
	TextView vibrateNotificationLabel;
	boolean devicesLoaded = false;
	private Record account;
	private final boolean isActive = true;
	private static String TAG = "MainSettingsActivity";

	/**
	 * Can be called from any thread, because the ClearCacheRunnable is queued to run on this
	 * activity's UI thread.
	 */
	static void postSettingsUiTask(MainSettingsActivity activity) {
		activity.runOnUiThread(new ClearCacheRunnable(activity));
	}

	// Checks the old password against the stored one and the new password's length and repetition
	static boolean isPasswordChangeValid(MainSettingsActivity activity, String oldPassword,
			String newPassword, String repeatPassword) {
		UserAccount.getInstance();
		String storedPassword = UserAccount.loadUser().password;
		// The checks run in a fixed order so each attempt shows one toast. The old password is
		// compared, exactly and case-sensitively, only once the new one has at least 4 characters
		// and matches its repeat. For example, new "abc" with repeat "abd" gets only the too-short
		// toast and returns false.
		if (newPassword.length() >= 4 && newPassword.equals(repeatPassword)) {
			if (!storedPassword.equals(oldPassword)) {
				CashewnutApplication.showShortToast(activity.getApplicationContext(),
						activity.getString(R.string.edit_old_password_not_match));
				return false;
			}
		} else {
			if (newPassword.length() < 4) {
				CashewnutApplication.showShortToast(activity.getApplicationContext(),
						activity.getString(R.string.edit_password_lessthan_4chars));
				return false;
			}
			if (!newPassword.equals(repeatPassword)) {
				CashewnutApplication.showShortToast(activity.getApplicationContext(),
						activity.getString(R.string.edit_new_repeat_passwords_not_same));
				return false;
			}
		}
		return true;
	}

	/**
	 * Every control is reset to its off state before the stored values are applied, so values from
	 * an earlier call do not linger when onResume calls this again. The toggle listeners are
	 * already registered, so each setChecked that changes state also runs onCheckedChanged, which
	 * logs an analytics event and enables or disables the matching field. An exception is logged,
	 * and controls not yet reached keep their reset state.
	 */
	private void loadSettingsIntoViews() {
		try {
			loginScreenCheckbox.setChecked(false);
			hibernateSpinner.setEnabled(false);
			ackCheckbox.setChecked(false);
			rectractionCheckbox.setChecked(false);
			expiryCheckbox.setChecked(false);
			expiryMinutesText.setText("");
			hibernateSpinner.setSelection(0);
			autoResponseCheckbox.setChecked(false);
			autoResponseText.setText("");
			playSoundCheckbox.setChecked(false);
			vibrateCheckbox.setChecked(false);
			Settings2 settings = loadStoredSettings();
			if (settings != null) {
				// The stored language is matched case-insensitively against the spinner entries.
				// The first match is selected; with no match the current selection is kept.
				if (settings.language != null && !settings.language.trim().equals("")) {
					for (int i = 0; i < languageSpinner.getCount(); i++) {
						String temp = languageSpinner.getItemAtPosition(i)
								.toString();
						if (temp.equalsIgnoreCase(settings.language)) {
							languageSpinner.setSelection(i);
							break;
						}
					}
				}
				// Remember-me and hibernation exclude each other. With rememberMe set, the
				// hibernation spinner stays disabled; otherwise the stored hibernationTime is used
				// directly as a spinner position. saveSettings writes -1 for position 0, so the >
				// 0 test leaves position 0 selected after the reset.
				if (settings.rememberMe > 0) {
					loginScreenCheckbox.setChecked(true);
					hibernateSpinner.setEnabled(false);
				} else {
					if (settings.hibernationTime > 0 && hibernateSpinner.getCount() >= settings.hibernationTime)
						hibernateSpinner.setSelection(settings.hibernationTime);
					hibernateSpinner.setEnabled(true);
				}
				if (settings.autoresponseStatus > 0) {
					autoResponseText.setText(settings.autoresponseMessage);
					autoResponseText.setEnabled(true);
					autoResponseCheckbox.setChecked(true);
				}
				// playNotification is a two-bit value built by saveSettings: 1 for sound, 2 for
				// vibrate, 3 for both. Any other value, including the -1 default, clears both
				// switches.
				if (settings.playNotification == 1) {
					playSoundCheckbox.setChecked(true);
				} else if (settings.playNotification == 2) {
					vibrateCheckbox.setChecked(true);
				} else if (settings.playNotification == 3) {
					playSoundCheckbox.setChecked(true);
					vibrateCheckbox.setChecked(true);
				} else {
					playSoundCheckbox.setChecked(false);
					vibrateCheckbox.setChecked(false);
				}
				// Each priority level is shown at the middle of its progress band, so saveSettings
				// reads back the same level: 85 maps to 0, 65 to 1, 40 to 2 and 15 to 3. A value
				// outside 0 to 3 leaves the bar where it was.
				if (settings.priority == 0) {
					prioritySeekBar.setProgress(85);
					seekThumbLabel
							.setText(getString(R.string.settings_highest));
					seekThumbLabel.setTextColor(Color.RED);
				} else if (settings.priority == 1) {
					prioritySeekBar.setProgress(65);
					seekThumbLabel.setText(getString(R.string.settings_high));
					seekThumbLabel.setTextColor(getResources().getColor(
							R.color.yellow));
				} else if (settings.priority == 2) {
					prioritySeekBar.setProgress(40);
					seekThumbLabel.setText(getString(R.string.settings_medium));
					seekThumbLabel.setTextColor(Color.GREEN);
				} else if (settings.priority == 3) {
					prioritySeekBar.setProgress(15);
					seekThumbLabel.setText(getString(R.string.settings_low));
					seekThumbLabel.setTextColor(Color.GRAY);
				}
				// The zones are rebuilt on every call and handed to CustomSeekBar through its
				// zones field, and invalidate forces a redraw with the new list. With all four
				// thresholds at 250 and maxPriority 1000, each zone gets 250 / 1000 * 100 = 25
				// percent, matching the 25/50/75 cut-offs in saveSettings.
				seekBarZones = new ArrayList<SeekBarZone>();
				seekBarZone = new SeekBarZone();
				seekBarZone.percent = (grayThreshold / maxPriority) * 100f;
				seekBarZone.colorRes = R.color.gray;
				seekBarZones.add(seekBarZone);
				seekBarZone = new SeekBarZone();
				seekBarZone.percent = (greenThreshold / maxPriority) * 100f;
				seekBarZone.colorRes = R.color.green;
				seekBarZones.add(seekBarZone);
				seekBarZone = new SeekBarZone();
				seekBarZone.percent = (yellowThreshold / maxPriority) * 100f;
				seekBarZone.colorRes = R.color.yellow;
				seekBarZones.add(seekBarZone);
				seekBarZone = new SeekBarZone();
				seekBarZone.percent = (redThreshold / maxPriority) * 100f;
				seekBarZone.colorRes = R.color.red;
				seekBarZones.add(seekBarZone);
				prioritySeekBar.zones = seekBarZones;
				prioritySeekBar.invalidate();
				// The listener receives the settings object loaded in this call, and each load
				// replaces the previous listener.
				prioritySeekBar
						.setOnSeekBarChangeListener(new SettingsSeekBarListener(
								this, settings));
				// Stored flags use -1 for off, so any value of 0 or more turns the switch on.
				// saveSettings writes 1 for acknowledgement, 3 for restriction and 1 for expiry.
				if (settings.ack >= 0)
					ackCheckbox.setChecked(true);
				if (settings.restricted >= 0)
					rectractionCheckbox.setChecked(true);
				// The minutes field is enabled and filled only for an active expiry; otherwise it
				// keeps the empty text from the reset.
				if (settings.expiryStatus >= 0) {
					expiryCheckbox.setChecked(true);
					expiryMinutesText.setEnabled(true);
					expiryMinutesText.setText("" + settings.expiryMinutes);
				}
			}
		} catch (Exception e) {
			DebugLog.log(TAG+e.getMessage());
		}
	}

	/**
	 * Returns the stored settings. When SettingsStore.loadSettings returns null, it returns a
	 * default record instead, with priority 3 and every flag and number at -1, which
	 * loadSettingsIntoViews shows as the lowest priority with all switches off.
	 */
	private static Settings2 loadStoredSettings() {

		SettingsStore sUtil = new SettingsStore();
		Settings2 settings = SettingsStore.loadSettings();
		if (settings == null) {
			settings = new Settings2();
			settings.priority = 3;
			settings.expiryStatus = -1;
			settings.expiryMinutes = -1;
			settings.ack = -1;
			settings.restricted = -1;
			settings.autoresponseStatus = -1;
			settings.autoresponseMessage = "";
			settings.language = "";
			settings.hibernationTime = -1;
			settings.rememberMe = -1;
			settings.playNotification = -1;
			settings.signature = "";
		}
		return settings;
	}

	/**
	 * Reloads the user profile and makes the three subscription rows visible before filling them,
	 * so a change from inactive back to active shows them again. Type codes "T" and "P" become
	 * Trial and Paid; any other code leaves the label text unchanged.
	 */
	private void refreshSubscriptionInfo() {
		try {

			UserAccount uUtil = UserAccount.getInstance();
			accountInfo = UserAccount.loadUser();
			subscriptionLayout.setVisibility(View.VISIBLE);
			subscriptionEndLayout.setVisibility(View.VISIBLE);
			subscriptionStartLayout.setVisibility(View.VISIBLE);
			if (accountInfo.subscriptionType != null
					&& !accountInfo.subscriptionType.trim().equals("")) {
				if (accountInfo.subscriptionType.trim().equals("T"))
					subscriptionTypeLabel.setText("Trial");
				if (accountInfo.subscriptionType.trim().equals("P"))
					subscriptionTypeLabel.setText("Paid");
			}
			if (accountInfo.subscriptionStatus != null
					&& !accountInfo.subscriptionStatus.trim().equals("")) {
				// Only the exact trimmed status "Active" shows the id and dates. Any other
				// non-empty status is displayed, but the detail rows are hidden.
				if (accountInfo.subscriptionStatus.trim().equals("Active")) {
					subscriptionStatusLabel.setText(accountInfo.subscriptionStatus);
					if (accountInfo.subscriptionId != null
							&& accountInfo.subscriptionId.trim().length() > 0)
						subscriptionIdLabel.setText(accountInfo.subscriptionId);
					if (accountInfo.startDate != null) {
						// The stored value is passed through StorageUtils.replaceSeparator with
						// "00:00:00" and an empty string, parsed with the date-only pattern, and
						// reformatted as month abbreviation, day and year. A ParseException here
						// jumps straight to the catch, so the end-date label is not updated
						// either.
						String startDate = StorageUtils.replaceSeparator(
								accountInfo.startDate, "00:00:00", "");
						SimpleDateFormat prevSdf = new SimpleDateFormat(
								"yyyy-MM-dd ");
						Date parsed = prevSdf.parse(startDate);
						SimpleDateFormat newSdf = new SimpleDateFormat(
								"MMM dd, yyyy");
						String newStartDate = newSdf.format(parsed);
						subscriptionStartDateLabel.setText(newStartDate);
					}
					if (accountInfo.endDate != null) {
						String endDate = StorageUtils.replaceSeparator(
								accountInfo.endDate, "00:00:00", "");
						SimpleDateFormat prevSdf = new SimpleDateFormat(
								"yyyy-MM-dd ");
						Date parsed = prevSdf.parse(endDate);
						SimpleDateFormat newSdf = new SimpleDateFormat(
								"MMM dd, yyyy");
						String newEndDate = newSdf.format(parsed);
						subscriptionEndDateLabel.setText(newEndDate);
					}

				} else {
					subscriptionStatusLabel.setText(accountInfo.subscriptionStatus);
					subscriptionLayout.setVisibility(View.GONE);
					subscriptionEndLayout.setVisibility(View.GONE);
					subscriptionStartLayout.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			// A null profile or an unparsable date lands here, and rows already updated keep their
			// new values.
			DebugLog.log(TAG+e.getMessage());
		}
	}

	/**
	 * Refreshes the subscription from the server. It re-authenticates with the stored credentials
	 * and fetches the profile off the UI thread; on success it stores the profile and redraws both
	 * the menu and the subscription rows. onEvent starts it when a REFRESH_SUBSCRIPTION event
	 * arrives.
	 */
	final class SubscriptionRefreshTask extends
			AsyncTask<String, Integer, Object> {
		final MainSettingsActivity settingsActivity = MainSettingsActivity.this;
		protected ProgressDialog progressDialog;

		@Override
		protected final Object doInBackground(String... params) {
			return fetchSubscription();
		}

		protected final JSONObject fetchSubscription() {
			JSONObject json = null;
			try {

				UserAccount uUtil = UserAccount.getInstance();
				UserProfile prof = UserAccount.loadUser();
				// Authentication is attempted only when the stored record and password are both
				// non-empty. An exception from either network call leaves json null, and that null
				// is what onPostExecute receives.
				if (!prof.record.trim().equals("")
						&& !prof.password.trim()
								.equals("")) {
					AccountHandler mSender = AccountHandler.getInstance();
					AccountHandler.authenticate(
							prof.record,
							prof.password);
				}
				ProfileApi pUtil = ProfileApi.getInstance();
				json = ProfileApi.fetchProfile();

			} catch (Exception e) {
				if (e instanceof UnknownHostException) {
					CashewnutApplication.showShortToast(getApplicationContext(),
							getString(R.string.no_interner_connection));
				}
				DebugLog.log(TAG+e.getMessage());
			}
			return json;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Integer status;
			String comments;
			JSONObject profileResponse = (JSONObject) result;
			// A null result, or a response without "status", still redraws the rows from the
			// stored profile and closes the progress dialog.
			if (profileResponse != null && profileResponse.has("status")) {

				try {
					status = (Integer) profileResponse.get("status");
					comments = (String) profileResponse.get("comments");
					// On status 0 the whole response is saved as the profile, and
					// supportInvalidateOptionsMenu makes onCreateOptionsMenu run again so the
					// purchase item reflects the new subscription type.
					if (status == 0) {
						if (profileResponse != null
								&& !profileResponse.toString().trim()
										.equals("")) {
							ProfileApi pUtil = ProfileApi.getInstance();
							pUtil.saveProfile(profileResponse);
						}
						supportInvalidateOptionsMenu();
						refreshSubscriptionInfo();
						progressDialog.dismiss();
					} else if (status == 20003) {
						progressDialog.dismiss();
						showActivateDialog(appContext, comments);
					} else if (status == 50209) {
						progressDialog.dismiss();
						String msg = (String) profileResponse.get("comments");
						android.support.v7.app.AlertDialog.Builder setupDialog = new android.support.v7.app.AlertDialog.Builder(
								MainSettingsActivity.this);
						setupDialog.setTitle(getString(R.string.activate_subscription_details));
						setupDialog.setMessage(msg);
						setupDialog.setCancelable(false);
						setupDialog.setPositiveButton(
								getString(R.string.dlg_ok),
								new SettingsDismissFinishListener(this));
						setupDialog.show();

					}
				} catch (JSONException exception) {
					DebugLog.log(TAG+exception.getMessage());
				}

			} else {
				refreshSubscriptionInfo();
				progressDialog.dismiss();
			}
		}

		@Override
		protected final void onPreExecute() {
			// The progress dialog is indeterminate and not cancelable, so it covers the screen
			// until onPostExecute dismisses it.
			this.progressDialog = ProgressDialog.show(
					MainSettingsActivity.this,
					"",
					MainSettingsActivity.this
							.getString(R.string.login_please_wait), true,
					false);
		}
	}

	/**
	 * Fetches the device list for the current account and writes the count into deviceCountLabel,
	 * storing the list for the DeviceList screen.
	 */
	private final class DeviceCountTask extends AsyncTask<Boolean, Integer, Object> {
		JSONObject devicesResponse = null;

		@Override
		protected final Object doInBackground(Boolean... params) {
			return fetchDevices();
		}

		protected final JSONObject fetchDevices() {
			JSONObject json = null;
			try {

				UserAccount uUtil = UserAccount.getInstance();
				UserProfile prof = UserAccount.loadUser();
				// The request is sent only when both the stored record and the mapped account id
				// are non-empty. Otherwise the method returns null and onPostExecute changes
				// nothing, leaving the label as it was.
				if (!prof.record.trim().equals("")
						&& !AccountMapper.getInstance().getAccount().cashewnutId
								.trim().equals("")) {
					AccountHandler mSender = AccountHandler.getInstance();
					devicesResponse = AccountHandler
							.fetchDeviceInfo(
									prof.record,
									AccountMapper.getInstance().getAccount().cashewnutId);
				}
				json = devicesResponse;
			} catch (Exception e) {
				DebugLog.log(TAG+e.getMessage());
			}
			return json;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Integer statusCode;
			int deviceCount = 0;
			JSONObject loginResponse = (JSONObject) result;
			if (loginResponse != null) {
				try {
					if (loginResponse.has("status")) {
						statusCode = (Integer) loginResponse.get("status");
						if (statusCode == 0) {
							// hasDevices is set for any status-0 reply, before the array is read.
							// A non-zero status leaves the label and fields untouched.
							hasDevices = true;
							devicesArray = (JSONArray) loginResponse
									.get("devices");

							// For example, a list of three entries stores the JSON and shows 2. An
							// empty array shows 0 without storing devicesJson.
							if (devicesArray.length() > 0) {
								devicesJson = devicesArray.toString();
								// the list includes this device, which is not counted
								deviceCount = devicesArray.length() - 1;
							} else {
								deviceCount = 0;
							}

							deviceCountLabel.setText("" + deviceCount);
						}
					}
				} catch (JSONException exception) {
					DebugLog.log(TAG+exception.getMessage());
				}
			}
		}

		@Override
		protected final void onPreExecute() {
		}

	}

	/**
	 * Dispatches on resultCode rather than requestCode. A 104 result carries the updated count in
	 * the "activeDeviceCount" extra, which replaces the label text as given.
	 */
	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String tempDevices = null;
		switch (resultCode) {
		case 104:
			if (data != null) {
				tempDevices = data.getStringExtra("activeDeviceCount");
				deviceCountLabel.setText(tempDevices);
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView,
			final boolean isChecked) {
		// Every toggle logs the same select_content analytics event. This includes programmatic
		// setChecked calls from loadSettingsIntoViews and saveSettings that change the state.
		Bundle bundle = new Bundle();
		bundle.putString("item_id", "toggle_id");
		bundle.putString("item_name", "Toggle switch in settings");
		bundle.putString("content_type", "Toggle Button");
		analytics.logEvent("select_content", bundle);

		// Only the auto-response, expiry and login-screen switches change other views; the
		// acknowledgement, restriction, sound and vibrate switches only log.
		switch (buttonView.getId()) {
		case R.id.autoresponse_checkbox:
			if (autoResponseCheckbox.isChecked()) {
				autoResponseText.setEnabled(true);
			} else {
				autoResponseText.setEnabled(false);
			}
			break;
		case R.id.expiry_checkbox:
			if (expiryCheckbox.isChecked()) {
				expiryMinutesText.setEnabled(true);
			} else {
				expiryMinutesText.setEnabled(false);
				// Calling setChecked(false) on a switch that is already off does not change its
				// state, so onCheckedChanged is not entered again.
				expiryCheckbox.setChecked(false);
			}
			break;
		case R.id.login_screen_Checkbox:
			// Remembering the login disables the hibernation choice, matching how saveSettings
			// ignores the spinner when this switch is on.
			if (loginScreenCheckbox.isChecked()) {
				hibernateSpinner.setEnabled(false);
			} else {
				hibernateSpinner.setEnabled(true);
			}
			break;
		}
	}

	@Override
	public void onClick(final View v) {
		// Each case pairs a row layout with its label, so tapping either one triggers the same
		// action.
		switch (v.getId()) {
		case R.id.no_of_devices:
		case R.id.button_devices:
			// With a stored list, a count label of "0" shows a toast instead of opening
			// DeviceList. DeviceList is started with 104 so onActivityResult can update the count.
			// Before any successful fetch, the tap retries DeviceCountTask when online. After a
			// fetch that returned an empty list, hasDevices is true and devicesJson is null, so
			// neither branch runs.
			if (hasDevices && devicesJson != null && !devicesJson.equals("")) {
				if (deviceCountLabel.getText().equals("0")) {
					CashewnutApplication.showShortToast(getApplicationContext(),
							getString(R.string.device_list_show));
				} else {
					Intent intent = new Intent(this, DeviceList.class);
					intent.putExtra("devicesList", devicesJson);
					startActivityForResult(intent, 104);
				}
			} else if (!hasDevices) {
				if (CashewnutApplication.isNetworkConnected()) {

					DeviceCountTask deviceRequestTask = new DeviceCountTask();
					deviceRequestTask.execute(true);
				} else {
					CashewnutApplication.showShortToast(getApplicationContext(),
							getString(R.string.sender_network_unavailable));
				}
			}
			break;
		case R.id.reports_layout:
		case R.id.reports:
			Intent intent = new Intent(this, ReportActivity.class);
			startActivity(intent);
			break;

		case R.id.playsound_layout:
			CashewnutApplication.showShortToast(getApplicationContext(),
					getString(R.string.settings_notification));
			break;
		case R.id.refresh_layout:
		case R.id.refresh: {
			// The action waits for confirmation: ClearDataClickListener runs only when OK is
			// pressed, and No just closes the dialog.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.confirm);
			alert.setCancelable(true);
			alert.setMessage(R.string.confirm_reload);

			alert.setPositiveButton(R.string.ok, new ClearDataClickListener(this));
			alert.setNegativeButton(R.string.no, null);
			alert.show();
			break;
		}
		case R.id.reload_data_layout:
		case R.id.reload_data:
			// startSync is called with false, and the done toast appears as soon as it returns.
			// The password dialog is shown afterwards only when CashewnutApplication.soundEnabled
			// is false.
			if (CashewnutApplication.isNetworkConnected()) {
				MessageHandlers.getInstance().startSync(false);
				CashewnutApplication.showShortToast(getApplicationContext(),
						getString(R.string.dialog_done));
				if(!CashewnutApplication.soundEnabled)
				showPasswordDialog();
				
			} else {
				CashewnutApplication.showShortToast(getApplicationContext(),
						getString(R.string.sender_network_unavailable));
			}
			break;
		case R.id.changepass_layout: {
			// Builds the change-password dialog from R.layout.edit_password. Cancel closes it
			// through DismissDialogClickListener, and OK passes the old, new and repeat fields to
			// AddContactClickListener.
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.edit_password);
			dialog.setTitle(getString(R.string.settings_change_password));
			final EditText oldPwdField = (EditText) dialog
					.findViewById(R.id.old_password);
			final EditText newPwdField = (EditText) dialog
					.findViewById(R.id.new_password);
			final EditText repeatPwdField = (EditText) dialog
					.findViewById(R.id.repeat_password);
			Button okButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
			Button cancelButton = (Button) dialog
					.findViewById(R.id.dialogButtonCancel);
			cancelButton.setOnClickListener(new DismissDialogClickListener(
					this, dialog));
			dialog.show();
			
			okButton.setOnClickListener(new AddContactClickListener(
					this, oldPwdField, newPwdField, repeatPwdField));
			oldPwdField.setTypeface(CashewnutApplication.getRegularTypeface());
			newPwdField.setTypeface(CashewnutApplication.getRegularTypeface());
			repeatPwdField.setTypeface(CashewnutApplication.getRegularTypeface());

			break;
		}
		case R.id.advanced_layout:
		case R.id.advanced:
			Intent intentAdv = new Intent(this, Info.class);
			startActivity(intentAdv);
			break;
		case R.id.diagonselayout:
		case R.id.diagonse:
			Intent diagIntent = new Intent(this, Diagnosis.class);
			startActivity(diagIntent);
			break;
		case R.id.complete_logout_layout:
		case R.id.complete_logout: {
			// Complete logout happens only through SettingsDialogClickListener after the user
			// confirms; No just closes the dialog.
			AlertDialog.Builder alertDiag = new AlertDialog.Builder(this);
			alertDiag.setTitle(R.string.confirm);
			alertDiag.setCancelable(true);
			alertDiag.setMessage(R.string.confirm_complete_logout);
			alertDiag.setPositiveButton(R.string.ok,
					new SettingsDialogClickListener(this));
			alertDiag.setNegativeButton(R.string.no, null);
			alertDiag.show();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * The order here matters. accountInfo is loaded before the menu is built, and the toggle
	 * listeners are registered before loadSettingsIntoViews, so its setChecked calls also update
	 * the dependent text fields and spinner.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsettings);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		cashewIdLabel = (TextView) findViewById(R.id.cashewid);
		// The id label comes from AccountMapper, while the subscription fields come from
		// UserAccount.loadUser.
		account = AccountMapper.getInstance().getAccount();
		cashewIdLabel.setText(account.cashewnutId);
		UserAccount uUtil = UserAccount.getInstance();
		accountInfo = UserAccount.loadUser();
		subscriptionDetailsLabel = (TextView) findViewById(R.id.subscription_details);
		subscriptionTypeTitle = (TextView) findViewById(R.id.subscription_type_lbl);
		subscriptionStatusTitle = (TextView) findViewById(R.id.subscription_status_label);
		subscriptionIdTitle = (TextView) findViewById(R.id.subscription_id_label);
		diagnosisLayout = (RelativeLayout) findViewById(R.id.diagonselayout);
		diagnosisLabel = (TextView) findViewById(R.id.diagonse);
		logoutLayout = (RelativeLayout) findViewById(R.id.complete_logout_layout);
		logoutLabel = (TextView) findViewById(R.id.complete_logout);
		subscriptionTypeLabel = (TextView) findViewById(R.id.subscript_type);
		subscriptionStatusLabel = (TextView) findViewById(R.id.subscript_status);
		subscriptionIdLabel = (TextView) findViewById(R.id.subscript_id);
		subscriptionStartDateLabel = (TextView) findViewById(R.id.subscript_start_date);
		subscriptionEndDateLabel = (TextView) findViewById(R.id.subscript_end_date);
		subscriptionStartLayout = (RelativeLayout) findViewById(R.id.subscription_start_date_Layout);
		subscriptionEndLayout = (RelativeLayout) findViewById(R.id.subscription_end_date_Layout);
		subscriptionLayout = (RelativeLayout) findViewById(R.id.subcription_layout);
		devicesLayout = (RelativeLayout) findViewById(R.id.button_devices);
		changePasswordLayout = (RelativeLayout) findViewById(R.id.changepass_layout);
		reportsLayout = (RelativeLayout) findViewById(R.id.reports_layout);
		inviteLayout = (RelativeLayout) findViewById(R.id.invite_layout);
		advancedLabel = (TextView) findViewById(R.id.advanced);
		advancedLayout = (RelativeLayout) findViewById(R.id.advanced_layout);
		refreshLabel = (TextView) findViewById(R.id.refresh);
		refreshLayout = (RelativeLayout) findViewById(R.id.refresh_layout);
		reloadDataLabel = (TextView) findViewById(R.id.reload_data);
		reloadDataLayout = (RelativeLayout) findViewById(R.id.reload_data_layout);
		languageSpinner = (Spinner) findViewById(R.id.language_spinner);
		hibernateSpinner = (Spinner) findViewById(R.id.hibernate_spinner);
		autoResponseCheckbox = (SwitchCompat) findViewById(R.id.autoresponse_checkbox);
		autoResponseText = (EditText) findViewById(R.id.auto_response);
		playSoundCheckbox = (SwitchCompat) findViewById(R.id.play_sound_checkbox);
		vibrateCheckbox = (SwitchCompat) findViewById(R.id.vibrate_checkbox);

		loginScreenCheckbox = (SwitchCompat) findViewById(R.id.login_screen_Checkbox);
		prioritySeekBar = (CustomSeekBar) findViewById(R.id.priority_spinner);
		ackCheckbox = (SwitchCompat) findViewById(R.id.ack_Checkbox);
		rectractionCheckbox = (SwitchCompat) findViewById(R.id.rectraction_Checkbox);
		expiryCheckbox = (SwitchCompat) findViewById(R.id.expiry_checkbox);
		expiryMinutesText = (EditText) findViewById(R.id.expiry_minuts);
		seekThumbLabel = (TextView) findViewById(R.id.seek_thumb);
		deviceCountLabel = (TextView) findViewById(R.id.no_of_devices);
		reportsLabel = (TextView) findViewById(R.id.reports);
		inviteLabel = (TextView) findViewById(R.id.invite);
		changePasswordLabel = (TextView) findViewById(R.id.change_password);
		messageSettingsLabel = (TextView) findViewById(R.id.messagesettings);
		priorityLabel = (TextView) findViewById(R.id.lbl_priority);
		expiryLabel = (TextView) findViewById(R.id.lbl_Expiry);
		restrictedLabel = (TextView) findViewById(R.id.lbl_Restructed);
		acknowledgementLabel = (TextView) findViewById(R.id.lbl_Acknowledgement);
		notificationSettingsLabel = (TextView) findViewById(R.id.notificationsettings);
		playNotificationLabel = (TextView) findViewById(R.id.lbl_play_notification);
		vibrateNotificationLabel = (TextView) findViewById(R.id.lbl_vibrate_notification);
		additionalSettingsLabel = (TextView) findViewById(R.id.additional_settings);
		rememberLabel = (TextView) findViewById(R.id.lbl_remember);
		autoResponseLabel = (TextView) findViewById(R.id.lbl_autoresponse);
		autoResponseText.setTypeface(CashewnutApplication.getRegularTypeface());
		expiryMinutesText.setTypeface(CashewnutApplication.getRegularTypeface());
		changePasswordLabel.setTypeface(CashewnutApplication.getRegularTypeface());
		messageSettingsLabel.setTypeface(CashewnutApplication.getBoldTypeface());
		priorityLabel.setTypeface(CashewnutApplication.getRegularTypeface());
		expiryLabel.setTypeface(CashewnutApplication.getRegularTypeface());
		restrictedLabel.setTypeface(CashewnutApplication.getRegularTypeface());
		acknowledgementLabel.setTypeface(CashewnutApplication.getRegularTypeface());
		notificationSettingsLabel.setTypeface(CashewnutApplication.getBoldTypeface());
		playNotificationLabel.setTypeface(CashewnutApplication.getRegularTypeface());
		vibrateNotificationLabel.setTypeface(CashewnutApplication.getRegularTypeface());
		additionalSettingsLabel.setTypeface(CashewnutApplication.getBoldTypeface());
		rememberLabel.setTypeface(CashewnutApplication.getRegularTypeface());
		autoResponseLabel.setTypeface(CashewnutApplication.getRegularTypeface());
		deviceCountLabel.setOnClickListener(this);

		devicesLayout.setOnClickListener(this);
		reportsLabel.setOnClickListener(this);
		inviteLabel.setOnClickListener(this);
		advancedLabel.setOnClickListener(this);
		advancedLayout.setOnClickListener(this);
		reloadDataLabel.setOnClickListener(this);
		reloadDataLayout.setOnClickListener(this);
		refreshLabel.setOnClickListener(this);
		refreshLayout.setOnClickListener(this);
		inviteLayout.setOnClickListener(this);
		reportsLayout.setOnClickListener(this);
		loginScreenCheckbox.setOnCheckedChangeListener(this);
		ackCheckbox.setOnCheckedChangeListener(this);
		rectractionCheckbox.setOnCheckedChangeListener(this);
		expiryCheckbox.setOnCheckedChangeListener(this);
		autoResponseCheckbox.setOnCheckedChangeListener(this);
		changePasswordLayout.setOnClickListener(this);
		playSoundCheckbox.setOnCheckedChangeListener(this);
		vibrateCheckbox.setOnCheckedChangeListener(this);
		diagnosisLabel.setOnClickListener(this);
		diagnosisLayout.setOnClickListener(this);
		logoutLayout.setOnClickListener(this);
		logoutLabel.setOnClickListener(this);
		// The device count is requested only when online, with "--" shown while the fetch runs.
		// Offline, the label keeps its layout text, and a later tap retries the fetch.
		if (CashewnutApplication.isNetworkConnected()) {
			deviceCountLabel.setText("--");
			DeviceCountTask deviceRequestTask = new DeviceCountTask();
			deviceRequestTask.execute(false);
		}
		try { 
				refreshSubscriptionInfo(); 
		} catch (Exception e) {
			DebugLog.log(TAG+e.getMessage());
		}
		autoResponseText
				.setOnTouchListener(new AutoResponseTouchListener(this));
		loadSettingsIntoViews();
		// Registers for both event codes that onEvent handles.
		EventBus.getInstance().register(this, EventBus.IS_NETWORK_ACTIVE);
		EventBus.getInstance().register(this, EventBus.REFRESH_SUBSCRIPTION);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getTrackedMenuInflater().inflate(R.menu.settings, menu);
		inAppPurchaseMenuItem = menu.findItem(R.id.inAppPurchase);
		// The purchase item is hidden for a paid subscription ("P") and visible otherwise.
		// SubscriptionRefreshTask makes this run again after a successful refresh.
		if (accountInfo.subscriptionType != null
				&& !accountInfo.subscriptionType.trim().equals("")) {
			if (accountInfo.subscriptionType.trim().equals("P")) {
				
					inAppPurchaseMenuItem.setVisible(false);
				
			}

		}
		return true;

	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back saves the settings and finishes with result code 105. If saving throws, the
		// activity still finishes but sets no result. Returning true consumes the key, so the
		// default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				saveSettings();
				CashewnutApplication.showShortToast(getApplicationContext(),
						getString(R.string.settings_saved));
				setResult(105);
				finish();
			} catch (Exception e) {
				DebugLog.log(TAG+e.getMessage());
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		// The toolbar home button follows the same save-and-finish path as Back.
		case android.R.id.home: {
			try {
				saveSettings();
				CashewnutApplication.showShortToast(getApplicationContext(),
						getString(R.string.settings_saved));
				setResult(105);
			} catch (Exception e) {
				DebugLog.log(TAG+e.getMessage());
			}
			finish();
			break;
		}
		case R.id.inAppPurchase:
			// Works only when online, and the branch is chosen from the first stored InAppPurchase
			// record. With googleStatus 1 and status 0 or less, the stored purchase is sent for
			// verification; with googleStatus 1 and status 1, a subscription refresh is posted;
			// otherwise a record with a billId and status 0 or less reopens InAppBillingActivity.
			// With no stored record, PurchaseStatusTask asks the server first.
			if (CashewnutApplication.isNetworkConnected()) {
				try
				{
					ContactRecords cUtil = new ContactRecords();
					ArrayList<InAppPurchase> contacts = cUtil.listContacts();
					if(contacts != null && contacts.size()>0 )
					{
						InAppPurchase currentProduct = contacts.get(0);
						if(currentProduct.googleStatus == 1 && currentProduct.status <= 0){
						String resultMessage = currentProduct.billId;
						BillingManager m = new BillingManager(appContext);
						try {
							ContactRecords cUtil2 = new ContactRecords();
							// The record is looked up again by its billId and re-checked.
							// googleBillDetails must be JSON holding "signature" and a
							// "signed_data" string, which is itself JSON with "developerPayload"
							// and "productId"; a missing key throws and is only printed.
							InAppPurchase c = cUtil2.findContact(resultMessage);
							if(c.googleStatus == 1 && c.status <= 0)
							{
							String purchaseJsonStr = c.googleBillDetails;
							JSONObject baseObj = new JSONObject(purchaseJsonStr);
							String signature = baseObj.getString("signature");
							String signedData = baseObj.getString("signed_data");
							
							JSONObject signedJson = new JSONObject(signedData);
							String developerPayload = signedJson.getString("developerPayload");
							String productId = signedJson.getString("productId");
							// executeOnExecutor needs API 11, so older versions fall back to the
							// serial execute.
							if (android.os.Build.VERSION.SDK_INT >= 11) {
								m.new VerifyPurchaseTask().executeOnExecutor
									(AsyncTask.THREAD_POOL_EXECUTOR, developerPayload, productId, signature, signedData);
							} else {
								m.new VerifyPurchaseTask().execute(developerPayload, productId, signature, signedData);
							}
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
						
						}else if(currentProduct.googleStatus == 1 && currentProduct.status == 1){
							// The event comes back to this activity's onEvent, which starts
							// SubscriptionRefreshTask when online.
							EventBus.getInstance().post(EventBus.REFRESH_SUBSCRIPTION, this);
						}
						else
						{
							if(currentProduct.billId != null && !currentProduct.billId.equals("") && currentProduct.status <= 0)
							{
								Intent purchaseIntent = new Intent(MainSettingsActivity.this, InAppBillingActivity.class);
								purchaseIntent.putExtra("sthithiResponse", currentProduct.billId);
								startActivityForResult(purchaseIntent, 1);
							}
						}
						
					}
					else
					{
							PurchaseStatusTask purchaseTask = new PurchaseStatusTask();							
	    					purchaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
			} else {
				CashewnutApplication.showShortToast(getApplicationContext(),
						getString(R.string.sender_network_unavailable));
			}
		// The inAppPurchase case has no break and falls into default, which only breaks. The
		// method returns true for every item.
		default:
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Sends a new password to the server and, only on status 0, stores it locally and closes the
	 * settings screen with result 105. execute must receive the user id first and the new password
	 * second. Both are kept in fields so onPostExecute can write the same values to UserAccount.
	 */
	final class PasswordChangeTask extends AsyncTask<String, Integer, Object> {
		protected ProgressDialog progressDialog;
		String password = "";
		String userId = "";

		@Override
		protected final Object doInBackground(String... params) {
			String[] args = params;
			return changePassword(args);
		}

		protected final String changePassword(final String[] params) {
			userId = params[0];
			password = params[1];
			String response = null;
			try {
				HttpRequestSender mSender = new HttpRequestSender();
				// The request goes to AppConstants.userBaseUrl + "/user/" + userId +
				// "/password/change" with a single "password" parameter. On failure the method
				// returns null, which onPostExecute treats as no response.
				response = mSender.getWithParams(AppConstants.userBaseUrl
						+ "/user/" + userId + "/password/change",
						new ArrayList<NameValuePair>(Arrays
								.asList(new NameValuePair[] { new BasicNameValuePair(
										"password", password), })));
			} catch (Exception e) {
				if (e instanceof UnknownHostException) {
					CashewnutApplication.showShortToast(getApplicationContext(),
							getString(R.string.no_interner_connection));
				}
				DebugLog.log(TAG+e.getMessage());
			}
			return response;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			String responseString = (String) result;
			Integer statusCode;
			if (responseString != null && !responseString.trim().equals("")) {
				try {
					JSONObject response = new JSONObject(responseString);
					statusCode = (Integer) response.get("status");
					// The local password is updated only after the server confirms, so the stored
					// copy changes only together with the server's.
					if (statusCode == 0) {
								UserAccount uUtil = UserAccount.getInstance();
								UserProfile uprof = new UserProfile();
								uprof.record = userId;
								uprof.password = password;
								UserAccount.updatePassword(uprof);
						
						setResult(105);
						finish();
						CashewnutApplication.showShortToast(
								getApplicationContext(),
								getString(R.string.edit_password_changed_successfully));
					} else {
						CashewnutApplication
								.showShortToast(getApplicationContext(),
										getString(R.string.edit_password_not_updated_on_server));
					}
				} catch (JSONException exception) {
					DebugLog.log(TAG+exception.getMessage());
				}
			}
			// The dialog is dismissed alike after success, a server rejection, an empty response
			// or a JSON error.
			progressDialog.dismiss();
		}

		@Override
		protected final void onPreExecute() {
			this.progressDialog = ProgressDialog.show(
					MainSettingsActivity.this,
					"",
					MainSettingsActivity.this
							.getString(R.string.edit_change_password), true,
					false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the views on every return to the screen, so changes made elsewhere to the stored
		// settings appear. On first start this repeats the load already done in onCreate.
		loadSettingsIntoViews();
		instance=this;
	}

	/**
	 * Reads the controls into a new Settings2, stores it and restarts the refresh timer. It can
	 * also change the UI: a switch whose value cannot be used, such as expiry without minutes or
	 * auto-response without text, is turned off. A parse failure on the minutes propagates to the
	 * caller.
	 */
	public final void saveSettings() {
		int priorityLevel;

		// The progress bands are 0 to 25 for level 3, 26 to 50 for 2, 51 to 75 for 1 and above 75
		// for 0. For example, progress 60 is saved as 1 and shown again at 65.
		if (prioritySeekBar.getProgress() <= 25) {
			priorityLevel = 3;
		} else if (prioritySeekBar.getProgress() <= 50) {
			priorityLevel = 2;
		} else if (prioritySeekBar.getProgress() <= 75) {
			priorityLevel = 1;
		} else {
			priorityLevel = 0;
		}
		int rectraction = -1;
		if (rectractionCheckbox.isChecked())
			rectraction = 3;
		int expiryMinutes = -1;
		int expiry = -1;
		// Expiry is saved only when the switch is on and the text is not blank. Non-numeric text
		// makes Integer.parseInt throw NumberFormatException out of this method before anything is
		// stored.
		if (!expiryCheckbox.isChecked()
				|| expiryMinutesText.getText().toString().trim().equals("")) {
			expiryCheckbox.setChecked(false);
		} else {
			expiry = 1;
			expiryMinutes = Integer
					.parseInt(expiryMinutesText.getText().toString());
		}
		int acknowledge = -1;
		if (ackCheckbox.isChecked())
			acknowledge = 1;
		String language = "";
		// A missing selection or a failing setLanguage is only logged. The language saved is then
		// whatever was read before the failure, possibly empty.
		try {
			language = languageSpinner.getSelectedItem().toString();
			try {
				CashewnutApplication.setLanguage(language);
			} catch (Exception exception) {
				DebugLog.log(TAG+exception.getMessage());
			}
		} catch (Exception e) {
			DebugLog.log(TAG+e.getMessage());
		}
		int logoutNever = -1;
		if (loginScreenCheckbox.isChecked())
			logoutNever = 1;
		int hibernate = -1;
		// The hibernation position is kept only without remember-me and only when above 0;
		// position 0 is saved as -1, the same as unset.
		if (!loginScreenCheckbox.isChecked()) {
			if (hibernateSpinner.getSelectedItemPosition() > 0)
				hibernate = hibernateSpinner.getSelectedItemPosition();
		}
		String responseText = "";
		int isResponse = -1;
		// A checked auto-response with blank text is saved as off and the switch is cleared, which
		// also disables the text field through onCheckedChanged.
		if (autoResponseCheckbox.isChecked()) {
			responseText = autoResponseText.getText().toString();
			if (!responseText.trim().equals("")) {
				isResponse = 1;
			} else {
				autoResponseCheckbox.setChecked(false);
				responseText = "";
			}
		} else {
			autoResponseCheckbox.setChecked(false);
		}
		// Sound adds 1 and vibrate adds 2, so both together give 3, the encoding that
		// loadSettingsIntoViews reads back.
		int playSound = 0;
		if (playSoundCheckbox.isChecked()) {
			playSound = 1;
		}
		if (vibrateCheckbox.isChecked()) {
			playSound = playSound + 2;
		}
		
		Settings2 settings = new Settings2();
		settings.priority = priorityLevel;
		settings.expiryStatus = expiry;
		settings.expiryMinutes = expiryMinutes;
		settings.ack = acknowledge;
		settings.restricted = rectraction;
		settings.autoresponseStatus = isResponse;
		settings.autoresponseMessage = responseText;
		settings.language = language;
		settings.hibernationTime = hibernate;
		settings.rememberMe = logoutNever;
		settings.playNotification = playSound;
		settings.signature = "";
		Settings2 ot = loadStoredSettings();
		SettingsStore sUtil = new SettingsStore();
		SettingsStore.saveSettings(settings);
		// After storing, the interaction time is reset, and MessageScheduler reloads its settings
		// before its refresh timer starts again. Failures here are logged and do not undo the
		// save.
		try {
			lastUserInteractionTime = System.currentTimeMillis();
			MessageScheduler stopRefreshTimerLoop = MessageScheduler
					.getInstance();
			MessageScheduler.loadSettings();
			MessageScheduler timerLoop = MessageScheduler.getInstance();
			timerLoop.startRefreshTimer();
		} catch (Exception e) {
			DebugLog.log(TAG+e.getMessage());
		}
	}

	/**
	 * Asks the server for the purchase state when no purchase is stored locally. Status 0 parses
	 * and stores the purchase, then opens InAppBillingActivity with its billId when saveContact
	 * returns an id of 0 or more. Status 40208 posts REFRESH_SUBSCRIPTION, and any other status
	 * does nothing.
	 */
	private final class PurchaseStatusTask extends AsyncTask<String, Integer, Object> {
		protected ProgressDialog progressDialog;

		@Override
		protected final Object doInBackground(String... voidObj) {
			return fetchPurchaseStatus();
		}

		protected final String fetchPurchaseStatus() {
			String sthithiResponse = null;
			try {
				InAppBillingHandler isthithi = InAppBillingHandler.getInstance();
				sthithiResponse = InAppBillingHandler.fetchPurchases();
			
			} catch (Exception e) {
				DebugLog.log(TAG+e.getMessage());
			}
			return sthithiResponse;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			String s = (String) result;
			// The dialog is closed before the response is checked, so a null or unparsable
			// response does not leave it showing.
			progressDialog.dismiss();
			if (s != null && !s.trim().equals("")) {
				try {
					JSONObject response = new JSONObject(s);
					Integer status = (Integer) response.get("status");
					if (status == 0) {
						InAppPurchase c = InAppBillingHandler.parsePurchase(s);
						if (c != null && c.billId != null)
						{
							ContactRecords cUtil = new ContactRecords();
							long cId = cUtil.saveContact(c);
							if( cId > -1)
							{
						Intent purchaseIntent = new Intent(MainSettingsActivity.this, InAppBillingActivity.class);
						purchaseIntent.putExtra("sthithiResponse", c.billId);
						startActivityForResult(purchaseIntent, 1);
							}
						}
					}else if(status == 40208)
					{
						EventBus.getInstance().post(EventBus.REFRESH_SUBSCRIPTION, this);

					}
				} catch (Exception exception) {
					DebugLog.log(TAG+exception.getMessage());
				}
			}
		}

		@Override
		protected final void onPreExecute() {
			this.progressDialog = ProgressDialog.show(
					MainSettingsActivity.this,
					"",
					MainSettingsActivity.this
							.getString(R.string.inapp_purchase_initiation),
					true, false);
		}
	}

	@Override
	public final void onEvent(int event_code, Object... params) {
		if(event_code == EventBus.IS_NETWORK_ACTIVE)
		{
			if(getCurrentActivity().getClass().equals(MainSettingsActivity.class))
			{
			LinearLayout snackbarView = (LinearLayout) findViewById(R.id.settings_form); //parent view

			if(params[0] instanceof Boolean)
			{
				if(((Boolean) params[0]))
			    {
					CashewnutActivity.showSnackbar(getString(R.string.network_snack_connected),snackbarView);
			    }
				else
				{
					CashewnutActivity.showSnackbar(getString(R.string.network_snack_disconnected),snackbarView);
				}
			}
			}	
		}
		else if(event_code == EventBus.REFRESH_SUBSCRIPTION)
		{
			try {
				
			 
				if (CashewnutApplication.isNetworkConnected())
				{
					SubscriptionRefreshTask refreshTask = new SubscriptionRefreshTask();
					refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} catch (Exception e) {
				DebugLog.log(TAG+e.getMessage());
			}
			 
		}
	}
}
