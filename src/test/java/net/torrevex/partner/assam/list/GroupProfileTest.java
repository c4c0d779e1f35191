package net.torrevex.partner.assam.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.GroupScreensTest;
import net.torrevex.partner.assam.activities.list.GroupProfileActivity;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.testing.TestEnv;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The group profile's owner changes roles, members and feature 4, on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class GroupProfileTest {

    @Before
    public void setUp() throws Exception {
        TestEnv.resetStores();
    }

    @Test
    public void ownerMakesAnAdminAndRemovesAMember() throws Exception {
        String bo = TestEnv.signUp("Bo")[1];
        TestEnv.signOut();
        String cy = TestEnv.signUp("Cy")[1];
        TestEnv.signOut();
        String ann = TestEnv.signUp("Ann")[1];
        final String groupId = newGroup(ann, bo, cy);
        final GroupProfileActivity profile = open(groupId);
        final ListView members = (ListView) profile.findViewById(R.id.list);
        TestEnv.waitFor(() -> members.getCount() == 3, 15000);
        assertEquals("(Main Admin)", role(members, ann));

        choose(profile, members, bo, R.string.make_admin);
        TestEnv.waitFor(() -> "(Admin)".equals(role(members, bo)), 15000);
        choose(profile, members, cy, R.string.remove_member);
        TestEnv.waitFor(() -> members.getCount() == 2, 15000);

        Listing server = GroupScreensTest.serverGroup(groupId); // what the server holds
        assertEquals(set(ann, bo), ids(server.members));
        assertEquals(set(bo), ids(server.admins));
        assertEquals(ann, server.owner);
    }

    @Test
    public void ownerTurnsOnFeature4HandsOverMainAdminAndExits() throws Exception {
        String bo = TestEnv.signUp("Bo")[1];
        TestEnv.signOut();
        String ann = TestEnv.signUp("Ann")[1];
        final String groupId = newGroup(ann, bo);
        final GroupProfileActivity profile = open(groupId);
        final ListView members = (ListView) profile.findViewById(R.id.list);
        TestEnv.waitFor(() -> members.getCount() == 2, 15000);

        profile.findViewById(R.id.feature4).performClick(); // on, then confirmed in its dialog
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
        TestEnv.waitFor(() -> String.valueOf(GroupStore.getInstance().getGroup(groupId, true).features).contains("4"), 15000);

        choose(profile, members, bo, R.string.Make_Main_Admin);
        TestEnv.waitFor(() -> "(Main Admin)".equals(role(members, bo)), 15000);
        final Button exit = (Button) profile.findViewById(R.id.exit);
        assertEquals(View.VISIBLE, exit.getVisibility());
        exit.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> members.getCount() == 1, 15000);

        Listing left = GroupStore.getInstance().getGroup(groupId, true); // as the server's answer left it
        assertEquals(set(bo), ids(left.members));
        assertEquals(bo, left.owner);
        assertTrue(left.features.toString().contains("4"));
    }

    /** Opens the group's profile as a member who has unlocked the app. */
    static GroupProfileActivity open(String groupId) {
        CashewnutActivity.passwordValid = true; // as the unlock's password check leaves it
        Intent open = new Intent(CashewnutApplication.application, GroupProfileActivity.class).putExtra("GROUP_ID", groupId);
        return Robolectric.buildActivity(GroupProfileActivity.class, open).setup().get();
    }

    /** Creates the group the way the group screen sends it; returns the server's group id. */
    static String newGroup(String owner, String... others) throws Exception {
        Listing group = new Listing();
        group.title = "Team";
        group.owner = owner;
        group.changedBy = owner;
        group.status = CashewnutApplication.application.getString(R.string.group_available);
        group.members = new JSONArray().put(owner);
        for (String id : others) {
            group.members.put(id);
        }
        final int row = (int) GroupStore.getInstance().insertGroup(group);
        group.localId = row;
        group.action = 0;
        MessagingCoordinator.getInstance().sendGroup(group);
        TestEnv.waitFor(() -> GroupStore.getInstance().getGroup("" + row, false).groupId.startsWith("GRP_"), 15000);
        return GroupStore.getInstance().getGroup("" + row, false).groupId;
    }

    static int position(ListView members, String id) {
        for (int i = 0; i < members.getCount(); i++) {
            if (id.equals(((Contact) members.getAdapter().getItem(i)).cashewnutId)) {
                return i;
            }
        }
        return -1;
    }

    static String role(ListView members, String id) {
        int i = position(members, id);
        return i < 0 ? null : ((Contact) members.getAdapter().getItem(i)).role;
    }

    /** Picks an entry of the member's long-press menu. */
    static void choose(GroupProfileActivity profile, ListView members, String id, int title) {
        int i = position(members, id);
        View row = members.getAdapter().getView(i, null, members);
        profile.onContextItemSelected(TestEnv.contextItem(profile.getString(title), row, i));
    }

    static Set<String> set(String... ids) {
        Set<String> s = new HashSet<String>();
        for (String id : ids) {
            s.add(id);
        }
        return s;
    }

    /** Member lists hold plain ids or {cashew_id, status} objects. */
    static Set<String> ids(JSONArray list) throws Exception {
        Set<String> s = new HashSet<String>();
        for (int i = 0; list != null && i < list.length(); i++) {
            Object entry = list.get(i);
            s.add(entry instanceof JSONObject ? ((JSONObject) entry).getString("cashew_id") : entry.toString());
        }
        return s;
    }
}
