package local.personaldashboard.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Receives PackageInstaller status for the update session and records it in the update state.
 */
public final class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        try {
            var state = Updates.state(context);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The confirmation intent is saved as a URI string so it can be launched later.
                // commit writes it before the state is saved.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm == null) throw new IllegalStateException("系统未提供安装确认入口");
                Collector.prefs(context).edit().putString("updateAction", confirm.toUri(0)).commit();
                Updates.save(context, state.put("needsAction", true)
                        .put("status", "新版已下载；安卓系统要求确认安装"));
            } else {
                // Any final status clears the stored session and any pending confirmation.
                Collector.prefs(context).edit().remove("updateSession").remove("updateAction").commit();
                if (status == PackageInstaller.STATUS_SUCCESS) Updates.replaced(context);
                else Updates.save(context, state.put("needsAction", false).put("status",
                        "系统未完成安装：" + intent.getStringExtra(
                                PackageInstaller.EXTRA_STATUS_MESSAGE) + "；可点安装重试"));
            }
        } catch (Exception exception) { Updates.status(context, exception.getMessage()); }
    }
}
