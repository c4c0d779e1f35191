// Stand-in for Firebase JobDispatcher's driver (the library cannot be had here). schedule(job) schedules
// the job's service with the AlarmManager of this device: first at the start of the job's window,
// then (recurring jobs) again every window end, at least every 60 s. Returns 0.
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public final class GooglePlayDriver {

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public final int schedule(Job job) {
        Intent intent = new Intent(context, job.serviceClass);
        PendingIntent pending = PendingIntent.getService(context, (job.serviceClass.getName() + job.tag).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long first = SystemClock.elapsedRealtime() + job.trigger.start * 1000L;
        if (job.recurring)
            alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, first, Math.max(job.trigger.end, 60) * 1000L, pending);
        else
            alarms.set(AlarmManager.ELAPSED_REALTIME, first, pending);
        return 0;
    }
}
