/*
 * Click handler that only dismisses the dialog passed to its constructor, whichever view was
 * clicked.
 */
package net.torrevex.partner.assam.activities.list;

import android.app.Dialog;
import android.view.View;

final class DialogDismissListener implements View.OnClickListener {
    final Dialog dialog;
    final ConversationViewActivity activity;

    DialogDismissListener(ConversationViewActivity conversationViewActivity, Dialog dialog) {
        this.activity = conversationViewActivity;
        this.dialog = dialog;
    }

    public final void onClick(View arg0) {
        dialog.dismiss();
    }
}
