package net.torrevex.partner.assam.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import net.torrevex.partner.assam.LauncherActivity;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.MainTabsActivity;
import net.torrevex.partner.assam.activities.ReportActivity;
import net.torrevex.partner.assam.activities.list.ConversationViewActivity;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.model.Record;
import net.torrevex.partner.assam.model.Settings2;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.store.SettingsStore;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.testing.TestEnv;
import net.torrevex.partner.assam.util.EventBus;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen and its three tabs, with data made through the app's own stores. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    String me;

    @Before
    public void setUp() throws Exception {
        TestEnv.resetStores();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AccountScreensTest.PERMISSIONS);
        String email = TestEnv.newEmail();
        me = TestEnv.newId();
        UserAccount.saveUser(new UserProfile("Ann Lee", "pass1234", email, email, "919876543210", "91", "IN", email));
        Record account = new Record();
        account.cashewnutId = me;
        AccountMapper.getInstance().insertAccount(account);
    }

    @Test
    public void mainScreenShowsTabsAndHeaderAndSignsOut() throws Exception {
        Settings2 settings = new Settings2();
        settings.rememberMe = 1;
        SettingsStore.saveSettings(settings);
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertTrue(tabs.getTabAt(2).getIcon() != null);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        assertEquals(main.getString(R.string.diagnosis_Groups), main.getTitle().toString());

        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Ann Lee", TestEnv.text(header, R.id.nameTextView));
        assertEquals(me, TestEnv.text(header, R.id.textView));
        header.findViewById(R.id.mainLayout).performClick();
        assertEquals(ReportActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.logout, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AccountScreensTest.awaitStarted(main, LauncherActivity.class);
        assertTrue(main.isFinishing());
        assertEquals(-1, SettingsStore.loadSettings().rememberMe);
    }

    @Test
    public void backTwiceLeavesTheMainScreen() {
        ActivityController<MainTabsActivity> screen = Robolectric.buildActivity(MainTabsActivity.class).setup();
        MainTabsActivity main = screen.get();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        screen.destroy(); // the tabs of a screen that is gone hear no more events
        assertFalse(TestEnv.listening(tab(main, 1)));
        assertFalse(TestEnv.listening(tab(main, 2)));
    }

    @Test
    public void chatsTabListsNewestFirstSortsByNameAndSearches() throws Exception {
        ContactMapper.getInstance().insertContact("amy12345", "Amy", "111", "amy@mail.test");
        ContactMapper.getInstance().insertContact("zed12345", "Zed", "222", "zed@mail.test");
        message("amy12345", "thread-amy", 1000L);
        message("zed12345", "thread-zed", 2000L);
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        ChatsFragment chats = (ChatsFragment) tab(main, 0);
        TestEnv.waitFor(() -> chats.conversations.size() == 2, 10000);
        assertEquals("Zed", chats.conversations.get(0).title);

        shadowOf(main).clickMenuItem(R.id.action_sortby_alphabet);
        assertEquals("Amy", chats.conversations.get(0).title);

        new ConversationSearchListener(chats).onQueryTextChange("ze");
        assertEquals(1, chats.adapter.getCount());
        assertEquals("Zed", chats.conversations.get(0).title);
        // A message for a thread the search hides is listed again (it used to recurse without end).
        EventBus.getInstance().post(EventBus.EVENT_NEW_MESSAGE, message("amy12345", "thread-amy", 3000L));
        TestEnv.waitFor(() -> chats.conversations.size() == 2, 5000);
        chats.onItemClick(null, null, 0, 0);
        assertEquals(ConversationViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Deleting from the context menu drops the row and the thread's unsent messages.
        final String thread = chats.conversations.get(0).thread.threadId;
        chats.onContextItemSelected(TestEnv.contextItem(chats.getString(R.string.conversation_delete_messages), null, 0));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> chats.conversations.size() == 1 && MessageDatabase.getInstance().getMessagesByGroup(thread).isEmpty(), 5000);
    }

    @Test
    public void groupsTabListsMyGroupAndOpensIt() throws Exception {
        Listing group = new Listing();
        group.title = "Team";
        group.groupId = "grp_team" + me;
        group.owner = me;
        group.members = new JSONArray().put(me).put("amy12345");
        GroupStore.getInstance().insertGroup(group);
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        GroupFragment groups = (GroupFragment) tab(main, 1);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        TestEnv.waitFor(() -> groups.groups.size() == 1, 10000);
        View row = groups.adapter.getView(0, null, groups.listView);
        assertEquals("Team", TestEnv.text(row, R.id.name));
        assertEquals("2 members with 0 messages", TestEnv.text(row, R.id.cashewnutid));

        groups.onItemClick(null, null, 0, 0);
        assertEquals(group.groupId, shadowOf(main).getNextStartedActivity().getStringExtra("threadId"));
    }

    @Test
    public void contactsTabSearchesAndOpensTheTappedContact() throws Exception {
        ContactMapper.getInstance().insertContact("ann12345", "Ann", "111", "ann@mail.test");
        ContactMapper.getInstance().insertContact("bob12345", "Bob", "222", "bob@mail.test");
        ContactMapper.getInstance().insertContact("ant12345", "Anton", "333", "ant@mail.test");
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        ContactsFragment contacts = (ContactsFragment) tab(main, 2);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        TestEnv.waitFor(() -> contacts.adapter != null && contacts.adapter.getCount() == 5 && contacts.searchView != null, 10000);

        contacts.searchView.setQuery("ant", false);
        assertEquals(3, contacts.adapter.getCount());
        contacts.onItemClick(null, null, 2, 2);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("ant12345", open.getStringExtra("to"));
    }

    public static Fragment tab(MainTabsActivity main, int position) {
        return ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter()).getItem(position);
    }

    static Message message(String from, String thread, long time) {
        Message m = new Message();
        m.senderId = from;
        m.threadId = thread;
        m.body = "inbox";
        m.timestamp = time;
        m.localId = (int) MessageDatabase.getInstance().insertMessage(m);
        return m;
    }
}
