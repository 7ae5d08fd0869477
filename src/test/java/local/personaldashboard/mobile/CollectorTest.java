/*
 * Starts the app from its manifest under Robolectric and checks that Collector ran and left the
 * update job scheduled, periodic and kept across reboots.
 */
package local.personaldashboard.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CollectorTest {
    @Test public void startFromTheManifestSchedulesTheUpdateJob() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Collector);
        // The manifest's version code must equal Updates.VERSION, the number the update check
        // compares a release against.
        assertEquals(Updates.VERSION, app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode());
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(8102);
        assertEquals(UpdateJob.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic() && job.isPersisted());
    }
}
