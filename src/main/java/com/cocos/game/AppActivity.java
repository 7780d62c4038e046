package com.cocos.game;

import android.os.Bundle;

import com.cocos.lib.CocosActivity;

/** The game activity that both launchers start; the engine renders in it. */
public final class AppActivity extends CocosActivity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LegacyAudio259.init(this);
  }

  @Override protected void onResume() {
    super.onResume();
    LegacyAudio259.foreground(true);
  }

  @Override protected void onPause() {
    LegacyAudio259.foreground(false);
    super.onPause();
  }
}
