/*
 * Plays game background music and sound effects on Android from JSON commands, doing the work on
 * one background handler thread. init must run first to create that thread; until then command,
 * foreground, state and release return at once, and state returns "{}". Commands and focus and
 * foreground changes are posted to the thread in order and are then run against the shared static
 * state: one music MediaPlayer, the clip cache and the voice map. Effects whose duration is known
 * and at most 1.5 s load into a shared SoundPool and are ended by a timer. Longer or failed clips
 * play through a MediaPlayer per voice. All playback follows the foreground flag, audio focus and
 * the pause requests.
 */
package com.cocos.game;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class LegacyAudio259 {
    private static final String TAG = "LegacyAudio259";
    /**
     * Reported by version() only after init, and by state().
     */
    private static final int REVISION = 259;
    /**
     * Caps both the SoundPool stream count and the number of live voices in dispatch.
     */
    private static final int MAX_VOICES = 16;
    private static final int MAX_CACHED_CLIPS = 32;
    /**
     * Inclusive limit: a 1500 ms clip still goes to the SoundPool, a 1501 ms clip does not.
     */
    private static final long POOL_MAX_MS = 1500;

    /**
     * Cache entry per path. soundId 0 means nothing is loaded in the pool. ready is set by the
     * load-complete listener. failed sends voices to the MediaPlayer fallback.
     */
    private static final class ClipInfo {
        String path;
        int soundId;
        long durationMs;
        boolean ready;
        boolean failed;
    }

    /**
     * One effect keyed by effectId. It plays through a pool stream (streamId > 0) or a fallback
     * player, never both, because startVoice returns early once either is set. remainingMs and
     * timerStartedAt carry the end timer across pauses.
     */
    private static final class Voice {
        int effectId;
        ClipInfo clip;
        boolean looping;
        float gain;
        int streamId;
        MediaPlayer player;
        boolean prepared;
        boolean paused;
        long remainingMs;
        long timerStartedAt;
        Runnable endTask;
    }

    private static Context context;
    private static AudioManager audioManager;
    private static Handler handler;
    private static SoundPool pool;
    private static MediaPlayer music;
    /**
     * Volatile because isMusicPlaying reads it from the caller's thread.
     */
    private static volatile boolean musicPlaying;
    private static boolean musicReady;
    /**
     * What the game asked for. musicReady only turns true after asynchronous prepare, and
     * updateMusic needs both.
     */
    private static boolean musicWanted;
    private static boolean focused = true;
    private static boolean foreground = true;
    private static float musicVolume = 1f;
    private static float effectsVolume = 1f;
    /**
     * Multiplies only the music volume. Effects are never ducked.
     */
    private static float duck = 1f;
    // Access-ordered so that the least recently used clip is evicted first.
    private static final LinkedHashMap<String, ClipInfo> clips =
            new LinkedHashMap<>(MAX_CACHED_CLIPS, 0.75f, true);
    private static final ConcurrentHashMap<Integer, Voice> voices = new ConcurrentHashMap<>();

    /**
     * Focus counts as held for GAIN and for a duckable loss, so only other losses pause playback.
     * Example: a duckable loss with musicVolume 0.8 keeps music playing at 0.8 × 0.2 = 0.16.
     */
    private static final AudioManager.OnAudioFocusChangeListener focus = focusChange -> {
        if (handler == null) return;
        handler.post(() -> {
            focused = focusChange == AudioManager.AUDIOFOCUS_GAIN
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            duck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? 0.2f : 1f;
            if (music != null) music.setVolume(musicVolume * duck, musicVolume * duck);
            updateMusic();
            for (Voice voice : voices.values()) updateVoice(voice);
        });
    };

    private LegacyAudio259() {}

    /**
     * Repeated calls refresh the context and AudioManager but keep the first handler thread.
     */
    public static synchronized void init(Context value) {
        context = value.getApplicationContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (handler != null) return;
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Gaining the foreground requests focus and losing it abandons focus. Music and every voice
     * are then re-evaluated against the new flags.
     */
    public static void foreground(boolean value) {
        if (handler == null) return;
        handler.post(() -> {
            foreground = value;
            if (value) requestFocus();
            else audioManager.abandonAudioFocus(focus);
            updateMusic();
            for (Voice voice : voices.values()) updateVoice(voice);
        });
    }

    /**
     * Parse errors and exceptions from dispatch are logged and dropped, so one bad command does
     * not stop later ones.
     */
    public static void command(String json) {
        if (handler == null) return;
        handler.post(() -> {
            try {
                dispatch(new JSONObject(json));
            } catch (Exception error) {
                Log.e(TAG, "Audio command failed", error);
            }
        });
    }

    /**
     * A missing "op" throws and is logged, and an unknown op is ignored. "id" defaults to 0. The
     * voice is looked up before the switch, so "effect" finishes any earlier voice with the same
     * id before replacing it.
     */
    private static void dispatch(JSONObject command) throws IOException, JSONException {
        String op = command.getString("op");
        int id = command.optInt("id");
        Voice voice = voices.get(id);
        switch (op) {
            case "music":
                playMusic(command.getString("path"), command.optBoolean("loop"));
                break;
            case "pauseMusic":
                musicWanted = false;
                updateMusic();
                break;
            case "resumeMusic":
                musicWanted = true;
                updateMusic();
                break;
            case "rewindMusic":
                // Ignored until the player is prepared.
                if (musicReady) {
                    music.seekTo(0);
                    musicWanted = true;
                    updateMusic();
                }
                break;
            case "stopMusic":
                stopMusic();
                break;
            case "musicVolume":
                // Clamped to 0..1. A missing volume means 1.
                musicVolume = clamp(command.optDouble("volume", 1));
                if (music != null) music.setVolume(musicVolume * duck, musicVolume * duck);
                break;
            case "effectsVolume":
                effectsVolume = clamp(command.optDouble("volume", 1));
                for (Voice current : voices.values()) updateVoice(current);
                break;
            case "preloadEffect":
                clip(command.getString("path"));
                break;
            case "unloadEffect":
                // Voices still using the clip are finished before its sound is unloaded, so no
                // stream points at a freed sound. finish removes map entries, so a copy is
                // iterated.
                ClipInfo clip = clips.get(command.getString("path"));
                if (clip == null) break;
                for (Voice current : new ArrayList<>(voices.values())) {
                    if (current.clip == clip) finish(current);
                }
                if (pool != null && clip.soundId > 0) pool.unload(clip.soundId);
                clips.remove(clip.path);
                break;
            case "effect":
                if (voice != null) finish(voice);
                // Drop the voice with the lowest id when the voice limit is reached.
                if (voices.size() >= MAX_VOICES) {
                    Voice oldest = null;
                    for (Voice current : voices.values()) {
                        if (oldest == null || current.effectId < oldest.effectId) oldest = current;
                    }
                    if (oldest != null) finish(oldest);
                }
                // Example: with 16 live voices holding ids 3..18, a new id 20 first finishes id 3.
                // The new voice may stay silent until its clip loads or playback is allowed.
                voice = new Voice();
                voice.effectId = id;
                // Can block on metadata reading and pool loading the first time a path is seen.
                voice.clip = clip(command.getString("path"));
                voice.looping = command.optBoolean("loop");
                voice.gain = clamp(command.optDouble("gain", 1));
                voices.put(id, voice);
                startVoice(voice);
                break;
            case "pauseEffect":
                if (voice != null) {
                    voice.paused = true;
                    updateVoice(voice);
                }
                break;
            case "resumeEffect":
                if (voice != null) {
                    voice.paused = false;
                    updateVoice(voice);
                }
                break;
            case "stopEffect":
                if (voice != null) finish(voice);
                break;
            case "pauseAllEffects":
                for (Voice current : voices.values()) {
                    current.paused = true;
                    updateVoice(current);
                }
                break;
            case "resumeAllEffects":
                for (Voice current : voices.values()) {
                    current.paused = false;
                    updateVoice(current);
                }
                break;
            case "stopAllEffects":
                for (Voice current : new ArrayList<>(voices.values())) finish(current);
                break;
        }
    }

    /**
     * The old player is released first. Each listener compares music with its own player, so
     * callbacks from a replaced player are ignored. Playback starts later, from the prepared
     * listener through updateMusic.
     */
    private static void playMusic(String path, boolean loop) throws IOException {
        stopMusic();
        musicWanted = true;
        if (foreground) requestFocus();
        MediaPlayer player = player(path);
        music = player;
        player.setLooping(loop);
        player.setVolume(musicVolume * duck, musicVolume * duck);
        player.setOnPreparedListener(ready -> {
            if (music != ready) return;
            musicReady = true;
            updateMusic();
        });
        // Clears the flags but keeps the player and musicReady, so resumeMusic or rewindMusic can
        // restart it.
        player.setOnCompletionListener(done -> {
            if (music != done) return;
            musicWanted = false;
            musicPlaying = false;
        });
        // Returning true marks the error as handled, so MediaPlayer does not follow it with a
        // completion callback.
        player.setOnErrorListener((failed, what, extra) -> {
            if (music == failed) stopMusic();
            Log.e(TAG, "Music playback error " + what + ":" + extra);
            return true;
        });
        player.prepareAsync();
    }

    /**
     * Releases the new player before rethrowing, so a bad path does not leak a MediaPlayer.
     */
    private static MediaPlayer player(String path) throws IOException {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            source(player, path);
            return player;
        } catch (Exception error) {
            player.release();
            throw error;
        }
    }

    /**
     * Compares the wanted state with the tracked musicPlaying, so start and pause are only called
     * on a transition.
     */
    private static void updateMusic() {
        if (music == null || !musicReady) return;
        boolean shouldPlay = foreground && focused && musicWanted;
        if (shouldPlay && !musicPlaying) {
            music.start();
            musicPlaying = true;
        } else if (!shouldPlay && musicPlaying) {
            music.pause();
            musicPlaying = false;
        }
    }

    /**
     * Also safe when no player exists. The flags reset either way.
     */
    private static void stopMusic() {
        musicWanted = false;
        musicReady = false;
        musicPlaying = false;
        if (music == null) return;
        music.release();
        music = null;
    }

    /**
     * Cache hits refresh the access order. A new clip is stored before loading so the load
     * listener can find it by soundId.
     */
    private static ClipInfo clip(String path) {
        ClipInfo clip = clips.get(path);
        if (clip != null) return clip;
        // Evict the least recently used clip that no voice is playing.
        if (clips.size() >= MAX_CACHED_CLIPS) {
            ArrayList<String> candidates = new ArrayList<>(clips.keySet());
            for (String candidate : candidates) {
                ClipInfo info = clips.get(candidate);
                boolean used = false;
                for (Voice voice : voices.values()) used |= voice.clip == info;
                if (used) continue;
                if (pool != null && info.soundId > 0) pool.unload(info.soundId);
                clips.remove(candidate);
                break;
            }
        }
        clip = new ClipInfo();
        clip.path = path;
        clip.durationMs = duration(path);
        clips.put(path, clip);
        // Only short clips go to the SoundPool; the rest play through MediaPlayer.
        if (clip.durationMs <= 0 || clip.durationMs > POOL_MAX_MS) {
            clip.failed = true;
            return clip;
        }
        ensurePool();
        try {
            // Absolute paths load as files. Other paths open from the APK assets after assetPath
            // strips the prefix. load returns 0 on failure.
            if (path.startsWith("/")) {
                clip.soundId = pool.load(path, 1);
            } else {
                try (AssetFileDescriptor afd = context.getAssets().openFd(assetPath(path))) {
                    clip.soundId = pool.load(afd, 1);
                }
            }
            clip.failed = clip.soundId == 0;
        } catch (Exception error) {
            clip.failed = true;
        }
        return clip;
    }

    /**
     * Created lazily on the first short clip. The listener ignores callbacks from a pool that has
     * since been replaced.
     */
    private static void ensurePool() {
        if (pool != null) return;
        pool = new SoundPool.Builder().setMaxStreams(MAX_VOICES)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .build();
        // On success the clip is marked ready and every voice waiting on that sound is started. On
        // failure they switch to MediaPlayer.
        pool.setOnLoadCompleteListener((loaded, soundId, status) -> {
            if (loaded != pool) return;
            for (ClipInfo clip : clips.values()) {
                if (clip.soundId != soundId) continue;
                clip.ready = status == 0;
                clip.failed = status != 0;
                break;
            }
            for (Voice voice : new ArrayList<>(voices.values())) {
                if (voice.clip.soundId != soundId) continue;
                if (status == 0) startVoice(voice);
                else fallback(voice);
            }
        });
    }

    /**
     * Returns early if the voice was replaced or finished, already plays, or is not allowed to
     * play. updateVoice or the load listener calls it again later. An unready clip waits for the
     * load listener.
     */
    private static void startVoice(Voice voice) {
        if (voices.get(voice.effectId) != voice || voice.streamId > 0 || voice.player != null
                || !foreground || !focused || voice.paused) return;
        ClipInfo clip = voice.clip;
        if (clip.failed) {
            fallback(voice);
            return;
        }
        if (!clip.ready) return;
        // Priority 1. Loop -1 repeats forever and 0 plays once, at normal rate.
        voice.streamId = pool.play(clip.soundId, voice.gain * effectsVolume, voice.gain * effectsVolume,
                1, voice.looping ? -1 : 0, 1f);
        if (voice.streamId == 0) {
            fallback(voice);
            return;
        }
        // SoundPool reports no completion, so the voice is ended by a timer.
        voice.remainingMs = clip.durationMs + 100;
        voice.endTask = () -> finish(voice);
        updateVoice(voice);
    }

    /**
     * Skips voices already finished. The player plays the whole file whatever its length.
     * Completion and errors both finish the voice.
     */
    private static void fallback(Voice voice) {
        if (!voices.containsKey(voice.effectId)) return;
        try {
            voice.player = player(voice.clip.path);
            voice.player.setLooping(voice.looping);
            voice.player.setOnPreparedListener(ready -> {
                if (voices.get(voice.effectId) != voice) return;
                voice.prepared = true;
                updateVoice(voice);
            });
            voice.player.setOnCompletionListener(done -> finish(voice));
            voice.player.setOnErrorListener((failed, what, extra) -> {
                finish(voice);
                return true;
            });
            voice.player.prepareAsync();
        } catch (Exception error) {
            finish(voice);
            Log.e(TAG, "Effect playback failed", error);
        }
    }

    /**
     * A voice that may play but has neither stream nor player is handed to startVoice. A fallback
     * player is controlled only once prepared. A pool stream is resumed and its end timer is armed
     * once per play span.
     */
    private static void updateVoice(Voice voice) {
        boolean shouldPlay = foreground && focused && !voice.paused;
        if (shouldPlay && voice.player == null && voice.streamId == 0) {
            startVoice(voice);
            return;
        }
        if (voice.player != null && voice.prepared) {
            voice.player.setVolume(voice.gain * effectsVolume, voice.gain * effectsVolume);
            if (shouldPlay && !voice.player.isPlaying()) voice.player.start();
            else if (!shouldPlay && voice.player.isPlaying()) voice.player.pause();
        }
        if (voice.streamId > 0 && pool != null) {
            pool.setVolume(voice.streamId, voice.gain * effectsVolume, voice.gain * effectsVolume);
            if (shouldPlay) {
                pool.resume(voice.streamId);
                if (!voice.looping && voice.endTask != null && voice.timerStartedAt == 0) {
                    voice.timerStartedAt = SystemClock.uptimeMillis();
                    handler.postDelayed(voice.endTask, voice.remainingMs);
                }
            } else {
                pool.pause(voice.streamId);
                // Keep the time left so the end timer resumes where it stopped.
                if (voice.timerStartedAt > 0) {
                    // Example: 900 ms left, paused 300 ms after start, leaves 600 ms. The floor of
                    // 1 keeps a positive delay if the deadline had already passed.
                    voice.remainingMs = Math.max(1,
                            voice.remainingMs - (SystemClock.uptimeMillis() - voice.timerStartedAt));
                    voice.timerStartedAt = 0;
                    handler.removeCallbacks(voice.endTask);
                }
            }
        }
    }

    /**
     * Removes only if the map still holds this exact voice, so a repeated or stale call does
     * nothing. It then cancels the timer, stops the stream and releases the player.
     */
    private static void finish(Voice voice) {
        if (!voices.remove(voice.effectId, voice)) return;
        if (voice.endTask != null) handler.removeCallbacks(voice.endTask);
        if (voice.streamId > 0 && pool != null) pool.stop(voice.streamId);
        if (voice.player != null) {
            voice.player.release();
            voice.player = null;
        }
    }

    private static void source(MediaPlayer player, String path) throws IOException {
        // Absolute paths outside /data/app/ are files. All other paths go to the asset manager.
        if (path.startsWith("/") && !path.startsWith("/data/app/")) {
            player.setDataSource(path);
            return;
        }
        try (AssetFileDescriptor afd = context.getAssets().openFd(assetPath(path))) {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    private static String assetPath(String path) {
        if (path.startsWith("@assets/")) return path.substring(8);
        if (path.startsWith("assets/")) return path.substring(7);
        return path;
    }

    /**
     * Returns milliseconds from metadata, or -1 on any failure, including a missing duration key,
     * which makes parseLong throw. The retriever is always released.
     */
    private static long duration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("/")) {
                retriever.setDataSource(path);
            } else {
                try (AssetFileDescriptor afd = context.getAssets().openFd(assetPath(path))) {
                    retriever.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                }
            }
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception error) {
            return -1;
        } finally {
            try { retriever.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * focused follows the request result, and music volume is reapplied with the updated duck
     * factor.
     */
    private static void requestFocus() {
        int result = audioManager.requestAudioFocus(focus,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        focused = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        // A granted request ends any earlier ducking, which no listener call reports.
        if (focused) duck = 1f;
        if (music != null) music.setVolume(musicVolume * duck, musicVolume * duck);
    }

    private static float clamp(double value) {
        return (float) Math.max(0, Math.min(1, value));
    }

    /**
     * 0 until init has stored a context.
     */
    public static int version() { return context == null ? 0 : REVISION; }
    public static boolean isMusicPlaying() { return musicPlaying; }
    public static boolean isEffectAlive(int id) { return voices.containsKey(id); }

    /**
     * Builds the snapshot on the handler thread, so it reflects every command posted before it. It
     * waits up to 2 s and returns "{}" on timeout, interruption or error.
     */
    public static String state() {
        if (handler == null) return "{}";
        FutureTask<String> task = new FutureTask<>(() -> {
            JSONObject value = new JSONObject();
            value.put("revision", REVISION);
            value.put("foreground", foreground);
            value.put("focused", focused);
            value.put("musicReady", musicReady);
            value.put("musicPlaying", musicPlaying);
            value.put("musicWanted", musicWanted);
            value.put("musicVolume", musicVolume);
            value.put("musicPosition", musicReady ? music.getCurrentPosition() : -1);
            value.put("musicDuration", musicReady ? music.getDuration() : -1);
            value.put("voices", voices.size());
            value.put("cachedClips", clips.size());
            value.put("effectsVolume", effectsVolume);
            int pooled = 0;
            int longVoices = 0;
            int paused = 0;
            for (Voice voice : voices.values()) {
                pooled += voice.streamId > 0 ? 1 : 0;
                longVoices += voice.player != null ? 1 : 0;
                paused += voice.paused ? 1 : 0;
            }
            value.put("pooledVoices", pooled);
            value.put("longVoices", longVoices);
            value.put("pausedVoices", paused);
            return value.toString();
        });
        handler.post(task);
        try {
            return task.get(2, TimeUnit.SECONDS);
        } catch (Exception error) {
            return "{}";
        }
    }

    /**
     * Tears down playback, focus, voices, clips and the pool, but keeps the handler thread. Later
     * commands still run and recreate the pool lazily.
     */
    public static void release() {
        if (handler == null) return;
        handler.post(() -> {
            stopMusic();
            audioManager.abandonAudioFocus(focus);
            for (Voice voice : new ArrayList<>(voices.values())) finish(voice);
            clips.clear();
            if (pool != null) {
                pool.release();
                pool = null;
            }
        });
    }
}
