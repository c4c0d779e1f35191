package net.torrevex.partner.assam.account;

import java.util.Collections;

/**
 * Applies one incoming change to the conversation list: a message or group update, or, on
 * RESULT_ERROR, a removed message.
 */
final class ItemUpdateTask implements Runnable {
  final int action;
  final Object payload;
  final ChatsFragment fragment;

  ItemUpdateTask(ChatsFragment paramChatsFragment, int paramInt, Object paramObject)
  {
      this.fragment = paramChatsFragment;
      this.action = paramInt;
      this.payload = paramObject;
  }

  public final void run()
  {
      // When setLoadingState reports the action as handled, nothing else runs.
      if (this.fragment.setLoadingState(this.action)) {
          return;
      }
      net.torrevex.partner.assam.model.Message localMessage;
      try{
          if (this.action != net.torrevex.partner.assam.model.Mailbox.RESULT_ERROR) {
              if ((this.payload instanceof net.torrevex.partner.assam.model.Message)){
                  localMessage = (net.torrevex.partner.assam.model.Message)this.payload;
                  // A message older than the last time recorded for its threadId is ignored, so late
                  // arrivals cannot move a conversation back.
                  if ((this.fragment.lastMessageTimes.containsKey(localMessage.threadId)) && (this.fragment.lastMessageTimes.get(localMessage.threadId).longValue() > localMessage.timestamp)) {
                      return;
                  }
                  this.fragment.updateConversation(localMessage);
              }else{
                  if ((this.payload instanceof net.torrevex.partner.assam.model.Listing)) {
                      net.torrevex.partner.assam.model.Listing localGroup = (net.torrevex.partner.assam.model.Listing)this.payload;
                      // Group updates only replace the group on an existing row; an unknown group
                      // adds no row.
                      if (this.fragment.isGroupMember(localGroup.groupId)) {
                          int i = this.fragment.findPosition(localGroup.groupId);
                          if (i >= 0) {
                              this.fragment.conversations.get(i).group = localGroup;
                          }
                      }
                  }
              }
              // Sorting after every non-error update keeps the list in comparator order.
              Collections.sort(this.fragment.conversations, this.fragment.new DateComparator());
              this.fragment.adapter.notifyDataSetChanged();
          }else if ((this.action == net.torrevex.partner.assam.model.Mailbox.RESULT_ERROR) && ((this.payload instanceof net.torrevex.partner.assam.model.Message))) {
              localMessage = (net.torrevex.partner.assam.model.Message)this.payload;
              if (this.fragment.lastMessageTimes.containsKey(localMessage.threadId)) {
                  // After a deletion the row shows the newest remaining message; with none left
                  // the row and its time entry are dropped.
                  net.torrevex.partner.assam.model.Message localMessage1 = net.torrevex.partner.assam.database.MessageDatabase.getInstance().getLatestMessageInGroup(localMessage.threadId);
                  if (localMessage1 == null) {
                      int j = this.fragment.findPosition(localMessage.threadId);
                      if (j >= 0) {
                          this.fragment.lastMessageTimes.remove(localMessage.threadId);
                          this.fragment.addEntry(null, j, net.torrevex.partner.assam.model.Mailbox.RESULT_ERROR);
                      }
                  }else{
                      this.fragment.updateConversation(localMessage1);
                  }
              }
          }

      }catch (Exception localException)
      {
          net.torrevex.partner.assam.util.DebugLog.log(net.torrevex.partner.assam.account.ChatsFragment.TAG + localException.getMessage());
      }
  }

}
