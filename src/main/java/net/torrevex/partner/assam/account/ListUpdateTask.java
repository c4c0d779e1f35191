package net.torrevex.partner.assam.account;

/**
 * Adds the item on RESULT_PENDING or removes the entry at index on RESULT_ERROR; any other action
 * only refreshes the adapter.
 */
final class ListUpdateTask implements Runnable {
  final net.torrevex.partner.assam.activities.list.ThreadListItem item;
  final int action;
  final int index;
  final ChatsFragment fragment;

  ListUpdateTask(ChatsFragment paramChatsFragment, int paramInt1, net.torrevex.partner.assam.activities.list.ThreadListItem paramThreadListItem, int paramInt2)
  {
    this.fragment = paramChatsFragment;
    this.action = paramInt1;
    this.item = paramThreadListItem;
    this.index = paramInt2;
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
    } catch (Exception localException) {
      net.torrevex.partner.assam.util.DebugLog.log(net.torrevex.partner.assam.account.ChatsFragment.TAG + localException.getMessage());
    }
  }

}
