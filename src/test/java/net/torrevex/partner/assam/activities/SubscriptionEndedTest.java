package net.torrevex.partner.assam.activities;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import net.torrevex.partner.assam.testing.TestEnv;
import net.torrevex.partner.assam.util.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12 job 3, status 50209: a refresh that finds no active subscription tells so and closes Settings. */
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
}
