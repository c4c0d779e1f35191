package net.torrevex.partner.assam.account;

/**
 * Starts a fresh SyncAllThread with the flag set, so the work runs off the calling thread.
 */
final class RefreshGroupsTask implements Runnable {
  final ChatsFragment fragment;

  RefreshGroupsTask(ChatsFragment fragment)
  {
    this.fragment = fragment;
  }

  public final void run()
  {
    net.torrevex.partner.assam.callback.MessageHandlers messageHandlers = net.torrevex.partner.assam.callback.MessageHandlers.getInstance();
    new net.torrevex.partner.assam.callback.SyncAllThread(messageHandlers, true).start();
  }
}
