package net.torrevex.partner.assam.account;

/**
 * Only refreshes the conversation adapter.
 */
final class NotifyChangedTask implements Runnable {
  final ChatsFragment fragment;

  NotifyChangedTask(ChatsFragment paramChatsFragment)
  {
    this.fragment = paramChatsFragment;
  }

  public final void run()
  {
    this.fragment.adapter.notifyDataSetChanged();
  }
}
