package net.torrevex.partner.assam.account;

/**
 * Starts a fresh SyncAllThread with the flag set, so the work runs off the calling thread.
 */
final class RefreshGroupsTask implements Runnable {
  final ChatsFragment fragment;

  RefreshGroupsTask(ChatsFragment paramChatsFragment)
  {
    this.fragment = paramChatsFragment;
  }

  public final void run()
  {
    net.torrevex.partner.assam.callback.MessageHandlers localMessageHandlers = net.torrevex.partner.assam.callback.MessageHandlers.getInstance();
    new net.torrevex.partner.assam.callback.SyncAllThread(localMessageHandlers, true).start();
  }
}
