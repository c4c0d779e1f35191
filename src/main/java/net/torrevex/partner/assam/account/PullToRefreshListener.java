/*
 * Swipe-to-refresh handler for the chats list, working on the fragment's conversation list, time
 * list and adapter.
 */
package net.torrevex.partner.assam.account;

import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;

import net.torrevex.partner.assam.connection.amqp.AmqpConnection;
import net.torrevex.partner.assam.util.DebugLog;

/**
 * Clears the list, refreshes the connection, and reloads conversations. Both arguments to
 * LoadConversationsTask are "-1" and true.
 */
final class PullToRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final ChatsFragment fragment;

    PullToRefreshListener(ChatsFragment chatsFragment) {
        this.fragment = chatsFragment;
    }

    @Override
    public final void onRefresh() {
        this.fragment.conversations.clear();
        this.fragment.lastMessageTimes.clear();
        // Notifying right after the clears empties the visible list before the reload starts,
        // keeping the adapter in step with its data.
        this.fragment.adapter.notifyDataSetChanged();
        AmqpConnection.getInstance().refresh();
        try {
            // From API 11 plain execute() runs tasks one after another; the thread-pool executor
            // lets this load run alongside other AsyncTasks.
            if (Build.VERSION.SDK_INT >= 11) {
                this.fragment.new LoadConversationsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "-1", true);
            } else {
                this.fragment.new LoadConversationsTask().execute("-1", Boolean.valueOf(true));
            }
        } catch (Exception e) {
            // A failure to start the load is only logged, and the list stays empty until the next
            // refresh.
            DebugLog.log(ChatsFragment.TAG + e.getMessage());
        }
    }
}
