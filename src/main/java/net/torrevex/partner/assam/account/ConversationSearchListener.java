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

/**
 * Filters conversations while typing, keeping the full list in conversationsCopy and restoring it
 * when the query is cleared.
 */
final class ConversationSearchListener implements SearchView.OnQueryTextListener {
  final ChatsFragment fragment;

  ConversationSearchListener(ChatsFragment paramChatsFragment)
  {
    this.fragment = paramChatsFragment;
  }

  public final boolean onQueryTextChange(String paramString)
  {
    try {
      if (paramString.length() > 0) {
        // The snapshot is taken only on the first non-empty query, so later keystrokes filter the
        // full list rather than the previous result.
        if (this.fragment.conversationsCopy.size() == 0) {
          this.fragment.conversationsCopy.addAll(this.fragment.conversations);
        }
        ConversationListAdapter localConversationListAdapter = this.fragment.adapter;
        ArrayList localArrayList = this.fragment.conversationsCopy;
        if (localArrayList != null) {
          try {
            String str1 = paramString.toLowerCase(Locale.getDefault());
            // A query of only spaces shows the whole snapshot instead of filtering.
            if ((str1.trim().length() > 0) && (str1 != null)){
                localConversationListAdapter.items.clear();
                localConversationListAdapter.notifyDataSetChanged();
                Iterator localIterator1 = localArrayList.iterator();
                while (localIterator1.hasNext()) {
                    ThreadListItem item = (ThreadListItem) localIterator1.next();

                    Message localObject = item.thread;
                    StringBuffer localStringBuffer = new StringBuffer();
                    localStringBuffer.append(localObject.previewText);
                    localStringBuffer.append(" " + item.contact.cashewnutId);
                    localStringBuffer.append(" " + item.contact.firstName);
                    // Group threads match on the group title; one-to-one threads use the first
                    // contact, so an empty contacts list throws and the search is only logged.
                    if (ConversationListAdapter.isGroupId(localObject.groupId)) {
                        localStringBuffer.append(" " + item.group.title);
                    } else {
                        localStringBuffer.append(" " + item.contacts.get(0).firstName);
                        localStringBuffer.append(" " + item.contacts.get(0).cashewnutId);
                    }
                    // Both sides are lowercased in the default locale, so matching ignores case.
                    String str3 = localStringBuffer.toString().toLowerCase(Locale.getDefault());
                    if (str3.contains(str1)){
                        localConversationListAdapter.items.add(item);
                        localConversationListAdapter.notifyDataSetChanged();
                    }
                }
            }
            else{
                localConversationListAdapter.items.clear();
                localConversationListAdapter.items.addAll(localArrayList);
            }
            localConversationListAdapter.notifyDataSetChanged();
          }
          catch (Exception localException)
          {
            DebugLog.log(CashewnutApplication.TAG + localException.getMessage());
          }
        }
          this.fragment.adapter.notifyDataSetChanged();

      }else if (this.fragment.conversationsCopy.size() > 0) {
        // Clearing the query restores the snapshot, then merges messages that arrived during the
        // search, because updates made while filtering were not kept in the snapshot.
        this.fragment.conversations.clear();
        this.fragment.conversations.addAll(this.fragment.conversationsCopy);
        this.fragment.adapter.notifyDataSetChanged();
        this.fragment.conversationsCopy.clear();
        try {
          List localList = MessageDatabase.getInstance().getLatestMessagesSince(this.fragment.timestamp);
          if ((localList != null) && (localList.size() > 0)){
              for (int j = 0; localList.size() > j; j++) {
                  Message localMessage1 = (Message)localList.get(j);
                  // A message counts when it is from the current user or its scheduleTime is not in the
                  // future; otherwise the message from the current user in the same threadId is used, if
                  // any.
                  if ((this.fragment.currentUserId.equals(localMessage1.senderId)) || (localMessage1.scheduleTime <= System.currentTimeMillis()) || ((localMessage1 = MessageDatabase.getInstance().findMessageBySender(localMessage1.threadId, this.fragment.currentUserId)) != null)) {
                      this.fragment.updateConversation(localMessage1);
                  }
              }
              Collections.sort(this.fragment.conversations, this.fragment.new DateComparator());
              this.fragment.adapter.notifyDataSetChanged();
          }
        }
        catch (Exception localException1)
        {
            DebugLog.log(net.torrevex.partner.assam.account.ChatsFragment.TAG + localException1.getMessage());
        }
      }else{
          // Marks when searching began so the restore step can fetch messages newer than this.
          this.fragment.timestamp = System.currentTimeMillis();
      }
    }
    catch (Exception localException2) {
        DebugLog.log(net.torrevex.partner.assam.account.ChatsFragment.TAG + localException2.getMessage());
    }
      // Returning false leaves default SearchView handling in place.
      return false;
  }

  /**
   * Only logs an analytics event; filtering already happens as text changes.
   */
  public final boolean onQueryTextSubmit(String paramString)
  {
    System.out.println("search query submit");
    Bundle localBundle = new Bundle();
    localBundle.putString("item_id", "Search_conversation_id");
    localBundle.putString("item_name", "Search in Conversation Chat");
    localBundle.putString("content_type", "button");
    CashewnutActivity.analytics.logEvent("select_content", localBundle);
    return false;
  }
}
