/*
 * Android runs onCreate once per process, which schedules the update job; every other class shares
 * one private settings file through prefs, where device also keeps its id.
 */
package local.personaldashboard.mobile;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app's start: Android creates it when the process starts, and it schedules the update job.
 * It also holds the app's one private preferences file and the device id kept there.
 */
public final class Collector extends Application {
    @Override public void onCreate() {
        super.onCreate();
        UpdateJob.schedule(this);
    }
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("collector", Context.MODE_PRIVATE);
    }
    /**
     * A random id, made on first use and kept in the preferences.
     */
    static synchronized String device(Context context) {
        String id = prefs(context).getString("device", "");
        // An empty value means no id yet; synchronized on the class stops two first calls from
        // making two different ids, and commit writes the id before returning.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs(context).edit().putString("device", id).commit();
        }
        return id;
    }
}
