/*
 * On any touch, makes the touched view focusable, including in touch mode. It returns false so the
 * event still reaches the view's normal touch handling.
 */
package net.torrevex.partner.assam.activities;

import android.view.MotionEvent;
import android.view.View;

final class FocusOnTouchListener implements View.OnTouchListener {

    final GroupCreateActivity activity;

    FocusOnTouchListener(GroupCreateActivity a) { activity = a; }

    @Override
    public final boolean onTouch(View v,MotionEvent event) {
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        return false;
    }

}
