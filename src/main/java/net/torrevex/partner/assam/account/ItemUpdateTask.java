/*
 * Applies one change event to the chat list. A non-error action either updates a conversation from
 * a Message or swaps in a new Listing for a group row, then resorts and refreshes. An error action
 * with a Message re-reads the thread's latest stored message. If none remains, the row is removed
 * through addEntry; otherwise the row is updated from that message.
 */
package net.torrevex.partner.assam.account;

import java.util.Collections;

final class ItemUpdateTask implements Runnable {
  final int action;
  final Object payload;
  final ChatsFragment fragment;

  ItemUpdateTask(ChatsFragment fragment, int action, Object payload)
  {
      this.fragment = fragment;
      this.action = action;
      this.payload = payload;
  }

  public final void run()
  {
      // When setLoadingState returns true for this action, the event ends here and the list is
      // left untouched.
      if (this.fragment.setLoadingState(this.action)) {
          return;
      }
      net.torrevex.partner.assam.model.Message message;
      try{
          if (this.action != net.torrevex.partner.assam.model.Mailbox.RESULT_ERROR) {
              if ((this.payload instanceof net.torrevex.partner.assam.model.Message)){
                  message = (net.torrevex.partner.assam.model.Message)this.payload;
                  // A message older than the last time recorded for its threadId is ignored, so late
                  // arrivals cannot move a conversation back.
                  if ((this.fragment.lastMessageTimes.containsKey(message.threadId)) && (this.fragment.lastMessageTimes.get(message.threadId).longValue() > message.timestamp)) {
                      return;
                  }
                  this.fragment.updateConversation(message);
              }else{
                  if ((this.payload instanceof net.torrevex.partner.assam.model.Listing)) {
                      net.torrevex.partner.assam.model.Listing group = (net.torrevex.partner.assam.model.Listing)this.payload;
                      // A group update applies only when the user is a member and the group
                      // already has a row; a negative findPosition means there is no row.
                      if (this.fragment.isGroupMember(group.groupId)) {
                          int i = this.fragment.findPosition(group.groupId);
                          if (i >= 0) {
                              this.fragment.conversations.get(i).group = group;
                          }
                      }
                  }
              }
              // Resorting after every change keeps the list in DateComparator order, since
              // updateConversation may change a row's time.
              Collections.sort(this.fragment.conversations, this.fragment.new DateComparator());
              this.fragment.adapter.notifyDataSetChanged();
          }else if ((this.action == net.torrevex.partner.assam.model.Mailbox.RESULT_ERROR) && ((this.payload instanceof net.torrevex.partner.assam.model.Message))) {
              message = (net.torrevex.partner.assam.model.Message)this.payload;
              // Only threads that have a recorded last-message time are handled; an error for any
              // other thread is ignored.
              if (this.fragment.lastMessageTimes.containsKey(message.threadId)) {
                  net.torrevex.partner.assam.model.Message latestMessage = net.torrevex.partner.assam.database.MessageDatabase.getInstance().getLatestMessageInGroup(message.threadId);
                  if (latestMessage == null) {
                      int j = this.fragment.findPosition(message.threadId);
                      if (j >= 0) {
                          // When no stored message remains for the thread, its time entry is
                          // dropped and addEntry gets a null item, row index j and RESULT_ERROR,
                          // the action ListUpdateTask treats as removing that index.
                          this.fragment.lastMessageTimes.remove(message.threadId);
                          this.fragment.addEntry(null, j, net.torrevex.partner.assam.model.Mailbox.RESULT_ERROR);
                      }
                  }else{
                      this.fragment.updateConversation(latestMessage);
                  }
              }
          }

      }catch (Exception e)
      {
          net.torrevex.partner.assam.util.DebugLog.log(net.torrevex.partner.assam.account.ChatsFragment.TAG + e.getMessage());
      }
  }

}
