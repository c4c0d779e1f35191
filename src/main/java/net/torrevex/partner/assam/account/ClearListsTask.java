/*
 * Empties both the conversation list and the per-thread last-message times, then refreshes the
 * adapter so the list shows empty.
 */
package net.torrevex.partner.assam.account;

final class ClearListsTask implements Runnable {
  final ChatsFragment fragment;

  ClearListsTask(ChatsFragment fragment)
  {
    this.fragment = fragment;
  }

  public final void run()
  {
    this.fragment.conversations.clear();
    this.fragment.lastMessageTimes.clear();
    this.fragment.adapter.notifyDataSetChanged();
  }
}
