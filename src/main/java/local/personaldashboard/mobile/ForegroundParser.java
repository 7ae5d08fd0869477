/*
 * Only the Session type lives here; its final fields are set once in the constructor, so a session
 * handed to Store.insert stays as built.
 */
package local.personaldashboard.mobile;

/**
 * Holds the foreground sessions that Store keeps.
 */
final class ForegroundParser {
    /**
     * One stretch of time in which an app was in the foreground, in epoch milliseconds.
     */
    static final class Session {
        final String pkg, activity;
        final long start, end;

        Session(String pkg, String activity, long start, long end) {
            this.pkg = pkg; this.activity = activity; this.start = start; this.end = end;
        }
    }
}
