package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

/**
 * Stand-in for the game engine's activity, which is not rebuilt here: it shows the SurfaceView that
 * the engine would render into, and nothing else.
 */
public class CocosActivity extends Activity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(new SurfaceView(this));
  }
}
