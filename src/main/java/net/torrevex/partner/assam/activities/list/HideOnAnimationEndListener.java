/*
 * Animator listener that takes the activity's overlay view out of the layout once the animation it
 * is attached to ends; the start, repeat and cancel callbacks do nothing.
 */
package net.torrevex.partner.assam.activities.list;

import android.animation.Animator;
import android.view.View;

// Hide the view after the animation finishes
final class HideOnAnimationEndListener implements Animator.AnimatorListener
{
    final ConversationViewActivity activity;

    HideOnAnimationEndListener(ConversationViewActivity conversationviewactivity)
    {
        super();
        this.activity = conversationviewactivity;
    }

    @Override
    public final void onAnimationCancel(Animator animator)
    {
    }

    @Override
    public final void onAnimationEnd(Animator animator)
    {
        // Android also calls onAnimationEnd after a cancel, so a cancelled animation still hides
        // the overlay.
        activity.overlayView.setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationRepeat(Animator animator)
    {
    }

    @Override
    public final void onAnimationStart(Animator animator)
    {
    }
}
