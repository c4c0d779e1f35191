// Stand-in for Firebase JobDispatcher's driver (the library cannot be had here). a(job) schedules
// the job's service with the AlarmManager of this device: first at the start of the job's window,
// then (recurring jobs) again every window end, at least every 60 s. Returns 0.
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public final class g {

    private final Context context;

    public g(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public final int a(l job) {
        Intent intent = new Intent(context, job.b);
        PendingIntent pending = PendingIntent.getService(context, (job.b.getName() + job.d).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long first = SystemClock.elapsedRealtime() + job.e.start * 1000L;
        if (job.j)
            alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, first, Math.max(job.e.end, 60) * 1000L, pending);
        else
            alarms.set(AlarmManager.ELAPSED_REALTIME, first, pending);
        return 0;
    }
}
