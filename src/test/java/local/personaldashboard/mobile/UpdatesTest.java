/*
 * Tests the update path against the server in stubs/ReleaseServer.java: each test writes its own
 * manifest, host makes Robolectric's package manager read the download as a newer version with the
 * app's signers, runJob drives UpdateJob as the scheduler would, and answer plays back the
 * installer's result. Example reuses host, runJob and answer.
 */
package local.personaldashboard.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * The server uses this folder's name as the release tag and its files, in name order, as
     * assets.
     */
    static final File RELEASE = new File("target/release/v0.1.7");
    /**
     * Any bytes do, since host makes the package manager describe whatever file sits at the
     * download paths; the manifest's sha256 is checked against these bytes.
     */
    static final byte[] APK = "an update of the app".getBytes();
    private static StandIn releases;
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass public static void start() throws Exception {
        RELEASE.mkdirs();
        Files.write(new File(RELEASE, "PersonalDashboard-0.1.7.apk").toPath(), APK);
        releases = new StandIn("stubs/ReleaseServer.java", RELEASE.getPath());
    }
    @AfterClass public static void stop() { releases.close(); }

    /** Writes the release's update-manifest.json. */
    static JSONObject manifest(int versionCode, String sha256) throws Exception {
        var manifest = new JSONObject().put("packageName", "local.personaldashboard.mobile").put("versionCode", versionCode)
                .put("versionName", "0.1.7").put("sha256", sha256).put("apk", "PersonalDashboard-0.1.7.apk");
        // Rewritten by each test; the server lists the folder anew on every request, so the latest
        // write is what it serves.
        Files.writeString(new File(RELEASE, "update-manifest.json").toPath(), manifest.toString());
        return manifest;
    }
    static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    @Before public void host() { host(app); }
    /**
     * The host's part: the installed app's signers, the downloaded archive read as version code 8
     * of the app with the same signers, and the install permission.
     */
    static void host(Context app) {
        var packages = shadowOf(app.getPackageManager());
        var signers = new SigningInfo(3, List.of(new Signature("0102")), List.of(), List.of());
        // The installed app and the archive share one signers object, so the two compare as signed
        // alike.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signers;
        var archive = new PackageInfo();
        archive.packageName = app.getPackageName(); archive.setLongVersionCode(8); archive.signingInfo = signers;
        // Both the partial and the finished download path read as the same archive.
        for (String name : new String[]{"dashboard-update.part", "dashboard-update.apk"})
            packages.setPackageArchiveInfo(new File(app.getFilesDir(), name).getAbsolutePath(), archive);
        packages.setCanRequestPackageInstalls(true);
    }
    /** The installer's answer, sent to the session's status receiver as Android does. */
    static void answer(Context app, int session, Intent result) throws Exception {
        // Robolectric's session shadow keeps the app's status receiver in a private field, read
        // here by reflection so the test can send what the system installer would.
        IntentSender receiver = ReflectionHelpers.getField(
                Shadow.extract(app.getPackageManager().getPackageInstaller().openSession(session)), "statusReceiver");
        receiver.sendIntent(app, 0, result, null, null);
        // Delivery runs through the main looper, so idling it runs the receiver before this method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the update job as the scheduler does, and waits until it says it is finished. */
    static UpdateJob runJob() throws InterruptedException {
        var job = Robolectric.buildService(UpdateJob.class).create().get();
        job.onStartJob(null);
        // Polls up to 600 times 100 ms, one minute, since the job may finish after onStartJob
        // returns.
        for (int wait = 0; wait < 600 && !shadowOf(job).getIsJobFinished(); wait++) Thread.sleep(100);
        return job;
    }

    @Test public void theScheduledJobDownloadsVerifiesAndInstalls() throws Exception {
        manifest(8, sha256(APK));
        // No reschedule request means the job finished its run as done.
        assertFalse(shadowOf(runJob()).getIsRescheduleNeeded());
        var state = Updates.state(app);
        assertTrue(state.getBoolean("ready"));
        assertEquals(8, state.getInt("versionCode"));
        assertArrayEquals(APK, Files.readAllBytes(Updates.file(app).toPath()));
        int session = Collector.prefs(app).getInt("updateSession", -1);
        assertTrue(app.getPackageManager().getPackageInstaller().getSessionInfo(session) != null);

        answer(app, session, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertFalse(Collector.prefs(app).contains("updateSession"));
        assertEquals("已更新至 " + Updates.NAME, Updates.state(app).getString("status"));
    }
    @Test public void aManualCheckOnTheSameVersionSaysItIsTheLatest() throws Exception {
        manifest(Updates.VERSION, sha256(APK));
        // run returns true for a check that ends well even with nothing to install, and it opens
        // no installer session.
        assertTrue(Updates.run(app, true));
        assertEquals("已是最新版本 " + Updates.NAME, Updates.state(app).getString("status"));
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
    @Test public void aDownloadWithTheWrongHashFails() throws Exception {
        // The hash of empty bytes does not match APK, so the download must be refused.
        manifest(8, sha256(new byte[0]));
        assertFalse(Updates.run(app, true));
        assertFalse(Updates.file(app).exists());
        assertTrue(Updates.state(app).getString("status").contains("安装包完整性校验失败"));
        // Stored as 0 rather than absent, which the -1 default would show.
        assertEquals(0, Collector.prefs(app).getLong("updateChecked", -1));
    }

    @Test public void theReceiverKeepsTheConfirmationAndReportsFailure() throws Exception {
        Updates.save(app, manifest(8, sha256(APK)));
        Collector.prefs(app).edit().putInt("updateSession", 5).commit();
        var confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        app.sendBroadcast(new Intent(app, UpdateReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation is kept as its URI text, which outlives the broadcast.
        assertEquals(confirm.toUri(0), Collector.prefs(app).getString("updateAction", null));
        assertTrue(Updates.state(app).getBoolean("needsAction"));

        app.sendBroadcast(new Intent(app, UpdateReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict"));
        shadowOf(Looper.getMainLooper()).idle();
        // A failure clears both the session and the waiting confirmation, and its message enters
        // the status.
        assertFalse(Collector.prefs(app).contains("updateSession") || Collector.prefs(app).contains("updateAction"));
        assertTrue(Updates.state(app).getString("status").contains("conflict"));
        assertFalse(Updates.state(app).getBoolean("needsAction"));
    }

    @Test public void dueWaitsADayAfterSuccessAndAnHourAfterAnAttempt() {
        long hour = 3_600_000, now = 100 * Updates.DAY;
        // Arguments read as now, last success, last attempt; with neither recorded, a check is
        // due.
        assertTrue(Updates.due(now, 0, 0));
        // Success half an hour ago: wait.
        assertFalse(Updates.due(now, now - hour / 2, now - hour / 2));
        assertTrue(Updates.due(now, now - Updates.DAY, now - Updates.DAY));
        // No success and an attempt half an hour ago: wait; at exactly an hour it is due.
        assertFalse(Updates.due(now, 0, now - hour / 2));
        assertTrue(Updates.due(now, 0, now - hour));
        // Times after now, as after a clock set back, count as due.
        assertTrue(Updates.due(now, now + hour, now + hour));
    }
    @Test public void validateManifestRefusesEachBadField() throws Exception {
        var valid = manifest(8, sha256(APK));
        Updates.validateManifest(valid);
        // Each breaks one field: another package, version code 0, an empty name, a hash too short,
        // another apk name, and a name that steps out of the folder.
        Object[][] bad = {{"packageName", "other.app"}, {"versionCode", 0}, {"versionName", ""},
                {"sha256", "abc"}, {"apk", "other.apk"}, {"apk", "PersonalDashboard-../x.apk"}};
        for (Object[] field : bad) {
            // A copy made from the valid manifest's text, so only one field is wrong per case.
            var manifest = new JSONObject(valid.toString()).put((String) field[0], field[1]);
            assertThrows(field[0] + "=" + field[1], Exception.class, () -> Updates.validateManifest(manifest));
        }
    }
}
