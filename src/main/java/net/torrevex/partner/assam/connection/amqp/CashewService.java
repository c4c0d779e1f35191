/*
 * A scheduled job service that starts a resend thread for queued messages when the network is up
 * and a server address is known. onCreate loads the stored user and takes the account's cashewnut
 * id as serverAddress. It registers for network events only when that id is non-empty. onStartJob
 * keeps the job parameters, and on the first run in the process it starts the scheduler's config
 * timer. An EVENT_FINISH_TASK event then finishes the kept job and asks for it to be rescheduled.
 */
package net.torrevex.partner.assam.connection.amqp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.ResendQueue;
import net.torrevex.partner.assam.ResendThread;
import net.torrevex.partner.assam.activities.list.MessageScheduler;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.EventBus;

public class CashewService extends JobService implements ServiceConnection, EventBus.EventListener {

    UserProfile config = null;
    public String serverAddress = "";
    public JobParameters currentJob = null;
    /**
     * Static, so the flag outlives single service instances and the timer starts once per process.
     */
    private static boolean configTimerStarted = false;

    @Override
    public final void onEvent(int type, Object... params) {
        // Only EVENT_FINISH_TASK is handled; any other event type is ignored.
        switch (type) {
            case EventBus.EVENT_FINISH_TASK:

                if (currentJob != null) {
                    DebugLog.log("Notification to finish the task");
                    // finish the running job and ask for it to be rescheduled
                    jobFinished(currentJob, true);
                }

                break;
        }
    }

    @Override
    public final boolean onStopJob() {

        DebugLog.log("stop job is called");

        // Returning false tells the dispatcher not to retry the stopped job.
        return false;
    }

    @Override
    public final boolean onStartJob(JobParameters dispatcher) {

        // serverAddress stays empty when onCreate could not load the account, so no resend work
        // starts.
        if (CashewnutApplication.isNetworkConnected() && (serverAddress != null && !serverAddress.equals(""))) {
            ResendQueue resendQueue = ResendQueue.getInstance();
            ResendThread thread = new ResendThread(resendQueue);
            thread.start();

            currentJob = dispatcher;

            // The scheduler's timer runs for the whole process; it is started by the first run only.
            if (!configTimerStarted) {
                configTimerStarted = true;
                MessageScheduler.getInstance().startConfigTimer();
            }
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // permitAll turns off StrictMode's thread checks on API levels above 9, so disk and
        // network work on the main thread is not flagged.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        try {
            UserAccount.getInstance();
            config = UserAccount.loadUser();

            AccountMapper am = AccountMapper.getInstance();
            serverAddress = am.getAccount().cashewnutId;
        } catch (Exception e) {
            // After a failure serverAddress keeps its earlier value, "" if loadUser threw, and the
            // service does not register for events.
            if (DebugLog.enabled)
                DebugLog.log("CashewService" + e.getMessage());
        }

        // The null check matters because cashewnutId itself may be null.
        if (serverAddress != null && !serverAddress.equals(""))
            EventBus.getInstance().register(this, EventBus.IS_NETWORK_ACTIVE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName arg0, IBinder arg1) {
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
    }
}
