package net.torrevex.partner.assam.activities.list;

/**
 * Loads, when the main screen starts, the list state that lives outside the tables: the timers
 * of the stored messages that are scheduled for a later send, and the settings they run by.
 */
public final class ListDataManager {
    private static ListDataManager instance = null;

    public static ListDataManager getInstance() {
        if (instance == null) {
            instance = new ListDataManager();
        }
        return instance;
    }

    public static void initialize() {
        MessageScheduler.getInstance();
    }

    /**
     * Puts every stored message scheduled for later back on the scheduler, so a restart does not
     * lose it.
     */
    public final void loadData() {
        MessageScheduler.loadScheduledTimes();
    }

    /** Reloads the settings the timers run by and starts the auto-lock timer (once). */
    public final void refreshData() {
        MessageScheduler.loadSettings();
        MessageScheduler.getInstance().startRefreshTimer();
    }
}
