/*
 * Gates the game's start on its downloaded content. onCreate first tries to resume a running game
 * or hand off to the AndroidStartupCover209 first window, and both paths end in continueLaunch.
 * continueLaunch either starts the game at once when VerifiedBase209 reports ready, or builds a
 * progress screen and calls begin. begin runs ContentStore209.prepare on one worker thread and
 * posts progress, success or failure back to the UI thread. The busy flag lets only one attempt
 * run at a time, and the volatile closed flag, set in onDestroy, stops posted callbacks from
 * touching views after teardown.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BootstrapActivity209 extends Activity {
  /**
   * Single thread, so at most one prepare run executes at a time; onDestroy interrupts it with
   * shutdownNow.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  volatile boolean closed;
  /**
   * Read and written only on the UI thread; true from the start of begin until the worker posts
   * its result.
   */
  boolean busy;
  private AndroidStartupCover209 firstWindow;
  TextView status;
  TextView amount;
  ProgressBar progress;
  Button retry;
  Button repair;

  @Override public void onCreate(Bundle instanceState) {
    // Crash reporting is installed before anything else so that failures during startup are
    // recorded, and a failure to install it must not stop the launch.
    try {
      BugLogAndroid.install(this);
    } catch (RuntimeException ignored) {
    }
    super.onCreate(instanceState);
    // The repair extra forces the verification screen even when a running game could be resumed.
    boolean repairRequested = getIntent().getBooleanExtra("repair_base", false);
    if (!repairRequested && AndroidStartupCover209.resumeExistingGame(this))
      return;
    // When the cover window is shown, it calls continueLaunch itself later and passes the cover;
    // otherwise the launch continues here with no cover.
    if (AndroidStartupCover209.showFirstWindow(this, this::continueLaunch))
      return;
    continueLaunch(null);
  }

  private void continueLaunch(AndroidStartupCover209 cover) {
    firstWindow = cover;
    boolean repairRequested = getIntent().getBooleanExtra("repair_base", false);
    if (!repairRequested && VerifiedBase209.isReady(this)) {
      Log.i("AnimeHeroesBase", "READY_RECEIPT");
      startGame();
      return;
    }
    Log.i("AnimeHeroesBase", "VERIFY_OR_DOWNLOAD");

    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // 24 dp converted to pixels, for example 72 px at density 3.
    int pad = (int) (24 * getResources().getDisplayMetrics().density);
    root.setPadding(pad, pad, pad, pad);
    TextView title = new TextView(this);
    title.setText("Anime Heroes");
    title.setTextSize(28);
    root.addView(title);
    TextView copy = new TextView(this);
    copy.setText("APK ringan sudah terpasang. Data permainan diunduh terpisah saat pertama dibuka. Jika koneksi terputus, buka game lagi untuk melanjutkan; paket yang sudah utuh tidak diunduh ulang.");
    copy.setTextSize(16);
    root.addView(copy);
    status = new TextView(this);
    status.setTextSize(18);
    root.addView(status);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(1000);
    root.addView(progress);
    amount = new TextView(this);
    amount.setTextSize(16);
    root.addView(amount);
    retry = new Button(this);
    retry.setText("Coba lagi / lanjutkan");
    retry.setAllCaps(false);
    retry.setOnClickListener(v -> begin(false));
    root.addView(retry);
    repair = new Button(this);
    repair.setText("Periksa ulang data yang tersimpan");
    repair.setAllCaps(false);
    repair.setOnClickListener(v -> begin(true));
    root.addView(repair);
    ScrollView scroll = new ScrollView(this);
    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    scroll.setBackgroundColor(0xFFF7F7F7);
    scroll.addView(root);
    setContentView(scroll);
    // A requested repair re-hashes the stored bytes on the first attempt; afterwards the two
    // buttons choose the mode.
    begin(repairRequested);
  }

  void begin(boolean verifyBytes) {
    if (busy || closed) return;
    busy = true;
    retry.setEnabled(false);
    repair.setEnabled(false);
    status.setText("Memeriksa data awal...");
    worker.execute(() -> {
      try {
        new ContentStore209(this).prepare(verifyBytes, (message, bytes, total) -> runOnUiThread(() -> {
          if (closed) return;
          status.setText(message);
          // Scaled to the bar's 0..1000 range in long arithmetic, and max(1, total) avoids
          // division by zero when total is 0; 250 MB of 1000 MB gives 250.
          progress.setProgress((int) (1000L * bytes / Math.max(1, total)));
          amount.setText(String.format(Locale.ROOT, "%.2f MB / %.2f MB · %.1f%%",
              bytes / 1_000_000.0, total / 1_000_000.0, bytes * 100.0 / Math.max(1, total)));
        }));
        // Reached only when prepare returns without throwing; any exception goes to the retry
        // state below instead.
        runOnUiThread(() -> {
          if (closed) return;
          busy = false;
          startGame();
        });
      } catch (Exception failure) {
        runOnUiThread(() -> {
          if (closed) return;
          busy = false;
          status.setText("Data belum siap. " + failure.getMessage());
          retry.setEnabled(true);
          repair.setEnabled(true);
        });
      }
    });
  }

  private void startGame() {
    AndroidStartupCover209 cover = firstWindow;
    // With a cover, this activity stays alive and the cover decides when to launch. Without one,
    // the bundled frame is drawn and the game starts under it; failing that, finishing keeps Back
    // from returning here.
    if (cover != null) {
      cover.launchGame(() -> launchContent(false));
    } else if (!AndroidStartupCover209.showForLaunch(this, () -> launchContent(false)))
      launchContent(true);
  }

  private void launchContent(boolean finishAfterLaunch) {
    Intent intent = new Intent();
    intent.setClassName(getPackageName(), "com.cocos.game.AppActivity");
    startActivity(intent);
    if (finishAfterLaunch) finish();
  }

  @Override public void onDestroy() {
    closed = true;
    // Interrupts the running prepare; closed is set first, so any callback the worker still posts
    // returns without touching views.
    worker.shutdownNow();
    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onDestroy();
  }
}
