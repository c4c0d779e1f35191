/*
 * Refreshes the chat fragment's adapter without touching any list, so the views show edits made
 * elsewhere.
 */
package net.torrevex.partner.assam.account;

final class NotifyChangedTask implements Runnable {
  final ChatsFragment fragment;

  NotifyChangedTask(ChatsFragment fragment)
  {
    this.fragment = fragment;
  }

  public final void run()
  {
    this.fragment.adapter.notifyDataSetChanged();
  }
}
