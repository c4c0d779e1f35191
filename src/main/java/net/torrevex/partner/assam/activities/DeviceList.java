/*
 * Lists the account's other devices and lets the user check rows to deactivate or remote-wipe
 * them. The devices arrive as a JSON array string in the devicesList extra. onCreate turns each
 * array element into a Profile and skips the entry whose device_id equals this device's id.
 * Checked state lives in each Profile's active flag, which the menu actions read to build the
 * selection handed to one of two background tasks. Each task removes the affected Profiles from
 * the adapter's list when the server reports status 0. Leaving by back or up returns result code
 * 104 with the remaining device count.
 */
package net.torrevex.partner.assam.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.model.Profile;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends CashewnutActivity {

	private static String TAG = DeviceList.class.getSimpleName();
	JSONArray devicesJson = null;
	/**
	 * Scratch values that are overwritten for every JSON element while onCreate parses the list.
	 */
	String deviceRowId = null, deviceId = null, deviceName = null, deviceOs = null;
	ArrayList<Profile> devices = new ArrayList<Profile>();
	ListView deviceListView = null;
	DeviceListAdapter adapter = null;
	TextView unusedTextView = null;
	/**
	 * Set in getView to the row being drawn, so it holds whichever row was rendered last.
	 */
	Profile selectedDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		deviceListView = (ListView) findViewById(R.id.device_list);

		try {
			String strjson = getIntent().getStringExtra("devicesList");
			devicesJson = new JSONArray(strjson);
		} catch (JSONException e) {
			DebugLog.log(TAG + e.getMessage());
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// This local shadows the deviceId field: the local holds this device's id, while
		// this.deviceId holds each row's id for the comparison below.
		String deviceId = AccountHandler.getInstance().getDeviceId();
		try {
			for (int i = 0; i < devicesJson.length(); i++) {
				JSONObject jsonObject = devicesJson.getJSONObject(i);
					deviceRowId = (String) jsonObject.get("id");
					deviceName = (String) jsonObject.get("name");
					deviceOs = (String) jsonObject.get("operating_system");
					this.deviceId = (String) jsonObject.get("device_id");
				// Excludes the current device, so with three entries of which one is this device,
				// the list shows two.
				if (!deviceId.equals(this.deviceId)) {
					Profile profile = new Profile();
					profile.rowId = deviceRowId;
					profile.deviceId = this.deviceId;
					profile.name = deviceName;
					profile.os = deviceOs;
					devices.add(profile);
				}
			}
		} catch (JSONException e) {
			DebugLog.log(TAG+e.getMessage());
		}
		adapter = new DeviceListAdapter(this, devices);
		deviceListView.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu resource is inflated only when at least one device is listed; otherwise the bar
		// shows none of its items.
		if (adapter.getCount() > 0)
			getMenuInflater().inflate(R.menu.device_deactivate, menu);
		return true;
	}

	/**
	 * Method to handle the event when the back button is pressed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			try {
				Intent intent = new Intent(appContext, DeviceList.class);
				// The count is sent as a string, and it reflects any devices already removed by
				// deactivate or wipe during this visit.
				intent.putExtra("activeDeviceCount", "" + adapter.getCount());
				// Result code 104 is the same for back and up, so the caller sees one outcome
				// either way.
				setResult(104, intent);
				finish();
			} catch (Exception e) {
				DebugLog.log(TAG + e.getMessage());
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		super.onOptionsItemSelected(menuItem);
		switch (menuItem.getItemId()) {
			case android.R.id.home:

				Intent intent = new Intent(appContext, DeviceList.class);
				intent.putExtra("activeDeviceCount", "" + adapter.getCount());
				setResult(104, intent);
				finish();
				break;
			case R.id.device_deactivate:
				ArrayList<Profile> selectedDevices = new ArrayList<Profile>();
				// A row counts as selected when its Profile's active flag is set.
				// getItemAtPosition goes through the adapter's getItem and returns that same
				// Profile.
				for(int i=0; i<deviceListView.getCount();i++){
					if(adapter.getDevice(i).active){
						selectedDevices.add((Profile) deviceListView.getItemAtPosition(i));
					}
				}
				// Without a connection or a selection, nothing happens and no message is shown.
				if (CashewnutApplication.isNetworkConnected() && selectedDevices.size()>0) {
					new DeactivateTask().execute(selectedDevices);
				}
				break;
			case R.id.remote_wipe:
				remoteWipeSelected();
				break;
		}

		return true;
	}

	/**
	 * Builds the selection the same way as the deactivate action, then starts RemoteWipeTask under
	 * the same network and non-empty checks.
	 */
	private void remoteWipeSelected() {
		ArrayList<Profile> selectedDevices = new ArrayList<Profile>();
		for(int i=0; i<deviceListView.getCount();i++){
			if(adapter.getDevice(i).active){
				selectedDevices.add((Profile) deviceListView.getItemAtPosition(i));
			}
		}
		if (CashewnutApplication.isNetworkConnected() && selectedDevices.size()>0) {
			new RemoteWipeTask().execute(selectedDevices);
		}
	}

	public final class DeviceListAdapter extends ArrayAdapter implements Filterable {
		private Activity activity;
		private ArrayList<Profile> devices = null;
		private LayoutInflater inflater;
		private TextView idText, nameText, osText;

		public DeviceListAdapter(Activity activity, ArrayList<Profile> contactsData) {
			super(activity, R.layout.device_list_item, contactsData);
			this.activity = activity;
			// The ArrayAdapter superclass and this adapter share this list, and the activity's
			// devices field is the same object, so removeDevice changes what all three see.
			devices = contactsData;
			inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public Profile getDevice(int deviceNumber){
			return devices.get(deviceNumber);
		}

		public void removeDevice(Profile device){
			devices.remove(device);
		}
		
		public int getCount() {
			return devices.size();
		}

		public Object getItem(int position) {
			return getDevice(position);
		}

		public long getItemId(int position) {
			// Ids are just positions, so they shift when a device is removed.
			return position;
		}

		public View getView(final int position, View contentView, ViewGroup parent) {

			// Recycled rows are reused as they are; only their texts, typefaces and checkbox are
			// refreshed.
			if (contentView == null) {
				contentView = inflater.inflate(R.layout.device_list_item, null);
			}
			
			nameText = contentView.findViewById(R.id.device_name);
			idText = contentView.findViewById(R.id.device_id);
			osText = contentView.findViewById(R.id.device_os);
			nameText.setTypeface(CashewnutApplication.getRegularTypeface());
			idText.setTypeface(CashewnutApplication.getRegularTypeface());
			osText.setTypeface(CashewnutApplication.getRegularTypeface());

			// Concatenating with an empty string makes a null field display as the text null.
			nameText.setText("" + devices.get(position).name);
			idText.setText("" + devices.get(position).deviceId);
			osText.setText("" + devices.get(position).os);
			selectedDevice = devices.get(position);


			try {
				try {
					CheckBox checkBox = (CheckBox) contentView.findViewById(R.id.checkBox);
					checkBox.setVisibility(View.VISIBLE);
					// The checkbox mirrors the Profile's active flag on every bind, so a recycled
					// row never keeps another row's tick; the listener receives the row's
					// position.
					checkBox.setChecked(selectedDevice.active);
					checkBox.setOnClickListener(new CheckBoxClickListener(DeviceList.this, checkBox, position));
				} catch (Exception e) {
					DebugLog.log(TAG + e.getMessage());
				}
			} catch (NumberFormatException e) {
				DebugLog.log(TAG + e.getMessage());
			}

			return contentView;
		}

	}

	private final class DeactivateTask extends AsyncTask {
		JSONObject response = null;
		ArrayList<Profile> selectedDevices;
		protected ProgressDialog progressDialog;
		String deviceIds = "";

		@Override
		protected JSONObject doInBackground(Object... param) {
			try {
				// execute passes the selection list as the single parameter.
				this.selectedDevices = (ArrayList<Profile>)param[0];
				UserProfile user = UserAccount.getInstance().loadUser();
				if (!user.record.trim().equals("") && selectedDevices!=null && selectedDevices.size()>0) {
					ArrayList<Profile> devices = selectedDevices;
					StringBuilder sb = new StringBuilder();
					// Joins the row ids with commas and no trailing comma; for example, rows 12,
					// 15 and 20 give 12,15,20.
					for (int i=0; i<devices.size(); i++) {
						sb.append(""+devices.get(i).rowId.toString());
						if(i != devices.size()-1){
							sb.append(",");
						}
					}
					deviceIds = sb.toString();
				}
				// The request is made even when the condition above fails, in which case deviceIds
				// is still the empty string.
				response = AccountHandler.getInstance().deactivateDevice(user.record, deviceIds);
			} catch (Exception e) {
				DebugLog.log(TAG + e.getMessage());
			}
			return response;
		}

		@Override
		protected void onPostExecute(Object object) {
			JSONObject devicesListJson = (JSONObject) object;
			try {
				// Only a status of 0 removes the selected Profiles; any other status or a null
				// response leaves the list unchanged.
				if (devicesListJson!= null && (Integer) devicesListJson.get("status") == 0) {
					for(int i=0; i<selectedDevices.size();i++){
						adapter.removeDevice(selectedDevices.get(i));
					}
					adapter.notifyDataSetChanged();
				}
				progressDialog.dismiss();
			} catch (JSONException e) {
				DebugLog.log(TAG+e.getMessage());
			}
		}

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and not cancelable, so the user waits until
			// onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(DeviceList.this, "", getString(R.string.login_please_wait), true, false);
		}
	}

	private final class RemoteWipeTask extends AsyncTask {
		JSONObject response = null;
		ArrayList<Profile> selectedDevices;
		ArrayList<Profile> wipedDevices = new ArrayList<Profile>();
		protected ProgressDialog progressDialog;

		@Override
		protected JSONObject doInBackground(Object... param) {
			try {
				this.selectedDevices = (ArrayList<Profile>)param[0];
				UserProfile user = UserAccount.getInstance().loadUser();
				if (!user.record.trim().equals("")) {
					// Wipe each checked device rather than the last row drawn by the adapter
					for (int i = 0; i < selectedDevices.size(); i++) {
						// Each call replaces response; only devices whose own request reports
						// status 0 are recorded as wiped.
						try {
							response = AccountHandler.getInstance().wipeOutDevice(user.record, selectedDevices.get(i).deviceId);
							if (response != null && (Integer) response.get("status") == 0) {
								wipedDevices.add(selectedDevices.get(i));
							}
						} catch (Exception e) {
							DebugLog.log(TAG + e.getMessage());
						}
					}
					// With partial success the overall response is dropped. For example, wiping
					// two of three devices gives null, so onPostExecute skips the success message
					// but still removes the two wiped devices.
					if (wipedDevices.size() != selectedDevices.size()) {
						response = null;
					}
				}
			} catch (Exception e) {
				DebugLog.log(TAG + e.getMessage());
			}
			return response;
		}

		@Override
		protected void onPostExecute(Object object) {
			JSONObject devicesListJson = (JSONObject) object;
			try {
				if (devicesListJson!= null && (Integer) devicesListJson.get("status") == 0) {
					// When every device succeeded, confirms the wipe to the user.
					showMessageDialog(getString(R.string.remote_wipe_status_applied_successfully));
				}
				// Drops only the devices actually wiped from the list.
				for(int i=0; i<wipedDevices.size();i++){
					adapter.removeDevice(wipedDevices.get(i));
				}
				adapter.notifyDataSetChanged();
				progressDialog.dismiss();
			} catch (JSONException e) {
				DebugLog.log(TAG+e.getMessage());
			}
		}

		@Override
		protected void onPreExecute() {
			// Shows the same blocking dialog as the deactivate task; it closes in onPostExecute
			// once every request has finished.
			progressDialog = ProgressDialog.show(DeviceList.this, "", getString(R.string.login_please_wait), true, false);
		}
	}
}
