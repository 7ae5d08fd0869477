package local.personaldashboard.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQLite store of foreground sessions and purpose modes. Every public method is synchronized, so
 * overlap trimming, flagging and reports do not interleave within one instance.
 */
final class Store extends SQLiteOpenHelper {
    /**
     * Seed set of home-screen packages. The constructor adds every package that resolves the HOME
     * intent on this device, so launcher time is neither stored nor reported.
     */
    private final Set<String> launchers = new HashSet<>(Arrays.asList(
            "com.android.launcher", "com.android.launcher2", "com.android.launcher3",
            "com.google.android.apps.nexuslauncher", "com.miui.home", "com.sec.android.app.launcher",
            "com.oppo.launcher", "com.oplus.launcher", "com.oneplus.launcher", "com.coloros.launcher",
            "com.huawei.android.launcher", "app.lawnchair.play", "app.lawnchair",
            "ch.deletescape.lawnchair.plah", "com.teslacoilsw.launcher"));

    Store(Context context) { this(context, "mobile.sqlite"); }
    /**
     * Schema version 1 with an empty onUpgrade: changing a table needs a higher version and
     * migration code.
     */
    Store(Context context, String name) {
        super(context, name, null, 1);
        var home = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo activity : context.getPackageManager().queryIntentActivities(home, 0))
            if (activity.activityInfo != null) launchers.add(activity.activityInfo.packageName);
    }
    /**
     * Checks the label as well as the package, so a launcher whose package is not in the set can
     * still be dropped by its label.
     */
    boolean excluded(String packageName, String app) {
        return launchers.contains(packageName) || "System Launcher".equalsIgnoreCase(app)
                || "系统桌面".equals(app);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sessions(id TEXT PRIMARY KEY,start INTEGER,end INTEGER," +
                "pkg TEXT,app TEXT,activity TEXT,purpose TEXT,role TEXT,synced INTEGER DEFAULT 0," +
                "mirrored INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE modes(time INTEGER PRIMARY KEY,purpose TEXT)");
        // Seed row at time 0, so a mode lookup finds a purpose before any change is recorded.
        db.execSQL("INSERT INTO modes VALUES(0,'personal')");
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Stores only the parts of the session not already covered by rows of the same package.
     * Example: existing 10–20 and 30–40, session 5–45 gives new rows 5–10, 20–30 and 40–45.
     */
    synchronized void insert(ForegroundParser.Session session, String app, String purpose) {
        if (excluded(session.pkg, app)) return;
        var db = getWritableDatabase();
        var ranges = new ArrayList<long[]>();
        long cursor = session.start;
        try (var existing = db.rawQuery("SELECT start,end FROM sessions WHERE pkg=? AND end>? AND start<? "
                        + "ORDER BY start",
                new String[]{session.pkg, "" + session.start, "" + session.end})) {
            while (existing.moveToNext()) {
                // A gap before this row becomes a range. Math.max keeps a row nested inside an
                // earlier one from moving the cursor backwards.
                if (existing.getLong(0) > cursor) ranges.add(new long[]{cursor, existing.getLong(0)});
                cursor = Math.max(cursor, existing.getLong(1));
            }
        }
        if (cursor < session.end) ranges.add(new long[]{cursor, session.end});
        db.beginTransaction();
        try {
            for (var range : ranges) {
                long start = range[0], end = range[1];
                if (end <= start) continue;
                var values = new ContentValues();
                // The id is package plus start time. Re-inserting the same piece hits the primary
                // key, and CONFLICT_IGNORE drops it instead of adding a duplicate.
                values.put("id", session.pkg + ":" + start);
                values.put("start", start); values.put("end", end); values.put("pkg", session.pkg);
                values.put("app", app); values.put("activity", session.activity);
                // Role starts with the same value as purpose.
                values.put("purpose", purpose); values.put("role", purpose);
                db.insertWithOnConflict("sessions", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    /**
     * Returns up to limit rows, oldest first, whose flag column is 0. The column name is joined
     * into the SQL text, so only the two flag names are accepted.
     */
    synchronized JSONArray pending(String field, int limit) throws Exception {
        if (!field.equals("synced") && !field.equals("mirrored")) throw new IllegalArgumentException();
        var result = new JSONArray();
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM sessions WHERE " + field + "=0 ORDER BY start LIMIT ?",
                new String[]{"" + limit})) {
            while (cursor.moveToNext()) {
                var row = new JSONObject();
                for (String key : new String[]{"id", "pkg", "app", "activity", "purpose", "role"})
                    row.put(key, cursor.getString(cursor.getColumnIndexOrThrow(key)));
                row.put("start", cursor.getLong(cursor.getColumnIndexOrThrow("start")));
                row.put("end", cursor.getLong(cursor.getColumnIndexOrThrow("end")));
                result.put(row);
            }
        }
        return result;
    }
    /**
     * Sets the flag for one id. An id with no row changes nothing.
     */
    synchronized void marked(String id, String field) {
        if (!field.equals("synced") && !field.equals("mirrored")) throw new IllegalArgumentException();
        getWritableDatabase().execSQL("UPDATE sessions SET " + field + "=1 WHERE id=?", new Object[]{id});
    }
    /**
     * Builds one event from a pending row. Duration is in seconds, for example start 1000 and end
     * 61000 give 60.0. The activity is read with optString because it may be absent from the row.
     */
    static JSONObject awEvent(JSONObject row) throws Exception {
        var data = new JSONObject();
        data.put("app", row.getString("app")); data.put("title", row.optString("activity"));
        data.put("package", row.getString("pkg")); data.put("classname", row.optString("activity"));
        data.put("purpose", row.getString("purpose")); data.put("device_role", row.getString("role"));
        data.put("session_id", row.getString("id"));
        return new JSONObject().put("timestamp", Instant.ofEpochMilli(row.getLong("start")).toString())
                .put("duration", (row.getLong("end") - row.getLong("start")) / 1000.0).put("data", data);
    }
    synchronized JSONObject summary() throws Exception {
        var start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0); start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0); start.set(Calendar.MILLISECOND, 0);
        return summary(System.currentTimeMillis(), start.getTimeInMillis());
    }
    /**
     * Clips each session to the range from dayStart to now before summing per package. A session
     * from 23:30 to 00:30 adds 30 minutes once now is past 00:30. Arguments are bound as text, and
     * the CASTs keep MIN, MAX and the comparisons numeric.
     */
    synchronized JSONObject summary(long now, long dayStart) throws Exception {
        var result = new JSONObject();
        var apps = new JSONArray(); var recent = new JSONArray(); long total = 0;
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT app,pkg,SUM(MIN(end,CAST(? AS INTEGER))-MAX(start,CAST(? AS INTEGER))) duration " +
                "FROM sessions WHERE end>CAST(? AS INTEGER) AND start<CAST(? AS INTEGER) AND end>start " +
                "GROUP BY pkg ORDER BY duration DESC", new String[]{"" + now, "" + dayStart, "" + dayStart, "" + now})) {
            while (cursor.moveToNext()) {
                // Exclusion happens after grouping, so total only adds packages that are kept.
                if (excluded(cursor.getString(1), cursor.getString(0))) continue;
                long value = cursor.getLong(2); total += value;
                apps.put(new JSONObject().put("app", cursor.getString(0)).put("package", cursor.getString(1)).put("ms", value));
            }
        }
        // The latest 40 rows by start, with no day limit and no exclusion.
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT id,app,start,end FROM sessions ORDER BY start DESC LIMIT 40", null)) {
            while (cursor.moveToNext()) recent.put(new JSONObject()
                    .put("id", cursor.getString(0)).put("app", cursor.getString(1))
                    .put("start", cursor.getLong(2)).put("end", cursor.getLong(3)));
        }
        try (var cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM sessions WHERE synced=0", null)) {
            cursor.moveToFirst(); result.put("pending", cursor.getInt(0));
        }
        return result.put("total", total).put("apps", apps).put("recent", recent);
    }
    /**
     * Builds a report for one day, or for the Monday-based week containing date. An empty date
     * means the day of now. The end is capped at now, so the current period stops at the present.
     */
    synchronized JSONObject report(String period, String date, long now) throws Exception {
        boolean week = "week".equals(period);
        var zone = ZoneId.systemDefault();
        var day = date.isEmpty() ? Instant.ofEpochMilli(now).atZone(zone).toLocalDate() : LocalDate.parse(date);
        if (week) day = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        int days = week ? 7 : 1;
        long start = day.atStartOfDay(zone).toInstant().toEpochMilli();
        long end = Math.min(now, day.plusDays(days).atStartOfDay(zone).toInstant().toEpochMilli());
        var rows = new LinkedHashMap<String, JSONObject>();
        var covered = new HashMap<String, Long>();
        var dates = new JSONArray();
        for (int index = 0; index < days; index++) dates.put(day.plusDays(index).toString());
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT pkg,app,start,end FROM sessions WHERE end>CAST(? AS INTEGER) AND " +
                        "start<CAST(? AS INTEGER) AND end>start ORDER BY start,end",
                new String[]{"" + start, "" + end})) {
            while (cursor.moveToNext()) {
                String packageName = cursor.getString(0), app = cursor.getString(1);
                if (excluded(packageName, app)) continue;
                // covered holds, per package, the latest end already counted. Rows come sorted by
                // start, so overlapping rows add no time twice.
                long previous = covered.getOrDefault(packageName, Long.MIN_VALUE);
                long from = Math.max(Math.max(start, cursor.getLong(2)), previous);
                long to = Math.min(end, cursor.getLong(3));
                if (to <= from) continue;
                // same is true when this row starts at or before the covered end, so it continues
                // earlier usage.
                boolean same = cursor.getLong(2) <= previous; covered.put(packageName, to);
                var row = rows.get(packageName);
                if (row == null) rows.put(packageName, row = new JSONObject().put("package", packageName)
                        .put("app", app).put("ms", 0).put("hours", zeros(24))
                        .put("frequency", zeros(24)).put("days", zeros(days)));
                row.put("ms", row.getLong("ms") + to - from);
                var hours = new HashSet<Integer>();
                // Splits the span at local hour boundaries. Example: 9:50–11:10 adds 10 minutes to
                // hour 9, 60 to hour 10 and 10 to hour 11.
                for (long timestamp = from; timestamp < to; ) {
                    var local = Instant.ofEpochMilli(timestamp).atZone(zone);
                    long next = Math.min(to, local.truncatedTo(ChronoUnit.HOURS)
                            .plusHours(1).toInstant().toEpochMilli());
                    int hour = local.getHour();
                    int offset = (int) ChronoUnit.DAYS.between(day, local.toLocalDate());
                    var h = row.getJSONArray("hours"); var d = row.getJSONArray("days");
                    var f = row.getJSONArray("frequency");
                    h.put(hour, h.getLong(hour) + next - timestamp);
                    d.put(offset, d.getLong(offset) + next - timestamp);
                    long bucket = local.truncatedTo(ChronoUnit.HOURS).toInstant().toEpochMilli();
                    // 只要活跃区间跨入新的整点，就计为该手机上的一次使用。
                    if (hours.add(hour) && !(same && previous > bucket && timestamp == previous)) f.put(hour, f.getInt(hour) + 1);
                    timestamp = next;
                }
            }
        }
        var values = new ArrayList<>(rows.values());
        // Apps are listed by total time, largest first.
        values.sort((left, right) -> Long.compare(right.optLong("ms"), left.optLong("ms")));
        var apps = new JSONArray(); var hourTotal = zeros(24); var dayTotal = zeros(days); long total = 0;
        for (var row : values) {
            apps.put(row); total += row.getLong("ms");
            for (int hour = 0; hour < 24; hour++) hourTotal.put(hour, hourTotal.getLong(hour) + row.getJSONArray("hours").getLong(hour));
            for (int offset = 0; offset < days; offset++) dayTotal.put(offset, dayTotal.getLong(offset) + row.getJSONArray("days").getLong(offset));
        }
        int pending;
        try (var cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM sessions WHERE synced=0", null)) {
            cursor.moveToFirst(); pending = cursor.getInt(0);
        }
        return new JSONObject().put("total", total).put("apps", apps).put("hours", hourTotal)
                .put("days", dayTotal).put("dates", dates).put("start", day.toString())
                .put("last", day.plusDays(days - 1).toString()).put("period", week ? "week" : "day")
                .put("pending", pending);
    }
    private static JSONArray zeros(int length) {
        var values = new JSONArray(); for (int index = 0; index < length; index++) values.put(0); return values;
    }
}
