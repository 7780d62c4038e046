package com.cocos.game;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Before public void host() throws Exception {
    AppHost.prepare();
  }

  @Test public void firstLaunchShowsTheDownloadScreen() throws Exception {
    AppHost.launch(BootstrapActivity209.class, null);
    AppHost.run(() -> AppHost.screen().contains("Anime Heroes"), 20_000);
    assertTrue(logged("INITIAL_SPLASH_DRAWN") && logged("VERIFY_OR_DOWNLOAD"));
  }

  static boolean logged(String message) {
    return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.equals(message));
  }
}
