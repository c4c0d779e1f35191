package net.torrevex.partner.assam.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.LauncherActivity;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.model.Settings2;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.network.HttpRequestSender;
import net.torrevex.partner.assam.preferences.PreferencesManager;
import net.torrevex.partner.assam.store.SettingsStore;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.testing.TestEnv;
import net.torrevex.partner.assam.ui.view.CustomSeekBar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static net.torrevex.partner.assam.testing.TestEnv.PASSWORD;
import static net.torrevex.partner.assam.testing.TestEnv.next;
import static net.torrevex.partner.assam.testing.TestEnv.text;
import static net.torrevex.partner.assam.testing.TestEnv.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and the screens it opens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    String[] ann; // {e-mail, Cashew ID, mobile}

    @Before
    public void setUp() throws Exception {
        TestEnv.resetStores();
        ann = TestEnv.signUp("Ann Lee");
    }

    MainSettingsActivity settings() {
        return Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
    }

    @Test
    public void preferencesSavedOnBackAreLoadedAgain() {
        MainSettingsActivity s = settings();
        ((SwitchCompat) s.findViewById(R.id.ack_Checkbox)).setChecked(true);
        ((SwitchCompat) s.findViewById(R.id.expiry_checkbox)).setChecked(true);
        type(s, R.id.expiry_minuts, "30");
        ((CustomSeekBar) s.findViewById(R.id.priority_spinner)).setProgress(65);
        ((SwitchCompat) s.findViewById(R.id.login_screen_Checkbox)).setChecked(false);
        ((Spinner) s.findViewById(R.id.hibernate_spinner)).setSelection(2);
        ((SwitchCompat) s.findViewById(R.id.vibrate_checkbox)).setChecked(true);
        s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(105, shadowOf(s).getResultCode());

        Settings2 saved = SettingsStore.loadSettings();
        assertEquals(1, saved.priority);
        assertEquals(1, saved.ack);
        assertEquals(30, saved.expiryMinutes);
        assertEquals(2, saved.hibernationTime);
        assertEquals(2, saved.playNotification);
        MainSettingsActivity again = settings();
        assertTrue(((SwitchCompat) again.findViewById(R.id.ack_Checkbox)).isChecked());
        assertEquals("30", text(again, R.id.expiry_minuts));
        assertEquals(again.getString(R.string.settings_high), text(again, R.id.seek_thumb));
        assertEquals(2, ((Spinner) again.findViewById(R.id.hibernate_spinner)).getSelectedItemPosition());
        assertTrue(((SwitchCompat) again.findViewById(R.id.vibrate_checkbox)).isChecked());
    }

    @Test
    public void passwordChangeIsSentAndStored() throws Exception {
        assertEquals(0, AccountHandler.authenticate(ann[0], PASSWORD)); // the sign-in that opened the app
        MainSettingsActivity s = settings();
        s.findViewById(R.id.changepass_layout).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) d.findViewById(R.id.old_password)).setText(PASSWORD);
        ((android.widget.EditText) d.findViewById(R.id.new_password)).setText("newpass99");
        ((android.widget.EditText) d.findViewById(R.id.repeat_password)).setText("newpass99");
        d.findViewById(R.id.dialogButtonOK).performClick();
        TestEnv.waitFor(s::isFinishing, 15000);
        assertEquals("newpass99", UserAccount.loadUser().password);
        assertEquals(0, AccountHandler.authenticate(ann[0], "newpass99"));
    }

    @Test
    public void devicesAreCountedListedDeactivatedAndWiped() throws Exception {
        for (String device : new String[]{"tabletA", "tabletB"}) {
            post("/user/" + ann[0] + "/device/new", "device_identifier", device, "device_name", device, "operating_system", "14");
            post("/user/" + ann[0] + "/product/cashewnut/device/" + device + "/accounts/new/", "cashewnut_username", ann[1]);
        }
        MainSettingsActivity s = settings();
        TestEnv.waitFor(() -> "2".equals(text(s, R.id.no_of_devices)), 15000);
        s.findViewById(R.id.no_of_devices).performClick();
        DeviceList list = next(s, DeviceList.class);
        ListView rows = (ListView) list.findViewById(R.id.device_list);
        assertEquals(2, rows.getAdapter().getCount());

        rows.getChildAt(0).findViewById(R.id.checkBox).performClick(); // tabletA
        shadowOf(list).clickMenuItem(R.id.device_deactivate);
        TestEnv.waitFor(() -> rows.getAdapter().getCount() == 1, 15000);
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.checkBox)).performClick(); // tabletB
        shadowOf(list).clickMenuItem(R.id.remote_wipe);
        TestEnv.waitFor(() -> rows.getAdapter().getCount() == 0, 15000);

        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(s).receiveResult(new Intent(s, DeviceList.class), 104, shadowOf(list).getResultIntent());
        assertEquals("0", text(s, R.id.no_of_devices));
        JSONArray left = AccountHandler.fetchDeviceInfo(ann[0], ann[1]).getJSONArray("devices");
        assertEquals(2, left.length()); // this device and tabletA, which is now inactive; tabletB is wiped
        assertEquals("inactive", left.getJSONObject(1).getString("status"));
    }

    @Test
    public void refreshClearsTheLocalCache() {
        ContactMapper.getInstance().insertContact("bo12345", "Bo", "4912345", "bo@mail.test");
        PreferencesManager.getInstance(CashewnutApplication.application).store.edit()
                .putString("lastMessageSyncTime", "2024-01-01 00:00:00").commit();
        MainSettingsActivity s = settings();
        s.findViewById(R.id.refresh).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ContactMapper.getInstance().getAllContacts().size());
        assertEquals("", PreferencesManager.getInstance(CashewnutApplication.application).store
                .getString("lastMessageSyncTime", "x"));
    }

    @Test
    public void completeLogoutWipesAndGoesBackToTheStart() {
        MainSettingsActivity s = settings();
        s.findViewById(R.id.complete_logout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LauncherActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", UserAccount.loadUser().email);
        assertTrue(AccountMapper.getInstance().getAccount() == null || AccountMapper.getInstance().getAccount().cashewnutId == null);
    }

    @Test
    public void diagnosisReachesTheServersAndCountsMessages() throws Exception {
        MainSettingsActivity s = settings();
        s.findViewById(R.id.diagonse).performClick();
        Diagnosis d = next(s, Diagnosis.class);
        TestEnv.waitFor(() -> "Yes".equals(text(d, R.id.sthithiServer)) && "Yes".equals(text(d, R.id.cashewServer))
                && "Yes".equals(text(d, R.id.amqpConnection)) && "0".equals(text(d, R.id.totalMessages_count)), 20000);
    }

    @Test
    public void aboutShowsSupportMailAndReturns106() {
        AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
        assertEquals(about.getString(R.string.support_mail), text(about, R.id.mail_id));
        about.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(106, shadowOf(about).getResultCode());
    }

    static void post(String path, String... params) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        for (int i = 0; i < params.length; i += 2) list.add(new BasicNameValuePair(params[i], params[i + 1]));
        assertTrue(new HttpRequestSender().getWithParams(AppConstants.userBaseUrl + path, list).contains("\"status\":0"));
    }
}
