package net.torrevex.partner.assam.account;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the dialog without any other action.
 */
final class DismissClickListener2  implements View.OnClickListener {
  final ContactsFragment fragment;
  final Dialog dialog;

  DismissClickListener2(ContactsFragment paramContactsFragment, Dialog paramDialog)
  {
    this.fragment = paramContactsFragment;
      this.dialog = paramDialog;
  }

  public final void onClick(View paramView)
  {
    this.dialog.dismiss();
  }
}
