/*
 * Tests Store: overlap cutting on insert, launcher filtering, the today summary, day and week
 * reports split at local midnights and hours, and the synced and mirrored flags. Times come from
 * at, in the zone open fixes, and ranges lists pending rows in Store's order, which the first test
 * shows is by start time.
 */
package local.personaldashboard.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private Store store;

    @Before public void open() {
        // Reports and summaries split time at local midnights and hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        store = new Store(RuntimeEnvironment.getApplication());
    }
    static long at(String time) {
        return LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
    private void insert(String pkg, String app, long start, long end) {
        // Every row gets the activity pkg + ".Main", which the mirror test later reads back as
        // classname.
        store.insert(new ForegroundParser.Session(pkg, pkg + ".Main", start, end), app, "personal");
    }
    private List<String> ranges(String field) throws Exception {
        var rows = store.pending(field, 100); var result = new ArrayList<String>();
        for (int index = 0; index < rows.length(); index++) {
            var row = rows.getJSONObject(index);
            result.add(row.getString("pkg") + " " + row.getLong("start") + "-" + row.getLong("end"));
        }
        return result;
    }

    @Test public void insertKeepsOnlyThePartsNotCoveredForThatPackage() throws Exception {
        insert("a", "A", 10, 20);
        insert("a", "A", 30, 40);
        // A row nested inside an earlier one, as older data may hold.
        var nested = new ContentValues();
        nested.put("id", "a:12"); nested.put("start", 12); nested.put("end", 15); nested.put("pkg", "a");
        store.getWritableDatabase().insert("sessions", null, nested);
        // Against a rows 10-20, 12-15 and 30-40, the span 5-45 keeps only 5-10, 20-30 and 40-45;
        // the same span again is then fully covered and adds nothing.
        insert("a", "A", 5, 45);
        insert("a", "A", 5, 45);
        // b is kept whole over the same span, because covering is checked per package.
        insert("b", "B", 6, 45);
        assertEquals(List.of("a 5-10", "b 6-45", "a 10-20", "a 12-15", "a 20-30", "a 30-40", "a 40-45"), ranges("synced"));
    }
    @Test public void launchersAreDroppedByPackageAndLabel() throws Exception {
        var home = new ResolveInfo(); home.activityInfo = new ActivityInfo(); home.activityInfo.packageName = "my.home";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // Made again after registering the home app, so this Store sees it.
        store = new Store(RuntimeEnvironment.getApplication());
        insert("my.home", "Home", 0, 10);
        insert("com.android.launcher3", "Launcher", 0, 10);
        insert("x", "System Launcher", 0, 10);
        insert("y", "系统桌面", 0, 10);
        insert("z", "Z", 0, 10);
        // Gone are the registered home package, com.android.launcher3, and x and y by their
        // labels; only z stays.
        assertEquals(List.of("z 0-10"), ranges("synced"));
    }

    @Test public void summaryOfToday() throws Exception {
        long now = System.currentTimeMillis();
        insert("a", "A", now - 2000, now - 1000);
        var summary = store.summary();
        assertEquals(1000, summary.getLong("total"));
        assertEquals("a", summary.getJSONArray("apps").getJSONObject(0).getString("package"));
        assertEquals(1, summary.getJSONArray("recent").length());
        assertEquals(1, summary.getInt("pending"));
    }
    @Test public void summaryClipsASessionAcrossMidnight() throws Exception {
        insert("a", "A", at("2026-12-14T23:30"), at("2026-12-15T00:30"));
        insert("b", "B", at("2026-12-15T00:40"), at("2026-12-15T01:30"));
        // Taken at 01:00 for the day from 00:00: a counts 00:00-00:30, 1,800,000 ms, and b
        // 00:40-01:00, 1,200,000 ms, so 3,000,000 in all, with a listed first.
        var summary = store.summary(at("2026-12-15T01:00"), at("2026-12-15T00:00"));
        assertEquals(3_000_000, summary.getLong("total"));
        assertEquals(1_800_000, summary.getJSONArray("apps").getJSONObject(0).getLong("ms"));
        assertEquals(2, summary.getJSONArray("recent").length());
    }

    @Test public void dayReportSplitsHoursAndCountsUses() throws Exception {
        insert("a", "A", at("2026-12-15T09:50"), at("2026-12-15T11:10"));
        // Continues the row before it: no new use in hour 11.
        insert("a", "A", at("2026-12-15T11:10"), at("2026-12-15T11:20"));
        insert("a", "A", at("2026-12-15T11:40"), at("2026-12-15T11:45"));
        // b lies on the day before: it is not in this report, but it is still one of the four rows
        // pending.
        insert("b", "B", at("2026-12-14T10:00"), at("2026-12-14T11:00"));
        var report = store.report("day", "", at("2026-12-15T20:00"));
        var app = report.getJSONArray("apps").getJSONObject(0);
        assertEquals(List.of("2026-12-15"), list(report.getJSONArray("dates")));
        assertEquals(1, report.getJSONArray("apps").length());
        assertEquals(5_700_000, report.getLong("total"));
        // 09:50-11:10 gives 600,000 in hour 9 and 3,600,000 in hour 10; hour 11 sums 10 + 10 + 5
        // minutes, 1,500,000, for 5,700,000 in all.
        assertEquals(List.of(600_000L, 3_600_000L, 1_500_000L), list(app.getJSONArray("hours")).subList(9, 12));
        // A use counts in each hour a session touches: the 09:50 row gives one in hours 9, 10 and
        // 11, the 11:10 row none since it starts where the last ended, and 11:40 the second in
        // hour 11.
        assertEquals(List.of(1, 1, 2), list(app.getJSONArray("frequency")).subList(9, 12));
        assertEquals(4, report.getInt("pending"));
    }
    @Test public void weekReportStartsMondayAndStopsAtNow() throws Exception {
        insert("a", "A", at("2026-12-13T10:00"), at("2026-12-13T11:00"));
        insert("a", "A", at("2026-12-14T10:00"), at("2026-12-14T11:00"));
        insert("a", "A", at("2026-12-16T11:00"), at("2026-12-16T13:00"));
        var report = store.report("week", "2026-12-16", at("2026-12-16T12:00"));
        assertEquals("2026-12-14", report.getString("start"));
        assertEquals("2026-12-20", report.getString("last"));
        assertEquals(7, report.getJSONArray("dates").length());
        // The week runs from the Monday before the given day; the Sunday row falls outside, and
        // the Wednesday row 11:00-13:00 counts only up to now, 12:00, so Monday and Wednesday each
        // hold 3,600,000.
        assertEquals(List.of(3_600_000L, 0L, 3_600_000L, 0L), list(report.getJSONArray("days")).subList(0, 4));
        assertEquals(7_200_000, report.getLong("total"));
    }

    @Test public void mirrorEventsOldestFirstUntilMarked() throws Exception {
        insert("b", "B", 61_000, 62_000);
        insert("a", "A", 1000, 61_000);
        var rows = store.pending("mirrored", 1);
        var event = Store.awEvent(rows.getJSONObject(0));
        // Oldest first: a starts at 1000 ms, which awEvent writes as a UTC time one second after
        // the epoch, and its 60,000 ms become 60.0 seconds.
        assertEquals("1970-01-01T00:00:01Z", event.getString("timestamp"));
        assertEquals(60.0, event.getDouble("duration"), 0);
        assertEquals("a:1000", event.getJSONObject("data").getString("session_id"));
        assertEquals("a.Main", event.getJSONObject("data").getString("classname"));
        store.marked("a:1000", "mirrored");
        assertEquals(List.of("b 61000-62000"), ranges("mirrored"));
        // Marking one flag leaves the other: both rows are still pending for sync.
        assertEquals(2, ranges("synced").size());
    }
    @Test public void anUnknownFlagIsRefused() {
        // A column such as start, or text holding more than a flag name, throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> store.pending("start", 1));
        assertThrows(IllegalArgumentException.class, () -> store.marked("a:0", "synced=1,mirrored"));
    }

    /**
     * Values keep their stored types, which is why hours compare as Long and frequency as Integer.
     */
    private static List<Object> list(JSONArray values) throws Exception {
        var result = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) result.add(values.get(index));
        return result;
    }
}
