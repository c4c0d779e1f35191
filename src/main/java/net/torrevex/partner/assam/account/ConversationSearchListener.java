/*
 * Filters the chat list as the user types in a search view. On the first non-empty query, the
 * fragment's conversations are copied into conversationsCopy, and each query rebuilds the
 * adapter's items from that copy by a lowercase substring match. Clearing the text restores the
 * list from the copy and empties the copy. It then merges messages stored since fragment.timestamp
 * and resorts by DateComparator.
 */
package net.torrevex.partner.assam.account;

import android.os.Bundle;
import android.support.v7.widget.SearchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.activities.list.ThreadListItem;
import net.torrevex.partner.assam.adapter.ConversationListAdapter;
import net.torrevex.partner.assam.database.MessageDatabase;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.util.DebugLog;

final class ConversationSearchListener implements SearchView.OnQueryTextListener {
  final ChatsFragment fragment;

  ConversationSearchListener(ChatsFragment fragment)
  {
    this.fragment = fragment;
  }

  public final boolean onQueryTextChange(String newText)
  {
    try {
      if (newText.length() > 0) {
        // The copy is taken only while it is empty, so it keeps the full pre-search list and later
        // keystrokes filter that list, not an already filtered one.
        if (this.fragment.conversationsCopy.size() == 0) {
          this.fragment.conversationsCopy.addAll(this.fragment.conversations);
        }
        ConversationListAdapter adapter = this.fragment.adapter;
        ArrayList snapshot = this.fragment.conversationsCopy;
        if (snapshot != null) {
          try {
            String query = newText.toLowerCase(Locale.getDefault());
            if ((query.trim().length() > 0) && (query != null)){
                adapter.items.clear();
                adapter.notifyDataSetChanged();
                // For example, the query "ali" matches an item whose preview is "hello" but whose
                // contact's first name is "Alice", because the search text joins the preview, ids
                // and names.
                Iterator iterator = snapshot.iterator();
                while (iterator.hasNext()) {
                    ThreadListItem item = (ThreadListItem) iterator.next();

                    Message thread = item.thread;
                    StringBuffer searchText = new StringBuffer();
                    searchText.append(thread.previewText);
                    searchText.append(" " + item.contact.cashewnutId);
                    searchText.append(" " + item.contact.firstName);
                    // Group items add the group title, and one-to-one items add the first entry of
                    // item.contacts; an item with no contacts throws there, which the inner catch
                    // logs, ending this pass of filtering.
                    if (ConversationListAdapter.isGroupId(thread.groupId)) {
                        searchText.append(" " + item.group.title);
                    } else {
                        searchText.append(" " + item.contacts.get(0).firstName);
                        searchText.append(" " + item.contacts.get(0).cashewnutId);
                    }
                    String lowerSearchText = searchText.toString().toLowerCase(Locale.getDefault());
                    if (lowerSearchText.contains(query)){
                        adapter.items.add(item);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else{
                // A query made only of spaces shows the whole copy instead of filtering it.
                adapter.items.clear();
                adapter.items.addAll(snapshot);
            }
            adapter.notifyDataSetChanged();
          }
          catch (Exception e)
          {
            DebugLog.log(CashewnutApplication.TAG + e.getMessage());
          }
        }
          this.fragment.adapter.notifyDataSetChanged();

      }else if (this.fragment.conversationsCopy.size() > 0) {
        // Once the text is cleared after a search, the pre-search list comes back and the copy is
        // emptied so the next search takes a fresh one.
        this.fragment.conversations.clear();
        this.fragment.conversations.addAll(this.fragment.conversationsCopy);
        this.fragment.adapter.notifyDataSetChanged();
        this.fragment.conversationsCopy.clear();
        try {
          // The restored list lacks messages stored since the time recorded when the field was
          // last empty, so those are passed through updateConversation here.
          List latestMessages = MessageDatabase.getInstance().getLatestMessagesSince(this.fragment.timestamp);
          if ((latestMessages != null) && (latestMessages.size() > 0)){
              for (int j = 0; latestMessages.size() > j; j++) {
                  Message message = (Message)latestMessages.get(j);
                  // A message counts when it is from the current user or its scheduleTime is not in the
                  // future; otherwise the message from the current user in the same threadId is used, if
                  // any.
                  if ((this.fragment.currentUserId.equals(message.senderId)) || (message.scheduleTime <= System.currentTimeMillis()) || ((message = MessageDatabase.getInstance().findMessageBySender(message.threadId, this.fragment.currentUserId)) != null)) {
                      this.fragment.updateConversation(message);
                  }
              }
              Collections.sort(this.fragment.conversations, this.fragment.new DateComparator());
              this.fragment.adapter.notifyDataSetChanged();
          }
        }
        catch (Exception e)
        {
            DebugLog.log(net.torrevex.partner.assam.account.ChatsFragment.TAG + e.getMessage());
        }
      }else{
          // Empty text with no search active only records the current time, which becomes the
          // start of the catch-up query after the next search.
          this.fragment.timestamp = System.currentTimeMillis();
      }
    }
    catch (Exception e) {
        DebugLog.log(net.torrevex.partner.assam.account.ChatsFragment.TAG + e.getMessage());
    }
      return false;
  }

  /**
   * Filtering already happens on each text change, so submission only logs a select_content
   * analytics event.
   */
  public final boolean onQueryTextSubmit(String query)
  {
    System.out.println("search query submit");
    Bundle bundle = new Bundle();
    bundle.putString("item_id", "Search_conversation_id");
    bundle.putString("item_name", "Search in Conversation Chat");
    bundle.putString("content_type", "button");
    CashewnutActivity.analytics.logEvent("select_content", bundle);
    return false;
  }
}
