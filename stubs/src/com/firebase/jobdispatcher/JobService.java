// Stand-in for Firebase JobDispatcher's JobService (the library cannot be had here), with only the
// members the app uses. Each start of the service (the alarm set by GooglePlayDriver.schedule, or startService) runs
// onStartJob; the job ends, and the service stops for that start, when onStartJob returns false or
// jobFinished is called, so the next run creates the service anew.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    /** Called when a running job must stop; nothing here stops jobs. */
    public abstract boolean onStopJob();

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!onStartJob(new JobParameters()))
            stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
