/*
 * Closes the dialog it was built with when its view is clicked, and does nothing else.
 */
package net.torrevex.partner.assam.activities;

import android.app.Dialog;
import android.view.View;

final class DismissClickListener implements View.OnClickListener {

    final ContactsFragment owner;
    final Dialog dialog;

    DismissClickListener(ContactsFragment o,Dialog d) {
        owner = o;
        dialog = d;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }

}
