/*
 * Removes the conversation row at index and the last-message time under key, then refreshes the
 * adapter; if there is no time entry, that step is skipped.
 */
package net.torrevex.partner.assam.account;

final class RemoveItemTask implements Runnable {
  final String key;
  final int index;
  final ChatsFragment fragment;

  RemoveItemTask(ChatsFragment fragment, int index, String key)
  {
    this.fragment = fragment;
    this.index = index;
    this.key = key;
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
