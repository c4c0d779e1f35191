package net.torrevex.partner.assam.activities;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.list.ConversationViewActivity;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.testing.TestEnv;
import net.torrevex.partner.assam.util.ThreadIdGenerator;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The share picker (ContactTabsActivity) as LoginFragment opens it for shared text. */
@RunWith(RobolectricTestRunner.class)
public class SharePickerTest {
    String me;
    ContactTabsActivity tabs;

    @Before
    public void setUp() throws Exception {
        TestEnv.resetStores();
        me = TestEnv.signUp("Ann Lee")[1];
    }

    void open() {
        CashewnutApplication app = CashewnutApplication.application;
        Intent share = new Intent(app, ContactTabsActivity.class).putExtra(app.getString(R.string.share_text), "hello there");
        tabs = Robolectric.buildActivity(ContactTabsActivity.class, share).setup().get();
    }

    @Test
    public void contactAddedByIdIsFoundAndOpensTheConversationWithTheText() throws Exception {
        String bo = TestEnv.register("Bo Berg")[1];
        ContactMapper.getInstance().insertContact(TestEnv.register("Cy Ode")[1], "Cy Ode", "4912", "cy@mail.test");
        open();
        ContactsFragment contacts = (ContactsFragment) tabs.getSupportFragmentManager().getFragments().get(0);
        shadowOf(tabs).clickMenuItem(R.id.contacts_add);
        Dialog add = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.add_contact) != null) add = d;
        ((EditText) add.findViewById(R.id.add_contact)).setText(bo);
        add.findViewById(R.id.dialogButtonOK).performClick();
        TestEnv.waitFor(() -> contacts.adapter.getCount() == 2, 15000);
        assertEquals("Bo Berg", ContactMapper.getInstance().getContact(bo).firstName);

        contacts.searchView.setQuery("bo", false);
        assertEquals(1, contacts.adapter.getCount());
        contacts.listView.performItemClick(null, 0, 0);
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ConversationViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(bo, open.getStringExtra("to"));
        Vector<String> to = new Vector<String>();
        to.add(bo);
        assertEquals(ThreadIdGenerator.generate(me, to), open.getStringExtra("threadId"));
        assertEquals("hello there", open.getStringExtra("forwarded_message"));
    }

    @Test
    public void groupTabOpensTheGroupConversation() throws Exception {
        Listing group = new Listing();
        group.title = "Team";
        group.groupId = "GRP_team1";
        group.owner = me;
        group.members = new JSONArray().put(me);
        GroupStore.getInstance().insertGroup(group);
        open();
        GroupListFragment groups = (GroupListFragment) tabs.getSupportFragmentManager().getFragments().get(1);
        TestEnv.waitFor(() -> groups.adapter.getCount() == 1, 5000);
        groups.listView.performItemClick(null, 0, 0);
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ConversationViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("GRP_team1", open.getStringExtra("groupId"));
        assertEquals("hello there", open.getStringExtra("forwarded_message"));
    }
}
