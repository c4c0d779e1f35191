package net.torrevex.partner.assam.account;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

/**
 * Sends the group update, then polls the local store until the stored member list is shorter than
 * the given length, showing a toast once it is.
 */
final class DeletionPoller implements Runnable {
  final net.torrevex.partner.assam.model.Listing group;
  final net.torrevex.partner.assam.model.Listing lookupGroup;
  final int minLength;
  final ChatsFragment fragment;

  DeletionPoller(ChatsFragment fragment, net.torrevex.partner.assam.model.Listing group, net.torrevex.partner.assam.model.Listing lookupGroup, int minLength)
  {
    this.fragment = fragment;
    this.group = group;
    this.lookupGroup = lookupGroup;
    this.minLength = minLength;
  }

  public final void run()
  {
    try
    {
      net.torrevex.partner.assam.messaging.MessagingCoordinator.getInstance().sendGroup(this.group);
      boolean deleted = false;
      // Poll the stored group until its member list is shorter than before, for at most nine rounds
      for (int i = 0; ; i++)
      {
        // Sleeps before every check, so the first lookup happens two seconds after the send; with
        // nine rounds the wait is about eighteen seconds at most.
        Thread.sleep(2000L);
        net.torrevex.partner.assam.model.Listing local = net.torrevex.partner.assam.database.GroupStore.getInstance().getGroup("" + this.lookupGroup.localId, false);
        // A stored group with a null or empty groupId is not judged yet and just counts as a
        // round.
        if ((local.groupId != null) && (!local.groupId.equals("")))
        {
          deleted = local.members.length() < this.minLength;
          if (deleted)
          {
            // This poller runs on its own thread, so the toast is shown on the UI thread.
            this.fragment.getActivity().runOnUiThread(new Runnable() {
              public void run() {
                CashewnutApplication.showShortToast(fragment.getContext(), fragment.getString(R.string.member_deleted_successfully));
              }
            });
            return;
          }
        }
        if (deleted) {
          return;
        }
        // i runs 0 to 8, so at most nine lookups are made before giving up silently.
        if (i >= 8) {
          break;
        }
      }
    }
    catch (Exception e)
    {
      net.torrevex.partner.assam.util.DebugLog.log(net.torrevex.partner.assam.account.ChatsFragment.TAG + e.getMessage());
    }
  }
}
