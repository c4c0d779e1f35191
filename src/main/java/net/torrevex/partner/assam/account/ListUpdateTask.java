/*
 * Adds or removes one conversation row for the fragment. RESULT_PENDING appends the item,
 * RESULT_ERROR removes the row at index, and any other action only refreshes the adapter.
 */
package net.torrevex.partner.assam.account;

final class ListUpdateTask implements Runnable {
  final net.torrevex.partner.assam.activities.list.ThreadListItem item;
  final int action;
  final int index;
  final ChatsFragment fragment;

  ListUpdateTask(ChatsFragment fragment, int action, net.torrevex.partner.assam.activities.list.ThreadListItem item, int index)
  {
    this.fragment = fragment;
    this.action = action;
    this.item = item;
    this.index = index;
  }

  public final void run()
  {
    try
    {
      if (this.action == net.torrevex.partner.assam.model.Mailbox.RESULT_PENDING) {
        this.fragment.conversations.add(this.item);
      } else if (this.action == net.torrevex.partner.assam.model.Mailbox.RESULT_ERROR) {
        this.fragment.conversations.remove(this.index);
      }
      this.fragment.adapter.notifyDataSetChanged();
    } catch (Exception e) {
      // If remove throws for an index outside the list, the exception is logged and the refresh is
      // skipped.
      net.torrevex.partner.assam.util.DebugLog.log(net.torrevex.partner.assam.account.ChatsFragment.TAG + e.getMessage());
    }
  }

}
