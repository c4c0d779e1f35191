package net.torrevex.partner.assam.account;

/**
 * Removes the row at index and the key's last-message time so later updates are not compared
 * against a deleted conversation.
 */
final class RemoveItemTask implements Runnable {
  final String key;
  final int index;
  final ChatsFragment fragment;

  RemoveItemTask(ChatsFragment paramChatsFragment, int paramInt, String paramString)
  {
    this.fragment = paramChatsFragment;
    this.index = paramInt;
    this.key = paramString;
  }

  public final void run()
  {
    this.fragment.conversations.remove(this.index);
    if (this.fragment.lastMessageTimes.containsKey(this.key)) {
      this.fragment.lastMessageTimes.remove(this.key);
    }
    this.fragment.adapter.notifyDataSetChanged();
  }
}
