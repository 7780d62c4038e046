package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cocos.game.AndroidStartupCover209;
import com.cocos.game.BootstrapActivity208;
import com.cocos.game.BootstrapActivity209;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Stand-in for the device that hosts the app, on Robolectric, and the start (README): it launches
 * the launcher as its icon does, plays the display's part (draws each window, runs the main looper
 * frame by frame), starts each activity that the app asks for, prints every screen text and log line
 * of the app, and makes the game scripts' first-frame call once the game runs. Tests drive it too.
 */
@RunWith(RobolectricTestRunner.class)
public final class AppHost {
  public static final List<ActivityController<? extends Activity>> live = new ArrayList<>();
  public static boolean echo;
  private static int logsSeen;
  private static String screen = "";
  private static int gameFrames;

  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(AppHost.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test public void start() throws Exception {
    echo = true;
    prepare();
    if ("208".equals(System.getProperty("launcher"))) launch(BootstrapActivity208.class, null);
    else launch(BootstrapActivity209.class, null);
    print();
    run(() -> coverGone() || waitingOnUser(), 300_000);
    for (int i = 0; i < 10; i++) step();
    System.out.println(coverGone() ? "host: the game runs, its cover is gone"
        : "host: the app waits on the user");
  }

  /** Servers up, the disk's real free space registered, no activity yet. */
  public static void prepare() throws Exception {
    StandInServers.start();
    File files = RuntimeEnvironment.getApplication().getFilesDir();
    int free = (int) Math.min(Integer.MAX_VALUE, files.getUsableSpace() / 4096);
    ShadowStatFs.registerStats(files, free, free, free);
    for (ActivityController<? extends Activity> controller : live) {
      try {
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
      } catch (RuntimeException alreadyGone) {
        // left over from an earlier run in this JVM
      }
    }
    live.clear();
    logsSeen = ShadowLog.getLogs().size();
    screen = "";
    gameFrames = 0;
  }

  /** Launches an activity as the launcher icon does, with extras from the given intent if any. */
  public static <T extends Activity> T launch(Class<T> type, Intent extras) {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(RuntimeEnvironment.getApplication(), type.getName());
    if (extras != null) intent.putExtras(extras);
    return start(type, intent);
  }

  /** Starts an activity for the given intent, as the system does when the app asks. */
  public static <T extends Activity> T start(Class<T> type, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(type, intent);
    live.add(controller);
    controller.setup();
    return controller.get();
  }

  /** One frame of the display. */
  @SuppressWarnings("unchecked")
  public static void step() throws Exception {
    for (ActivityController<? extends Activity> controller : new ArrayList<>(live)) {
      Activity activity = controller.get();
      Intent next = shadowOf(activity).getNextStartedActivity();
      // A request to reorder a running activity to the front needs no new one.
      if (next != null && (find(next.getComponent().getClassName()) == null
          || (next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) == 0)) {
        start((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
      }
      if (activity.isFinishing() && !activity.isDestroyed()) {
        controller.pause().stop().destroy();
        live.remove(controller);
      }
    }
    for (ActivityController<? extends Activity> controller : live) {
      controller.get().getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    Activity game = find("com.cocos.game.AppActivity");
    if (game != null && ++gameFrames == 5) AndroidStartupCover209.firstGameFrame();
    print();
    Thread.sleep(2);
  }

  /** Frames until the condition holds; fails after the given real time. */
  public static void run(BooleanSupplier until, long timeoutMillis) throws Exception {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (!until.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("host: timed out; screen " + screen);
      step();
    }
  }

  public static Activity find(String className) {
    for (ActivityController<? extends Activity> controller : live) {
      if (controller.get().getClass().getName().equals(className)) return controller.get();
    }
    return null;
  }

  public static Activity top() {
    return live.isEmpty() ? null : live.get(live.size() - 1).get();
  }

  public static boolean coverGone() {
    Activity game = find("com.cocos.game.AppActivity");
    return game != null && gameFrames > 5 && views(game.getWindow().getDecorView(), ImageView.class).isEmpty();
  }

  public static boolean waitingOnUser() {
    Activity top = top();
    if (top == null || !shadowOf(Looper.getMainLooper()).isIdle()) return false;
    for (Button button : views(top.getWindow().getDecorView(), Button.class)) {
      if (button.isEnabled()) return true;
    }
    return false;
  }

  /** The texts on the top screen, buttons in brackets (with "off" while disabled). */
  public static String screen() {
    Activity top = top();
    StringBuilder text = new StringBuilder();
    if (top == null) return "";
    for (TextView view : views(top.getWindow().getDecorView(), TextView.class)) {
      if (view.getText().length() == 0) continue;
      if (text.length() > 0) text.append(" | ");
      text.append(view instanceof Button ? "[" + view.getText() + (view.isEnabled() ? "]" : " (off)]")
          : view.getText());
    }
    return text.toString();
  }

  private static void print() {
    List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
    for (; logsSeen < logs.size(); logsSeen++) {
      ShadowLog.LogItem item = logs.get(logsSeen);
      if (echo && (item.tag.startsWith("AnimeHeroes") || item.tag.startsWith("LegacyAudio"))) {
        System.out.println("log    " + item.tag + ": " + item.msg);
      }
    }
    String now = screen();
    if (!now.equals(screen) && echo) System.out.println("screen " + (now.isEmpty() ? "(no text)" : now));
    screen = now;
  }

  public static <V extends View> List<V> views(View root, Class<V> type) {
    List<V> found = new ArrayList<>();
    if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) found.add(type.cast(root));
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        found.addAll(views(((ViewGroup) root).getChildAt(i), type));
      }
    }
    return found;
  }
}
