/*
 * Checks that BugLogAndroid records Java crashes and system-reported exits, then posts them as
 * JSON reports to the diagnostics server on a later launch. launch() imitates a fresh process: it
 * resets the class's statics, installs it over a recording default handler and waits for its
 * AnimeHeroesBugLog thread. State travels through the bug_log_android preferences: the foreground
 * page under "foreground" and unsent reports under "pending". A Java crash waits in a JSON file
 * until the next launch. exit() feeds the shadow ActivityManager exit records whose process-state
 * summary is "page|revision".
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import stubs.StandInServers;

/** Force-closes and exits are recorded and posted to the diagnostics endpoint. */
@RunWith(RobolectricTestRunner.class)
public class BugLogAndroidTest {
  final Context context = RuntimeEnvironment.getApplication();
  /**
   * Crashes that BugLogAndroid's handler passes on to the handler it replaced land here.
   */
  final List<Throwable> handedOn = new ArrayList<>();
  SharedPreferences preferences;

  @Before public void servers() throws Exception {
    StandInServers.start();
    StandInServers.diagnostics.clear();
    // 204 lets posts succeed; tests switch to 500 to keep reports unsent.
    StandInServers.diagnosticsStatus = 204;
    preferences = context.getSharedPreferences("bug_log_android", Context.MODE_PRIVATE);
  }

  /** A new process: the class's statics as they start, then install as the launcher calls it. */
  void launch() throws Exception {
    Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> handedOn.add(crash));
    set("preferences", null);
    // Rebuilds the nested State through its private (String, int) constructor, so each launch
    // starts on page login at revision 0.
    Constructor<?> state = Class.forName("com.cocos.game.BugLogAndroid$State")
        .getDeclaredConstructor(String.class, int.class);
    state.setAccessible(true);
    set("current", state.newInstance("login", 0));
    Thread.sleep(20);
    BugLogAndroid.install(context);
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      // Joining the named worker, for up to 20 s, lets the launch's posts finish before the test
      // inspects the server.
      if (thread.getName().equals("AnimeHeroesBugLog")) thread.join(20_000);
    }
    Thread.sleep(5);
  }

  static void set(String name, Object value) throws Exception {
    AudioTest.field(BugLogAndroid.class, name).set(null, value);
  }

  @Test public void crashIsWrittenThenPostedOnTheNextLaunch() throws Exception {
    launch();
    BugLogAndroid.mark("battle", 12);
    RuntimeException crash = new RuntimeException("boom");
    // Calls the installed handler directly. It must write the crash file and still hand the same
    // exception to the previous handler.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
    assertSame(crash, handedOn.get(0));
    File file = new File(context.getFilesDir(), "bug-log-java-crash.json");
    JSONObject written = new JSONObject(LaunchTest.read(file));
    assertEquals("battle", written.getString("page"));
    assertEquals(12, written.getInt("revision"));

    // The next launch posts the saved crash once, with the page and revision from mark, then
    // empties pending and deletes the file.
    launch();
    assertEquals(1, StandInServers.diagnostics.size());
    JSONObject body = new JSONObject(StandInServers.diagnostics.get(0));
    assertEquals("{\"platform\":\"android\",\"kind\":\"force_close\",\"detail\":\"java_crash\","
        + "\"source\":\"Android.UncaughtExceptionHandler\",\"revision\":12,\"page\":\"battle\"}",
        body.toString());
    assertEquals("[]", preferences.getString("pending", null));
    assertFalse(file.exists());
  }

  @Test public void unansweredReportsWaitAtMostSixAndExpireAfterThreeDays() throws Exception {
    launch();
    long start = System.currentTimeMillis();
    // Seven ANR exits, with every post failing with 500, leave only six reports pending, and six
    // posts were attempted.
    for (int i = 1; i <= 7; i++) exit(ApplicationExitInfo.REASON_ANR, 0, start + i, "home|" + i);
    StandInServers.diagnosticsStatus = 500;
    launch();
    JSONArray pending = new JSONArray(preferences.getString("pending", null));
    assertEquals(6, pending.length());
    // The revision of pending[0] identifies the report that is about to be aged, so the later
    // posts can be checked for it.
    int expired = pending.getJSONObject(0).getInt("revision");
    assertEquals(6, StandInServers.diagnostics.size());

    // 73 hours back is one hour beyond three days (73 × 3,600,000 = 262,800,000 ms). The next
    // launch drops that report and posts the other five.
    pending.getJSONObject(0).put("at", System.currentTimeMillis() - 73L * 3600_000L);
    preferences.edit().putString("pending", pending.toString()).commit();
    StandInServers.diagnosticsStatus = 204;
    StandInServers.diagnostics.clear();
    launch();
    assertEquals(5, StandInServers.diagnostics.size());
    assertFalse(StandInServers.diagnostics.toString().contains("\"revision\":" + expired + ","));
    assertEquals("[]", preferences.getString("pending", null));
  }

  @Test public void systemExitsBecomeReportsWithTheirPage() throws Exception {
    launch();
    long start = System.currentTimeMillis();
    // Of these five exits only the ANR, the native crash and the signal 11 exit are expected as
    // reports; signal 9 and the user request produce none.
    exit(ApplicationExitInfo.REASON_ANR, 0, start + 1, "home|3");
    exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 0, start + 2, "battle|7");
    // With a null summary the report carries page unknown and revision 0.
    exit(ApplicationExitInfo.REASON_SIGNALED, 11, start + 3, null);
    exit(ApplicationExitInfo.REASON_SIGNALED, 9, start + 4, "home|1");
    exit(ApplicationExitInfo.REASON_USER_REQUESTED, 0, start + 5, "home|1");
    launch();
    // newest first, as the system lists them
    assertEquals("[{\"platform\":\"android\",\"kind\":\"force_close\",\"detail\":\"native_crash\","
        + "\"source\":\"Android.ApplicationExitInfo\",\"revision\":0,\"page\":\"unknown\"}, "
        + "{\"platform\":\"android\",\"kind\":\"force_close\",\"detail\":\"native_crash\","
        + "\"source\":\"Android.ApplicationExitInfo\",\"revision\":7,\"page\":\"battle\"}, "
        + "{\"platform\":\"android\",\"kind\":\"app_not_responding\",\"detail\":\"anr\","
        + "\"source\":\"Android.ApplicationExitInfo\",\"revision\":3,\"page\":\"home\"}]",
        StandInServers.diagnostics.toString());

    StandInServers.diagnostics.clear();
    // A third launch posts nothing, so exits already reported are not sent again.
    launch();
    assertTrue(StandInServers.diagnostics.isEmpty());
  }

  @Test public void markKeepsHomeAndBattleAndClampsTheRevision() throws Exception {
    launch();
    // The revision is clamped into 0..9999: 12000 is stored as 9999 and -4 as 0.
    BugLogAndroid.mark("home", 12000);
    assertEquals("home|9999", preferences.getString("foreground", null));
    BugLogAndroid.mark("battle", -4);
    assertEquals("battle|0", preferences.getString("foreground", null));
    // Marking login removes the stored foreground entry instead of saving it.
    BugLogAndroid.mark("login", 5);
    assertFalse(preferences.contains("foreground"));
    // The page ../settings is written to the crash file as unknown, while its revision 5 is kept.
    BugLogAndroid.mark("../settings", 5);
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new Error());
    String crash = LaunchTest.read(new File(context.getFilesDir(), "bug-log-java-crash.json"));
    assertTrue(crash, crash.contains("\"revision\":5,\"page\":\"unknown\""));
  }

  void exit(int reason, int status, long timestamp, String summary) {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    shadowOf(manager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
        .setProcessName(context.getPackageName()).setReason(reason).setStatus(status)
        .setTimestamp(timestamp).setProcessStateSummary(summary == null ? null : summary.getBytes())
        .build());
  }
}
