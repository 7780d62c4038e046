package com.cocos.lib;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Proxy;

/**
 * Stand-in for the game engine's activity, which is not rebuilt here: it shows the SurfaceView that
 * the engine would render into, with a surface of its own as a device's would have, and nothing else.
 */
public class CocosActivity extends Activity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(new SurfaceView(this) {
      private final Surface surface = new Surface(new SurfaceTexture(0));
      private final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
          getClassLoader(), new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) ->
              method.getName().equals("getSurface") ? surface : method.invoke(super.getHolder(), args));

      @Override public SurfaceHolder getHolder() {
        return holder;
      }
    });
  }
}
