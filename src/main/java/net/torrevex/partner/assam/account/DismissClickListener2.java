/*
 * Click handler whose only effect is to dismiss the dialog it was built with; it does not process
 * any text the dialog holds.
 */
package net.torrevex.partner.assam.account;

import android.app.Dialog;
import android.view.View;

final class DismissClickListener2  implements View.OnClickListener {
  final ContactsFragment fragment;
  final Dialog dialog;

  DismissClickListener2(ContactsFragment fragment, Dialog dialog)
  {
    this.fragment = fragment;
      this.dialog = dialog;
  }

  public final void onClick(View view)
  {
    this.dialog.dismiss();
  }
}
