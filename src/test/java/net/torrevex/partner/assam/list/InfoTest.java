package net.torrevex.partner.assam.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.list.Info;
import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The advanced info screen against the stub server, and its reload of the local data. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    @Before
    public void setUp() throws Exception {
        TestEnv.resetStores();
    }

    @Test
    public void showsDeviceCountsVersionsAndReloadsTheData() throws Exception {
        String bo = TestEnv.signUp("Bo")[1];
        TestEnv.signOut();
        String ann = TestEnv.signUp("Ann")[1];
        TestEnv.subscribe();
        MessagingCoordinator.getInstance().sendMessage(TestEnv.textMessage(ann, bo, "hi"));
        TestEnv.waitFor(() -> MessageDatabase.getInstance().countServerMessages() == 1, 20000);

        final Info info = Robolectric.buildActivity(Info.class).setup().get();
        assertEquals(TestEnv.device, TestEnv.text(info, R.id.deviceid));
        assertEquals("1", TestEnv.text(info, R.id.messageall));
        assertEquals("Yes", TestEnv.text(info, R.id.connect));
        TestEnv.waitFor(() -> "1.0.0".equals(TestEnv.text(info, R.id.version)), 15000);
        assertEquals("1.0.0", TestEnv.text(info, R.id.Sthitiversion));

        info.findViewById(R.id.emailLayout).performClick();
        Intent mail = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(ann));

        shadowOf(info).clickMenuItem(R.id.reloaddb);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> "0".equals(TestEnv.text(info, R.id.messageall)), 5000);
        assertEquals(0, MessageDatabase.getInstance().getAllMessageIds().size());
    }
}
