package net.torrevex.partner.assam.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.contacts.database.ContactRequestDb;
import net.torrevex.partner.assam.contacts.database.EmailDb;
import net.torrevex.partner.assam.contacts.database.PhoneNumberDatabase;
import net.torrevex.partner.assam.contacts.model.ContactRecord;
import net.torrevex.partner.assam.model.Settings2;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.preferences.PreferencesManager;
import net.torrevex.partner.assam.store.SettingsStore;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountDataTest {

    @Before
    public void reset() throws Exception {
        TestEnv.resetStores();
    }

    @Test
    public void settingsRowKeepsEveryFieldAndStaysSingle() {
        SettingsStore.saveSettings(settings(1));
        SettingsStore.saveSettings(settings(2));
        Settings2 s = SettingsStore.loadSettings();
        assertEquals(
                "2,3,4,5,6,lang2,7,8,9,sig2,auto2,10",
                s.priority + "," + s.restricted + "," + s.expiryMinutes + "," + s.expiryStatus + "," + s.ack + ","
                        + s.language + "," + s.hibernationTime + "," + s.rememberMe + "," + s.playNotification + ","
                        + s.signature + "," + s.autoresponseMessage + "," + s.autoresponseStatus);
    }

    private static Settings2 settings(int n) {
        Settings2 s = new Settings2();
        s.priority = n;
        s.restricted = n + 1;
        s.expiryMinutes = n + 2;
        s.expiryStatus = n + 3;
        s.ack = n + 4;
        s.language = "lang" + n;
        s.hibernationTime = n + 5;
        s.rememberMe = n + 6;
        s.playNotification = n + 7;
        s.signature = "sig" + n;
        s.autoresponseMessage = "auto" + n;
        s.autoresponseStatus = n + 8;
        return s;
    }

    /** Sign-in stores the profile; the device, password and number updates find its row again. */
    @Test
    public void userProfileSurvivesUpdates() {
        UserAccount.saveUser(new UserProfile("Ann", "pw1", "ann@mail.test", "ann@mail.test", "5550100", "1", "US", "ann@mail.test"));
        UserProfile device = new UserProfile("ann@mail.test", "dev-1", "Pixel");
        device.subscriptionType = "T";
        device.endDate = "2030-01-01 00:00:00";
        assertEquals(1, UserAccount.updateUser(device));
        UserProfile password = new UserProfile();
        password.record = "ann@mail.test";
        password.password = "pw2";
        assertEquals(1, UserAccount.updatePassword(password));

        UserProfile p = UserAccount.loadUser();
        assertEquals("Ann|pw2|ann@mail.test|ann@mail.test|5550100|1|US|dev-1|Pixel|T|2030-01-01 00:00:00",
                p.username + "|" + p.password + "|" + p.record + "|" + p.email + "|" + p.mobileNumber + "|"
                        + p.countryCode + "|" + p.countryAbbr + "|" + p.deviceId + "|" + p.deviceName + "|"
                        + p.subscriptionType + "|" + p.endDate);
    }

    /** The contact-request handlers update one phone, e-mail and request row at a time. */
    @Test
    public void contactRequestRowsUpdateOnlyThemselves() {
        PhoneNumberDatabase phones = PhoneNumberDatabase.getInstance();
        EmailDb emails = EmailDb.getInstance();
        ContactRequestDb requests = ContactRequestDb.getInstance();
        for (String who : new String[] {"carl", "dora"}) {
            ContactRecord r = new ContactRecord();
            r.cashewId = who;
            r.contactRequestId = "req-" + who;
            r.phoneNumber = "555" + who;
            r.emailId = who + "@mail.test";
            r.contactId = "req-" + who;
            phones.insert(r);
            emails.insertEmail(r);
            requests.insertRequest(r);
        }

        // as ContactFlagsHandler does once a request is accepted
        ContactRecord phone = phones.findByCashewId("carl").get(0);
        phone.individualStatus = 1;
        phones.update(phone);
        ContactRecord email = emails.findByCashewId("carl").get(0);
        email.individualStatus = 1;
        emails.updateEmail(email);
        String key = phone.contactRequestId;
        phone.contactId = key;
        phone.acceptanceStatus = 1;
        requests.updateRequest(phone, key);

        assertEquals(1, phones.findByCashewId("carl").get(0).individualStatus);
        assertEquals(0, phones.findByCashewId("dora").get(0).individualStatus);
        assertEquals("555dora", phones.findByCashewId("dora").get(0).phoneNumber);
        assertEquals(1, emails.findByCashewId("carl").get(0).individualStatus);
        assertEquals(0, emails.findByCashewId("dora").get(0).individualStatus);
        assertEquals(1, requests.findRequestsByContactId("req-carl").get(0).acceptanceStatus);
        Vector<ContactRecord> dora = requests.findRequestsByContactId("req-dora");
        assertEquals(0, dora.get(0).acceptanceStatus);
    }

    /** The sync time kept in the preferences survives a restart and is gone after a removal. */
    @Test
    public void preferenceIsStoredInTheDatabase() throws Exception {
        PreferencesManager.getInstance(CashewnutApplication.application).store.edit()
                .putString("lastMessageSyncTime", "2024-01-02 03:04:05").commit();
        TestEnv.resetStores();
        PreferencesManager prefs = PreferencesManager.getInstance(CashewnutApplication.application);
        assertEquals("2024-01-02 03:04:05", prefs.store.getString("lastMessageSyncTime", ""));
        prefs.store.edit().remove("lastMessageSyncTime").commit();
        TestEnv.resetStores();
        assertFalse(PreferencesManager.getInstance(CashewnutApplication.application).store.contains("lastMessageSyncTime"));
    }
}
