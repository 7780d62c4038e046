/*
 * Queues force-close reports and posts them to a diagnostics endpoint. install runs once per
 * process and records this launch time. It keeps the foreground page saved by the previous launch
 * and installs an uncaught-exception handler that writes a Java crash report to a file. It then
 * starts a low-priority thread that gathers that file into a queue held in SharedPreferences. On
 * Android 11 and later the thread also adds the system's exit reasons since the previous launch;
 * on earlier versions it adds the last home or battle page seen. mark updates the current page,
 * which publishState mirrors so a later launch can attribute a crash to it.
 */
package com.cocos.game;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android force-close report queue. Keeps no reference to an Activity; only the last
 * selected page and its revision are remembered.
 */
public final class BugLogAndroid {
  /**
   * Page and revision pair. The constructor maps null or any page outside the pattern to unknown
   * and clamps revision to 0..9999, so encode always gives an ASCII string with a single
   * separator.
   */
  private static final class State {
    final String page;
    final int revision;
    State(String page, int revision) {
      this.page = page == null || !page.matches("home|battle|login|other|unknown|background|building_[1-9][0-9]?")
          ? "unknown"
          : page;
      this.revision = Math.max(0, Math.min(9999, revision));
    }
    String encode() { return page + "|" + revision; }
    static State decode(String raw) {
      // Limit 2 keeps everything after the first separator as the number; empty input, a missing
      // separator or a non-numeric revision all decode to unknown, 0.
      String[] parts = raw.split("\\|", 2);
      try {
        if (parts.length == 2) return new State(parts[0], Integer.parseInt(parts[1]));
      } catch (NumberFormatException ignored) {
      }
      return new State("unknown", 0);
    }
  }

  private static final String ENDPOINT =
      "https://diagnostics.example/game/client-diagnostics";
  private static final int MAX_PENDING = 6;
  /**
   * 72 hours in milliseconds, 259,200,000.
   */
  private static final long MAX_AGE = 72L * 60L * 60L * 1_000L;
  /**
   * Starts as login, so a crash before any mark is attributed to the login page.
   */
  private static volatile State current = new State("login", 0);
  private static volatile SharedPreferences preferences;
  private static AtomicFile javaCrash;
  private static ActivityManager manager;

  private BugLogAndroid() {}

  static synchronized void install(Context context) {
    // Only the first call sets up; preferences doubles as the installed flag, which is also why
    // mark does nothing before install.
    if (preferences != null) return;
    Context applicationContext = context.getApplicationContext();
    preferences = applicationContext.getSharedPreferences("bug_log_android",
        Context.MODE_PRIVATE);
    manager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
    javaCrash = new AtomicFile(new File(applicationContext.getFilesDir(),
        "bug-log-java-crash.json"));
    long launchedAt = System.currentTimeMillis();
    // The previous launch time and saved foreground state are read before being overwritten, so
    // the worker judges the previous run and not this one.
    long previousLaunchedAt = preferences.getLong("launch", 0L);
    String resumedState = preferences.getString("foreground", "unknown|0");
    long resumedStateAt = preferences.getLong("state_time", 0L);
    preferences.edit().putLong("launch", launchedAt).remove("foreground")
        .remove("state_time").apply();
    installExceptionHandler();
    // Published at once, so the process summary and saved foreground keys match this run from the
    // start.
    publishState(current);
    Thread worker = new Thread(() -> {
      try {
        collectAndDeliver(applicationContext.getPackageName(), previousLaunchedAt,
            resumedState, resumedStateAt, launchedAt);
      } catch (Exception ignored) {
      }
    }, "AnimeHeroesBugLog");
    worker.setPriority(Thread.MIN_PRIORITY);
    worker.start();
  }

  /** Records the page shown now; repeated marks of the same page and revision are ignored. */
  public static void mark(String page, int revision) {
    if (preferences == null) return;
    State selected = new State(page, revision);
    State previous = current;
    if (selected.revision == previous.revision && selected.page.equals(previous.page)) return;
    current = selected;
    publishState(selected);
  }

  private static void publishState(State selected) {
    SharedPreferences.Editor editor = preferences.edit();
    // Only home and battle are saved as foreground, with a timestamp; any other page clears both
    // keys, so an exit there is not reported before Android 11.
    if (selected.page.equals("home") || selected.page.equals("battle")) {
      editor.putString("foreground", selected.encode())
          .putLong("state_time", System.currentTimeMillis());
    } else editor.remove("foreground").remove("state_time");
    editor.apply();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && manager != null) {
      try {
        // The system keeps these bytes with the process and returns them through
        // ApplicationExitInfo on a later launch, where osReport decodes them.
        manager.setProcessStateSummary(selected.encode().getBytes(StandardCharsets.US_ASCII));
      } catch (RuntimeException ignored) {
      }
    }
  }

  private static void installExceptionHandler() {
    Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> {
      FileOutputStream transaction = null;
      try {
        // AtomicFile means a process killed mid-write leaves the earlier file rather than a
        // partial one; the next install reads it in collectAndDeliver.
        JSONObject bug = report("force_close", "java_crash",
            "Android.UncaughtExceptionHandler", current, System.currentTimeMillis());
        transaction = javaCrash.startWrite();
        transaction.write(bug.toString().getBytes(StandardCharsets.UTF_8));
        javaCrash.finishWrite(transaction);
      } catch (Exception ignored) {
        if (transaction != null) javaCrash.failWrite(transaction);
      } finally {
        // Passes the crash on to the previous handler, or kills the process when there was none,
        // so the usual crash behaviour still happens after the report is written.
        if (original != null) original.uncaughtException(thread, crash);
        else android.os.Process.killProcess(android.os.Process.myPid());
      }
    });
  }

  @android.annotation.TargetApi(Build.VERSION_CODES.R)
  private static void collectAndDeliver(String packageName, long previousLaunchedAt,
      String resumedState, long resumedStateAt, long launchedAt) throws Exception {
    // Reports left undelivered by earlier launches are retried here.
    JSONArray pending = new JSONArray(preferences.getString("pending", "[]"));
    JSONObject javaReport = readJavaCrash();
    if (javaReport != null) add(pending, javaReport, launchedAt);

    long exitCursor = preferences.getLong("exit_cursor", 0L);
    // A previous launch time is needed to bound the window, so the very first run skips this.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && manager != null
        && previousLaunchedAt > 0L) {
      long maxTimestamp = exitCursor;
      try {
        List<ApplicationExitInfo> exits =
            manager.getHistoricalProcessExitReasons(packageName, 0, 16);
        for (ApplicationExitInfo exit : exits) {
          long timestamp = exit.getTimestamp();
          // Only main-process exits inside the previous run's window and newer than the saved
          // cursor are taken, so an exit already queued on an earlier launch is not queued again.
          if (!packageName.equals(exit.getProcessName()) || timestamp < previousLaunchedAt
              || timestamp > launchedAt || timestamp <= exitCursor) continue;
          maxTimestamp = Math.max(maxTimestamp, timestamp);
          JSONObject report = osReport(exit);
          if (report != null) add(pending, report, launchedAt);
        }
      } catch (RuntimeException ignored) {
      }
      // Exits already seen before a failure still advance the cursor.
      exitCursor = maxTimestamp;
    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && javaReport == null
        && resumedStateAt >= previousLaunchedAt && resumedStateAt > 0L
        && launchedAt - resumedStateAt <= MAX_AGE) {
      // Without exit reasons, a home or battle page still saved from the previous run counts as an
      // unknown exit when there is no Java crash file and the page was stamped after that run
      // began within 72 hours.
      State state = State.decode(resumedState);
      if (state.page.equals("home") || state.page.equals("battle")) {
        add(pending, report("unexpected_exit", "unknown_exit",
            "Android.lastForegroundScreen", state, launchedAt), launchedAt);
      }
    }

    // Queue and cursor are saved before any network attempt, and the crash file is deleted only
    // after that save, because persist throws when the commit fails.
    persist(pending, exitCursor);
    if (javaReport != null) javaCrash.delete();
    for (int i = 0; i < pending.length(); i++) {
      JSONObject report = pending.optJSONObject(i);
      // Null entries and reports over 72 hours old count as delivered, so they are dropped without
      // being sent.
      boolean delivered = report == null || launchedAt - report.optLong("at") > MAX_AGE
          || deliver(report);
      if (delivered) {
        // Removing index i shifts the next entry down, hence the step back. Saving after each
        // removal means a kill mid-loop does not resend reports already delivered.
        pending.remove(i);
        persist(pending, exitCursor);
        --i;
      }
    }
  }

  @android.annotation.TargetApi(Build.VERSION_CODES.R)
  private static JSONObject osReport(ApplicationExitInfo exit) throws Exception {
    String detail;
    String kind;
    // Only ANR, native crash and the listed fatal signals become reports; every other reason
    // returns null and the caller skips it.
    switch (exit.getReason()) {
      case ApplicationExitInfo.REASON_ANR:
        kind = "app_not_responding";
        detail = "anr";
        break;
      case ApplicationExitInfo.REASON_CRASH_NATIVE:
        kind = "force_close";
        detail = "native_crash";
        break;
      case ApplicationExitInfo.REASON_SIGNALED:
        int status = exit.getStatus();
        // SIGILL, SIGTRAP, SIGABRT, SIGBUS, SIGFPE, SIGSEGV
        if (status != 4 && status != 5 && status != 6 && status != 7
            && status != 8 && status != 11) return null;
        kind = "force_close";
        detail = "native_crash";
        break;
      default:
        return null;
    }
    byte[] encoded = exit.getProcessStateSummary();
    // A missing summary decodes as unknown, 0.
    State state = State.decode(encoded == null ? ""
        : new String(encoded, StandardCharsets.US_ASCII));
    return report(kind, detail, "Android.ApplicationExitInfo", state, exit.getTimestamp());
  }

  private static JSONObject readJavaCrash() {
    try {
      // A missing or unparsable file returns null, which the caller treats as no Java crash.
      return new JSONObject(new String(javaCrash.readFully(), StandardCharsets.UTF_8));
    } catch (Exception ignored) {
      return null;
    }
  }

  private static JSONObject report(String kind, String detail, String source,
      State state, long timestamp) throws Exception {
    // A background page is sent as unknown.
    return new JSONObject().put("platform", "android").put("kind", kind)
        .put("detail", detail).put("source", source).put("revision", state.revision)
        .put("page", state.page.equals("background") ? "unknown" : state.page)
        .put("at", timestamp);
  }

  private static void add(JSONArray pending, JSONObject item, long now) {
    // Reports without a positive time or older than 72 hours are dropped, and one matching a
    // queued report's time and kind counts as a duplicate.
    if (item.optLong("at") <= 0L || now - item.optLong("at") > MAX_AGE) return;
    for (int i = 0; i < pending.length(); i++) {
      JSONObject existing = pending.optJSONObject(i);
      if (existing != null && existing.optLong("at") == item.optLong("at")
          && existing.optString("kind").equals(item.optString("kind"))) return;
    }
    while (pending.length() >= MAX_PENDING) pending.remove(0);
    pending.put(item);
  }

  private static void persist(JSONArray pending, long exitCursor) {
    // commit is synchronous, so its result tells whether the write reached storage; a failure
    // throws and ends the worker's run.
    if (!preferences.edit().putString("pending", pending.toString())
        .putLong("exit_cursor", exitCursor).commit())
      throw new IllegalStateException("Unable to save bug report queue");
  }

  private static boolean deliver(JSONObject item) {
    HttpURLConnection connection = null;
    try {
      JSONObject body = new JSONObject(item.toString());
      // The timestamp is stripped only from the sent copy; the queued item keeps it for age
      // checks.
      body.remove("at");
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
      connection.setConnectTimeout(4_000);
      connection.setReadTimeout(4_000);
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
      connection.setRequestProperty("User-Agent", "AnimeHeroes/Android BugLog");
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(bytes);
      }
      // Only a 204 response counts as delivered; any other code or an exception leaves the report
      // queued for a later launch.
      return connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT;
    } catch (Exception ignored) {
      return false;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }
}
