package net.torrevex.partner.assam.activities;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.testing.TestEnv;
import net.torrevex.partner.assam.util.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12 job 3, status 50209: a refresh that finds the trial over tells so and closes Settings. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionEndedTest {

    @Test
    public void endedTrialShowsTheNoticeAndClosesSettings() throws Exception {
        TestEnv.resetStores();
        System.setProperty("stubserver.trialSeconds", "0"); // this server's trials end at once
        StubServer server = new StubServer(0, false);
        System.clearProperty("stubserver.trialSeconds");
        server.start();
        String savedUrl = AppConstants.userBaseUrl;
        AppConstants.userBaseUrl = "http://127.0.0.1:" + server.getPort();
        try {
            TestEnv.signUp("Ann Lee");
            MainSettingsActivity s = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
            EventBus.getInstance().post(EventBus.REFRESH_SUBSCRIPTION);
            TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 15000);
            AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
            notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(s.isFinishing());
        } finally {
            AppConstants.userBaseUrl = savedUrl;
            server.stop();
        }
    }
}
