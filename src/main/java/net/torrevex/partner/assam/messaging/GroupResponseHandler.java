package net.torrevex.partner.assam.messaging;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.callback.EventBus;
import net.torrevex.partner.assam.callback.GroupMessageHandler;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.model.Record;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.util.StorageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public final class GroupResponseHandler implements ResponseListener {

	AccountMapper configManager;
	Record config;
	String configId;
	/**
	 * Request key to the group edit waiting for that response. The entry is removed once any
	 * non-"-1" response has been handled.
	 */
	HashMap<String, Listing> pendingGroups;

	public GroupResponseHandler() {
		// Reads the account at construction, so it needs AccountMapper to have an account already.
		pendingGroups = new HashMap<String, Listing>();
		configManager = AccountMapper.getInstance();
		config = configManager.getAccount();
		configId = config.cashewnutId;
		try {
			final ResponseDispatcher getInstance = ResponseDispatcher.getInstance();
			getInstance.addListener(this);
		} catch (Exception exception) {
		}
	}

	/**
	 * Finds s in an array of plain strings or of objects with "cashew_id". Returns -1 when absent.
	 * Elements that fail to parse are logged and skipped.
	 */
	static int indexOfId(final JSONArray jsonArray, final String s) {
		for (int i = 0; i < jsonArray.length(); i++)
			try {
				if (jsonArray.get(i) instanceof String) {
					if (s.equals(jsonArray.get(i)))
						return i;
				} else {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					if (jsonObject.has("cashew_id")) {
						if (s.equals(jsonObject.getString("cashew_id")))
							return i;
					}
				}
			} catch (JSONException exception) {
				exception.printStackTrace();
			}
		return -1;
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the default zone, then adds that zone's offset again. For
	 * example, at UTC+2 the result is 2 hours later. Returns 0 if parsing fails.
	 */
	public static long parseTimestamp(final String s) {
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long l = 0L;
		try {
			final Date date = simpleDateFormat.parse(s);
			final Calendar instance = Calendar.getInstance();
			instance.setTimeInMillis(date.getTime());
			instance.add(Calendar.MILLISECOND, TimeZone.getDefault().getOffset(
					instance.getTimeInMillis()));
			l = instance.getTime().getTime();
		} catch (Exception e1) {
		}
		return l;
	}

	/**
	 * Stores the group event as a Message keyed by serverId (the msg_id). It is inserted when
	 * none exists or the stored serverId is negative, and updated otherwise.
	 */
	public static void saveGroup(final Listing group, final String sender) {
		try {
			final MessageDatabase instance = MessageDatabase.getInstance();
			final Message message = new Message();
			message.groupId = group.groupId;
			message.threadId = group.groupId;
			message.senderId = group.changedBy;
			message.kind = Mailbox.TYPE_LINK;
			message.setTimestamp(group.createdAt);
			message.modified = group.updatedAt;
			message.priority = group.action;
			message.subject = sender;
			message.setTimestamp(group.createdAt);
			message.modified = group.updatedAt;
			message.serverId = group.messageId;
			message.senderId = group.changedBy;
			final Message message2 = instance.getMessage(message.serverId, false);
			if ((message2 == null) || (message2.serverId < 0))
				instance.insertMessage(message);
			else
				instance.updateMessageRecord(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("UseValueOf")
	@Override
	public final void onResponse(final String s, final String s2) {
		if (pendingGroups.containsKey(s)) {
			if (s2 == null || !s2.equals("-1")) {
				try {
					final JSONObject jsonObject = new JSONObject(s2);
					final Listing group = pendingGroups.get(s);
					int integer = -1;
					if (jsonObject.has("status")) {
						integer = jsonObject.getInt("status");
					}
					// Every case then takes the server timestamps and msg_id and saves a record
					// through saveGroup. The sender text depends on the operation.
					switch (group.action) {
					// Case 0 looks the group up by local priority and stores the server-assigned
					// group_id on it.
					case 0:
						if (integer == 0) {
							try {
								String groupId = jsonObject
										.getString("group_id");
								int priority = group.localId;
								Listing groupRecord = GroupStore.getInstance()
										.getGroup(String.valueOf(priority),
												false);
								groupRecord.groupId = groupId;
								group.groupId = groupId;
								GroupStore.getInstance().updateGroup(
										groupRecord, false);
								String creationTimestamp = jsonObject
										.getString("creation_timestamp");
								String lastUpdateTimestamp = jsonObject
										.getString("last_update_timestamp");
								group.createdAt = parseTimestamp(creationTimestamp);
								group.updatedAt = parseTimestamp(lastUpdateTimestamp);
								group.messageId = Integer.parseInt(jsonObject
										.getString("msg_id"));
								saveGroup(group, group.title);
								net.torrevex.partner.assam.util.EventBus.getInstance().post(net.torrevex.partner.assam.util.EventBus.GROUP_CREATED, groupRecord);
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}
						break;
					case 1:
						// Case 1 only dispatches the GRP_CONF reply. The event type depends on
						// groupFeaturesEnabled.
						try {
							if (integer == 0) {
								if (jsonObject.has("GRP_CONF")) {
									if (AppConstants.groupFeaturesEnabled)
										EventBus.getInstance().dispatch(
												GroupMessageHandler.groupConfigType6,
												jsonObject.toString());
									else
										EventBus.getInstance().dispatch(
												GroupMessageHandler.groupConfigType4,
												jsonObject.toString());
								}
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						break;
					case 2:
						// Adds each tag that is not already present, so repeat ids are not added
						// twice.
						if (integer == 0) {
							try {
								String groupId = jsonObject
										.getString("group_id");
								Listing groupRecord = GroupStore.getInstance()
										.getGroup(groupId, true);
								JSONArray sourceArray = group.members;
								JSONArray destinationArray = groupRecord.members;
								for (int i = 0; i < sourceArray.length(); i++) {
									// The cast needs the source members to be strings. An object
									// element throws, and the exception is logged.
									if (indexOfId(destinationArray,
											(String) sourceArray.get(i)) < 0) {
										destinationArray
												.put(sourceArray
														.get(i));
									}
								}
								groupRecord.members = destinationArray;
								GroupStore.getInstance().updateGroup(
										groupRecord, true);
										net.torrevex.partner.assam.util.EventBus.getInstance().post(net.torrevex.partner.assam.util.EventBus.GROUP_UPDATED, groupRecord);
								String creationTimestamp = jsonObject
										.getString("creation_timestamp");
								String lastUpdateTimestamp = jsonObject
										.getString("last_update_timestamp");
								group.createdAt = parseTimestamp(creationTimestamp);
								group.updatedAt = parseTimestamp(lastUpdateTimestamp);
								group.messageId = Integer.parseInt(jsonObject
										.getString("msg_id"));
								saveGroup(group, group.members.toString());
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}
						break;
					case 3:
						// Removes every tag found. The indices are collected first so that
						// removing one does not shift the positions of the others.
						if (integer == 0) {
							try {
								String groupId = jsonObject
										.getString("group_id");
								Listing groupRecord = GroupStore.getInstance()
										.getGroup(groupId, true);
								JSONArray sourceArray = group.members;
								JSONArray destinationArray = groupRecord.members;
								Vector<Integer> indicesToRemove = new Vector<Integer>();
								for (int i = 0; i < sourceArray.length(); i++) {
									int index = indexOfId(destinationArray,
											(String) sourceArray.get(i));
									if (index >= 0) {
										indicesToRemove.add(Integer
												.valueOf(index));
									}
								}
								groupRecord.members = StorageUtils
										.removeIndices(destinationArray,
												indicesToRemove);
								GroupStore.getInstance().updateGroup(
										groupRecord, true);
										net.torrevex.partner.assam.util.EventBus.getInstance().post(net.torrevex.partner.assam.util.EventBus.GROUP_UPDATED, groupRecord);
								String creationTimestamp = jsonObject
										.getString("creation_timestamp");
								String lastUpdateTimestamp = jsonObject
										.getString("last_update_timestamp");
								group.createdAt = parseTimestamp(creationTimestamp);
								group.updatedAt = parseTimestamp(lastUpdateTimestamp);
								group.messageId = Integer.parseInt(jsonObject
										.getString("msg_id"));
								saveGroup(group, group.members.toString());
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}
						break;
					case 4:
						if (integer == 0) {
							try {
								String groupId = jsonObject
										.getString("group_id");
								Listing groupRecord = GroupStore.getInstance()
										.getGroup(groupId, true);
								groupRecord.owner = group.owner;
								GroupStore.getInstance().updateGroup(
										groupRecord, true);
										net.torrevex.partner.assam.util.EventBus.getInstance().post(net.torrevex.partner.assam.util.EventBus.GROUP_UPDATED, groupRecord);
								String creationTimestamp = jsonObject
										.getString("creation_timestamp");
								String lastUpdateTimestamp = jsonObject
										.getString("last_update_timestamp");
								group.createdAt = parseTimestamp(creationTimestamp);
								group.updatedAt = parseTimestamp(lastUpdateTimestamp);
								group.messageId = Integer.parseInt(jsonObject
										.getString("msg_id"));
								saveGroup(group, group.owner);
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}
						break;
					case 5:
						if (integer == 0) {
							try {
								String groupId = jsonObject
										.getString("group_id");
								Listing groupRecord = GroupStore.getInstance()
										.getGroup(groupId, true);
								groupRecord.title = group.title;
								GroupStore.getInstance().updateGroup(
										groupRecord, true);
								String creationTimestamp = jsonObject
										.getString("creation_timestamp");
								String lastUpdateTimestamp = jsonObject
										.getString("last_update_timestamp");
								group.createdAt = parseTimestamp(creationTimestamp);
								group.updatedAt = parseTimestamp(lastUpdateTimestamp);
								group.messageId = Integer.parseInt(jsonObject
										.getString("msg_id"));
								saveGroup(group, group.title);
								net.torrevex.partner.assam.util.EventBus.getInstance().post(
										net.torrevex.partner.assam.util.EventBus.GROUP_UPDATED, groupRecord);
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}
						break;
					case 6:
						// Same merge as case 2, but on options.
						if (integer == 0) {
							try {
								String groupId = jsonObject
										.getString("group_id");
								Listing groupRecord = GroupStore.getInstance()
										.getGroup(groupId, true);
								JSONArray sourceArray = group.admins;
								JSONArray destinationArray = groupRecord.admins;
								for (int i = 0; i < sourceArray.length(); i++) {
									if (indexOfId(destinationArray,
											(String) sourceArray.get(i)) < 0)
										destinationArray
												.put(sourceArray
														.get(i));
								}
								groupRecord.admins = destinationArray;
								GroupStore.getInstance().updateGroup(
										groupRecord, true);
										net.torrevex.partner.assam.util.EventBus.getInstance().post(net.torrevex.partner.assam.util.EventBus.GROUP_UPDATED, groupRecord);
								String creationTimestamp = jsonObject
										.getString("creation_timestamp");
								String lastUpdateTimestamp = jsonObject
										.getString("last_update_timestamp");
								group.createdAt = parseTimestamp(creationTimestamp);
								group.updatedAt = parseTimestamp(lastUpdateTimestamp);
								group.messageId = Integer.parseInt(jsonObject
										.getString("msg_id"));
								saveGroup(group, group.admins.toString());
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}
						break;
					case 7:
						// Same removal as case 3, but on options.
						if (integer == 0) {
							try {
								String groupId = jsonObject
										.getString("group_id");
								Listing groupRecord = GroupStore.getInstance()
										.getGroup(groupId, true);
								JSONArray sourceArray = group.admins;
								JSONArray destinationArray = groupRecord.admins;
								Vector<Integer> indicesToRemove = new Vector<Integer>();
								for (int i = 0; i < sourceArray.length(); i++) {
									int index = indexOfId(destinationArray,
											(String) sourceArray.get(i));
									if (index >= 0) {
										indicesToRemove.add(Integer
												.valueOf(index));
									}
								}
								groupRecord.admins = StorageUtils
										.removeIndices(destinationArray,
												indicesToRemove);
								GroupStore.getInstance().updateGroup(
										groupRecord, true);
										net.torrevex.partner.assam.util.EventBus.getInstance().post(net.torrevex.partner.assam.util.EventBus.GROUP_UPDATED, groupRecord);
								String creationTimestamp = jsonObject
										.getString("creation_timestamp");
								String lastUpdateTimestamp = jsonObject
										.getString("last_update_timestamp");
								group.createdAt = parseTimestamp(creationTimestamp);
								group.updatedAt = parseTimestamp(lastUpdateTimestamp);
								group.messageId = Integer.parseInt(jsonObject
										.getString("msg_id"));
								saveGroup(group, group.admins.toString());
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}
						break;
					case 8:
						// Cases 8 and 9 both replace the group features entirely.
						if (integer == 0) {
							try {
								String groupId = jsonObject
										.getString("group_id");
								Listing groupRecord = GroupStore.getInstance()
										.getGroup(groupId, true);
								groupRecord.features = group.features;
								GroupStore.getInstance().updateGroup(
										groupRecord, true);
										net.torrevex.partner.assam.util.EventBus.getInstance().post(net.torrevex.partner.assam.util.EventBus.GROUP_UPDATED, groupRecord);
								String creationTimestamp = jsonObject
										.getString("creation_timestamp");
								String lastUpdateTimestamp = jsonObject
										.getString("last_update_timestamp");
								group.createdAt = parseTimestamp(creationTimestamp);
								group.updatedAt = parseTimestamp(lastUpdateTimestamp);
								group.messageId = Integer.parseInt(jsonObject
										.getString("msg_id"));
								saveGroup(group, group.features.toString());
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}
						break;
					case 9:
						if (integer == 0) {
							try {
								String groupId = jsonObject
										.getString("group_id");
								Listing groupRecord = GroupStore.getInstance()
										.getGroup(groupId, true);
								groupRecord.features = group.features;
								GroupStore.getInstance().updateGroup(
										groupRecord, true);
										net.torrevex.partner.assam.util.EventBus.getInstance().post(net.torrevex.partner.assam.util.EventBus.GROUP_UPDATED, groupRecord);
								String creationTimestamp = jsonObject
										.getString("creation_timestamp");
								String lastUpdateTimestamp = jsonObject
										.getString("last_update_timestamp");
								group.createdAt = parseTimestamp(creationTimestamp);
								group.updatedAt = parseTimestamp(lastUpdateTimestamp);
								group.messageId = Integer.parseInt(jsonObject
										.getString("msg_id"));
								saveGroup(group, group.features.toString());
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}
						break;
					case 10:
						// Same removal on members as case 3.
						if (integer == 0) {
							try {
								String groupId = jsonObject
										.getString("group_id");
								Listing groupRecord = GroupStore.getInstance()
										.getGroup(groupId, true);
								JSONArray sourceArray = group.members;
								JSONArray destinationArray = groupRecord.members;
								Vector<Integer> indicesToRemove = new Vector<Integer>();
								for (int i = 0; i < sourceArray.length(); i++) {
									int index = indexOfId(destinationArray,
											(String) sourceArray.get(i));
									if (index >= 0) {
										indicesToRemove.add(Integer
												.valueOf(index));
									}
								}
								groupRecord.members = StorageUtils
										.removeIndices(destinationArray,
												indicesToRemove);
								GroupStore.getInstance().updateGroup(
										groupRecord, true);
										net.torrevex.partner.assam.util.EventBus.getInstance().post(net.torrevex.partner.assam.util.EventBus.GROUP_UPDATED, groupRecord);
								String creationTimestamp = jsonObject
										.getString("creation_timestamp");
								String lastUpdateTimestamp = jsonObject
										.getString("last_update_timestamp");
								group.createdAt = parseTimestamp(creationTimestamp);
								group.updatedAt = parseTimestamp(lastUpdateTimestamp);
								group.messageId = Integer.parseInt(jsonObject
										.getString("msg_id"));
								saveGroup(group, group.members.toString());
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}
						break;
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				// This runs even when parsing failed, so each pending key is handled at most once.
				pendingGroups.remove(s);
			}
		}
	}
}
