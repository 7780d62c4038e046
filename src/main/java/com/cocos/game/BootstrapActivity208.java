/*
 * Shows a progress screen while ContentStore208 prepares game data on one background thread, then
 * opens AppActivity and finishes. begin runs once at creation and again from either button, the
 * second forcing verification. Progress and the outcome are posted back to the UI thread, and the
 * closed flag set in onDestroy stops them from touching views after teardown.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BootstrapActivity208 extends Activity {
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  TextView status, amount;
  ProgressBar progress;
  Button retry, repair;
  /**
   * True while a prepare run is in flight; read and written only on the UI thread, so taps during
   * a run are ignored.
   */
  boolean busy;
  // Do not let a completed or destroyed activity mutate UI if the download races with finish().
  volatile boolean closed;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // 24 dp converted to pixels; at density 3 this is 72 px.
    int padding = (int) (24 * getResources().getDisplayMetrics().density);
    root.setPadding(padding, padding, padding, padding);

    TextView title = new TextView(this);
    title.setText("Anime Heroes");
    title.setTextSize(28);
    root.addView(title);
    TextView message = new TextView(this);
    message.setText("APK ringan r208 sudah terpasang. Data permainan diunduh terpisah saat pertama dibuka. Jika koneksi terputus, buka game lagi untuk melanjutkan; paket yang sudah utuh tidak diunduh ulang.");
    message.setTextSize(16);
    root.addView(message);
    status = new TextView(this); status.setTextSize(18); root.addView(status);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    // A maximum of 1000 gives progress steps of 0.1%.
    progress.setMax(1000); root.addView(progress);
    amount = new TextView(this); amount.setTextSize(16); root.addView(amount);
    retry = new Button(this); retry.setText("Coba lagi / lanjutkan"); retry.setAllCaps(false);
    retry.setOnClickListener(v -> begin(false)); root.addView(retry);
    repair = new Button(this); repair.setText("Periksa ulang data yang tersimpan"); repair.setAllCaps(false);
    repair.setOnClickListener(v -> begin(true)); root.addView(repair);

    ScrollView scroller = new ScrollView(this);
    scroller.addView(root); setContentView(scroller); begin(false);
  }

  void begin(boolean forceVerification) {
    // Both buttons stay disabled until the run ends in success or error.
    if (busy || closed) return; busy = true; retry.setEnabled(false); repair.setEnabled(false);
    status.setText("Memeriksa data awal...");
    worker.execute(() -> {
      try {
        ContentStore208 store = new ContentStore208(this);
        store.prepare(forceVerification, (label, done, total) -> runOnUiThread(() -> {
          if (closed) return;
          status.setText(label);
          // Long arithmetic keeps 1000 times done from overflowing, and Math.max avoids division
          // by zero when total is 0; 50 MB of 200 MB gives 250.
          progress.setProgress((int) (1000L * done / Math.max(1L, total)));
          // Bytes divide by 1048576 for MB, so 52428800 bytes prints as 50.00.
          amount.setText(String.format(Locale.ROOT, "%.2f MB / %.2f MB · %.1f%%",
              done / 1048576D, total / 1048576D, 100D * done / Math.max(1L, total)));
        }));
        runOnUiThread(() -> {
          if (closed) return;
          busy = false;
          startActivity(new Intent(this, AppActivity.class)); finish();
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          if (closed) return;
          // The exception message is shown and both buttons are re-enabled so the user can retry
          // or force verification.
          busy = false; status.setText("Data belum siap. " + error.getMessage());
          retry.setEnabled(true); repair.setEnabled(true);
        });
      }
    });
  }

  @Override public void onDestroy() {
    closed = true;
    // shutdownNow interrupts the running task; closed is set beforehand so UI updates already
    // queued return early.
    worker.shutdownNow();
    getWindow().clearFlags(
        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onDestroy();
  }
}
