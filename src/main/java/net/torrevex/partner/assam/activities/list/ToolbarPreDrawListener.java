/*
 * One-shot pre-draw listener on the activity's content view. On the first pass it reads the screen
 * rotation and the host activity's action bar height. It then unregisters itself whether or not
 * the host instance exists, so it never runs a second time.
 */
package net.torrevex.partner.assam.activities.list;

import android.view.ViewTreeObserver;
import android.view.WindowManager;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.util.BitmapUtil;

final class ToolbarPreDrawListener implements ViewTreeObserver.OnPreDrawListener
{
    final ConversationViewActivity activity;

    ToolbarPreDrawListener(ConversationViewActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final boolean onPreDraw()
    {
        // With no host instance there is no action bar to read, so the listener only detaches.
        if (CashewnutActivity.instance == null)
        {
            this.activity.contentView.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        else
        {
            // getRotation returns a Surface rotation constant, where 1 and 3 are the two landscape
            // turns of 90 and 270 degrees.
            int rotation = ((WindowManager)CashewnutApplication.application.getSystemService("window")).getDefaultDisplay().getRotation();

            int height = CashewnutActivity.instance.getSupportActionBar().getHeight();
            // The computed toolbar heights are not used any further
            if (height == BitmapUtil.dpToPx(48) || height == BitmapUtil.dpToPx(40))
            {
                BitmapUtil.dpToPx(48);
                if (rotation == 3 || rotation == 1)
                {
                    BitmapUtil.dpToPx(40);
                }
            }

            this.activity.contentView.getViewTreeObserver().removeOnPreDrawListener(this);
        }

        // Returning false cancels this one draw pass, and because the listener has already removed
        // itself, the next pass draws normally.
        return false;
    }

}
