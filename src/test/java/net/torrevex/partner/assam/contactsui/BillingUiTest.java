package net.torrevex.partner.assam.contactsui;

import android.content.Intent;
import android.view.View;

import com.android.vending.billing.InAppBillingService;

import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.MainSettingsActivity;
import net.torrevex.partner.assam.inappbilling.InAppBillingActivity;
import net.torrevex.partner.assam.model.InAppPurchase;
import net.torrevex.partner.assam.network.ProfileApi;
import net.torrevex.partner.assam.store.ContactRecords;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The in-app purchase from the Settings menu, against the stub server and the store's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingUiTest {
    String billId;
    MainSettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        TestEnv.resetStores();
        TestEnv.signUp("Eve Ek");
    }

    /** Settings menu "buy": the server's bill is stored and the purchase screen opened for it. */
    InAppBillingActivity openPurchaseScreen() throws Exception {
        settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        shadowOf(settings).clickMenuItem(R.id.inAppPurchase);
        TestEnv.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null, 15000);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        billId = intent.getStringExtra("sthithiResponse");
        return Robolectric.buildActivity(InAppBillingActivity.class, intent).setup().get();
    }

    @Test
    public void purchasePathEndsUnpaid() throws Exception {
        InAppBillingActivity buy = openPurchaseScreen();
        buy.findViewById(R.id.purchaseButton).performClick();
        assertEquals(buy.getString(R.string.inapp_not_paid), TestEnv.text(buy, R.id.purchase_status));
        assertEquals(View.VISIBLE, buy.findViewById(R.id.purchaseButton).getVisibility());
        InAppPurchase row = ContactRecords.findContact(billId);
        assertEquals(0, row.googleStatus);
        assertEquals(0, row.status);
        assertEquals("still no subscription", 50209, ProfileApi.fetchProfile().getInt("status"));
    }

    @Test
    public void paidPurchaseIsVerifiedByTheServer() throws Exception {
        assertEquals("", UserAccount.loadUser().subscriptionType); // a new account has none
        InAppBillingService.setPaid(true);
        InAppBillingActivity buy = openPurchaseScreen();
        buy.findViewById(R.id.purchaseButton).performClick();
        TestEnv.waitFor(() -> buy.isFinishing(), 15000);
        InAppPurchase row = ContactRecords.findContact(billId);
        assertEquals(1, row.googleStatus);
        assertEquals(1, row.status);
        assertEquals("P", ProfileApi.fetchProfile().getString("subscription_type"));
        // the verified purchase posts REFRESH_SUBSCRIPTION: Settings reloads it from the server
        TestEnv.waitFor(ProfileApi::isSubscribed, 15000);
        assertEquals("Paid", TestEnv.text(settings, R.id.subscript_type));
        assertEquals("Active", TestEnv.text(settings, R.id.subscript_status));
        assertEquals("P", UserAccount.loadUser().subscriptionType);
    }
}
