/*
 * Runs the app's main path once and prints what each step leaves behind: the scheduled job, an
 * update job against the release server and, if it opened an install, a successful installer
 * answer, three sessions stored and summarised, rows handed out for mirroring and marked, and a
 * sync to the server given by -Dserver and -Dtoken.
 */
package local.personaldashboard.mobile;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, against the two stand-ins that the README starts first, and
 * prints what it does. Not part of the default test run: `mvn -B -q test -Dtest=Example
 * -Dserver=http://127.0.0.1:8080 -Dtoken=secret`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The same job id CollectorTest checks; Robolectric created Collector on startup, and
        // Collector scheduled the job.
        var scheduled = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(8102);
        System.out.println(app.getClass().getSimpleName() + " started; job " + scheduled.getId() + " runs "
                + scheduled.getService().getShortClassName() + " every " + scheduled.getIntervalMillis() / 60000 + " minutes");

        // host must come first, so the download reads as a newer version signed like the app and
        // the install is allowed.
        UpdatesTest.host(app);
        UpdatesTest.runJob();
        System.out.println("update state after the job: " + Updates.state(app));
        // The job keeps a session number in the preferences when it opened an install; with none
        // stored, the default -1 skips the answer.
        int session = Collector.prefs(app).getInt("updateSession", -1);
        if (session >= 0) {
            UpdatesTest.answer(app, session, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
            System.out.println("update state after the installer's answer: " + Updates.state(app));
        }

        long now = System.currentTimeMillis();
        try (var store = new Store(app)) {
            store.insert(new ForegroundParser.Session("org.example.mail", "org.example.mail.Inbox", now - 3_000_000, now - 1_200_000), "Mail", "work");
            store.insert(new ForegroundParser.Session("org.example.maps", "org.example.maps.Map", now - 1_500_000, now - 600_000), "Maps", "personal");
            // Overlaps the first Mail row from now-2,000,000 to now-1,200,000, so only
            // now-1,200,000 to now-300,000 is kept, as StoreTest shows for insert.
            store.insert(new ForegroundParser.Session("org.example.mail", "org.example.mail.Inbox", now - 2_000_000, now - 300_000), "Mail", "work");
            System.out.println("today: " + store.summary().toString(2));
            System.out.println("day report: " + store.report("day", "", now));
            var rows = store.pending("mirrored", 10);
            for (int index = 0; index < rows.length(); index++) {
                System.out.println("mirror event: " + Store.awEvent(rows.getJSONObject(index)));
                // Marking right after printing means a later run no longer gets this row from
                // pending.
                store.marked(rows.getJSONObject(index).getString("id"), "mirrored");
            }
            Collector.prefs(app).edit().putString("server", System.getProperty("server", ""))
                    .putString("token", System.getProperty("token", "")).commit();
            SyncClient.sync(app);
            System.out.println("synced at " + Collector.prefs(app).getLong("synced", 0) + ", error \""
                    + Collector.prefs(app).getString("error", "") + "\", pending " + store.pending("synced", 300).length());
        }
    }
}
