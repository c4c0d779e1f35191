package net.torrevex.partner.assam.activities;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.testing.TestEnv;
import net.torrevex.partner.assam.util.EventBus;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Statuses 50209 and 20003 of the subscription refresh. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionEndedTest {

    @Test
    public void noSubscriptionShowsTheNoticeAndClosesSettings() throws Exception {
        TestEnv.resetStores();
        TestEnv.signUp("Ann Lee"); // a new account has no subscription
        MainSettingsActivity s = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        EventBus.getInstance().post(EventBus.REFRESH_SUBSCRIPTION);
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 15000);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(s.isFinishing());
    }

    @Test
    public void deactivatedDeviceIsAskedToActivate() throws Exception {
        TestEnv.resetStores();
        String[] ann = TestEnv.signUp("Ann Lee");
        JSONArray devices = AccountHandler.fetchDeviceInfo(ann[0], ann[1]).getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++)
            if (TestEnv.device.equals(devices.getJSONObject(i).getString("device_id")))
                AccountHandler.deactivateDevice(ann[0], devices.getJSONObject(i).getString("id"));
        Robolectric.buildActivity(MainSettingsActivity.class).setup();
        EventBus.getInstance().post(EventBus.REFRESH_SUBSCRIPTION); // status 20003
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonActivate) != null, 15000);
    }
}
