/*
 * Applies group events from the bus to the local group store and records most of them as rows in
 * the message table. The constructor reads the current account id and then registers with
 * EventBus. For the group-message key, the payload is parsed into a Listing and looked up by
 * groupId. An unknown group is stored as it arrives. A known group gets a merge chosen by its
 * action code and is saved, announced as GROUP_UPDATED, and in most cases mirrored as a message
 * row. For the group-config key, the parsed group is inserted or replaces the stored one outright.
 */
package net.torrevex.partner.assam.callback;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.model.Record;
import net.torrevex.partner.assam.parser.GroupParser;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.database.MessageDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组消息处理器
 */
public final class GroupMessageHandler implements MessageListener {
    /**
     * These are the keys compared in onMessage. They are public and static but not final, so other
     * code can reassign them.
     */
    public static String groupConfigType4 = "group_config_type4";
    public static String groupConfigType6 = "group_config_type6";
    public static String cashewGroupMessageType6 = "cashew_group_message_type6";
    /**
     * The current account's id, read once at construction. Action 11 uses it to tell the owner's
     * own availability change from another member's.
     */
    String ownerId = null;
    /**
     * Kept from construction. onMessage calls AccountMapper.getInstance directly instead of using
     * this field.
     */
    AccountMapper accountMapper = null;
    Record account = null;

    /**
     * Reading the account happens before the try block, so a failure there stops construction.
     * Only a failure to register is caught and printed.
     */
    public GroupMessageHandler() {
        accountMapper = AccountMapper.getInstance();
        account = accountMapper.getAccount();
        ownerId = account.cashewnutId;
        try {
            EventBus.getInstance().addListener(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the first index whose entry matches cashewId, or -1 if none does. A string entry is
     * matched directly, and an object entry through its cashew_id field. Entries that cannot be
     * read are printed and skipped. For example, searching ["a", {"cashew_id":"b"}] for "b" gives
     * 1, and searching it for "c" gives -1.
     */
    static int indexOfCashewId(JSONArray arrayList, String cashewId) {
        int o = -1;
        for (int a = 0; a < arrayList.length(); a++) {
            try {
                if (arrayList.get(a) instanceof String) {
                    if (cashewId.equals("" + arrayList.get(a))) {
                        o = a;
                        return o;
                    }
                } else {
                    // Any entry that is not a String is read as an object. A number or other value
                    // throws JSONException, which is caught below, so the scan moves on to the
                    // next entry.
                    JSONObject contact = arrayList.getJSONObject(a);
                    if (contact.has("cashew_id")) {
                        String memberId = contact.getString("cashew_id");
                        if (cashewId.equals("" + memberId)) {
                            o = a;
                            return o;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return o;
    }

    /**
     * Mirrors a group event into the message table as a TYPE_LINK row keyed by group.messageId. The
     * row is inserted if no row with that key exists, or if the lookup returns a negative
     * serverId; otherwise it is updated. Any exception is printed and swallowed.
     */
    public static void saveGroupMessage(Listing group) {
        try {
            MessageDatabase db = MessageDatabase.getInstance();
            Message groupMessage = new Message();
            groupMessage.groupId = group.groupId;
            groupMessage.threadId = group.groupId;
            groupMessage.senderId = group.changedBy;
            groupMessage.kind = Mailbox.TYPE_LINK;
            groupMessage.setTimestamp(group.createdAt);
            groupMessage.modified = group.updatedAt;
            // priority holds the group's action code, which also chooses the subject below.
            groupMessage.priority = group.action;
            groupMessage.setTimestamp(group.createdAt);
            groupMessage.modified = group.updatedAt;
            // The message's serverId is the group's messageId. This is the key the lookup below
            // uses, so a repeated event with the same messageId updates the same row.
            groupMessage.serverId = group.messageId;
            groupMessage.senderId = group.changedBy;
            // The sender text depends on action. Actions 2, 3 and 10 use the members, 6 and 7
            // use admins, 8 and 9 use features, 4 uses owner, and 0 and 5 use title. Action 1
            // and values above 10 leave sender unset.
            if (group.action == 0) {
                groupMessage.subject = group.title;
            } else if (group.action == 2) {
                groupMessage.subject = group.members.toString();
            } else if (group.action == 3) {
                groupMessage.subject = group.members.toString();
            } else if (group.action == 5) {
                groupMessage.subject = group.title;
            } else if (group.action == 4) {
                groupMessage.subject = group.owner;
            } else if (group.action == 6) {
                groupMessage.subject = group.admins.toString();
            } else if (group.action == 7) {
                groupMessage.subject = group.admins.toString();
            } else if (group.action == 8) {
                groupMessage.subject = group.features.toString();
            } else if (group.action == 9) {
                groupMessage.subject = group.features.toString();
            } else if (group.action == 10) {
                groupMessage.subject = group.members.toString();
            }
            // The false flag is passed through as is. The result is null when no row has this
            // serverId.
            Message message = db.getMessage(groupMessage.serverId, false);

            // A negative serverId on the stored row is treated the same as no row, so an insert
            // is posted rather than an update.
            if (message == null || (message != null && message.serverId < 0)) {
                db.insertMessage(groupMessage);
                // This post goes to the util EventBus, a different class from this package's
                // EventBus, with the new Message as its only argument.
                net.torrevex.partner.assam.util.EventBus.getInstance().post(net.torrevex.partner.assam.util.EventBus.EVENT_NEW_MESSAGE, new Object[]{groupMessage});
            } else {
                db.updateMessageRecord(groupMessage);
                // Updates post MESSAGE_UPDATED instead of EVENT_NEW_MESSAGE, so observers can tell
                // a changed row from a new one.
                net.torrevex.partner.assam.util.EventBus.getInstance().post(net.torrevex.partner.assam.util.EventBus.MESSAGE_UPDATED, new Object[]{groupMessage});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing unless AppConstants.groupFeaturesEnabled is set. groupConfigType4 is never checked
     * here, so those keys are ignored. Every failure is swallowed, which can leave storedGroup
     * partly merged and unsaved.
     */
    @Override
    public final void onMessage(String key, String jsonMessage) {
        final String groupType6 = groupConfigType6;
        final String groupMessageType6 = cashewGroupMessageType6;

        try {
            if (AppConstants.groupFeaturesEnabled) {
                if (key.equals(groupMessageType6)) {
                    // Parsing happens before any store access. A malformed payload throws into the
                    // outer catch and changes nothing.
                    Listing group = GroupParser.parseGroupMessage(jsonMessage);
                    GroupStore gs = GroupStore.getInstance();
                    // A negative priority on the returned group means the group is not stored
                    // locally. In that case the incoming group is inserted as-is and the
                    // action-specific merge below is skipped.
                    Listing storedGroup = gs.getGroup(group.groupId, true);
                    if (storedGroup.localId < 0) {
                        // A group seen for the first time skips the merge and the GROUP_UPDATED
                        // post. Only its row and its message entry are written.
                        gs.insertGroup(group);
                        saveGroupMessage(group);
                    } else {
                        // Sends an action-1 request for the group, then appends each new member as
                        // {"cashew_id", "status": 1}. Existing entries are not checked for
                        // duplicates, so re-sending the same add appends the member twice.
                        if (group.action == 2) // new group member
                        {
                            Listing g = new Listing();
                            g.action = 1;
                            g.groupId = group.groupId;
                            MessagingCoordinator.getInstance().sendGroup(g);
                            JSONArray newAddedContacts = group.members;
                            // The put calls below change storedGroup.members itself, because
                            // oldExistingContacts is the same array.
                            JSONArray oldExistingContacts = storedGroup.members;
                            for (int a = 0; a < newAddedContacts.length(); a++) {
                                JSONObject cashewTypeObject = new JSONObject();
                                cashewTypeObject.put("cashew_id", newAddedContacts.get(a));
                                cashewTypeObject.put("status", 1);
                                oldExistingContacts.put(cashewTypeObject);
                            }
                            storedGroup.members = oldExistingContacts;
                        } else if (group.action == 3) // group leaves
                        {
                            // Builds a new member list from the stored members that are not named
                            // in the incoming leaving list. A plain-string entry is dropped when
                            // its text is in that list. An object entry is dropped only when its
                            // status parses above zero and its cashew_id is leaving, so entries
                            // with status 0 or below always stay.
                            JSONArray allStillExisting = new JSONArray();

                            JSONArray allLeaving = group.members;
                            JSONArray allContacts = storedGroup.members;
                            for (int a = 0; a < allContacts.length(); a++) {
                                int indexOfLeaving = -1;

                                if (allContacts.get(a) instanceof String) {
                                    indexOfLeaving = indexOfCashewId(allLeaving, allContacts.get(a) + "");
                                } else {
                                    JSONObject con = (JSONObject) allContacts.get(a);
                                    if (con.has("cashew_id")) {
                                        String memberId = con.getString("cashew_id");
                                        // status must parse as an integer. Otherwise
                                        // NumberFormatException ends the whole event in the outer
                                        // catch, before anything is saved.
                                        int statusActive = Integer.parseInt(((JSONObject) allContacts.get(a)).getString("status"));
                                        if (statusActive > 0) {
                                            indexOfLeaving = indexOfCashewId(allLeaving, memberId);
                                        }
                                    }
                                }
                                if (indexOfLeaving < 0) {
                                    allStillExisting.put(allContacts.get(a));
                                }
                            }
                            storedGroup.members = allStillExisting;
                        } else if (group.action == 6) {
                            // The incoming admins are appended to the stored array in place,
                            // without checking for duplicates. Adding the same admin twice lists
                            // them twice.
                            JSONArray eventsToAdd = group.admins;
                            JSONArray existingEvents = storedGroup.admins;
                            for (int a = 0; a < eventsToAdd.length(); a++) {
                                existingEvents.put(eventsToAdd.get(a));
                            }
                            storedGroup.admins = existingEvents;
                        } else if (group.action == 7) {
                            // Keeps each stored admin whose text form is not found in the incoming
                            // admins. For example, stored ["a","b"] with incoming ["b"] leaves
                            // ["a"].
                            JSONArray allStillExisting = new JSONArray();
                            JSONArray eventsToRemove = group.admins;
                            JSONArray existingEvents = storedGroup.admins;
                            for (int a = 0; a < existingEvents.length(); a++) {
                                int indexOfLeaving2 = indexOfCashewId(eventsToRemove, (existingEvents.get(a) + ""));
                                if (indexOfLeaving2 == -1) {
                                    allStillExisting.put(existingEvents.get(a));
                                }
                            }
                            storedGroup.admins = allStillExisting;
                        } else if (group.action == 5) // subject changes
                        {
                            // Actions 5, 4, 8 and 9 each replace a single field with the incoming
                            // value instead of merging.
                            storedGroup.title = group.title;
                        } else if (group.action == 4) // location changes
                        {
                            storedGroup.owner = group.owner;
                        } else if (group.action == 8)
                        {
                            storedGroup.features = group.features;
                        } else if (group.action == 9)
                        {
                            storedGroup.features = group.features;
                        } else if (group.action == 11) // availability status
                        {
                            if ((ownerId == null) || (ownerId.equalsIgnoreCase(null))) {
                                AccountMapper.getInstance().getAccount();
                            }
                            // An availability change from another member rewrites that member's
                            // "status" code in members. One from the owner's own id sets the
                            // group-level status instead.
                            if ((!group.changedBy.equalsIgnoreCase(ownerId)) && (!ownerId.equalsIgnoreCase(null)) && (ownerId != null)) {
                                JSONArray allContacts = storedGroup.members;
                                JSONArray allListedContacts = new JSONArray();
                                JSONObject status = new JSONObject();

                                // Object entries and plain-string members are both copied into
                                // allListedContacts. Unknown status words map to "1", the same as
                                // "available".
                                if (allContacts.length() > 0) {
                                    for (int a = 0; a < allContacts.length(); a++) {
                                        if (!(allContacts.get(a) instanceof String)) {
                                            status = (JSONObject) allContacts.get(a);
                                            if (status.has("cashew_id")) {
                                                if (status.getString("cashew_id").equalsIgnoreCase(group.changedBy)) {
                                                    if (status.has("status")) {
                                                        String statusCode;

                                                        // A switch on a null String throws
                                                        // NullPointerException. A null group.status
                                                        // therefore ends the event through the outer catch.
                                                        switch (group.status) {
                                                            case "available":
                                                                statusCode = "1";
                                                                break;
                                                            case "busy":
                                                                statusCode = "2";
                                                                break;
                                                            case "unavailable":
                                                                statusCode = "3";
                                                                break;
                                                            default:
                                                                statusCode = "1";
                                                                break;
                                                        }
                                                        // Only an entry that already has a status key is
                                                        // rewritten, and its status becomes a string code.
                                                        // For example, "busy" stores "2".
                                                        status.put("status", statusCode);
                                                    }
                                                }
                                            }
                                            // status is the stored entry itself, so the put above
                                            // has already changed storedGroup.members. The new
                                            // array holds the same objects in the same order.
                                            allListedContacts.put(status);
                                        } else {
                                            allListedContacts.put(allContacts.get(a));
                                        }
                                    }
                                }

                                // If there are no object entries, the original members are kept so
                                // the member list is not wiped.
                                if (allListedContacts.length() > 0) {
                                    storedGroup.members = allListedContacts;
                                } else {
                                    storedGroup.members = allContacts;
                                }
                                // The action-11 branches save and post here, and the shared save
                                // below runs again. Action 11 therefore writes the group twice and
                                // posts GROUP_UPDATED twice.
                                gs.updateGroup(storedGroup, true);
                                net.torrevex.partner.assam.util.EventBus.getInstance().post(net.torrevex.partner.assam.util.EventBus.GROUP_UPDATED, new Object[]{storedGroup});
                            } else {
                                storedGroup.status = group.status;
                                gs.updateGroup(storedGroup, true);
                                net.torrevex.partner.assam.util.EventBus.getInstance().post(net.torrevex.partner.assam.util.EventBus.GROUP_UPDATED, new Object[]{storedGroup});
                            }
                        }
                        // Moves updatedAt forward only, so an older event never rolls the
                        // timestamp back. The merged changes are then saved whether or not
                        // group.updatedAt is newer.
                        if (storedGroup.updatedAt < group.updatedAt) {
                            storedGroup.updatedAt = group.updatedAt;
                        }
                        // Every known-group action saves here, including action codes that matched
                        // no branch above. Those are saved with only updatedAt possibly advanced.
                        gs.updateGroup(storedGroup, true);
                        net.torrevex.partner.assam.util.EventBus.getInstance().post(net.torrevex.partner.assam.util.EventBus.GROUP_UPDATED, new Object[]{storedGroup});
                        // Availability changes (action 11) are not mirrored into the message
                        // table.
                        if (group.action != 11) {
                            saveGroupMessage(group);
                        }
                    }
                } else if (key.equals(groupType6)) {
                    // A config payload is taken as the whole group state. A known group is
                    // replaced by the parsed one, without the member and admin merge, and no
                    // message row is written.
                    Listing group = GroupParser.parseGroupConfig(jsonMessage);
                    GroupStore gs = GroupStore.getInstance();
                    Listing storedGroup = gs.getGroup(group.groupId, true);
                    // A newly inserted config group is not announced with GROUP_UPDATED. Only a
                    // replaced group is.
                    if (storedGroup.localId < 0) {
                        gs.insertGroup(group);
                    } else {
                        gs.updateGroup(group, true);
                        net.torrevex.partner.assam.util.EventBus.getInstance().post(net.torrevex.partner.assam.util.EventBus.GROUP_UPDATED, new Object[]{group});
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
