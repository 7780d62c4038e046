/*
 * Runs the bootstrap launchers against StandInServers' content server and checks what they fetch,
 * verify and write under the content root before AppActivity starts. host() reads the package
 * manifest through ContentStore209 and clears the log of part requests, so each test counts only
 * its own downloads. Calling host() again mid-test resets the host for a second launch, while
 * installed files stay. serveCopy and damage spoil served packages or installed files, and
 * mendServer points the server back at the intact content.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import stubs.AppHost;
import stubs.StandInServers;

/** The launchers fetch, check and install the content, then start the game. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  static final File CONTENT = StandInServers.content;
  /**
   * Manifest package list: each entry has a sha256 and files with name, bytes and sha256.
   */
  JSONArray packages;
  File root;

  @Before public void host() throws Exception {
    AppHost.prepare();
    ContentStore209 store = new ContentStore209(RuntimeEnvironment.getApplication());
    packages = store.manifest.getJSONArray("packages");
    root = store.root;
    StandInServers.partRequests.clear();
  }

  @After public void mendServer() {
    StandInServers.content = CONTENT;
  }

  @Test public void firstLaunchInstallsEverythingAndASecondFetchesNothing() throws Exception {
    BootstrapActivity209 launcher = AppHost.launch(BootstrapActivity209.class, null);
    runUntilGame();
    assertEquals("Data awal siap", launcher.status.getText().toString());
    // Installing from empty takes four part requests.
    assertEquals(4, StandInServers.partRequests.size());
    for (int p = 0; p < packages.length(); p++) {
      JSONObject pkg = packages.getJSONObject(p);
      // Each package leaves a .ready-<sha256> marker whose text is that hash, and each listed file
      // must match its manifest size and SHA-256.
      assertEquals(pkg.getString("sha256"), read(new File(root, ".ready-" + pkg.getString("sha256"))));
      JSONArray files = pkg.getJSONArray("files");
      for (int f = 0; f < files.length(); f++) {
        File file = new File(root, files.getJSONObject(f).getString("name"));
        assertEquals(files.getJSONObject(f).getLong("bytes"), file.length());
        assertEquals(files.getJSONObject(f).getString("sha256"), VerifiedRanges209.hash(file));
      }
    }
    assertTrue(read(new File(root, "complete.json")).contains("\"resourceRevision\":207"));

    // A second launch over the same files logs the verify path and requests no parts.
    host();
    AppHost.launch(BootstrapActivity209.class, null);
    runUntilGame();
    assertTrue(logged("VERIFY_OR_DOWNLOAD"));
    assertEquals(0, StandInServers.partRequests.size());
  }

  @Test public void damagedChunkFailsAfterThreeTriesAndRetryKeepsVerifiedChunks() throws Exception {
    File damaged = serveCopy();
    String sha = packages.getJSONObject(0).getString("sha256");
    // Spoils the first package's archive on the served copy, so that package's download cannot
    // verify.
    damage(new File(damaged, sha + ".zip"), 5000);
    BootstrapActivity209 launcher = AppHost.launch(BootstrapActivity209.class, null);
    AppHost.run(AppHost::waitingOnUser, 20_000);
    // The launcher stops and waits, its status naming part 2, with both retry and repair enabled,
    // after 4 part requests.
    assertTrue(launcher.status.getText().toString().startsWith("Data belum siap. Bagian 2 belum"));
    assertTrue(launcher.retry.isEnabled() && launcher.repair.isEnabled());
    assertEquals(4, StandInServers.partRequests.size());

    StandInServers.content = CONTENT;
    StandInServers.partRequests.clear();
    launcher.retry.performClick();
    runUntilGame();
    // Retrying against intact content sends only 3 requests, and none asks for the first package's
    // range from 0, so chunks already verified are kept.
    assertEquals(3, StandInServers.partRequests.size());
    assertFalse(String.valueOf(StandInServers.partRequests).contains(sha + "/0-"));
  }

  @Test public void filesDamagedOnDiskAreFetchedAgainByRepair() throws Exception {
    String first = packages.getJSONObject(0).getString("sha256");
    String second = packages.getJSONObject(1).getString("sha256");
    File partial = serveCopy();
    // With the second archive missing on the server, the first package is still requested before
    // the launcher waits on the user.
    new File(partial, second + ".zip").delete();
    BootstrapActivity209 launcher = AppHost.launch(BootstrapActivity209.class, null);
    AppHost.run(AppHost::waitingOnUser, 20_000);
    assertTrue(String.valueOf(StandInServers.partRequests), String.valueOf(StandInServers.partRequests).contains(first));

    File asset = new File(root, "assets/resources/native/placeholder-1.txt");
    // Spoils an installed asset; repair must fetch the first package again.
    damage(asset, 3);
    StandInServers.content = CONTENT;
    StandInServers.partRequests.clear();
    launcher.repair.performClick();
    runUntilGame();
    assertTrue(String.valueOf(StandInServers.partRequests).contains(first));

    // The same damage on a fresh launch with the repair_base extra costs 3 requests, none of them
    // for the second package.
    damage(asset, 3);
    host();
    AppHost.launch(BootstrapActivity209.class, new Intent().putExtra("repair_base", true));
    runUntilGame();
    assertEquals(3, StandInServers.partRequests.size());
    assertFalse(String.valueOf(StandInServers.partRequests).contains(second));
  }

  @Test public void tooLittleSpaceTellsTheShortfall() throws Exception {
    // 100 blocks with none free: the status must report a 65 MB shortfall, and no download is
    // attempted.
    ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100, 0, 0);
    BootstrapActivity209 launcher = AppHost.launch(BootstrapActivity209.class, null);
    AppHost.run(AppHost::waitingOnUser, 20_000);
    assertTrue(launcher.status.getText().toString()
        .startsWith("Data belum siap. Ruang internal belum cukup. Kosongkan setidaknya 65 MB lagi"));
    assertEquals(0, StandInServers.partRequests.size());
  }

  @Test public void launcher208InstallsStartsTheGameAndFinishes() throws Exception {
    Activity launcher = AppHost.launch(BootstrapActivity208.class, null);
    runUntilGame();
    // BootstrapActivity208 must be destroyed within 5 s of starting the game.
    AppHost.run(launcher::isDestroyed, 5_000);
    assertTrue(new File(root, "complete.json").isFile());
    assertEquals(4, StandInServers.partRequests.size());
  }

  @Test public void verifiedReceiptStartsTheGameWithoutARequest() throws Exception {
    // Writing a ready marker for each hash in VerifiedBase209.PACK_HASHES, a config file of
    // exactly 3394615 bytes and a complete.json with revision 207 must be enough for
    // READY_RECEIPT. The launcher then skips verification and requests nothing.
    for (String hash : (String[]) AudioTest.field(VerifiedBase209.class, "PACK_HASHES").get(null)) {
      Files.write(new File(root, ".ready-" + hash).toPath(), hash.getBytes("UTF-8"));
    }
    File config = new File(root, "assets/resources/cc.config.76c5c.json");
    config.getParentFile().mkdirs();
    try (RandomAccessFile file = new RandomAccessFile(config, "rw")) {
      file.setLength(3394615L);
    }
    Files.write(new File(root, "complete.json").toPath(),
        "{\"contentId\":\"c6e330b0584cbb03c6da030a\",\"resourceRevision\":207}".getBytes("UTF-8"));
    AppHost.launch(BootstrapActivity209.class, null);
    runUntilGame();
    assertTrue(logged("READY_RECEIPT"));
    assertFalse(logged("VERIFY_OR_DOWNLOAD"));
    assertEquals(0, StandInServers.partRequests.size());
  }

  static void runUntilGame() throws Exception {
    // Waits up to 20 s for an AppActivity to exist.
    AppHost.run(() -> AppHost.find("com.cocos.game.AppActivity") != null, 20_000);
  }

  static boolean logged(String message) {
    // Matches the whole message, not a substring.
    return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.equals(message));
  }

  static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }

  /** Points the content server at a copy of its packages, for the test to spoil. */
  static File serveCopy() throws Exception {
    File copy = Files.createTempDirectory("content").toFile();
    // Copies only the top-level files of the content directory.
    for (File file : CONTENT.listFiles()) Files.copy(file.toPath(), new File(copy, file.getName()).toPath());
    StandInServers.content = copy;
    return copy;
  }

  /** Flips one bit of the byte at the given offset. */
  static void damage(File file, long offset) throws Exception {
    try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
      out.seek(offset);
      out.write(out.read() ^ 1);
    }
  }
}
