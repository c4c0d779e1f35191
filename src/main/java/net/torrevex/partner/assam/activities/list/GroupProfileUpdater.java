/*
 * Rebuilds the group profile screen from a Listing response. It resets the activity's role flags
 * and member list and works out whether the account is the owner or, with group features on, a
 * co-admin. Each entry of the members array becomes a Contact with a role and status. The list is
 * de-duplicated and sorted through a TreeSet and shown in a new GroupProfileAdapter. The admin
 * layouts, exit button, feature 4 switch, context menu and add item are then set from the flags
 * and the group status; any exception is logged and ends the update.
 */
package net.torrevex.partner.assam.activities.list;

import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.adapter.GroupProfileAdapter;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GroupProfileUpdater implements Runnable {
    final GroupProfileActivity activity;
    final Listing response;

    GroupProfileUpdater(GroupProfileActivity ctx, Listing listing) {
        this.activity = ctx;
        this.response = listing;
    }

    @Override
    public final void run() {
        try {
            // Flags and members are reset first so each response starts from nothing. The context
            // menu is unregistered here and registered again below only for the owner or a
            // co-admin.
            this.activity.isAdmin = false;
            this.activity.isMainAdmin = false;
            this.activity.isCoAdmin = false;
            this.activity.members.clear();
            this.activity.unregisterForContextMenu(this.activity.listView);
            if (this.response.owner != null && this.response.owner.trim().equals(this.activity.accountId)) {
                this.activity.isMainAdmin = true;
            } else if (AppConstants.groupFeaturesEnabled && this.response.admins != null && this.response.admins.toString().contains(this.activity.accountId)) {
                this.activity.isCoAdmin = true;
            }
            int i;
            try {
                JSONArray array = this.response.members;
                // Members arrive either as plain id strings or as objects with cashew_id and
                // status; the two branches below handle each form.
                for (i = 0; i < array.length(); i++) {
                    if (array.get(i) instanceof String) {
                        Contact c = new Contact();
                        c.cashewnutId = array.getString(i);
                        if (this.response.owner != null && this.response.owner.trim().equals(array.getString(i))) {
                            // roleLevel 1 is the owner, 2 an admin and 3 a plain member.
                            c.role = "(Main Admin)";
                            c.roleLevel = 1;
                            c.status = this.activity.getString(R.string.group_available);
                        } else if (AppConstants.groupFeaturesEnabled) {
                            // With features on, a member starts at level 3 and is raised to level
                            // 2 when any admins entry matches, ignoring case. The group_available
                            // status is set only for matched admins.
                            c.role = "  ";
                            c.roleLevel = 3;
                            JSONArray admins = this.response.admins;
                            if (admins != null) {
                                for (int k = 0; k < admins.length(); k++) {
                                    if (admins.getString(k).equalsIgnoreCase(array.getString(i))) {
                                        c.role = "(Admin)";
                                        c.roleLevel = 2;
                                        c.status = this.activity.getString(R.string.group_available);
                                    }
                                }
                            }
                        } else {
                            c.role = "  ";
                            c.roleLevel = 3;
                        }
                        // isAdmin is set when this entry is the account itself, or for every entry
                        // when the account is the owner. It therefore marks that the account is in
                        // the group, not only that it administers it.
                        if (this.activity.accountId.trim().equals(array.getString(i)) || this.activity.accountId.equals(this.response.owner)) {
                            this.activity.isAdmin = true;
                        }
                        this.activity.members.add(c);
                    } else {
                        String str;
                        int s;
                        JSONObject jsonObject = array.getJSONObject(i);
                        // An object without cashew_id gives the contact a null id.
                        if (jsonObject.has("cashew_id")) {
                            str = jsonObject.getString("cashew_id");
                        } else {
                            str = null;
                        }
                        String statusText = null;
                        if (jsonObject.has("status")) {
                            // status is read as a string and parsed. A non-numeric value throws
                            // NumberFormatException, which is not a JSONException, so it reaches
                            // the outer catch and ends the whole update.
                            s = Integer.parseInt(jsonObject.getString("status"));
                            statusText = GroupProfileActivity.statusLabel(this.activity, s);
                        } else {
                            s = 0;
                        }
                        // Object members with a missing or non-positive status, for example status
                        // "0", are left out of the list.
                        if (s > 0) {
                            Contact c = new Contact();
                            c.cashewnutId = str;
                            c.status = statusText;
                            if (this.response.owner != null && this.response.owner.trim().equals(str)) {
                                c.role = "(Main Admin)";
                                c.roleLevel = 1;
                                c.status = statusText;
                            } else if (AppConstants.groupFeaturesEnabled) {
                                JSONArray admins = this.response.admins;
                                if (admins != null) {
                                    for (int m = 0; m < admins.length(); m++) {
                                        if (admins.getString(m).equalsIgnoreCase(str)) {
                                            c.role = "(Admin)";
                                            c.roleLevel = 2;
                                            c.status = statusText;
                                        }
                                    }
                                }
                            } else {
                                c.role = "  ";
                                c.roleLevel = 3;
                                c.status = statusText;
                            }
                            if (this.activity.accountId.trim().equals(str) || this.activity.accountId.equals(this.response.owner)) {
                                this.activity.isAdmin = true;
                            }
                            // For the account's own entry, the response's status replaces the
                            // label built from the entry.
                            if (this.activity.accountId.trim().equals(str)) {
                                c.status = this.response.status;
                            }
                            this.activity.members.add(c);
                        }
                    }
                }
                GroupProfileActivity groupProfileActivity = this.activity;
                ArrayList arrayList = this.activity.members;
                // MemberEqualityComparator decides both order and sameness, so members it compares
                // as equal are kept once, and the list is refilled in the set's order.
                Set treeSet = new TreeSet(new MemberEqualityComparator(groupProfileActivity));
                treeSet.addAll(arrayList);
                this.activity.members.clear();
                this.activity.members.addAll(treeSet);
                // The new adapter wraps the activity's members list that was just refilled from
                // the sorted set.
                this.activity.adapter = new GroupProfileAdapter(CashewnutActivity.appContext, this.activity.members);
                this.activity.listView.setAdapter(this.activity.adapter);
                this.activity.adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                // A JSON error skips the list and adapter setup, but the layout and menu updates
                // below still run.
                DebugLog.log(GroupProfileActivity.LOG_TAG + e.getMessage());
            }
            GroupProfileActivity.showGroupName(this.activity, this.response);
            if (this.activity.isAdmin) {
                // A null, empty or group_available status counts as an active membership; any
                // other status hides every admin control.
                if (this.activity.group.status == null || this.activity.group.status.equalsIgnoreCase("") || this.activity.group.status.equalsIgnoreCase(this.activity.getString(R.string.group_available))) {
                    this.activity.notGroupMemberLayout.setVisibility(View.GONE);
                    // For the owner the exit button is hidden, and the feature 4 layout is shown
                    // only when group features are on.
                    if (this.activity.isMainAdmin) {
                        this.activity.exitButton.setVisibility(View.GONE);
                        if (AppConstants.groupFeaturesEnabled) {
                            this.activity.features4Layout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        this.activity.features4Layout.setVisibility(View.GONE);
                        // A co-admin's button is labelled change_to_member and a plain member's
                        // exit_group.
                        if (this.activity.isCoAdmin) {
                            this.activity.exitButton.setText(this.activity.getString(R.string.change_to_member));
                        } else {
                            this.activity.exitButton.setText(this.activity.getString(R.string.exit_group));
                        }
                        this.activity.exitButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    this.activity.notGroupMemberLayout.setVisibility(View.GONE);
                    this.activity.features4Layout.setVisibility(View.GONE);
                    this.activity.exitButton.setVisibility(View.GONE);
                }
            } else {
                // An account not found among the members sees the not-a-member layout and none of
                // the controls.
                this.activity.notGroupMemberLayout.setVisibility(View.VISIBLE);
                this.activity.features4Layout.setVisibility(View.GONE);
                this.activity.exitButton.setVisibility(View.GONE);
            }
            if (AppConstants.groupFeaturesEnabled) {
                GroupProfileActivity ctx = this.activity;
                Listing listing = this.response;
                try {
                    // Feature 4 is on when the features array text contains the character "4"
                    // anywhere, so a value such as "14" also matches.
                    if (listing.features != null && listing.features.toString().contains("4")) {
                        ctx.feature4Switch.setChecked(true);
                    } else {
                        ctx.feature4Switch.setChecked(false);
                    }
                    // The switch listener is given this listing, so its clicks act on the response
                    // shown here.
                    ctx.feature4Switch.setOnClickListener(new ApplyCheckboxStateListener(ctx, listing));
                } catch (Exception e2) {
                    DebugLog.log(GroupProfileActivity.LOG_TAG + e2.getMessage());
                }
            }
            this.activity.loadProfileImage(this.activity.groupId, false);
            // Long-press menus on members are registered only for the owner or a co-admin of an
            // active group.
            if ((this.activity.isMainAdmin || this.activity.isCoAdmin) && (this.activity.group.status == null || this.activity.group.status.equalsIgnoreCase("") || this.activity.group.status.equalsIgnoreCase(this.activity.getString(R.string.group_available)))) {
                this.activity.registerForContextMenu(this.activity.listView);
            }
            // menu is null until the options menu exists, and this step is then skipped.
            if (this.activity.menu != null) {
                MenuItem menuItem = this.activity.menu.findItem(R.id.add);
                if (this.activity.isAdmin && (this.activity.group.status == null || this.activity.group.status.equalsIgnoreCase("") || this.activity.group.status.equalsIgnoreCase(this.activity.getString(R.string.group_available)))) {
                    // Owners and co-admins always see the add item. A plain member sees it only
                    // when group.features, not the response's features, contains "4".
                    if (this.activity.isMainAdmin || this.activity.isCoAdmin) {
                        menuItem.setVisible(true);
                    } else if (this.activity.group.features == null || !this.activity.group.features.toString().contains("4")) {
                        menuItem.setVisible(false);
                    } else {
                        menuItem.setVisible(true);
                    }
                } else {
                    menuItem.setVisible(false);
                }
            }
        } catch (Exception e22) {
            DebugLog.log(GroupProfileActivity.LOG_TAG + e22.getMessage());
        }
    }
}
