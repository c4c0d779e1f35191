package net.torrevex.partner.assam.account;

/**
 * Only refreshes the contact adapter.
 */
final class NotifyAdapterTaskTwo implements Runnable {
  final ContactsFragment fragment;

  NotifyAdapterTaskTwo(ContactsFragment paramContactsFragment)
  {
    this.fragment = paramContactsFragment;
  }

  public final void run()
  {
    this.fragment.adapter.notifyDataSetChanged();
  }
}
