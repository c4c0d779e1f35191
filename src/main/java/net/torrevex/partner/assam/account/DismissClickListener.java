/*
 * Click listener that closes the Dialog passed to its constructor whenever the view it is attached
 * to is clicked.
 */
package net.torrevex.partner.assam.account;

import android.app.Dialog;
import android.view.View;

final class DismissClickListener
implements View.OnClickListener {

    final AddAccountFragment host;
    final Dialog dialog;


    DismissClickListener(AddAccountFragment host, Dialog dialog) {
        this.host = host;
        this.dialog = dialog;
    }


    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}
