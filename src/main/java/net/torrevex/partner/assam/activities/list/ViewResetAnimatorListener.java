/*
 * Animator listener that snaps the activity's overlay view back to x = 0 when an animation ends;
 * the other callbacks are empty.
 */
package net.torrevex.partner.assam.activities.list;

import android.animation.Animator;

// Moves the overlay back to x = 0 when the animation ends
final class ViewResetAnimatorListener implements Animator.AnimatorListener
{
    final ConversationViewActivity activity;

    ViewResetAnimatorListener(ConversationViewActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void onAnimationCancel(Animator animator)
    {
    }

    @Override
    public final void onAnimationEnd(Animator animator)
    {
        // Android also calls onAnimationEnd after a cancel, so a cancelled slide still returns the
        // overlay to its start.
        this.activity.overlayView.setX(0.0F);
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
