// Stand-in for the Firebase JobDispatcher library (not served by any reachable registry):
// JobService, a real android.app.Service. No scheduler is involved: each start of the service
// (Context.startService) runs the job once through onStartJob on the main thread. A job that
// reports no work left (onStartJob returns false) stops the service for that start; one still
// working stops it when it calls jobFinished.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!onStartJob(new JobParameters())) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
