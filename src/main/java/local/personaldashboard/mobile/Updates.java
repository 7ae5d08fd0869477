/*
 * Checks the configured GitHub repository's latest release for a newer build, then downloads,
 * verifies and installs it through the platform package installer. run drives the flow: it takes
 * the busy flag, asks due whether a check is needed, and calls check, which reads the release and
 * its manifest through readJson and connect. It then saves the result, downloads and verifies the
 * APK, and calls requestInstall to stream the file into a PackageInstaller session. Shared state
 * lives in SharedPreferences from Collector.prefs: a JSON blob under updateState, plus the
 * updateChecked, updateAttempted, updateSession and updateAction keys. replaced clears the session
 * and state entries and records a fresh status.
 */
package local.personaldashboard.mobile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// 从配置的 GitHub 仓库检查、下载并安装签名一致的更新。
final class Updates {
  /**
   * An update is offered only when the manifest versionCode is strictly greater than this value;
   * NAME appears in status text and in the User-Agent header.
   */
  static final int VERSION = 7;
  static final String NAME = "0.1.6";
  static final String REPOSITORY = "example-owner/personal-dashboard-android";
  static final String RELEASES = "https://github.com/" + REPOSITORY + "/releases/";
  static final String API = "https://api.github.com/repos/" + REPOSITORY + "/releases/";
  /**
   * Intervals in milliseconds used by due: 24 hours after a success and 1 hour after an attempt.
   */
  static final long DAY = 86_400_000L, FAILURE = 3_600_000L;
  /**
   * Written only under the Updates.class lock in run, but read without it in state, so volatile
   * makes the latest value visible to those reads.
   */
  private static volatile boolean busy;

  /**
   * Returns the stored JSON with the runtime fields busy, source and checked merged in; any parse
   * failure yields an empty object, so callers then see no available or ready flags.
   */
  static JSONObject state(Context c) {
    try {
      JSONObject s = new JSONObject(Collector.prefs(c).getString("updateState", "{}"));
      // 缓存的版本不高于已安装版本时清除安装门禁，避免继续显示陈旧的可安装提示。
      if (s.optInt("versionCode") <= VERSION) { s.remove("available"); s.remove("ready"); }
      return s.put("busy", busy).put("source", "GitHub").put("checked", Collector.prefs(c).getLong("updateChecked", 0));
    } catch (Exception ignored) { return new JSONObject(); }
  }

  /// SharedPreferences.commit 是同步提交。
  static void save(Context c, JSONObject s) { Collector.prefs(c).edit().putString("updateState", s.toString()).commit(); }
  /**
   * Merges the message into the current state instead of replacing it, so the snapshot of busy,
   * source and checked is written back as well.
   */
  static void status(Context c, String message) { try { save(c, state(c).put("status", message)); } catch (JSONException ignored) {} }

  /// 首次启动立即检查；成功后 24 小时复查，失败 1 小时重试。
  static boolean due(long now, long success, long attempted) {
    // A clock earlier than a stored time counts as due, so a clock set backwards can't block
    // checks. Example: success at 0 and attempted at 1,800,000 is due once now reaches 5,400,000; a
    // nonzero success 30 minutes ago is not.
    return (success == 0 || now < success || now - success >= DAY)
        && (attempted == 0 || now < attempted || now - attempted >= FAILURE);
  }

  /// 校验清单的包名、versionCode、版本名、SHA-256 与 APK 文件名格式，不符即拒绝。
  static JSONObject validateManifest(JSONObject m) throws Exception {
    // getString and getInt throw when a key is missing, so absent fields are rejected too; the apk
    // pattern allows no slashes, so "PersonalDashboard-0.1.7.apk" passes and "../x.apk" fails.
    if (!"local.personaldashboard.mobile".equals(m.getString("packageName")) || m.getInt("versionCode") < 1
        || m.getString("versionName").isEmpty() || !m.getString("sha256").matches("[0-9a-fA-F]{64}")
        || !m.getString("apk").matches("PersonalDashboard-[0-9A-Za-z._-]+\\.apk")) throw new IOException("GitHub 更新清单格式无效");
    return m;
  }

  /**
   * Exact, case-sensitive match against the fixed list, so subdomains of these hosts are rejected.
   */
  private static String expectedHost(String host) {
    if (host.equals("github.com") || host.equals("api.github.com") || host.equals("release-assets.githubusercontent.com")
        || host.equals("objects.githubusercontent.com") || host.equals("releases.githubusercontent.com")) return host;
    return null;
  }

  /// 手工跟随重定向，每一跳都重新校验协议、主机与仓库路径。
  static HttpURLConnection connect(String source) throws Exception {
    // Six connections at most, so five redirects can be followed; a redirect on the sixth hop ends
    // the loop and throws.
    for (int hop = 0; hop < 6; hop++) {
      URL u = new URL(source);
      String host = u.getHost();
      // Checked before any connection opens; a port of -1 means the URL uses the default port.
      if (!"https".equals(u.getProtocol()) || u.getUserInfo() != null || (u.getPort() != -1 && u.getPort() != 443) || expectedHost(host) == null)
        throw new IOException("更新下载地址不受信任");
      // Only the two GitHub hosts get a repository path check; the asset download hosts are
      // checked by host alone.
      if (host.equals("github.com") && !u.getPath().startsWith("/" + REPOSITORY + "/releases/"))
        throw new IOException("更新仓库不匹配");
      if (host.equals("api.github.com") && !u.getPath().startsWith("/repos/" + REPOSITORY + "/releases/"))
        throw new IOException("更新仓库不匹配");
      HttpURLConnection c = (HttpURLConnection) u.openConnection();
      c.setInstanceFollowRedirects(false); c.setConnectTimeout(15_000); c.setReadTimeout(30_000);
      c.setRequestProperty("User-Agent", "PersonalDashboard/" + NAME);
      c.setRequestProperty("Cache-Control", "no-cache");
      // Asset endpoints return the raw file when asked for octet-stream, so the manifest arrives
      // as its own JSON content rather than as asset metadata.
      c.setRequestProperty("Accept", u.getPath().contains("/releases/assets/") ? "application/octet-stream" : "application/vnd.github+json");
      int code = c.getResponseCode();
      if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
        String next = c.getHeaderField("Location"); c.disconnect();
        // A relative Location is resolved against the current URL, so "/x" stays on the same host.
        if (next == null) throw new IOException("更新重定向地址为空"); source = new URL(u, next).toString(); continue;
      }
      // Any other status fails, 304 included; the caller owns the returned connection and must
      // disconnect it.
      if (code != HttpURLConnection.HTTP_OK) { c.disconnect(); throw new IOException("GitHub HTTP " + code); }
      return c;
    }
    throw new IOException("更新重定向次数过多");
  }

  /// 读取 JSON 响应，最大 1 MiB。
  static JSONObject readJson(String source) throws Exception {
    HttpURLConnection c = connect(source);
    try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      // The size check runs after each write, so a body of exactly 1,048,576 bytes passes and one
      // more byte fails.
      byte[] buffer = new byte[4096]; int n; while ((n = in.read(buffer)) != -1) { out.write(buffer, 0, n); if (out.size() > 1024 * 1024) throw new IOException("更新清单过大"); }
      // Removes U+FEFF anywhere in the text, so a manifest saved with a BOM still parses.
      return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8).replace("\uFEFF", ""));
    } finally { c.disconnect(); }
  }

  /// 读取最新 Release 的 manifest asset，再把清单中匹配的 APK asset 地址补进同一 JSON。
  static JSONObject check(Context c) throws Exception {
    // 拒绝草稿和预发布版本。
    JSONObject release = readJson(API + "latest");
    // optBoolean defaults to false, so a release without these fields counts as final.
    if (release.optBoolean("draft") || release.optBoolean("prerelease")) throw new IOException("当前没有正式更新");
    JSONArray assets = release.getJSONArray("assets"); String manifestUrl = "";
    // If several assets share the manifest name, the last one wins.
    for (int i = 0; i < assets.length(); i++) { JSONObject a = assets.getJSONObject(i); if ("update-manifest.json".equals(a.getString("name"))) manifestUrl = API + "assets/" + a.getLong("id"); }
    if (manifestUrl.isEmpty()) throw new IOException("GitHub 发布缺少更新清单");
    JSONObject manifest = validateManifest(readJson(manifestUrl));
    // 标签和清单必须描述同一版本。
    if (!("v" + manifest.getString("versionName")).equals(release.getString("tag_name"))) throw new IOException("GitHub 发布标签与清单不匹配");
    // The asset URL is added even when the version is not newer; for versionName 0.1.7 the tag
    // must already have matched "v0.1.7".
    for (int i = 0; i < assets.length(); i++) { JSONObject a = assets.getJSONObject(i); if (manifest.getString("apk").equals(a.getString("name"))) manifest.put("assetUrl", API + "assets/" + a.getLong("id")); }
    if (!manifest.has("assetUrl")) throw new IOException("GitHub 发布缺少安装包");
    // Status and availability go into the manifest object itself, which run saves as the whole
    // update state.
    if (manifest.getInt("versionCode") <= VERSION) return manifest.put("status", "已是最新版本 " + NAME).put("available", false);
    return manifest.put("available", true).put("status", "发现新版本 " + manifest.getString("versionName"));
  }

  /// 手动检查跳过间隔；并发触发直接返回；锁只保护 busy 标志，网络下载在锁外执行。
  static boolean run(Context c, boolean manual) {
    // A concurrent call returns true, so callers see success instead of failure.
    synchronized (Updates.class) { if (busy) return true; busy = true; }
    try {
      SharedPreferences p = Collector.prefs(c); long now = System.currentTimeMillis();
      // A manual check skips the interval test.
      if (!manual && !due(now, p.getLong("updateChecked", 0), p.getLong("updateAttempted", 0))) return true;
      // The attempt time is stored before any network use; the failure path resets updateChecked
      // to 0, so a failure at T becomes due again at T + 3,600,000.
      p.edit().putLong("updateAttempted", now).commit(); status(c, "正在检查 GitHub 版本…");
      JSONObject m = check(c);
      // 同一 versionCode 的安装会话仍存在时不重复下载，只刷新状态。
      if (m.optBoolean("available") && state(c).optInt("versionCode") == m.getInt("versionCode")) {
        // -1 marks that no session is stored.
        int sessionId = p.getInt("updateSession", -1);
        if (sessionId >= 0 && c.getPackageManager().getPackageInstaller().getSessionInfo(sessionId) != null) {
          status(c, state(c).optBoolean("needsAction") ? "新版已下载；安卓系统要求确认安装" : "正在安装更新…");
          p.edit().putLong("updateChecked", now).commit(); return true;
        }
      }
      // Replaces the stored state with the manifest, which drops earlier ready, needsAction and
      // permissionRequired flags.
      save(c, m); p.edit().putLong("updateChecked", now).commit();
      // ready must be saved before requestInstall, because it reads its flags from the stored
      // state, not from m.
      if (m.optBoolean("available")) { status(c, "正在自动下载 " + m.getString("versionName") + "…"); download(c, m); save(c, m.put("ready", true).put("status", "安装包已校验，准备更新")); requestInstall(c); }
      return true;
    } catch (Exception e) { status(c, "更新失败：" + e.getMessage() + "；稍后自动重试，也可手动检查"); Collector.prefs(c).edit().putLong("updateChecked", 0).commit(); return false; }
    finally { synchronized (Updates.class) { busy = false; } }
  }

  /**
   * The single verified package location; each successful download replaces it.
   */
  static File file(Context c) { return new File(c.getFilesDir(), "dashboard-update.apk"); }
  /// 只接受配置仓库的数字 asset 地址；校验通过后才把临时文件改名为正式安装包。
  static File download(Context c, JSONObject m) throws Exception {
    // m may come from stored state, so it is validated again here.
    validateManifest(m);
    String version = "v" + m.getString("versionName");
    if (!version.matches("v[0-9A-Za-z._-]+")) throw new IOException("更新版本名称无效");
    String u = m.getString("assetUrl");
    String prefix = API + "assets/";
    // Only the API prefix followed by digits is accepted, for example ".../releases/assets/12345".
    if (!u.startsWith(prefix) || !u.substring(prefix.length()).matches("[0-9]+")) throw new IOException("更新资源地址无效");
    HttpURLConnection connection = connect(u); try { return download(c, m, connection); } finally { connection.disconnect(); }
  }

  static File download(Context c, JSONObject m, HttpURLConnection live) throws Exception {
    // Bytes go to a .part file, so the final path only receives a file that has passed verify;
    // FileOutputStream truncates any leftover part.
    File part = new File(c.getFilesDir(), "dashboard-update.part");
    try (InputStream in = live.getInputStream(); OutputStream out = new FileOutputStream(part)) {
      byte[] buffer = new byte[65536]; int n; long total = 0;
      // Interruption is checked on each chunk; the 419,430,400-byte limit is tested before the
      // write.
      while ((n = in.read(buffer)) != -1) { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(); total += n; if (total > 400L * 1024 * 1024) throw new IOException("安装包过大"); out.write(buffer, 0, n); }
    }
    verify(c, m, part); File f = file(c); if (!part.renameTo(f)) throw new IOException("无法保存已校验的安装包"); return f;
  }

  static void verify(Context c, JSONObject m, File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(file)) { byte[] b = new byte[65536]; int n; while ((n = in.read(b)) != -1) digest.update(b, 0, n); }
    // The digest is built as lowercase hex and compared case-insensitively, because the manifest
    // pattern allows uppercase.
    StringBuilder actual = new StringBuilder(); for (byte b : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    if (!actual.toString().equalsIgnoreCase(m.getString("sha256"))) throw new IOException("安装包完整性校验失败");
    // getPackageArchiveInfo returns null for a file it cannot parse, which the check below
    // rejects.
    PackageManager pm = c.getPackageManager(); PackageInfo i = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
    PackageInfo installed = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
    // Signer arrays are compared in order, so the package name, version and signer list must all
    // match the installed app.
    if (i == null || !c.getPackageName().equals(i.packageName) || i.getLongVersionCode() != m.getLong("versionCode") || i.signingInfo == null || installed.signingInfo == null
        || !Arrays.equals(i.signingInfo.getApkContentsSigners(), installed.signingInfo.getApkContentsSigners())) throw new IOException("更新包名称、版本或签名不匹配");
  }

  /// 用 PackageInstaller 会话安装已校验的安装包，结果通过 UpdateReceiver 广播返回；提交前失败则放弃会话。
  static void requestInstall(Context c) throws Exception {
    // state() already strips both flags when the stored versionCode is not above VERSION.
    JSONObject state = state(c); if (!state.optBoolean("ready") || !state.optBoolean("available")) return;
    // Without install permission this only records the need and returns, so run still reports
    // success.
    if (!c.getPackageManager().canRequestPackageInstalls()) {
      save(c, state.put("status", "新版已下载；需要允许本应用安装更新").put("permissionRequired", true));
      return;
    }
    PackageInstaller installer = c.getPackageManager().getPackageInstaller();
    SharedPreferences p = Collector.prefs(c);
    int old = p.getInt("updateSession", -1);
    // A live session stops a second install from starting.
    if (old >= 0 && installer.getSessionInfo(old) != null) return;
    // The file may have been written by an earlier run, so it is verified again against the stored
    // state just before installing.
    verify(c, state, file(c));
    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(c.getPackageName()); params.setSize(file(c).length());
    // On API 31 and later, the installer is asked not to require user action.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    // committed tells the finally block whether to abandon the session.
    int sessionId = installer.createSession(params); boolean committed = false;
    try (PackageInstaller.Session session = installer.openSession(sessionId)) {
      try (InputStream in = new FileInputStream(file(c));
          OutputStream out = session.openWrite("base.apk", 0, file(c).length())) {
        byte[] buffer = new byte[65536]; int n; while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        // fsync forces the written bytes to storage before the stream closes and the session
        // commits.
        session.fsync(out);
      }
      // Using sessionId as the request code gives each session its own PendingIntent; FLAG_MUTABLE
      // on API 31+ lets the installer add its result extras.
      PendingIntent action = PendingIntent.getBroadcast(c, sessionId, new Intent(c, UpdateReceiver.class).setAction("local.personaldashboard.mobile.UPDATE_RESULT"),
          PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
      // The session id is stored before commit, so a later run can detect the pending install.
      p.edit().putInt("updateSession", sessionId).remove("updateAction").commit();
      save(c, state.put("status", "正在安装更新…").put("permissionRequired", false).put("needsAction", false));
      // committed is set only after commit returns; if commit throws, the session is abandoned and
      // its id removed.
      session.commit(action.getIntentSender()); committed = true;
    } finally { if (!committed) { installer.abandonSession(sessionId); p.edit().remove("updateSession").commit(); } }
  }

  /**
   * Clears the session, action and whole state; status then writes a new state holding only the
   * message and runtime fields.
   */
  static void replaced(Context c) {
    Collector.prefs(c).edit().remove("updateSession").remove("updateAction").remove("updateState").commit();
    status(c, "已更新至 " + NAME);
  }
}
