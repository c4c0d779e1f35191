/*
 * Keeps message timing state and server-sync settings in static maps and fields. It sends read and
 * delete flags to the server as Contact3 records, and most sends go through an ItemSyncThread.
 * Each method that builds records checks the network first and sends nothing offline. pendingTimes
 * holds send times by id, scheduledTimes holds future schedule times by localId, and both keep the
 * first value stored for an id. Once a request time has passed, fireScheduled marks that message
 * failed, sends its delete flag, drops its pending entry and posts a failure event.
 */
package net.torrevex.partner.assam.activities.list;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.Vector;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.callback.MessageHandlers;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.model.Contact3;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.model.Settings2;
import net.torrevex.partner.assam.store.MessageManager;
import net.torrevex.partner.assam.store.MessageRecords;
import net.torrevex.partner.assam.store.SettingsStore;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.EventBus;

/**
 * Lint's SparseArray suggestion is suppressed because the maps are HashMaps with boxed Integer
 * keys.
 */
@SuppressLint("UseSparseArrays")
public final class MessageScheduler {
    static String logTag = "ControlMessageOptions";
    /**
     * Static, so one schedule timer is shared, and each startConfigTimer call assigns a new one.
     */
    private static Timer scheduleTimer = new Timer();
    private Timer refreshTimer = new Timer();
    /**
     * Guards startRefreshTimer so only one refresh timer is created until stopRefreshTimer clears
     * the flag.
     */
    private boolean refreshing = false;
    static HashMap<Integer, Long> pendingTimes = new HashMap<Integer, Long>();
    /**
     * Keyed by message localId when filled by loadScheduledTimes.
     */
    static HashMap<Integer, Long> scheduledTimes = new HashMap<Integer, Long>();
    private boolean enabled = false;
    static MessageScheduler instance = null;
    /**
     * Set by loadSettings. It stays -1 unless mode is 0 or less.
     */
    static int minDelay = 0;
    static int mode = 1;

    /**
     * Settings load when the singleton is first built. Calling loadSettings again refreshes the
     * static values.
     */
    private MessageScheduler() {
        loadSettings();
    }

    public static void loadSettings() {
        Settings2 s = SettingsStore.loadSettings();
        // Defaults apply when no settings are stored: minDelay -1 and mode 1. With rememberMe 0
        // and hibernationTime 5, mode becomes 0 and minDelay 5. With rememberMe 2, minDelay stays
        // -1.
        minDelay = -1;
        mode = 1;
        if (s != null) {
            mode = s.rememberMe;
            if (mode <= 0) {
                minDelay = s.hibernationTime;
            }
        }
    }

    public static MessageScheduler getInstance() {
        // Created on the first call. Later calls return the same object.
        if (instance == null)
            instance = new MessageScheduler();

        return instance;
    }

    public static void putPendingTime(int id, long sentAt) {
        // A second put for the same id is ignored, so the earliest stored time wins.
        if (!pendingTimes.containsKey(id)) {
            pendingTimes.put(id, sentAt);
        }
    }

    public static void putScheduledTime(int id, long scheduledTime) {
        if (!scheduledTimes.containsKey(id)) {
            scheduledTimes.put(id, scheduledTime);
        }
    }

    public static void dispatchEvent(Message msg, int code) {
        // No event is posted without a live CashewnutActivity. Codes other than the three handled
        // below post nothing.
        if (CashewnutActivity.instance != null) {
            try {
                if (code == Mailbox.RESULT_PENDING) {
                    EventBus.getInstance().post(EventBus.EVENT_MESSAGE_PENDING, new Object[]{msg});
                } else if (code == Mailbox.RESULT_ERROR) {
                    EventBus.getInstance().post(EventBus.EVENT_MESSAGE_FAILED, new Object[]{msg});
                } else if (code == Mailbox.RESULT_TIMEOUT) {
                    // RESULT_TIMEOUT is posted as the sent event.
                    EventBus.getInstance().post(EventBus.EVENT_MESSAGE_SENT, new Object[]{msg});
                }
            } catch (Exception e) {
                DebugLog.log(MessageScheduler.logTag + e.getMessage());
            }
        }
    }

    private static void startSending(Vector<Contact3> toSync) {
        (new ItemSyncThread(toSync)).start();
    }

    public static void markRead(Vector<Integer> vector) {
        boolean online = CashewnutApplication.isNetworkConnected();
        if (online) {
            Vector<Contact3> toSync = new Vector<Contact3>();

            // Ids of -1 are skipped. For [5, -1, 9], two records with read "1" are sent, and an
            // empty or all -1 vector starts no thread.
            for (int i = 0; i < vector.size(); ++i) {
                if (vector.get(i) != -1) {
                    Contact3 c = new Contact3();
                    c.serverMessageId = vector.get(i);
                    c.read = "1";
                    toSync.addElement(c);
                }
            }

            if (toSync.size() > 0) {
                startSending(toSync);
            }
        }
    }

    public static boolean deleteMessage(Message message) {
        boolean sync = false;

        try {
            sync = MessageManager.deleteMessage(message);
        } catch (Exception e) {
            DebugLog.log(MessageScheduler.logTag + e.getMessage());
        }

        return sync;
    }

    /**
     * True only for the inbox folder, when the trimmed subject differs from status, and when
     * restricted is exactly 3. For example, restricted of 2 or 4 never counts as pending.
     */
    static boolean isPendingFor(Message msg, String status, String folder) {
        int attempts = 3;

        // The comparison uses the trimmed senderId against status, and restricted must equal 3.
        boolean pending = folder.equals(Mailbox.FOLDER_INBOX) && !msg.senderId.trim().equals(status) && (msg.restricted == attempts);

        return pending;
    }

    public static void notifyUpdate(Message msg, String status) {
        // All three must hold: ack equal to 1, a trimmed senderId different from status, and a
        // network. The single record goes straight to the welcome handler's sendUpdates rather
        // than through startSending.
        if ((msg.ack == 1) && !msg.senderId.trim().equals(status) && CashewnutApplication.isNetworkConnected()) {
            Contact3 one = new Contact3();
            one.serverMessageId = msg.serverId;
            one.ack = "1";
            one.read = "1";
            Vector<Contact3> toSync = new Vector<Contact3>();
            toSync.addElement(one);
            MessageHandlers.getInstance();
            MessageHandlers.getWelcomeHandler().sendUpdates(toSync);
        }
    }

    /**
     * Returns true once a sync thread has started. Offline, or a serverId of -1, returns false
     * and sends nothing.
     */
    public static boolean markStatus(Message msg, String folder) {
        boolean synced = false;
        boolean sync = CashewnutApplication.isNetworkConnected();

        if (sync && (msg.serverId != -1)) {
            Contact3 a = new Contact3();
            a.serverMessageId = msg.serverId;

            // Inbox messages set the receiver's deleted flag. Any other folder sets
            // deletedBySender.
            if (folder.equals(Mailbox.FOLDER_INBOX)) {
                a.deleted = "1";
            } else {
                a.deletedBySender = "1";
            }

            Vector<Contact3> toSync = new Vector<Contact3>();
            toSync.addElement(a);
            startSending(toSync);
            synced = true;
        }

        return synced;
    }

    public static boolean applyStatusMap(HashMap<Integer, String> markSynced) {
        boolean synced = false;
        boolean sync = CashewnutApplication.isNetworkConnected();

        // Returns true whenever the device is online, even if every id was skipped and nothing was
        // sent.
        if (sync) {
            Vector<Contact3> toSync = new Vector<Contact3>();
            Set<Map.Entry<Integer, String>> set = markSynced.entrySet();

            for (Map.Entry<Integer, String> entry : set) {
                int msgId = entry.getKey();
                String folder = entry.getValue();

                // Ids of 0 or less are skipped. For {7 → inbox, 0 → inbox, 8 → another folder}, 7
                // gets deleted, 8 gets deletedBySender, and one thread sends both.
                if (msgId > 0) {
                    Contact3 a = new Contact3();
                    a.serverMessageId = msgId;

                    if (folder.equals(Mailbox.FOLDER_INBOX)) {
                        a.deleted = "1";
                    } else {
                        a.deletedBySender = "1";
                    }

                    toSync.addElement(a);
                }
            }

            if (toSync.size() > 0) {
                startSending(toSync);
            }
            synced = true;
        }

        return synced;
    }

    public final void startConfigTimer() {
        AccountMapper mapper = AccountMapper.getInstance();
        String selfIP = mapper.getAccount().cashewnutId;
        // A new Timer is made on each call. The ProgressTimerTask receives this instance and the
        // account's cashewnutId, first runs after 10 s, then repeats every 20 s. The account must
        // exist.
        scheduleTimer = new Timer();
        ProgressTimerTask timerTask = new ProgressTimerTask(this, selfIP);
        scheduleTimer.schedule(timerTask, 10000, 20000);
    }

    public final void startRefreshTimer() {
        if (!refreshing) {
            // A cancelled java.util.Timer cannot take new tasks, so each start makes a fresh one.
            // The SessionTimeoutTask first runs after 10 s and then every 10 s.
            refreshTimer = new Timer();
            SessionTimeoutTask timerTask = new SessionTimeoutTask(this);
            refreshTimer.schedule(timerTask, 10000, 10000);
            refreshing = true;
        }
    }

    public final void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            // Stopping also clears CashewnutActivity.launchingLauncher. Resetting refreshing lets
            // a later start create a new timer.
            CashewnutActivity.launchingLauncher = false;
            refreshing = false;
        }
    }

    /**
     * Only messages scheduled more than 1 s from now are loaded. The map is keyed by notif.status
     * and stores scheduleTime.
     */
    public static void loadScheduledTimes() {
        MessageDatabase database = MessageDatabase.getInstance();
        long current_time = System.currentTimeMillis();
        // For a current time of 100000, the query keeps rows with schedule_time >= 101000.
        long expiry = current_time + 1000;
        String query = "SELECT  * FROM  message where schedule_time>=" + expiry;
        List<Message> notifications = database.queryMessages(query);

        if (notifications.size() > 0) {
            for (int i = 0; i < notifications.size(); i++) {
                Message notif = notifications.get(i);

                // The key is localId and the value is scheduleTime. Existing entries are not
                // overwritten.
                if (!scheduledTimes.containsKey(notif.localId)) {
                    scheduledTimes.put(notif.localId, notif.scheduleTime);
                }
            }
        }
    }

    public static void fireScheduled(int msgId, long requestTime) {
        try {
            // Requests whose time has not yet arrived are left untouched, so this can be called
            // repeatedly until the time passes.
            if (requestTime <= System.currentTimeMillis()) {
                Message requestMsg = MessageRecords.loadMessage(msgId, true);

                if (requestMsg != null) {
                    // The message is loaded twice. The second copy is set to STATE_FAILED and
                    // saved under msgId. The first, unchanged copy goes to markStatus with the
                    // inbox folder, which sends a deleted flag when online and serverId is not -1.
                    Message msg = MessageRecords.loadMessage(msgId, true);
                    msg.rank = Mailbox.STATE_FAILED;
                    MessageRecords.updateMessage(msg, msgId);
                    markStatus(requestMsg, Mailbox.FOLDER_INBOX);
                    // The pending entry is removed and RESULT_ERROR posted only after the update
                    // is saved. dispatchEvent turns RESULT_ERROR into the failed event.
                    MessageScheduler.pendingTimes.remove(msgId);
                    dispatchEvent(msg, Mailbox.RESULT_ERROR);
                }
            }
        } catch (Exception e) {
            DebugLog.log(MessageScheduler.logTag + e.getMessage());
        }
    }
}
