/*
 * Keeps a static bitmap on screen while a launcher activity hands over to the game activity, so
 * the screen shows the artwork during the switch. A launcher builds an instance from the theme's
 * window background or from a bundled asset, shows it full screen, and after its first draw either
 * passes the instance to a callback or starts the game itself. Lifecycle callbacks registered just
 * before the game starts lay a second copy of the bitmap over the game activity and finish the
 * launcher once that copy is drawn. firstGameFrame later removes the copy after sampling the game
 * surface. Static weak references, shared by every instance, track the current game cover and the
 * game activity that has rendered, so a relaunch can bring that activity forward instead.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public final class AndroidStartupCover209 implements Application.ActivityLifecycleCallbacks {
  private static final String GAME_ACTIVITY = "com.cocos.game.AppActivity";
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Cover currently laid over the game activity. remove clears it, and delayed callbacks compare
   * against it by identity, so a callback belonging to a removed or replaced cover does nothing.
   */
  private static WeakReference<ImageView> gameCover = new WeakReference<>(null);
  /**
   * Set from the cover's context when firstGameFrame runs; used to recognise a game activity that
   * has already drawn.
   */
  private static WeakReference<Activity> renderedGame = new WeakReference<>(null);

  private final Application application;
  private final WeakReference<Activity> launcher;
  private final Bitmap artwork;
  /**
   * True stretches the bitmap with FIT_XY (theme background path); false centres it with
   * FIT_CENTER on black (asset path).
   */
  private final boolean fillWindow;

  /**
   * Receives the cover once the theme bitmap has been drawn; the receiver can then call launchGame
   * on it.
   */
  interface InitialDraw {
    void ready(AndroidStartupCover209 cover);
  }

  private AndroidStartupCover209(Activity source, Bitmap artwork, boolean fillWindow) {
    this.application = source.getApplication();
    this.launcher = new WeakReference<>(source);
    this.artwork = artwork;
    this.fillWindow = fillWindow;
  }

  /** Brings an already rendered game activity in the same task back to the front. */
  static boolean resumeExistingGame(Activity source) {
    // Returns false and leaves source running when no rendered game is remembered, or it is
    // finishing, destroyed, or in another task.
    Activity existing = renderedGame.get();
    if (existing == null || existing.isFinishing() || existing.isDestroyed() ||
        existing.getTaskId() != source.getTaskId()) {
      return false;
    }
    // REORDER_TO_FRONT moves the existing game instance forward instead of creating a new one.
    Intent open = new Intent()
        .setClassName(source.getPackageName(), GAME_ACTIVITY)
        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    source.startActivity(open);
    source.finish();
    // Zero enter and exit animations so the switch shows no transition.
    source.overridePendingTransition(0, 0);
    Log.i("AnimeHeroesStartup", "ACTIVE_GAME_RESUMED");
    return true;
  }

  /** Shows the theme's window background bitmap as a cover and reports once it is drawn. */
  static boolean showFirstWindow(Activity source, InitialDraw ready) {
    TypedValue value = new TypedValue();
    // Only a bitmap drawable background is usable; a missing attribute, or a colour or other
    // drawable, returns false so the caller can use another path.
    if (!source.getTheme()
        .resolveAttribute(android.R.attr.windowBackground, value, true) || value.resourceId == 0) {
      return false;
    }
    Drawable drawable = source.getDrawable(value.resourceId);
    if (!(drawable instanceof BitmapDrawable)) return false;

    AndroidStartupCover209 cover = new AndroidStartupCover209(
        source, ((BitmapDrawable) drawable).getBitmap(), true);
    cover.show(source, () -> {
      Log.i("AnimeHeroesStartup", "INITIAL_SPLASH_DRAWN");
      ready.ready(cover);
    });
    return true;
  }

  /** Draw the bundled frame immediately, then start the Cocos Activity under it. */
  static boolean showForLaunch(Activity source, Runnable launchGame) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Sample size 2 decodes at half width and half height, so a 1080x1920 image becomes 540x960.
    options.inSampleSize = 2;
    // A missing asset throws IOException and ends in false; try-with-resources closes the stream
    // either way.
    try (InputStream input = source.getAssets().open("screen-qa/startup-cover.png")) {
      Bitmap image = BitmapFactory.decodeStream(input, null, options);
      if (image == null) return false;
      AndroidStartupCover209 cover = new AndroidStartupCover209(source, image, false);
      cover.show(source, () -> cover.launchGame(launchGame));
      return true;
    } catch (IOException e) {
      Log.w("AnimeHeroesStartup", "Startup artwork unavailable", e);
      return false;
    }
  }

  /**
   * Replaces the source's whole content with the cover and runs afterFirstDraw only if source is
   * still alive after that draw.
   */
  private void show(Activity source, Runnable afterFirstDraw) {
    ImageView view = createView(source);
    source.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    source.setContentView(view);

    afterNextDraw(view, () -> {
      if (!source.isFinishing() && !source.isDestroyed()) afterFirstDraw.run();
    });
  }

  /**
   * Runs action once, on the animation frame after the first draw. The requested flag ignores
   * further onDraw calls until the posted runnable has removed the listener.
   */
  private static void afterNextDraw(ImageView view, Runnable action) {
    view.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
      private boolean requested;

      @Override public void onDraw() {
        if (requested) return;
        requested = true;
        view.postOnAnimation(() -> {
          view.getViewTreeObserver().removeOnDrawListener(this);
          action.run();
        });
      }
    });
  }

  /**
   * Registers for lifecycle callbacks before starting the game, so the game activity's start is
   * seen. Does nothing if the launcher is gone or closing.
   */
  void launchGame(Runnable startGame) {
    Activity source = launcher.get();
    if (source == null || source.isFinishing() || source.isDestroyed()) return;

    application.registerActivityLifecycleCallbacks(this);
    startGame.run();
    source.overridePendingTransition(0, 0);
  }

  private ImageView createView(Activity activity) {
    ImageView view = new ImageView(activity);
    view.setBackgroundColor(Color.BLACK);
    view.setScaleType(fillWindow
        ? ImageView.ScaleType.FIT_XY
        : ImageView.ScaleType.FIT_CENTER);
    view.setImageBitmap(artwork);
    view.setClickable(true);
    return view;
  }

  @Override public void onActivityCreated(Activity activity, Bundle savedState) {}

  @Override public void onActivityStarted(Activity activity) {
    // Only the game activity class is handled; the first match unregisters the callback, so each
    // instance covers one start.
    if (!GAME_ACTIVITY.equals(activity.getClass().getName())) return;
    application.unregisterActivityLifecycleCallbacks(this);

    Activity source = launcher.get();
    // A game that has already rendered needs no cover, so only the launcher is finished.
    if (renderedGame.get() == activity) {
      if (source != null) source.finish();
      return;
    }

    ImageView oldCover = gameCover.get();
    if (oldCover != null) {
      // A cover already on this same activity means a repeated start; a cover on another activity
      // is removed before a new one is added.
      if (oldCover.getContext() == activity) {
        if (source != null) source.finish();
        return;
      }
      remove(oldCover);
    }

    ImageView cover = createView(activity);
    activity.addContentView(cover, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    gameCover = new WeakReference<>(cover);
    Log.i("AnimeHeroesStartup", "NATIVE_COVER_SHOWN");

    // The launcher finishes only after the cover has drawn over the game, so the artwork stays
    // visible across the switch.
    if (source != null) afterNextDraw(cover, source::finish);
    // Fallback that removes the cover after 30 seconds if no first frame is reported; the identity
    // check skips it when the cover is already gone or replaced.
    cover.postDelayed(() -> {
      if (gameCover.get() == cover) {
        Log.w("AnimeHeroesStartup", "Cocos did not report a first frame");
        remove(cover);
      }
    }, 30_000L);
  }

  @Override public void onActivityResumed(Activity activity) {}
  @Override public void onActivityPaused(Activity activity) {}
  @Override public void onActivityStopped(Activity activity) {}
  @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
  @Override public void onActivityDestroyed(Activity activity) {}

  /** Reports the game's first frame; the cover is handled on the main thread. */
  public static void firstGameFrame() {
    // Work runs on the main looper, where the cover view and the shared references are used.
    MAIN.post(() -> {
      ImageView cover = gameCover.get();
      if (cover == null) return;
      renderedGame = new WeakReference<>((Activity) cover.getContext());
      // Sample the game's SurfaceView up to 12 times before removing the cover anyway.
      cover.postOnAnimation(() -> reveal(cover, 12));
    });
  }

  /**
   * Depth-first search that returns the first SurfaceView in child order, or null.
   */
  private static SurfaceView findSurface(View view) {
    if (view instanceof SurfaceView) return (SurfaceView) view;
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        SurfaceView nested = findSurface(group.getChildAt(i));
        if (nested != null) return nested;
      }
    }
    return null;
  }

  /**
   * Each failed attempt waits 60 ms and decrements the count, so 12 attempts give about 720 ms of
   * retries plus copy time before an unconditional remove. Below API 24 the cover is removed at
   * once without sampling.
   */
  private static void reveal(ImageView cover, int attemptsRemaining) {
    if (gameCover.get() != cover) return;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || attemptsRemaining == 0) {
      remove(cover);
      Log.i("AnimeHeroesStartup", "COCOS_SPLASH_DRAWN_WITHOUT_PIXEL_COPY");
      return;
    }

    SurfaceView surface = findSurface(cover.getRootView());
    if (surface == null || !surface.getHolder().getSurface().isValid()) {
      cover.postDelayed(() -> reveal(cover, attemptsRemaining - 1), 60L);
      return;
    }

    // The surface is scaled into this 32x18 bitmap; the centre (16,9) and an upper-middle point
    // (16,5) must both be lit.
    Bitmap pixels = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
    try {
      PixelCopy.request(surface, pixels, result -> {
        boolean splashDrawn = result == PixelCopy.SUCCESS &&
            isLit(pixels.getPixel(16, 9)) && isLit(pixels.getPixel(16, 5));
        pixels.recycle();
        if (gameCover.get() != cover) return;
        if (splashDrawn) {
          // Removal waits one more animation frame after a lit sample and rechecks the cover.
          cover.postOnAnimation(() -> {
            if (gameCover.get() != cover) return;
            remove(cover);
            Log.i("AnimeHeroesStartup", "COCOS_SPLASH_DRAWN");
          });
        } else {
          cover.postDelayed(() -> reveal(cover, attemptsRemaining - 1), 60L);
        }
      }, MAIN);
    } catch (IllegalArgumentException e) {
      pixels.recycle();
      cover.postDelayed(() -> reveal(cover, attemptsRemaining - 1), 60L);
    }
  }

  private static boolean isLit(int argb) {
    // Lit when the channel sum exceeds 48: (20,20,10) sums to 50 and is lit, (16,16,16) sums to 48
    // and is not.
    return Color.red(argb) + Color.green(argb) + Color.blue(argb) > 48;
  }

  private static void remove(ImageView cover) {
    // Cleared first so every pending callback for this cover sees a mismatch and stops.
    gameCover.clear();
    Activity activity = (Activity) cover.getContext();
    // The window background is set to plain black and the bitmap reference dropped before the view
    // is detached.
    activity.getWindow().setBackgroundDrawableResource(android.R.color.black);
    cover.setImageDrawable(null);
    if (cover.getParent() instanceof ViewGroup) {
      ((ViewGroup) cover.getParent()).removeView(cover);
    }
  }
}
