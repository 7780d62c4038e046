/*
 * Checks AndroidStartupCover209's hand-off from BootstrapActivity209 to AppActivity, and how a
 * later launch returns to a running game. gameUnderCover launches and waits for the launcher's
 * intent, then starts the game by hand. It checks that the launcher finishes only after the game
 * window has drawn. The tests then either report a first game frame or let time run. idle advances
 * the main looper clock and is shared with AudioTest.
 */
package com.cocos.game;

import static com.cocos.game.LaunchTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppHost;

/** The cover hands the screen from the launcher to the game; a running game returns. */
@RunWith(RobolectricTestRunner.class)
public class StartupCoverTest {
  Activity launcher;

  @Before public void host() throws Exception {
    AppHost.prepare();
  }

  /** Launches, lets the content install, and starts the game that the launcher asks for. */
  Activity gameUnderCover() throws Exception {
    launcher = AppHost.launch(BootstrapActivity209.class, null);
    // Waits up to 20 s for the launcher to ask for an activity, then starts AppActivity with that
    // same intent.
    AppHost.run(() -> shadowOf(launcher).peekNextStartedActivity() != null, 20_000);
    Intent intent = shadowOf(launcher).getNextStartedActivity();
    Activity game = AppHost.start(AppActivity.class, intent);
    assertTrue(logged("NATIVE_COVER_SHOWN"));
    // The game window carries exactly one ImageView, the cover.
    assertEquals(1, AppHost.views(game.getWindow().getDecorView(), ImageView.class).size());
    // 100 ms of idle alone does not finish the launcher; a draw pass on the game window followed
    // by 16 ms does.
    idle(100);
    assertFalse(launcher.isFinishing());
    game.getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
    idle(16);
    assertTrue(launcher.isFinishing());
    return game;
  }

  @Test public void firstGameFrameRemovesTheCoverAndLeavesBlack() throws Exception {
    Activity game = gameUnderCover();
    // Once the first frame is reported, the cover is gone within 2 s, a splash-drawn log appears,
    // and the window background is left black.
    AndroidStartupCover209.firstGameFrame();
    idle(2_000);
    View window = game.getWindow().getDecorView();
    assertTrue(AppHost.views(window, ImageView.class).isEmpty());
    assertTrue(logged("COCOS_SPLASH_DRAWN") || logged("COCOS_SPLASH_DRAWN_WITHOUT_PIXEL_COPY"));
    assertEquals(Color.BLACK, ((ColorDrawable) window.getBackground()).getColor());
  }

  @Test public void withoutAFirstFrameTheCoverGoesAfterThirtySeconds() throws Exception {
    Activity game = gameUnderCover();
    // With no first frame, the cover is still there at 29 s and gone by 30.1 s, with a log saying
    // no frame came.
    idle(29_000);
    assertEquals(1, AppHost.views(game.getWindow().getDecorView(), ImageView.class).size());
    idle(1_100);
    assertTrue(AppHost.views(game.getWindow().getDecorView(), ImageView.class).isEmpty());
    assertTrue(logged("Cocos did not report a first frame"));
  }

  @Test public void aNewLaunchBringsBackTheRenderedGame() throws Exception {
    gameUnderCover();
    AndroidStartupCover209.firstGameFrame();
    idle(2_000);
    // A launch while the game is rendered resumes it: the intent targets AppActivity with
    // REORDER_TO_FRONT, and the new launcher finishes.
    Activity again = AppHost.launch(BootstrapActivity209.class, null);
    assertTrue(logged("ACTIVE_GAME_RESUMED"));
    Intent resume = shadowOf(again).getNextStartedActivity();
    assertEquals("com.cocos.game.AppActivity", resume.getComponent().getClassName());
    assertTrue((resume.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    assertTrue(again.isFinishing());

    // With repair_base, the launcher stays open and starts nothing.
    Activity repair = AppHost.launch(BootstrapActivity209.class, new Intent().putExtra("repair_base", true));
    assertFalse(repair.isFinishing());
    assertEquals(null, shadowOf(repair).getNextStartedActivity());
  }

  @Test public void aThemeWithoutBitmapShowsTheBundledFrameAndStartsTheGameUnderIt() throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    // A dynamic proxy sets a Material light theme on each activity before it is created; every
    // other callback just returns null.
    application.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks)
        Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
              if (method.getName().equals("onActivityPreCreated")) {
                ((Activity) args[0]).setTheme(android.R.style.Theme_Material_Light_NoActionBar);
              }
              return null;
            }));
    launcher = AppHost.launch(BootstrapActivity209.class, null);
    AppHost.run(() -> shadowOf(launcher).peekNextStartedActivity() != null, 20_000);
    // Under that theme the initial splash is not drawn; the launcher window shows an ImageView
    // with a 32-pixel-wide bitmap instead.
    assertFalse(logged("INITIAL_SPLASH_DRAWN"));
    ImageView frame = AppHost.views(launcher.getWindow().getDecorView(), ImageView.class).get(0);
    assertEquals(32, ((BitmapDrawable) frame.getDrawable()).getBitmap().getWidth());
    // The game still starts within 5 s with the cover shown, and the launcher is destroyed.
    AppHost.run(() -> AppHost.find("com.cocos.game.AppActivity") != null, 5_000);
    assertTrue(logged("NATIVE_COVER_SHOWN"));
    AppHost.run(launcher::isDestroyed, 5_000);
  }

  static void idle(long millis) {
    // Advances the main looper clock by the given time, running every task that falls due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }
}
