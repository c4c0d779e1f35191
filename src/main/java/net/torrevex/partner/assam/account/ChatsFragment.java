/*
 * Shows the user's conversation threads as a list, one row per thread, built from the latest
 * stored message of each thread and kept current by bus events. A background task reads the
 * database and passes each message to updateConversation. That method either refreshes the
 * matching row in place or posts a new row to the UI thread, and lastMessageTimes records which
 * thread ids are already listed. After loading, the task schedules expiring messages and applies
 * folder labels to deleted ones. While online, each accepted message is also put on a shared
 * static queue that a worker thread drains to sync the sender, the recipients and the group
 * details.
 */
package net.torrevex.partner.assam.account;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.MainTabsActivity;
import net.torrevex.partner.assam.activities.list.ConversationViewActivity;
import net.torrevex.partner.assam.activities.list.GroupProfileActivity;
import net.torrevex.partner.assam.activities.list.MessageScheduler;
import net.torrevex.partner.assam.activities.list.NewMessageActivity;
import net.torrevex.partner.assam.activities.list.ProfileActivity;
import net.torrevex.partner.assam.activities.list.ThreadListItem;
import net.torrevex.partner.assam.adapter.ConversationListAdapter;
import net.torrevex.partner.assam.callback.MessageHandlers;
import net.torrevex.partner.assam.security.CipherHelper;
import net.torrevex.partner.assam.connection.ContactSender;
import net.torrevex.partner.assam.crypto.CryptoKey;
import net.torrevex.partner.assam.messaging.MessagingCoordinator;
import net.torrevex.partner.assam.model.Attachment2;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.model.Listing;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.store.BodyFiles;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.database.GroupStore;
import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.database.RecipientMapper;
import net.torrevex.partner.assam.util.ContactPhotos;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.EventBus;
import net.torrevex.partner.assam.util.StorageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatsFragment
        extends Fragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, EventBus.EventListener
{
    /**
     * Prefix for every log line; it is joined straight onto the exception message with no
     * separator.
     */
    static String TAG = "ChatsFragment";
    protected Integer pendingCount;
    private SearchView searchView;
    private ListView listView;
    /**
     * Backing list for the adapter, which is built over this same list object. Sorting or editing
     * it in place and then calling notifyDataSetChanged is what changes the screen.
     */
    ArrayList<ThreadListItem> conversations;
    ArrayList<ThreadListItem> conversationsCopy;
    ConversationListAdapter adapter;
    String currentUserId;
    /**
     * Maps a thread id to the timestamp of the message last shown for it. updateConversation uses
     * the presence of a key to choose between refreshing an existing row and adding a new one, so
     * this map and the row list must stay in step.
     */
    HashMap<String, Long> lastMessageTimes;
    private Context context = null;
    private View rootView = null;
    private FloatingActionButton fabNewMessage;
    private boolean loaded = false;
    Long timestamp;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Queue of messages waiting for contact and group sync. It is static, so every instance of
     * this fragment and every SyncQueueWorker shares it. Vector synchronizes each single call on
     * it.
     */
    protected static Vector<Message> pendingContacts = new Vector<Message>();
    protected static final Integer ZERO = Integer.valueOf(0);

    /**
     * Loads the thread list off the UI thread. doInBackground reads the database and routes rows
     * through updateConversation. onPostExecute then runs on the UI thread to sort, refresh the
     * adapter and do the follow-up scheduling and labelling.
     */
    final class LoadConversationsTask extends AsyncTask<Object, Void, Void>
    {
        LoadConversationsTask()
        {
        }

        @Override
        protected final void onPreExecute()
        {
        }

        @Override
        protected final Void doInBackground(Object... params)
        {
            return loadConversations();
        }

        @Override
        protected final void onPostExecute(Void finished) {
            super.onPostExecute(finished);
            try {
                // Orders rows newest first by sortTime before the adapter is told to redraw.
                Collections.sort(conversations, new DateComparator());
                adapter.notifyDataSetChanged();
                loaded = true;

                // When the list is empty and notifications are enabled, a sync is started so an
                // empty local store asks the server for threads rather than leaving the list
                // blank.
                if (conversations.size() <= 0 && CashewnutApplication.notificationsEnabled) {
                    MessageHandlers.getInstance().startSync(true);
                }

                // Columns are read by index: 0 for the id, 2 for the sender, 8 for the status, 9
                // for the pending time and 17 for the explode time. These numbers must match the
                // column order of the query behind getExpiringMessages.
                Cursor queryExpiringMessages = MessageDatabase.getInstance().getExpiringMessages(currentUserId);
                try {
                    if (queryExpiringMessages != null && queryExpiringMessages.moveToFirst()) {
                        do {
                            int messageId = queryExpiringMessages.getInt(0);
                            String fromContactId = queryExpiringMessages.getString(2);
                            int status = queryExpiringMessages.getInt(8);
                            long pendingTime = queryExpiringMessages.getLong(9);
                            int explodeTime = queryExpiringMessages.getInt(17);
                            // Only messages from other users whose explodeTime is zero or negative
                            // qualify, and then only with a status of 0 or more and a pendingTime
                            // of 0 or more. For example, status 1 with pendingTime 0 is scheduled,
                            // while pendingTime -1 is skipped.
                            if (explodeTime <= 0 && !fromContactId.equals(currentUserId)) {
                                if (status >= 0 && pendingTime > -1) {
                                    // Each scheduling call has its own try, so a failure on one
                                    // message is logged and the loop moves on to the next row.
                                    try {
                                        //add the expiring message to schedule
                                        MessageScheduler.putPendingTime(messageId, pendingTime);
                                    } catch (Exception exception) {
                                        DebugLog.log(ChatsFragment.TAG + exception.getMessage());
                                    }
                                }
                            }
                        } while (queryExpiringMessages.moveToNext());
                    }
                } catch (Exception exception) {
                    DebugLog.log(ChatsFragment.TAG + exception.getMessage());
                } finally {
                    // The cursor is closed in finally whether the loop finished or threw; a
                    // failure while closing is only logged.
                    if (queryExpiringMessages != null) {
                        try {
                            queryExpiringMessages.close();
                        } catch (Exception innerException) {
                            DebugLog.log(ChatsFragment.TAG + innerException.getMessage());
                        }
                    }
                }
                // applyLabels runs after the expiring pass and before the refresh spinner stops.
                // An exception thrown earlier inside the outer try skips every remaining step,
                // including setRefreshing(false).
                applyLabels();
                loaded = false;
                swipeRefresh.setRefreshing(false);
            } catch (Exception exception) {
                DebugLog.log(ChatsFragment.TAG + exception.getMessage());
            }
        }

        /**
         * Collects deleted messages whose explodeTime is positive into a map of message id to
         * folder, then hands the whole map to MessageScheduler in one call. A message written by
         * someone else maps to the inbox folder and the current user's own message maps to the
         * sent folder; for example, id 42 from another sender becomes 42 → inbox. Here the message
         * id is read from column 1, not column 0 as in the expiring query.
         */
        public final void applyLabels() {
            try {
                final HashMap<Integer, String> deletedMap = new HashMap<Integer, String>();
                Cursor queryDeletedMessages = MessageDatabase.getInstance().getDeletedMessages();
                try {
                    if (queryDeletedMessages != null && queryDeletedMessages.moveToFirst()) {
                        do {
                            int messageId = queryDeletedMessages.getInt(1);
                            String fromContactId = queryDeletedMessages.getString(2);
                            int explodeTime = queryDeletedMessages.getInt(17);
                            if (explodeTime > 0) {
                                deletedMap.put(messageId, !currentUserId.equals(fromContactId) ? Mailbox.FOLDER_INBOX : Mailbox.FOLDER_SENT);
                            }
                        } while (queryDeletedMessages.moveToNext());
                        // applyStatusMap is called only when the cursor had a first row and at
                        // least one row qualified.
                        if (deletedMap.size() > 0) {
                            MessageScheduler.applyStatusMap(deletedMap);
                        }
                    }
                } catch (Exception exception) {
                    DebugLog.log(ChatsFragment.TAG + exception.getMessage());
                } finally {
                    if (queryDeletedMessages != null) {
                        try {
                            queryDeletedMessages.close();
                        } catch (Exception innerException) {
                            DebugLog.log(ChatsFragment.TAG + innerException.getMessage());
                        }
                    }
                }
            } catch (Exception exception) {
                DebugLog.log(ChatsFragment.TAG + exception.getMessage());
            }
        }

        /**
         * Reads the latest message of every thread and passes each accepted one to
         * updateConversation on this background thread. The local list named conversations hides
         * the field of the same name; rows reach the field only through updateConversation and
         * addEntry. Always returns null, and a failure is logged and leaves the list as far as it
         * got.
         */
        protected final Void loadConversations()
        {
            try
            {
                List<Message> conversations = MessageDatabase.getInstance().getLatestMessagePerGroup();
                if (conversations != null && conversations.size() > 0) {
                    for (int n = 0; conversations.size() > n; ++n) {
                        Message message = conversations.get(n);
                        // A row is taken as is when the current user wrote it or its scheduleTime is
                        // already past. A row scheduled by someone else for later is swapped for
                        // the result of findMessageBySender on the thread, and it is skipped when
                        // that lookup returns null.
                        if (currentUserId.equals(message.senderId) || message.scheduleTime <= System.currentTimeMillis() || (message = MessageDatabase.getInstance().findMessageBySender(message.threadId, currentUserId)) != null)
                        {
                            //update the conversation
                            updateConversation(message);
                        }
                    }
                }
            } catch (Exception exception) {
                DebugLog.log(ChatsFragment.TAG + exception.getMessage());
            }
            return null;
        }
    }

    /**
     * Starts with empty lists and an empty currentUserId. The real user id is read from the
     * account store in onCreateView, so any comparison against it before then sees "".
     */
    public ChatsFragment()
    {
        conversations = new ArrayList<ThreadListItem>();
        conversationsCopy = new ArrayList<ThreadListItem>();
        adapter = null;
        currentUserId = "";
        lastMessageTimes = new HashMap<String, Long>();
        pendingCount = ZERO;
        inProgress = false;
        contactSyncThread = null;
        // sortByDate starts true, so the first sort and the options menu both assume newest-first
        // order.
        sortByDate = true;
    }

    /**
     * Cleared by setLoadingState(RESULT_RETRY) and set by any other state passed to it.
     */
    private boolean inProgress;
    /**
     * Created lazily by updateConversation on the first message it handles while online, then
     * reused, so each fragment holds at most one worker object.
     */
    SyncQueueWorker contactSyncThread;
    boolean unusedFlag;
    private boolean sortByDate;

    /**
     * Asks before deleting. Only the positive button acts: it hands this fragment, the row
     * position and the given id to DeleteGroupClickListener. The negative button has a null
     * listener, so it only closes the dialog, and because the dialog is cancelable, back or a tap
     * outside also closes it.
     */
    private void confirmDelete(final int position, String threadId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.ConversationFragment_confirm_message_delete);
        builder.setCancelable(true);
        builder.setMessage(R.string.ConversationFragment_are_you_sure_you_want_to_permanently_delete_this_message);
        builder.setPositiveButton(R.string.ok, new DeleteGroupClickListener(this, position, threadId));
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    /**
     * Reads the thread id first, while the row is still at that position. It then posts
     * RemoveItemTask to the UI thread and starts ItemLoaderThread with the same id. If getThreadId
     * fails it returns "", and both tasks receive that empty id.
     */
    static void deleteConversation(ChatsFragment fragment, int position)
    {
        try {
            String threadId = fragment.getThreadId(position);
            fragment.getActivity().runOnUiThread(new RemoveItemTask(fragment, position, threadId));
            new ItemLoaderThread(fragment, threadId).start();
        } catch (Exception exception) {
            DebugLog.log(TAG + exception.getMessage());
        }
    }

    /**
     * Syncs the sender first, then every recipient of the message, with one syncContact call per
     * id. Recipient ids come from column 2 of the recipient rows for the message's local id. A
     * null cursor fails inside the try and is logged, and the finally closes the cursor only when
     * it is not null.
     */
    static void syncContacts(ChatsFragment fragment, Message message)
    {
        syncContact(message.senderId);

        Cursor receipts = RecipientMapper.getInstance().queryByMessageId(message.localId);
        try {
            if (receipts.moveToFirst()) {
                do {
                    syncContact(receipts.getString(2));
                } while (receipts.moveToNext());
            }
        } catch (Exception exception) {
            DebugLog.log(TAG + exception.getMessage());
        } finally {
            if (receipts != null) {
                try {
                    receipts.close();
                } catch (Exception innerException) {
                    DebugLog.log(TAG + innerException.getMessage());
                }
            }
        }
    }

    /**
     * True when the thread is already listed, judged only by lastMessageTimes and not by the
     * adapter list.
     */
    static boolean hasConversation(ChatsFragment fragment, String threadId)
    {
        return fragment.lastMessageTimes.containsKey(threadId);
    }

    /**
     * Returns "" when the position is out of range or the row has no thread, since any exception
     * is caught and logged.
     */
    private String getThreadId(int position)
    {
        String result = "";
        try {
            Message threadItem = conversations.get(position).thread;
            result = threadItem.threadId;
        } catch (Exception exception) {
            DebugLog.log(TAG + exception.getMessage());
        }
        return  result;
    }

    /**
     * Sorts in place with the comparator for the current mode, refreshes the list and invalidates
     * the options menu so that onPrepareOptionsMenu swaps which sort option is visible. The
     * fragment must be attached, because getActivity() is dereferenced.
     */
    private void sortConversations() {
        if (sortByDate) {
            Collections.sort(conversations, new DateComparator());
        } else {
            Collections.sort(conversations, new AlphabeticComparator());
        }
        adapter.notifyDataSetChanged();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Linear search by thread id that returns the row index, or -1 when there is no adapter or no
     * match. For threads [a, b, c], "b" gives 1 and "d" gives -1. The loop bound comes from
     * adapter.getCount(), while the rows are read from conversations.
     */
    final int findPosition(String threadId)
    {
        int result = -1;
        if (adapter != null) {
            final int count = adapter.getCount();
            int n = 0;
            do {
                if (count <= n) {
                    return result;
                }

                final String lookup = conversations.get(n).thread.threadId;
                if (threadId.equals(lookup)) {
                    return n;
                }

                ++n;
            } while (true);
        }

        return result;
    }

    /**
     * Handles only messages with a non-blank groupId. It fetches the stored group and, only while
     * online, asks for its details when the title is empty or the member list is null or empty. A
     * group with a negative localId is first inserted locally, so it carries a local id before
     * sendGroup; the long that insertGroup returns is narrowed to int.
     */
    static void syncGroup(Message message)
    {
        String groupId = message.groupId;
        if (groupId != null && !groupId.trim().equalsIgnoreCase("")) {
            //get the group info
            Listing group = GroupStore.getInstance().getGroup(groupId, true);

            //if the group has no name or members then retrieve the group info from the server
            if ((group.title.equals("") || group.members == null || group.members.length() == 0) && CashewnutApplication.isNetworkConnected()) {
                // A negative priority is replaced with the value returned by insertGroup, after
                // the id is stored in groupId.
                if (group.localId < 0) {
                    group.groupId = groupId;
                    group.localId = (int) GroupStore.getInstance().insertGroup(group);
                }
                // action 1 is set on the group before it is handed to sendGroup.
                group.action = 1;
                MessagingCoordinator.getInstance().sendGroup(group);
            }
        }
    }

    /**
     * Queues a contact for lookup unless it already has both a non-blank first name and a
     * non-blank id field. For example, name "Ana" with id "" is queued, a null name is queued
     * whatever the id, and name "Ana" with a non-blank id is left alone. The contact id is trimmed
     * before it is queued. A null contact from getContact throws inside the outer try and is only
     * logged.
     */
    private static void syncContact(String contactId) {
        try {
            if (contactId != null && !contactId.trim().equals("")) {
                Contact contact = ContactMapper.getInstance().getContact(contactId);
                String receiverName = contact.firstName;
                String receiverId = contact.cashewnutId;
                if (receiverName != null && receiverName.trim().length() > 0) {
                    if (receiverId == null || receiverId.trim().equals("")) {
                        try {
                            ContactSender.getInstance().enqueueContact(contactId.trim());
                        } catch (Exception exception) {
                            DebugLog.log(TAG + exception.getMessage());
                        }
                    }
                } else {
                    try {
                        ContactSender.getInstance().enqueueContact(contactId.trim());
                    } catch (Exception exception) {
                        DebugLog.log(TAG + exception.getMessage());
                    }
                }
            }
        } catch (Exception exception) {
            DebugLog.log(TAG + exception.getMessage());
        }
    }

    /**
     * The order of checks matters. Initial sync is tested first. Next, any event whose first
     * argument is a String is treated as a group id, whatever its event type. After that,
     * GROUP_UPDATED carries a Listing, and every other event is cast to Message. Message events
     * map to update codes: sent, new, pending and retry give RESULT_PENDING, delivered and read
     * give RESULT_TIMEOUT, failed gives RESULT_ERROR, and any other type is dropped.
     */
    @Override
    public final void onEvent(final int eventType, final Object ... sentEvent)
    {
        if (eventType == EventBus.EVENT_INITIAL_SYNC) {
            try {
                // ClearListsTask is posted through the list view, so it runs on the UI thread,
                // while RefreshGroupsTask runs on a new plain thread; the two can finish in either
                // order.
                listView.post(new ClearListsTask(this));
                new Thread(new RefreshGroupsTask(this)).start();

                CashewnutApplication.showShortToast(getActivity(), getString(R.string.started_initial_sync));
            } catch (Exception exception) {
                DebugLog.log(TAG + exception.getMessage());
            }
        } else if (sentEvent[0] instanceof String){
            String contactId = (String)sentEvent[0];
            Listing contact = GroupStore.getInstance().getGroup(contactId, true);
            // The thumbnail is loaded on whatever thread delivered the event, before the UI update
            // is posted.
            contact.thumbnail = ContactPhotos.loadThumbnail(context, contact.groupId);
            onUiUpdate(contact, Mailbox.RESULT_TIMEOUT);
        } else if (eventType == EventBus.GROUP_UPDATED) {
            final Listing group = (Listing)sentEvent[0];

            //load the group thumbnail
            group.thumbnail = ContactPhotos.loadThumbnail(context, group.groupId);

            onUiUpdate(group, Mailbox.RESULT_TIMEOUT);
        } else {
            Message threadItem = (Message)sentEvent[0];
            if (eventType != EventBus.EVENT_MESSAGE_SENT && eventType != EventBus.EVENT_NEW_MESSAGE && eventType != EventBus.EVENT_MESSAGE_PENDING && eventType != EventBus.EVENT_MESSAGE_RETRY) {
                if (eventType != EventBus.EVENT_MESSAGE_DELIVERED && eventType != EventBus.EVENT_MESSAGE_READ) {
                    if (eventType == EventBus.EVENT_MESSAGE_FAILED) {
                        onUiUpdate(threadItem, Mailbox.RESULT_ERROR);
                    }
                } else {
                    onUiUpdate(threadItem, Mailbox.RESULT_TIMEOUT);
                }
            } else {
                onUiUpdate(threadItem, Mailbox.RESULT_PENDING);
            }
        }
    }

    /**
     * Event-driven row changes go through here so that ItemUpdateTask runs on the UI thread.
     * getActivity() must not be null, which holds only while the fragment is attached.
     */
    final public void onUiUpdate(Object item, int operationCode)
    {
        getActivity().runOnUiThread(new ItemUpdateTask(this, operationCode, item));
    }

    /**
     * Posts a ListUpdateTask carrying the item, the position and the code to the UI thread.
     * Because the method is synchronized, concurrent callers post one at a time, and the posted
     * tasks run later in the order they were posted.
     */
    public final synchronized void addEntry(ThreadListItem threadItem, int position, int operationCode)
    {
        getActivity().runOnUiThread(new ListUpdateTask(this, operationCode, threadItem, position));
    }

    /**
     * Refreshes or adds the row for a message's thread. If the thread is listed and its row is
     * found, the row is updated in place and the method returns after posting a refresh. If the
     * key is listed but no row is found, the key is dropped and the method calls itself once,
     * which then takes the new-row path. New rows are posted through addEntry. After either add
     * path, the message is queued for contact and group sync while online.
     */
    public final void updateConversation(Message message)
    {
        try {
            String threadId = message.threadId;
            long time = message.timestamp;
            // The unread count is queried before the schedule test, so it is read even for
            // messages that are then ignored. The test uses a strict <, so a message from someone
            // else is accepted only once its scheduleTime is earlier than the current millisecond.
            int unreadCount = MessageDatabase.getInstance().countUnreadRecipients(currentUserId, message.threadId);

            //if the message is a scheduled in future time
            //make sure that the scheduled message is sent by you
            if (message.scheduleTime < System.currentTimeMillis() || message.senderId.equals(currentUserId)) {
                //lastMessageTimes holds the threads that are already listed
                if (lastMessageTimes.containsKey(threadId)) {

                    //find the thread position
                    int position = findPosition(threadId);
                    if (position >= 0) {
                        ThreadListItem threadItem = conversations.get(position);

                        // The preview is decrypted here, on the caller's thread, before the row is
                        // pointed at the new message.
                        message.previewText = buildPreview(message);
                        // The bubble is reloaded only when the message has more than two body
                        // parts; otherwise the row keeps its earlier bubble.
                        if (message.bodyPartCount > 2) {
                            threadItem.bubble = ThreadListItem.loadBubble(message);
                        }

                        threadItem.thread = message;
                        threadItem.recipients = ThreadListItem.loadRecipients(message);
                        // sortTime is the value DateComparator orders by. Changing it moves the
                        // thread on the next sort, which this method does not perform itself.
                        threadItem.sortTime = message.timestamp;
                        threadItem.unreadCount = unreadCount;

                        lastMessageTimes.remove(threadId);
                        lastMessageTimes.put(threadId, Long.valueOf(message.timestamp));

                        final Runnable listRefreshTask = new NotifyChangedTask(this);
                        // The row's fields were changed on the calling thread; this posted task
                        // lets the adapter redraw on the UI thread.
                        getActivity().runOnUiThread(listRefreshTask);
                        return;
                    } else {
                        // The thread is not in the shown list (a search hides it), so its stale
                        // key is dropped and the message is listed as a new row.
                        lastMessageTimes.remove(threadId);
                        // After the remove, containsKey is false, so the recursive call takes the
                        // new-row branch and cannot recurse again.
                        updateConversation(message);
                    }
                } else {
                    lastMessageTimes.put(threadId, Long.valueOf(message.timestamp));

                    message.previewText = buildPreview(message);
                    ThreadListItem threadItem = new ThreadListItem(message, currentUserId,
                            CashewnutApplication.appContext);
                    //save the original last message time for the thread
                    threadItem.sortTime = time;
                    threadItem.unreadCount = unreadCount;

                    // The new row is posted with position -1 and RESULT_PENDING.
                    addEntry(threadItem, -1, Mailbox.RESULT_PENDING);
                }

                // On the recursive path, one message reaches this point twice. enqueue skips the
                // second copy if the first is still in the queue.
                if (CashewnutApplication.isNetworkConnected()) {
                    //if the contact queue thread is null
                    //create new one
                    if (contactSyncThread == null) {
                        contactSyncThread = new SyncQueueWorker("contact");
                    }

                    //push the message to the queue
                    //a worker thread is only started if none is already running
                    //otherwise the running worker picks the message up from the queue
                    contactSyncThread.enqueue(message);
                }
            }
        } catch (Exception exception) {
            DebugLog.log(TAG + exception.getMessage());
        }
    }

    /**
     * Returns true only for RESULT_RETRY, which also clears inProgress. Any other state sets
     * inProgress and returns false. onResume calls it with RESULT_RETRY.
     */
    public final boolean setLoadingState(int loadingState)
    {
        boolean result = true;
        if (loadingState == Mailbox.RESULT_RETRY) {
            inProgress = false;
        } else {
            if (!inProgress) {
                inProgress = true;
            }
            result = false;
        }

        return result;
    }

    /**
     * Drains the static pendingContacts queue on a named background thread. enqueue adds a message
     * unless an equal one is already queued. It starts a new thread only when there is none yet or
     * the last one has ended, so normally one thread per worker is running.
     */
    final class SyncQueueWorker implements Runnable
    {
        private String threadName;
        private Thread worker;

        public SyncQueueWorker(String name) {
            this.threadName = name;
        }

        public final void enqueue(Message message) {
            if (message != null) {
                //if the message is already enqueued
                //do not create stack of the same message
                if (!pendingContacts.contains(message)) {
                    pendingContacts.add(message);
                }
            }

            if (worker == null || !worker.isAlive()) {
                worker = new Thread(this, threadName);
                worker.start();
            }
        }

        @Override
        public final void run() {
            try {
                // Each pass handles the head element and removes it afterwards, whether it
                // succeeded or threw, so a failing message is dropped rather than retried without
                // end. The size is checked again on every pass, so messages added while the loop
                // runs are still processed.
                while (pendingContacts.size() > 0) {
                    try {
                        syncContacts(ChatsFragment.this, pendingContacts.get(0));
                        syncGroup(pendingContacts.get(0));
                        pendingContacts.removeElementAt(0);
                    } catch (Exception exception) {
                        DebugLog.log(TAG + exception.getMessage());
                        pendingContacts.removeElementAt(0);
                    }
                }
            } catch (Exception exception) {
                DebugLog.log(ChatsFragment.TAG + exception.getMessage());
            }
        }
    }

    /**
     * True when the current user appears in the group's member array. An entry is either a plain
     * id string, matched against the trimmed user id with case ignored, or an object whose id
     * field matches only when its "status" parses to an integer above 0; for example, status "0"
     * does not count. A missing group gives false, and a JSONException is logged and gives false.
     */
    public final boolean isGroupMember(String threadId)
    {
        boolean result = false;
        Listing groupInformation = StorageUtils.lookupEntry(threadId);
        try {
            if (groupInformation == null) return false;
            JSONArray contacts = groupInformation.members;
            int n = 0;
            do {
                if (contacts.length() <= n) {
                    return result;
                }

                if (contacts.get(n) instanceof String) {
                    if (currentUserId != null && currentUserId.trim().equalsIgnoreCase(contacts.getString(n))) {
                        return true;
                    }
                } else {
                    JSONObject arrayObject = (JSONObject)contacts.get(n);
                    if (arrayObject.has("cashew_id")) {
                        String cashewId = arrayObject.getString("cashew_id");
                        if (Integer.parseInt(arrayObject.getString("status")) > 0 && currentUserId != null && currentUserId.trim().equalsIgnoreCase(cashewId)) {
                            return true;
                        }
                    }
                }
                ++n;
            } while (true);
        } catch (JSONException ex) {
            DebugLog.log(TAG + ex.getMessage());
        }
        return result;
    }

    /**
     * Decrypts the stored body of a message for the row preview. For a group message the key is
     * built from the version, the sender and the trimmed group id; otherwise from the version, the
     * sender and the recipient list for the message's local id. A null key or a failed decrypt
     * yields the update-release notice string. A failure before that point, such as while building
     * the key, yields "".
     */
    public final String buildPreview(Message message)
    {
        String decryptedMessage = "";
        try {
            boolean isGroup = false;
            String group = message.groupId;
            if (group != null && !group.equals("")) {
                isGroup = true;
            }

            CryptoKey key = null;
            if (isGroup) {
                key = CipherHelper.buildRequest(message.version, message.senderId, null, message.groupId.trim());
            } else {
                Vector<Attachment2> recipients = RecipientMapper.getInstance().getRecipientsByMessageId(message.localId);
                key = CipherHelper.buildRequest(message.version, message.senderId, recipients, "");
            }

            String encodedString = BodyFiles.loadBody(message.localId);
            try {
                if (key != null) {
                    decryptedMessage = CipherHelper.decryptString(encodedString, key);
                } else {
                    decryptedMessage += getString(R.string.please_update_latest_release);
                }
            } catch (Exception exception) {
                DebugLog.log(TAG + exception.getMessage());
                decryptedMessage += getString(R.string.please_update_latest_release);
            }
        } catch (Exception exception) {
            DebugLog.log(TAG + exception.getMessage());
        }

        return decryptedMessage;
    }

    /**
     * True only when the trimmed current user id equals the group's owner exactly, including case;
     * unlike isGroupMember, no case folding is done. A missing group gives false.
     */
    public final boolean isGroupOwner(String threadId)
    {
        boolean result = false;
        Listing groupInformation = StorageUtils.lookupEntry(threadId);
        try {
            if (groupInformation != null) {
                if (currentUserId != null && currentUserId.trim().equals(groupInformation.owner)) {
                    return true;
                } else {
                    return result;
                }
            }
        } catch (Exception exception) {
            DebugLog.log(TAG + exception.getMessage());
        }
        return result;
    }

    /**
     * When the returned intent names a thread that is listed, that thread's row is rebuilt from
     * findMessageBySender for the thread and the current user. The list is then re-sorted by date,
     * whatever sort mode is chosen. Separately, result code 100 sums the positive unread counts
     * across all rows and clears notifications only when the total is 0; for counts 2, 0 and 3 the
     * sum is 5, so notifications stay.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.hasExtra("threadId")) {
            String threadId = data.getExtras().getString("threadId");
            if (threadId != null && threadId.trim().length() > 0 && lastMessageTimes.containsKey(threadId)) {
                Message afterMessage = MessageDatabase.getInstance().findMessageBySender(threadId, currentUserId);
                if (afterMessage != null) {
                    updateConversation(afterMessage);
                    Collections.sort(conversations, new DateComparator());
                    adapter.notifyDataSetChanged();
                }
            }
        }

        switch (resultCode) {
            case 100:
                int unreadCount = 0;
                for (ThreadListItem item : conversations) {
                     unreadCount = item.unreadCount > 0 ? item.unreadCount + unreadCount : unreadCount;
                }

                if (unreadCount == 0) {
                    CashewnutApplication.cancelNotifications();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onClick(View view) {
        // The floating button opens the new-message screen with request code 101 and an extra set
        // to false.
        switch (view.getId()) {
            case R.id.fab:
                try {
                    Intent newGroupIntent = new Intent(getActivity(), NewMessageActivity.class);
                    newGroupIntent.putExtra("fabVisibity", false);
                    startActivityForResult(newGroupIntent, 101);
                } catch (Exception exception) {
                    DebugLog.log(TAG + exception.getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies the saved language again after a configuration change, so the text keeps the chosen
     * language.
     */
    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        //Check for the saved languages
        CashewnutApplication.applySavedLanguage();
    }

    /**
     * Every menu item shares one item id, the view's id, so the choice is made by comparing the
     * item's title with each string resource. Unrecognised titles return false so that normal
     * handling continues; handled items return true.
     */
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        if (getString(R.string.conversation_groupinfo).equals(item.getTitle())) {
            try {
                // Group info opens the group profile for the row's groupId with request code 101.
                Message groupItem = conversations.get(menuInfo.position).thread;
                Intent newGroupIntent = new Intent(getActivity(), GroupProfileActivity.class);
                newGroupIntent.putExtra("GROUP_ID", groupItem.groupId);
                startActivityForResult(newGroupIntent, 101);
            } catch (Exception exception) {
                DebugLog.log(TAG + exception.getMessage());
            }
        } else if (getString(R.string.conversation_exitfromgroup).equals(item.getTitle())) {
            // Leaving a group needs a connection, a non-empty user id and a non-blank group id,
            // and the stored group must have a localId of 0 or more. The member count is taken
            // before the request, so DeletionPoller, running on its own thread, receives the
            // update, the original group and that count.
            ThreadListItem groupInformation = conversations.get(menuInfo.position);
            Message threadMessage = groupInformation.thread;
            String leavingUserId = currentUserId;
            String groupId = threadMessage.groupId;
            try {
                if (!CashewnutApplication.isNetworkConnected()) {
                    CashewnutApplication.showShortToast(getContext(), getString(R.string.sender_network_unavailable));
                } else if ((leavingUserId != null && !leavingUserId.equals("")) && (groupId != null && !groupId.trim().equalsIgnoreCase(""))) {
                    Listing group = GroupStore.getInstance().getGroup(groupId, true);
                    if (group.localId >= 0) {
                        int memberCount = group.members.length();
                        JSONArray newCombinedArray = new JSONArray();
                        // The exit request lists only the current user and uses action 3.
                        newCombinedArray.put(leavingUserId);
                        Listing groupUpdate = new Listing();
                        groupUpdate.localId = group.localId;
                        groupUpdate.groupId = groupId;
                        groupUpdate.changedBy = currentUserId;
                        groupUpdate.members = newCombinedArray;
                        groupUpdate.action = 3;

                        final Runnable pollingTask = new DeletionPoller(this, groupUpdate, group, memberCount);
                        new Thread(pollingTask).start();
                    }
                }
            } catch (Exception exception) {
                DebugLog.log(TAG + exception.getMessage());
            }
        } else if (getString(R.string.conversation_delete_group).equals(item.getTitle())) {
            Message threadItem = conversations.get(menuInfo.position).thread;
            // The row's groupId is passed as the id for the delete dialog.
            confirmDelete(menuInfo.position, threadItem.groupId);
        } else if (getString(R.string.conversation_contactinfo).equals(item.getTitle())) {
            try {
                // Contact info opens the profile screen with the sender as FROM and the first
                // loaded recipient as TO; get(0) throws on an empty recipient list, and the catch
                // logs it. Rows with more than one contact also send every contact's id under
                // "participents" with type ACTION_RETRY, while single-contact rows send the
                // message kind.
                ThreadListItem timeLineItem = conversations.get(menuInfo.position);
                Message threadItem = timeLineItem.thread;
                ThreadListItem.loadRecipients(threadItem);
                Attachment2 recipientInfo = ThreadListItem.loadRecipients(threadItem).get(0);
                Intent contactDetail = new Intent(getActivity(), ProfileActivity.class);
                contactDetail.putExtra("FROM", threadItem.senderId);
                contactDetail.putExtra("TO", recipientInfo.cashewnutId);
                contactDetail.putExtra("thread", threadItem.threadId);
                if (timeLineItem.contacts.size() > 1) {
                    contactDetail.putExtra("type", Mailbox.ACTION_RETRY);
                    ArrayList<String> participantList = new ArrayList<String>();
                    int count = timeLineItem.contacts.size();
                    int position = 0;
                    do {
                        if (count <= position) {
                            contactDetail.putExtra("participents", participantList);
                            break;
                        }

                        participantList.add(timeLineItem.contacts.get(position).cashewnutId);
                        ++position;
                    } while (true);
                } else {
                    contactDetail.putExtra("type", threadItem.kind);
                }

                startActivityForResult(contactDetail, 101);
            } catch (Exception exception) {
                DebugLog.log(TAG + exception.getMessage());
            }
        } else if (getString(R.string.conversation_delete_messages).equals(item.getTitle())) {
            String threadId = "";
            confirmDelete(menuInfo.position, threadId);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Builds the long-press menu from the row's message. Group rows branch on role: owners get
     * info and delete messages, members also get exit, and former members get info and delete
     * group. Image-kind rows with no group get only delete messages, and other rows get contact
     * info and delete messages. The fourth argument of add is the display order, so delete group,
     * with order 3, comes after info.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo menuInformation = (AdapterView.AdapterContextMenuInfo)menuInfo;

            ThreadListItem groupInformation = conversations.get(menuInformation.position);
            Message message = groupInformation.thread;

            //populate the group menu
            if (message.groupId != null && !message.groupId.equals("")) {
                //if current user is the owner of the group
                if (isGroupOwner(message.groupId)) {
                    menu.add(0, view.getId(), 0, getString(R.string.conversation_groupinfo));
                    menu.add(0, view.getId(), 1, getString(R.string.conversation_delete_messages));
                } else if (isGroupMember(message.groupId)) {
                    //if current user is the member of the group
                    menu.add(0, view.getId(), 0, getString(R.string.conversation_groupinfo));
                    menu.add(0, view.getId(), 1, getString(R.string.conversation_delete_messages));
                    menu.add(0, view.getId(), 2, getString(R.string.conversation_exitfromgroup));
                } else {
                    //if the user is not a member of the group anymore
                    menu.add(0, view.getId(), 0, getString(R.string.conversation_groupinfo));
                    menu.add(0, view.getId(), 3, getString(R.string.conversation_delete_group));
                }
            } else if (message.kind == Mailbox.TYPE_IMAGE) {
                menu.add(0, view.getId(), 1, getString(R.string.conversation_delete_messages));
            } else {
                //populate the contact menu
                menu.add(0, view.getId(), 0, getString(R.string.conversation_contactinfo));
                menu.add(0, view.getId(), 1, getString(R.string.conversation_delete_messages));
            }
        } catch (Exception exception) {
            DebugLog.log(TAG + exception.getMessage());
        }
    }

    /**
     * Inflates with the activity's menu inflater rather than the one passed in, and replaces the
     * search item's action view with a new SearchView themed by the action bar. The cast requires
     * the host to be MainTabsActivity; with any other host it throws, the failure is only logged,
     * and the search listener is never attached.
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        try {
            getActivity().getMenuInflater().inflate(R.menu.groups_menu, menu);
            MenuItem searchItem = menu.findItem(R.id.action_search);

            Context menuContext = ((MainTabsActivity)getActivity()).getSupportActionBar().getThemedContext();
            searchView = new SearchView(menuContext);

            MenuItemCompat.getActionView(searchItem);
            MenuItemCompat.setActionView(searchItem, searchView);
            searchView.setOnQueryTextListener(new ConversationSearchListener(this));
        } catch (Exception exception) {
            DebugLog.log(TAG + exception.getMessage());
        }
    }

    /**
     * Sets up, in order, the views, the adapter over conversations, the account id, the background
     * load and the event registrations. currentUserId is read before the load starts, because
     * loadConversations and updateConversation compare against it. An "EXIT" extra finishes the
     * activity, but the view is still built and returned.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        boolean closeFragment = getActivity().getIntent().getBooleanExtra("EXIT", false);
        if (closeFragment) {
            getActivity().finish();
        }

        rootView = inflater.inflate(R.layout.chats_listview, container, false);

        setHasOptionsMenu(true);
        context = getActivity();
        fabNewMessage = (FloatingActionButton)rootView.findViewById(R.id.fab);
        fabNewMessage.setOnClickListener(this);

        swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
        listView = (ListView)rootView.findViewById(R.id.chat_list_view);
        try {
            adapter = new ConversationListAdapter(getActivity(), conversations);
            listView.setAdapter(adapter);
            listView.getDrawingCache(false);
            listView.setScrollingCacheEnabled(false);
            listView.setCacheColorHint(0);
            listView.setOnItemClickListener(this);
            swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
            swipeRefresh.setOnRefreshListener(new PullToRefreshListener(this));
        } catch (Exception exception) {
            DebugLog.log(TAG + exception.getMessage());
        }

        try {
            currentUserId = AccountMapper.getInstance().getAccount().cashewnutId;
        } catch (Exception exception) {
            DebugLog.log(TAG + exception.getMessage());
        }

        registerForContextMenu(listView);
        try {
            //load all the conversations available in the local database
            if (Build.VERSION.SDK_INT >= 11) {
                // On API 11 and later the task runs on the thread-pool executor, so it does not
                // wait behind other AsyncTasks on the serial executor; older versions use execute.
                new LoadConversationsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "-1", true);
            } else {
                new LoadConversationsTask().execute("-1", Boolean.valueOf(true));
            }
        } catch (Exception exception) {
            DebugLog.log(TAG + exception.getMessage());
        }

        // onDestroy unregisters these same ten event types, so adding a registration here needs
        // the matching unregister there.
        EventBus.getInstance().register(this, EventBus.EVENT_NEW_MESSAGE);
        EventBus.getInstance().register(this, EventBus.EVENT_MESSAGE_DELIVERED);
        EventBus.getInstance().register(this, EventBus.EVENT_MESSAGE_FAILED);
        EventBus.getInstance().register(this, EventBus.EVENT_MESSAGE_READ);
        EventBus.getInstance().register(this, EventBus.EVENT_MESSAGE_SENT);
        EventBus.getInstance().register(this, EventBus.EVENT_MESSAGE_PENDING);
        EventBus.getInstance().register(this, EventBus.EVENT_MESSAGE_RETRY);
        EventBus.getInstance().register(this, EventBus.THUMBNAIL_UPDATED);
        EventBus.getInstance().register(this, EventBus.EVENT_INITIAL_SYNC);
        EventBus.getInstance().register(this, EventBus.GROUP_UPDATED);
        return rootView;
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();

        // All unregistrations share one try, so a failure in one skips the ones after it.
        try {
            EventBus.getInstance().unregister(this, EventBus.EVENT_NEW_MESSAGE);
            EventBus.getInstance().unregister(this, EventBus.EVENT_MESSAGE_DELIVERED);
            EventBus.getInstance().unregister(this, EventBus.EVENT_MESSAGE_FAILED);
            EventBus.getInstance().unregister(this, EventBus.EVENT_MESSAGE_READ);
            EventBus.getInstance().unregister(this, EventBus.EVENT_MESSAGE_SENT);
            EventBus.getInstance().unregister(this, EventBus.EVENT_MESSAGE_PENDING);
            EventBus.getInstance().unregister(this, EventBus.EVENT_MESSAGE_RETRY);
            EventBus.getInstance().unregister(this, EventBus.THUMBNAIL_UPDATED);
            EventBus.getInstance().unregister(this, EventBus.EVENT_INITIAL_SYNC);
            EventBus.getInstance().unregister(this, EventBus.GROUP_UPDATED);
        } catch (Exception exception) {
            DebugLog.log(TAG + exception.getMessage());
        }
    }

    /**
     * Opens the conversation with the row's message under "SELECTED_MESSAGE" and request code 100.
     * Rows with more than one contact carry all contact ids and type ACTION_RETRY, while
     * single-contact rows carry the message kind.
     */
    @Override
    public final void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        ThreadListItem timeLineItem = conversations.get(position);

        Message selectedMessage = timeLineItem.thread;
        Intent timelineActivity = new Intent(getActivity(), ConversationViewActivity.class);
        timelineActivity.putExtra("SELECTED_MESSAGE", selectedMessage);
        if (timeLineItem.contacts.size() > 1) {
            timelineActivity.putExtra("type", Mailbox.ACTION_RETRY);
            ArrayList<String> participantList = new ArrayList<String>();
            int count = timeLineItem.contacts.size();
            int n = 0;
            do {
                if (count <= n) {
                    timelineActivity.putExtra("participents", participantList);
                    break;
                }

                participantList.add(timeLineItem.contacts.get(n).cashewnutId);
                ++n;
            } while (true);
        } else {
            timelineActivity.putExtra("type", selectedMessage.kind);
        }

        startActivityForResult(timelineActivity, 100);
    }

    /**
     * Choosing a sort option sets the flag and re-sorts at once; handled stays false for these two
     * items. Any other item is passed to the superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.action_sortby_alphabet) {
            sortByDate = false;
            sortConversations();
        } else if (item.getItemId() == R.id.action_sortby_date) {
            sortByDate = true;
            sortConversations();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Shows only the option for the order not in use: with date order active the alphabetical
     * option is visible, and with alphabetical order active the date option is.
     */
    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (sortByDate) {
            menu.findItem(R.id.action_sortby_alphabet).setVisible(true);
            menu.findItem(R.id.action_sortby_date).setVisible(false);
        } else {
            menu.findItem(R.id.action_sortby_alphabet).setVisible(false);
            menu.findItem(R.id.action_sortby_date).setVisible(true);
        }
    }

    /**
     * Calling with RESULT_RETRY clears inProgress each time the fragment comes back to the
     * foreground.
     */
    @Override
    public final void onResume()
    {
        super.onResume();
        setLoadingState(Mailbox.RESULT_RETRY);
    }

    /**
     * Raw Comparator that casts both arguments to ThreadListItem, so any other element type throws
     * ClassCastException.
     */
    public final class DateComparator implements Comparator
    {
        @Override
        @SuppressLint("UseValueOf")
        public final int compare(Object firstObject, Object secondObject) {
            // Sorts newest first by sortTime. For sortTime 5000 and 7000, the 7000 item goes
            // ahead. Equal times give 0.
            return Long.compare(((ThreadListItem)secondObject).sortTime, ((ThreadListItem)firstObject).sortTime);
        }
    }

    /**
     * Orders rows by title with String.compareTo, which compares UTF-16 code units and is
     * case-sensitive. For example, "Zed" sorts before "adam" because uppercase letters have lower
     * codes. Titles must not be null, or compare throws.
     */
    public final class AlphabeticComparator implements Comparator
    {
        @Override
        @SuppressLint("UseValueOf")
        public final int compare(Object firstObject, Object secondObject) {
            String firstValue = ((ThreadListItem)firstObject).title;
            String secondValue = ((ThreadListItem)secondObject).title;

            return firstValue.compareTo(secondValue);
        }
    }
}
