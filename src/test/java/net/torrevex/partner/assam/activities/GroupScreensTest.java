package net.torrevex.partner.assam.activities;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.account.GroupFragment;
import net.torrevex.partner.assam.account.MainScreenTest;
import net.torrevex.partner.assam.callback.EventBus;
import net.torrevex.partner.assam.callback.GroupMessageHandler;
import net.torrevex.partner.assam.activities.list.ConversationViewActivity;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.testing.TestEnv;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static net.torrevex.partner.assam.testing.TestEnv.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Create a group, add members, rename, against the stub server over AMQP. */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {
    String me, bo, cy;

    @Before
    public void setUp() throws Exception {
        TestEnv.resetStores();
        me = TestEnv.signUp("Ann Lee")[1];
        bo = TestEnv.register("Bo Berg")[1];
        cy = TestEnv.register("Cy Ode")[1];
        ContactMapper.getInstance().insertContact(bo, "Bo Berg", "4911", "bo@mail.test");
        ContactMapper.getInstance().insertContact(cy, "Cy Ode", "4912", "cy@mail.test");
    }

    @After
    public void tearDown() {
        AppConstants.amqpPort = 5672;
    }

    GroupCreateActivity picker(int mode, String groupId) {
        Intent i = new Intent(CashewnutApplication.application, GroupCreateActivity.class)
                .putExtra("status", mode).putExtra("group_id", groupId);
        return Robolectric.buildActivity(GroupCreateActivity.class, i).setup().get();
    }

    /** Ticks the row of the contact with this Cashew ID. */
    static void tick(GroupCreateActivity a, String id) {
        ListView list = (ListView) a.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (id.equals(a.displayedContacts.get(i).cashewnutId)) {
                View box = list.getChildAt(i).findViewById(R.id.cbBox);
                box.performClick();
            }
        }
    }

    /** Creates a group with Bo through the screen; returns the server's group id. */
    String createWithBo() throws Exception {
        GroupCreateActivity a = picker(1, "");
        assertEquals(2, a.displayedContacts.size());
        tick(a, bo);
        type(a, R.id.groupname, "Team");
        shadowOf(a).clickMenuItem(R.id.next);
        TestEnv.waitFor(a::isFinishing, 30000);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ConversationViewActivity.class.getName(), open.getComponent().getClassName());
        return open.getStringExtra("groupId");
    }

    /** Forgets the stored members and admins, asks the server for the group and returns it as the server sent it. */
    public static Listing serverGroup(String groupId) throws Exception {
        Listing stored = GroupStore.getInstance().getGroup(groupId, true);
        stored.members = new JSONArray();
        stored.admins = new JSONArray();
        GroupStore.getInstance().updateGroup(stored, true);
        Listing lookup = new Listing();
        lookup.groupId = groupId;
        lookup.action = 1;
        MessagingCoordinator.getInstance().sendGroup(lookup);
        TestEnv.waitFor(() -> GroupStore.getInstance().getGroup(groupId, true).members.length() > 0, 15000);
        return GroupStore.getInstance().getGroup(groupId, true);
    }

    @Test
    public void groupIsCreatedOnTheServerWithThePickedMembers() throws Exception {
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        ListView groups = (ListView) MainScreenTest.tab(main, 1).getView().findViewById(R.id.list);
        String groupId = createWithBo();
        assertTrue(groupId.length() > 0);
        TestEnv.waitFor(() -> groups.getAdapter().getCount() == 1, 15000); // the Groups tab shows it at once
        JSONArray members = serverGroup(groupId).members;
        assertEquals(2, members.length());
        assertTrue(GroupCreateActivity.indexOfContact(members, me) >= 0);
        assertTrue(GroupCreateActivity.indexOfContact(members, bo) >= 0);
    }

    @Test
    public void availabilityChosenOnTheGroupsTabReachesTheServerBeforeTheLookup() throws Exception {
        String groupId = createWithBo();
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        GroupFragment tab = (GroupFragment) MainScreenTest.tab(main, 1);
        ListView groups = (ListView) tab.getView().findViewById(R.id.list);
        TestEnv.waitFor(() -> groups.getAdapter().getCount() == 1, 15000);
        for (int status : new int[] {R.string.group_busy, R.string.group_unavailable, R.string.group_available}) {
            String word = main.getString(status).toLowerCase();
            busyCoordinator(); // another send holds it a moment, so the lookup thread can run first
            tab.onContextItemSelected(TestEnv.contextItem(main.getString(status), null, 0));
            assertEquals(word, serverGroup(groupId).status); // asked after the tab's own lookup
            TestEnv.waitFor(() -> word.equals(((Listing) groups.getAdapter().getItem(0)).status), 15000);
        }
    }

    /** Holds the messaging coordinator on another thread for 300 ms, as a send in progress would. */
    static void busyCoordinator() throws InterruptedException {
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        new Thread(() -> {
            synchronized (MessagingCoordinator.getInstance()) {
                held.countDown();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        held.await();
    }

    @Test
    public void membersAreAddedAndTheGroupIsRenamed() throws Exception {
        String groupId = createWithBo();
        GroupCreateActivity add = picker(2, groupId);
        assertEquals(1, add.displayedContacts.size()); // Bo is a member already
        tick(add, cy);
        shadowOf(add).clickMenuItem(R.id.add_member);
        TestEnv.waitFor(add::isFinishing, 30000);
        assertTrue(GroupCreateActivity.indexOfContact(serverGroup(groupId).members, cy) >= 0);

        Intent i = new Intent(CashewnutApplication.application, EditGroupNameActivity.class)
                .putExtra("CashewID", me).putExtra("GroupID", groupId).putExtra("GroupName", "Team");
        ActivityController<EditGroupNameActivity> screen = Robolectric.buildActivity(EditGroupNameActivity.class, i).setup();
        EditGroupNameActivity rename = screen.get();
        type(rename, R.id.groupname, "Crew");
        rename.findViewById(R.id.btn_ok).performClick();
        TestEnv.waitFor(rename::isFinishing, 15000);
        screen.destroy();
        assertFalse(TestEnv.listening(rename));
        assertEquals(12, shadowOf(rename).getResultCode());
        assertEquals("Crew", GroupStore.getInstance().getGroup(groupId, true).title);
    }

    @Test
    public void anotherMembersChangesInTheGroupsLastSecondAreKept() throws Exception {
        String second = "2026-12-14 10:00:00", groupId = "G" + System.nanoTime(); // the server stamps to the second
        JSONObject group = new JSONObject().put("group_id", groupId).put("name", "Team").put("owner", bo)
                .put("members", new JSONArray().put(me).put(new JSONObject().put("cashew_id", bo).put("status", "1")))
                .put("creation_timestamp", second).put("last_update_timestamp", second);
        // as the AMQP consumer hands them on: the group's config, then Bo renames it and turns busy
        EventBus.getInstance().dispatch(GroupMessageHandler.groupConfigType6, new JSONObject().put("GRP_CONF", group).toString());
        group.put("by", bo).put("action", 5).put("name", "Crew");
        EventBus.getInstance().dispatch(GroupMessageHandler.cashewGroupMessageType6, new JSONObject().put("GRP_MSG", group).toString());
        group.put("action", 11).put("status", "busy");
        EventBus.getInstance().dispatch(GroupMessageHandler.cashewGroupMessageType6, new JSONObject().put("GRP_MSG", group).toString());
        Listing stored = GroupStore.getInstance().getGroup(groupId, true);
        assertEquals("Crew", stored.title);
        assertEquals(me, stored.members.get(0)); // a member listed by id alone stays
        assertEquals("2", stored.members.getJSONObject(1).getString("status"));
    }

    @Test
    public void creatingGivesUpWhenTheServerNeverAnswers() throws Exception {
        AppConstants.amqpPort = 1; // nothing listens: the command never reaches the server
        GroupCreateActivity a = picker(1, "");
        tick(a, bo);
        type(a, R.id.groupname, "Team");
        shadowOf(a).clickMenuItem(R.id.next);
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestEnv.waitFor(() -> !progress.isShowing(), 40000);
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
