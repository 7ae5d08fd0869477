package local.personaldashboard.mobile;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Periodic job that runs Updates.run on its own thread, not the main thread.
 */
public final class UpdateJob extends JobService {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Future<?> task;

    public static void schedule(Context context) {
        var scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Returns early when the job is already pending, so scheduling again does not restart its
        // period.
        if (scheduler.getPendingJob(8102) != null) return;
        scheduler.schedule(new JobInfo.Builder(8102,
                new ComponentName(context, UpdateJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15L * 60 * 1000).setPersisted(true)
                .setBackoffCriteria(Updates.FAILURE, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
    }
    @Override public boolean onStartJob(JobParameters parameters) {
        // A false result from run asks the scheduler to retry with backoff.
        task = executor.submit(() -> jobFinished(parameters, !Updates.run(this, false)));
        return true;
    }
    @Override public boolean onStopJob(JobParameters parameters) {
        if (task != null) task.cancel(true);
        // Returning true asks for the stopped job to be rescheduled.
        return true;
    }
    @Override public void onDestroy() { executor.shutdownNow(); super.onDestroy(); }
}
