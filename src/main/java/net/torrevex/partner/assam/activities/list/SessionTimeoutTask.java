package net.torrevex.partner.assam.activities.list;

import java.util.TimerTask;

import net.torrevex.partner.assam.CashewnutActivity;

/**
 * Refresh-timer task of MessageScheduler: locks the app once the user has been inactive for longer
 * than the auto-lock time chosen in the settings. minDelay holds the position picked in the
 * settings' lock-time list; 0 or below (also when "remember password" is on) means no automatic
 * lock.
 */
final class SessionTimeoutTask extends TimerTask {
    /**
     * Minutes for each position of the settings' lock-time list (Off, 1, 5, 10, 15, 30, 60).
     */
    private static final int[] LOCK_MINUTES = {0, 1, 5, 10, 15, 30, 60};

    SessionTimeoutTask(MessageScheduler scheduler) {
    }

    @Override
    public final void run() {
        int position = MessageScheduler.minDelay;
        if (position > 0 && position < LOCK_MINUTES.length) {
            CashewnutActivity.lockAfterInactivity(LOCK_MINUTES[position] * 60000L);
        }
    }
}
