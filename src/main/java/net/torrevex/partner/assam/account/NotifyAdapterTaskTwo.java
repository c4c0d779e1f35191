/*
 * Asks the contacts adapter to redraw from its current data, without changing any list itself.
 */
package net.torrevex.partner.assam.account;

final class NotifyAdapterTaskTwo implements Runnable {
  final ContactsFragment fragment;

  NotifyAdapterTaskTwo(ContactsFragment fragment)
  {
    this.fragment = fragment;
  }

  public final void run()
  {
    this.fragment.adapter.notifyDataSetChanged();
  }
}
