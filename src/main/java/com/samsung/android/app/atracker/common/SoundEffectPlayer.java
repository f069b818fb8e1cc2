/*
 * Plays short sound effects from one shared SoundPool of five clips; an effect type is a position
 * in defaultResIds, from 0 (success_alert) to 4 (connect). getOrCreate builds the single instance,
 * and getInstance returns null until then. currentStreamId marks the effect in play, with 0
 * meaning none. playEffect starts a clip only when it is 0, a main-thread handler stops a one-shot
 * clip after its length, and stop ends a clip early. handleLoopEffect keeps a looping start sound
 * running across nested begin and end calls, which it counts in loopCount.
 */
package com.samsung.android.app.atracker.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.samsung.android.app.atracker.R;

public class SoundEffectPlayer
{
    private SoundPool soundPool = null;
    /**
     * Holds the sound ids that SoundPool.load returns, indexed by effect type; only the first five
     * entries are filled.
     */
    private int[] streamIds = new int[10];
    private int[] defaultResIds = {R.raw.success_alert, R.raw.fail_alert, R.raw.char_vi_start, R.raw.char_vi_end,
            R.raw.connect};
    private int[] soundResIds = null;
    private int currentStreamId = 0;
    /**
     * The system stream's volume, read once in the constructor and used for both channels on every
     * play.
     */
    private final float volume;
    private Handler handler;
    private AudioManager audioManager;
    private Context context;
    private static SoundEffectPlayer instance = null;
    private static int loopCount = 0;
    private int lastEffectType;

    public SoundEffectPlayer(Context context)
    {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        volume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        this.context = context.getApplicationContext();
    }

    public static SoundEffectPlayer getInstance()
    {
        return instance;
    }

    public static SoundEffectPlayer getOrCreate(Context context)
    {
        if (instance == null) {
            instance = new SoundEffectPlayer(context);
        }
        return instance;
    }

    /**
     * Measures a clip's length in milliseconds by creating and releasing a MediaPlayer. The result
     * is the delay before a one-shot clip is stopped.
     */
    private long getDuration(int resId)
    {
        MediaPlayer mp = MediaPlayer.create(context, resId);
        int duration = mp.getDuration();
        mp.release();
        return duration;
    }

    public void loadSounds(int sel)
    {
        // Releasing first means a repeat call replaces the pool instead of leaving the old one
        // allocated.
        release();
        soundResIds = defaultResIds;
        soundPool = new SoundPool(soundResIds.length, AudioManager.STREAM_SYSTEM, 0);

        for (int index = 0; index < soundResIds.length; ++index) {
            streamIds[index] = soundPool.load(context, soundResIds[index], 0);
        }
    }

    public void stop()
    {
        AppLogger.logVerbose("[ATrackerSoundEffect]", "stopSoundEffect");
        loopCount = 0;
        // Loads the clips if no pool exists, so the first stop also prepares the sounds.
        if (soundPool == null) {
            loadSounds(0);
        }
        if (currentStreamId != 0 && soundPool != null) {
            soundPool.stop(currentStreamId);
            if (handler != null) {
                // Cancels the pending timed stop, because the stream it would stop is already
                // gone.
                handler.removeCallbacksAndMessages(null);
            }
            currentStreamId = 0;
        }
    }

    public void playEffect(int effectType)
    {
        AppLogger.logVerbose("[ATrackerSoundEffect]", "playSoundEffec");
        try {
            // Plays nothing when system sound effects are off. If the setting is missing, getInt
            // throws and the catch below swallows the exception.
            if (Settings.System.getInt(context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED) != 0) {
                if (soundPool == null) {
                    loadSounds(0);
                }
                if (currentStreamId == 0) {
                    AppLogger.logDebug("[ATrackerSoundEffect]", "playSoundEffect  effectType = " + effectType);
                    lastEffectType = effectType;
                    // Effect 2 loops without end (loop -1) and gets no timed stop. Every other
                    // type plays once and is stopped after getDuration of its clip, which requires
                    // effectType to be 0 to 4.
                    if (effectType == 2) {
                        currentStreamId = soundPool.play(streamIds[effectType], volume, volume, 10, -1, 1.0F);
                    } else {
                        currentStreamId = soundPool.play(streamIds[effectType], volume, volume, 10, 0, 1.0F);

                        handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (currentStreamId != 0 && soundPool != null) {
                                    soundPool.stop(currentStreamId);
                                    currentStreamId = 0;
                                    handler.removeMessages(0);
                                }
                            }
                        }, getDuration(defaultResIds[effectType]));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release()
    {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    public void handleLoopEffect(int effectType)
    {
        AppLogger.logVerbose("[ATrackerSoundEffect]", "playSoundEffec");
        try {
            if (Settings.System.getInt(context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED) != 0) {
                if (soundPool == null) {
                    loadSounds(0);
                }

                AppLogger.logDebug("[ATrackerSoundEffect]", "playSoundEffect  effectType = " + effectType);
                lastEffectType = effectType;

                // Type 5 counts one more begin and starts char_vi_start looping.
                if (effectType == 5) {
                    ++loopCount;
                    currentStreamId = soundPool.play(streamIds[2], volume, volume, 10, -1, 1.0F);
                } else if (effectType == 6) {
                    --loopCount;

                    // Type 6 counts one end. A count still above 0 means other begins are open, so
                    // it is clamped to 1 and the loop continues; a count below 0 is reset to 0. At
                    // exactly 0, a playing loop is swapped for one play of char_vi_end, which is
                    // stopped after its length. Example: 5, 5, 6 leaves loopCount at 1 with the
                    // loop on, and a further 6 reaches 0 and plays the end sound.
                    if (loopCount > 0) {
                        loopCount = 1;
                    } else if (loopCount < 0) {
                        loopCount = 0;
                    } else {
                        if (currentStreamId != 0) {
                            soundPool.stop(currentStreamId);
                            currentStreamId = 0;
                            currentStreamId = soundPool.play(streamIds[3], volume, volume, 10, 0, 1.0F);
                        }
                        handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (currentStreamId != 0 && soundPool != null) {
                                    soundPool.stop(currentStreamId);
                                    currentStreamId = 0;
                                    handler.removeMessages(0);
                                }
                            }
                        }, getDuration(defaultResIds[3]));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
