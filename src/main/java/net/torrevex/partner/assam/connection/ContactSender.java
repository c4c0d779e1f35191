/*
 * Fetches contact profiles in the background for user ids passed to enqueueContact. A lazily
 * created singleton reads the stored user's record and password once, in its constructor, and uses
 * them for every fetch. One SendThread runnable drains the shared static queue from its head and
 * starts a new thread whenever none is alive. Each id is fetched only while the network is
 * connected, and it is removed from the queue whether the fetch succeeds, fails or is skipped, so
 * no id is tried twice.
 */
package net.torrevex.partner.assam.connection;

import java.util.Vector;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.util.DebugLog;

public final class ContactSender {

    private static ContactSender instance = null;
    /**
     * Static, so every caller shares one list; enqueue keeps it free of blank ids and duplicates.
     */
    protected static Vector<String> queue = new Vector<String>();
    private String userId = "";
    private String appId = "";
    SendThread sender = null;

    private ContactSender() {

        UserAccount.getInstance();
        UserProfile user = UserAccount.loadUser();

        userId = user.record;
        appId = user.password;
    }

    public static ContactSender getInstance() {
        if (instance == null)
            instance = new ContactSender();

        return instance;
    }

    public final void enqueueContact(String from) {

        if (sender == null)
            sender = new SendThread("contact");

        sender.enqueue(from);
    }

    final class SendThread implements Runnable {
        private String threadName;
        private Thread thread;

        public SendThread(String threadName) {
            this.threadName = threadName;
        }

        public final void enqueue(String fromUser) {

            // For example, "  " trims to length 0 and is dropped, and an id already waiting in the
            // queue is not added again.
            if (fromUser != null && fromUser.trim().length() > 0 && !queue.contains(fromUser)) {
                queue.add(fromUser);
            }

            // A thread that ended after emptying the queue is replaced by a new thread that runs
            // this same runnable.
            if (thread == null || !thread.isAlive()) {
                thread = new Thread(this, threadName);
                thread.start();
            }
        }

        @Override
        public final void run() {

            try {
                while (queue.size() > 0) {
                    try {

                        // When offline the id is not fetched, but the next step still removes it.
                        if (CashewnutApplication.isNetworkConnected())
                            AccountHandler.getInstance().fetchContactProfile(userId, appId, queue.get(0));

                        // Removal happens here after a successful fetch. If the fetch throws, the
                        // head is removed in the catch below, so the loop moves on to the next id.
                        queue.removeElementAt(0);

                    } catch (Exception e) {
                        DebugLog.log(e.getMessage());
                        queue.removeElementAt(0);
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e.getMessage());
            }
        }
    }
}
