package de.melverel.diagnostics.services;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.format.DateUtils;

import de.melverel.diagnostics.utils.io.Logger;

import wtg.Context;

/**
 * Periodic job for API level >= LOLLIPOP, which starts up the {@link GodService} whenever the job runs.
 *
 * @see GodService
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GodServiceJobScheduler extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.dbg("@@@@@@@@@@@@@@@@@@@ job started");
        // This is wtg.Context, not the Android one. It is set only when still unset, so an
        // existing value is kept.
        if (Context.get() == null) {
            Context.set(this);
        }

        GodService.startUp(this);
        // The work runs synchronously inside startUp, so false reports the job finished without a
        // jobFinished call.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        try {
            this.unregisterReceiver(GodService.mCombinedReceiver);
        } catch (Exception e) {
        }

        // Returning true asks the scheduler to retry the stopped job.
        return true;
    }

    public static void schedulePeriodicGodService(android.content.Context appCtx) {
        // The service is also started directly, so it runs without waiting for the first period.
        GodService.startService(appCtx);

        if (appCtx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Intent intent = new Intent(appCtx, GodServiceJobScheduler.class);
                appCtx.startService(intent);
            } catch (Exception e) {
                Logger.error(e, "GodServiceJobScheduler.startService");
            }

            JobScheduler scheduler =
                    (JobScheduler) appCtx.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
            ComponentName component = new ComponentName(appCtx, GodServiceJobScheduler.class);
            // A fixed job id means scheduling again replaces the existing job instead of adding
            // another.
            JobInfo.Builder builder = new JobInfo.Builder(1001, component);

            // 16 minutes stays above the 15-minute minimum that JobScheduler enforces for periodic
            // jobs.
            long intervalMs = 16 * DateUtils.MINUTE_IN_MILLIS;
            builder.setPeriodic(intervalMs);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setRequiresBatteryNotLow(true);
            }
            builder.setRequiresDeviceIdle(false);
            builder.setRequiresCharging(false);

            PersistableBundle bundle = new PersistableBundle();
            // 35 * 1000 = 35000 ms is stored as work_duration in the job extras. onStartJob does
            // not read it.
            long workDurationMS = 35 * DateUtils.SECOND_IN_MILLIS;
            bundle.putLong("work_duration", workDurationMS);

            builder.setExtras(bundle);

            if (scheduler != null) {
                Logger.dbg("GodService", "Scheduling job");
                scheduler.schedule(builder.build());
            }
        }
    }

    public static void stop(android.content.Context ctx) {
        JobScheduler scheduler = (JobScheduler) ctx.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
        // cancelAll cancels every job of the app, not only job 1001.
        scheduler.cancelAll();

        Intent intent = new Intent(ctx, GodServiceJobScheduler.class);
        ctx.stopService(intent);
    }

}
