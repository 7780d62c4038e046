/*
 * On Android 9 and later, calls the native purgeUnusedNativePages on a daemon thread after village
 * uploads and logs when it returns true.
 */
package com.cocos.game;

import android.os.Build;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public final class VillageMemory209 {
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    private static boolean loaded;

    public static void afterVillageUploads() {
        // The compare-and-set keeps one worker at a time; a call that overlaps it returns at once,
        // and finally clears the flag.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !RUNNING.compareAndSet(false, true)) return;
        Thread worker = new Thread(() -> {
            try {
                // loaded is set only after a successful load, so a failed load is tried again on
                // the next call.
                if (!loaded) { System.loadLibrary("ah_village_memory"); loaded = true; }
                if (purgeUnusedNativePages()) Log.i("AnimeHeroesVillage", "UNUSED_NATIVE_PAGES_RELEASED");
            } catch (UnsatisfiedLinkError ignored) {
                Log.w("AnimeHeroesVillage", "Native allocator reclamation unavailable");
            } finally { RUNNING.set(false); }
        }, "VillageMemory209");
        worker.setDaemon(true);
        worker.start();
    }

    private static native boolean purgeUnusedNativePages();
}
