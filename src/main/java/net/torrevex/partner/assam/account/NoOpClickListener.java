/*
 * Dialog button handler that does nothing, so pressing the button only closes the dialog through
 * its default handling.
 */
package net.torrevex.partner.assam.account;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
  final ContactsFragment fragment;

  NoOpClickListener(ContactsFragment fragment)
  {
    this.fragment = fragment;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
