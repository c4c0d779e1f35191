package net.torrevex.partner.assam.contactsui;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.account.MainScreenTest;
import net.torrevex.partner.assam.activities.MainTabsActivity;
import net.torrevex.partner.assam.activities.RequestsActivity;
import net.torrevex.partner.assam.activities.SuggestionsActivity;
import net.torrevex.partner.assam.connection.amqp.AmqpConnection;
import net.torrevex.partner.assam.contacts.database.ContactMessageDb;
import net.torrevex.partner.assam.contacts.database.ContactRequestDb;
import net.torrevex.partner.assam.contacts.database.PhoneNumberDatabase;
import net.torrevex.partner.assam.contacts.ui.SingleContactSearch;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** Search and request, requests allowed, suggestions, and the tab's add by ID, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ContactsUiTest {

    @Before
    public void setUp() throws Exception {
        TestEnv.resetStores();
    }

    @Test
    public void requestFoundBySearchIsListedAllowedAndBothSeeTheContact() throws Exception {
        final String[] ann = TestEnv.register("Ann Ash");
        final String[] bo = TestEnv.signUp("Bo Berg");
        SingleContactSearch search = Robolectric.buildActivity(SingleContactSearch.class).setup().get();
        TestEnv.type(search, R.id.emailorphone, ann[2]);
        search.findViewById(R.id.searchContact).performClick();
        ListView results = (ListView) search.findViewById(R.id.listview);
        TestEnv.waitFor(() -> results.getAdapter().getCount() == 1, 15000);
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("Ann Ash", TestEnv.text(row, R.id.name));
        row.findViewById(R.id.inviteButton).performClick();
        TestEnv.waitFor(() -> !"-1".equals(serverIdOfRequestTo(ann[1])), 20000);
        TestEnv.signOut();

        TestEnv.resetStores(); // a new device: its first AMQP login syncs everything
        TestEnv.signIn(ann);
        AmqpConnection.connect();
        TestEnv.waitFor(() -> pendingRequests() == 1, 20000);
        RequestsActivity requests = Robolectric.buildActivity(RequestsActivity.class).setup().get();
        ListView list = (ListView) requests.findViewById(R.id.friendrequestedlist);
        TestEnv.waitFor(() -> list.getAdapter().getCount() == 1, 5000);
        list.getAdapter().getView(0, null, list).findViewById(R.id.allow).performClick();
        assertEquals(0, list.getAdapter().getCount());
        TestEnv.waitFor(() -> "Bo Berg".equals(ContactMapper.getInstance().getContact(bo[1]).firstName), 20000);
        TestEnv.signOut();

        TestEnv.resetStores();
        TestEnv.signIn(bo);
        AmqpConnection.connect();
        TestEnv.waitFor(() -> "Ann Ash".equals(ContactMapper.getInstance().getContact(ann[1]).firstName), 20000);
    }

    @Test
    public void addressBookContactKnownToTheServerIsSuggestedAndInvited() throws Exception {
        final String[] cy = TestEnv.register("Cy Ode");
        TestEnv.signUp("Di Dee");
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new AddressBook(cy[2], "7"));
        SuggestionsActivity suggestions = Robolectric.buildActivity(SuggestionsActivity.class).setup().get();
        ListView list = (ListView) suggestions.findViewById(R.id.listview);
        TestEnv.waitFor(() -> list.getAdapter().getCount() == 1, 15000);
        assertEquals("7", PhoneNumberDatabase.getInstance().getContactRequestIdByCashewId(cy[1]));

        suggestions.findViewById(R.id.inviteAll).performClick();
        assertEquals(0, ContactMessageDb.getInstance().getStatusByRecipient(cy[1]));
        // the server's acknowledgement marks the address-book contact as asked
        TestEnv.waitFor(() -> ContactRequestDb.getInstance().findRequestsByContactId("7").get(0).acceptanceStatus == 0, 20000);
    }

    /** The Contacts tab's "add by Cashew ID" dialog stores the server's profile of that ID. */
    @Test
    public void contactsTabAddsAContactByCashewId() throws Exception {
        final String[] cy = TestEnv.register("Cy Ode");
        TestEnv.signUp("Di Dee");
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        View tab = MainScreenTest.tab(main, 2).getView();
        tab.findViewById(R.id.fab).performClick();
        tab.findViewById(R.id.fab_add_by_id).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.add_contact)).setText(cy[1]);
        add.findViewById(R.id.dialogButtonOK).performClick();
        TestEnv.waitFor(() -> "Cy Ode".equals(ContactMapper.getInstance().getContact(cy[1]).firstName), 15000);
    }

    static String serverIdOfRequestTo(String cashewId) {
        try (Cursor c = ContactMessageDb.getInstance().database.rawQuery(
                "select server_id from table1_contact_message where message_to = ?", new String[]{cashewId})) {
            return c.moveToFirst() ? c.getString(0) : "-1";
        }
    }

    static int pendingRequests() {
        try (Cursor c = ContactMessageDb.getPendingMessagesFromOthers()) {
            return c.getCount();
        }
    }

    /** An address book holding one contact with one phone number. */
    static final class AddressBook extends ContentProvider {
        final String phone, contactId;

        AddressBook(String phone, String contactId) {
            this.phone = phone;
            this.contactId = contactId;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().endsWith("phones")) cursor.addRow(new Object[]{phone, contactId});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
