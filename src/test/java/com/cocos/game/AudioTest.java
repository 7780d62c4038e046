/*
 * Drives LegacyAudio259 through its JSON command channel inside a Robolectric-hosted AppActivity,
 * and checks the JSON state it reports back. It also checks VillageMemory209's background page
 * release once. Each test starts from a cleared static context, with durations registered for both
 * the shadow player and the shadow metadata retriever, so the audio code can tell short clips from
 * long ones. send and state round-trip a command and parse the reply, and loaded posts a pool load
 * event onto the audio code's own handler. Time moves only through StartupCoverTest.idle.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The game's audio calls, and freeing native memory after the village's uploads. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
  /**
   * Collects every MediaPlayer the shadow creates, in creation order, so a test can reach the
   * player behind music or a long effect as players.get(0).
   */
  final List<MediaPlayer> players = new ArrayList<>();
  ActivityController<AppActivity> game;

  @Before public void startGame() throws Exception {
    // Clearing the static context makes version() report 0, so the 259 checked after setup shows
    // that AppActivity's onCreate ran init.
    field(LegacyAudio259.class, "context").set(null, null);
    assertEquals(0, LegacyAudio259.version());
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    // unknown.ogg is registered before the retriever is reset, so the player knows its 3 s length
    // but a metadata probe finds none; the effects test expects such a clip to get its own player.
    media("/sdcard/unknown.ogg", 3_000);
    ShadowMediaMetadataRetriever.reset();
    media("/sdcard/theme.ogg", 60_000);
    media("/sdcard/hit.ogg", 1_000);
    media("/sdcard/speech.ogg", 4_000);
    // setup() runs create, start and resume, so the audio code begins in the foreground.
    game = Robolectric.buildActivity(AppActivity.class).setup();
    assertEquals(259, LegacyAudio259.version());
  }

  @After public void releaseAudio() {
    LegacyAudio259.release();
    LegacyAudio259.state();
  }

  @Test public void musicFollowsItsCommandsAndTheForeground() throws Exception {
    JSONObject state = send("{op:'music',path:'/sdcard/theme.ogg',loop:true}");
    assertTrue(LegacyAudio259.isMusicPlaying() && state.getBoolean("musicPlaying"));
    MediaPlayer music = players.get(0);
    assertTrue(music.isLooping() && music.isPlaying());
    // pauseMusic must stop the real player as well as clear the reported flag.
    assertFalse(send("{op:'pauseMusic'}").getBoolean("musicPlaying") || music.isPlaying());
    assertTrue(send("{op:'resumeMusic'}").getBoolean("musicPlaying"));
    // Five seconds of looper time advance the shadow player, so its position must then be at least
    // 5000 ms.
    StartupCoverTest.idle(5_000);
    assertTrue(music.getCurrentPosition() >= 5_000);
    assertTrue(send("{op:'rewindMusic'}").getInt("musicPosition") < 100);
    // Volume is clamped into 0..1: 1.7 reports 1.0 and -0.5 reports 0.0, and the 0 reaches the
    // player's left channel.
    assertEquals(1.0, send("{op:'musicVolume',volume:1.7}").getDouble("musicVolume"), 0);
    assertEquals(0.0, send("{op:'musicVolume',volume:-0.5}").getDouble("musicVolume"), 0);
    assertEquals(0f, shadowOf(music).getLeftVolume(), 0);
    send("{op:'musicVolume',volume:0.5}");
    // Delivers a transient, duckable focus loss through the listener the audio code registered;
    // the music keeps playing, but its volume drops from 0.5 to 0.1.
    shadowOf(game.get().getApplicationContext().getSystemService(AudioManager.class))
        .getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
    assertTrue(state().getBoolean("musicPlaying"));
    assertEquals(0.1f, shadowOf(music).getLeftVolume(), 1e-6);

    // Leaving the foreground stops the music. Returning starts it again at the 0.5 set before
    // ducking, so the duck does not outlast the pause.
    game.pause();
    assertFalse(state().getBoolean("musicPlaying") || music.isPlaying());
    game.resume();
    assertTrue(state().getBoolean("musicPlaying") && music.isPlaying());
    assertEquals(0.5f, shadowOf(music).getLeftVolume(), 0);
    state = send("{op:'stopMusic'}");
    assertFalse(state.getBoolean("musicReady") || LegacyAudio259.isMusicPlaying());
  }

  @Test public void shortEffectsUseThePoolAndLongOnesTheirOwnPlayer() throws Exception {
    // hit.ogg (1000 ms) goes to the SoundPool, and it counts as a pooled voice only after its load
    // event arrives, hence 0 and then 1.
    send("{op:'effect',id:1,path:'/sdcard/hit.ogg'}");
    assertEquals(0, state().getInt("pooledVoices"));
    loaded("/sdcard/hit.ogg");
    assertEquals(1, state().getInt("pooledVoices"));
    // Only unpaused time counts. 400 ms before the pause plus 650 ms after the resume makes 1050
    // ms, and the voice is still alive; 100 ms more (1150 ms) and a state() pass end it. The 5 s
    // spent paused count for nothing.
    StartupCoverTest.idle(400);
    send("{op:'pauseEffect',id:1}");
    StartupCoverTest.idle(5_000);
    assertTrue(LegacyAudio259.isEffectAlive(1));
    send("{op:'resumeEffect',id:1}");
    StartupCoverTest.idle(650);
    assertTrue(LegacyAudio259.isEffectAlive(1));
    StartupCoverTest.idle(100);
    state();
    assertFalse(LegacyAudio259.isEffectAlive(1));

    JSONObject state = send("{op:'effect',id:2,path:'/sdcard/speech.ogg'}");
    // speech.ogg (4000 ms) and unknown.ogg, whose length the retriever cannot give, each get their
    // own long-voice player.
    state = send("{op:'effect',id:3,path:'/sdcard/unknown.ogg'}");
    assertEquals(2, state.getInt("longVoices"));
    // speech was the first player created in this test, because hit.ogg used the pool.
    MediaPlayer speech = players.get(0);
    assertTrue(speech.isPlaying());
    // Reusing id 2 for a short clip drops its long voice and takes that player to END.
    state = send("{op:'effect',id:2,path:'/sdcard/hit.ogg'}");
    assertEquals(1, state.getInt("longVoices"));
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(speech).getState());

    // Ids 4 to 17 add 14 pooled voices; with id 2's short clip and the long id 3, that makes 16.
    for (int id = 4; id <= 17; id++) send("{op:'effect',id:" + id + ",path:'/sdcard/hit.ogg'}");
    assertEquals(16, state().getInt("voices"));
    // At 16 voices, a new effect keeps the count at 16 by dropping id 2, while the long id 3 and
    // the new id 18 stay alive.
    state = send("{op:'effect',id:18,path:'/sdcard/hit.ogg'}");
    assertEquals(16, state.getInt("voices"));
    assertFalse(LegacyAudio259.isEffectAlive(2));
    assertTrue(LegacyAudio259.isEffectAlive(3) && LegacyAudio259.isEffectAlive(18));

    // Unloading hit.ogg removes every pooled voice that uses it, leaving only the long id 3.
    assertEquals(1, send("{op:'unloadEffect',path:'/sdcard/hit.ogg'}").getInt("voices"));
    assertEquals(0, send("{op:'stopAllEffects'}").getInt("voices"));
  }

  @Test public void aBadCommandIsDroppedAndReleaseLeavesAudioUsable() throws Exception {
    // Neither malformed JSON nor a command without op may throw out of command(), and the commands
    // after them still run.
    LegacyAudio259.command("{op:");
    LegacyAudio259.command("{\"id\":4}");
    send("{op:'music',path:'/sdcard/theme.ogg'}");
    send("{op:'effect',id:1,path:'/sdcard/speech.ogg'}");
    // release() clears music, voices and cached clips, yet a music command sent afterwards plays
    // again.
    LegacyAudio259.release();
    JSONObject state = state();
    assertFalse(state.getBoolean("musicPlaying"));
    assertEquals(0, state.getInt("voices") + state.getInt("cachedClips"));
    assertTrue(send("{op:'music',path:'/sdcard/theme.ogg'}").getBoolean("musicPlaying"));
  }

  @Test public void villageUploadsFreeNativePagesOnceAtATime() throws Exception {
    // With RUNNING already set, afterVillageUploads must do nothing, so no log appears under its
    // tag within 200 ms.
    AtomicBoolean running = (AtomicBoolean) field(VillageMemory209.class, "RUNNING").get(null);
    running.set(true);
    VillageMemory209.afterVillageUploads();
    Thread.sleep(200);
    assertTrue(ShadowLog.getLogsForTag("AnimeHeroesVillage").isEmpty());
    running.set(false);

    Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    unsafeField.setAccessible(true);
    sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
    // 20,000 blocks of 4096 bytes (about 80 MB) are allocated through sun.misc.Unsafe and freed
    // again, leaving freed native pages for the release pass to act on.
    long[] blocks = new long[20_000];
    for (int i = 0; i < blocks.length; i++) blocks[i] = unsafe.allocateMemory(4096);
    for (long block : blocks) unsafe.freeMemory(block);
    VillageMemory209.afterVillageUploads();
    // Waits up to 100 × 50 ms = 5 s for the background run to clear RUNNING before the log is
    // read.
    for (int i = 0; i < 100 && running.get(); i++) Thread.sleep(50);
    assertEquals("UNUSED_NATIVE_PAGES_RELEASED", ShadowLog.getLogsForTag("AnimeHeroesVillage").get(0).msg);
  }

  /**
   * Registers one duration for both the shadow player and the metadata retriever, so playback and
   * a duration probe agree.
   */
  static void media(String path, int durationMs) {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
  }

  /** The sound's decoder reports it loaded, on the audio thread as a device's pool does. */
  static void loaded(String path) throws Exception {
    // pool and handler are private statics of LegacyAudio259, read by reflection.
    SoundPool pool = (SoundPool) field(LegacyAudio259.class, "pool").get(null);
    ((Handler) field(LegacyAudio259.class, "handler").get(null))
        .post(() -> shadowOf(pool).notifyPathLoaded(path, true));
  }

  static JSONObject send(String command) throws Exception {
    // Parsing and reserialising turns the tests' lenient single-quoted commands into strict JSON
    // before they reach command().
    LegacyAudio259.command(new JSONObject(command).toString());
    return state();
  }

  /** The state once every command sent and every player event due has run. */
  static JSONObject state() throws Exception {
    LegacyAudio259.state();
    return new JSONObject(LegacyAudio259.state());
  }

  /**
   * Reflective access to a private field; BugLogAndroidTest and LaunchTest reuse it.
   */
  static Field field(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }
}
