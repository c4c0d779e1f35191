/*
 * Only tells the contacts fragment's adapter that its data changed, so the list redraws.
 */
package net.torrevex.partner.assam.account;

final class NotifyAdapterTask implements Runnable {
  final ContactsFragment fragment;

  NotifyAdapterTask(ContactsFragment fragment)
  {
    this.fragment = fragment;
  }

  public final void run()
  {
    this.fragment.adapter.notifyDataSetChanged();
  }
}
