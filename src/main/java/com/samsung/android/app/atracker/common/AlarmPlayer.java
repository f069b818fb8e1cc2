/*
 * Plays a looping alarm sound with a minute-by-minute vibration for a set number of minutes, all
 * through one shared instance. A caller gets the instance from getOrCreate, then calls startAlarm,
 * which picks the audio stream from the stream type, requests transient audio focus and calls
 * startPlayback only if focus is granted. startPlayback raises the stream volume, prepares the
 * player asynchronously, posts a timeout on the main thread and starts a background vibration
 * loop. Focus loss (through stop), stop, the timeout and playback completion undo that setup: they
 * write back the saved volume, release the player and cancel vibration. The fields audioManager,
 * mediaPlayer, vibrator and streamType are shared by these paths and by the vibration thread.
 */
package com.samsung.android.app.atracker.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.manager.PopupActivity;

import java.io.IOException;

public class AlarmPlayer {

    /**
     * Singleton returned by getInstance; it stays null until getOrCreate first runs with a
     * non-null context.
     */
    private static AlarmPlayer instance = null;
    private static AlarmPlayer latestInstance = null;

    private MediaPlayer mediaPlayer;
    private Context context;

    private Handler handler;
    /**
     * Alarm length in milliseconds, derived in startAlarm; for example, 5 minutes gives 300000.
     */
    int timeoutMillis;
    /**
     * Upper bound of the background vibration loop, which runs one vibration pattern per minute.
     */
    int timeoutMinutes = 0;
    /**
     * Target stream volume, computed in startPlayback as half the stream maximum plus two.
     */
    int volume = 0;
    /**
     * Volatile because stop, vibrateOnce, the timeout and the completion listener clear or replace
     * it while the vibration thread reads it.
     */
    volatile Vibrator vibrator;

    private AudioManager audioManager;

    /**
     * Stream volume read before the alarm raises it; it is written back when the alarm ends.
     */
    private int savedVolume;

    // 1: connection-lost sound on the notification stream, 2: default ringtone on the ring stream, 0: idle
    private int streamType;

    /**
     * Alternating off/on durations in ms, in the form Vibrator expects; six 500 + 9500 pairs add
     * up to 60000 ms, which matches the loop's one-minute sleep.
     */
    long[] vibrationPattern = {500, 9500, 500, 9500, 500, 9500, 500, 9500, 500, 9500, 500, 9500};

    /**
     * Keeps the application context, so the long-lived singleton does not hold on to an activity
     * that was passed in.
     */
    private AlarmPlayer(Context context) {
        this.context = context.getApplicationContext();
        latestInstance = this;
    }

    public static AlarmPlayer getInstance() {
        return instance;
    }

    /**
     * Creates the singleton on the first call only, and later contexts are ignored. A null context
     * returns null even when an instance already exists.
     */
    public static AlarmPlayer getOrCreate(Context context) {
        if (context == null) {
            return null;
        }

        if (instance == null) {
            instance = new AlarmPlayer(context);
        }

        return instance;
    }

    /**
     * Example: timeoutMinutes 5 with stream type 2 rings the default ringtone for 300000 ms. Any
     * stream type other than 1 or 2 requests focus on the voice-call stream, and startPlayback
     * then creates no player.
     */
    public void startAlarm(int timeoutMinutes, int inputStreamType) {
        this.timeoutMinutes = timeoutMinutes;
        timeoutMillis = 60000 * timeoutMinutes;

        // Tears down any earlier alarm first. This must come before streamType is set, because
        // stop can reset it to 0.
        stop();

        streamType = inputStreamType;

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int audioManagerStreamType = AudioManager.STREAM_VOICE_CALL;
        if (streamType == 1) {
            audioManagerStreamType = AudioManager.STREAM_NOTIFICATION;
        } else if (streamType == 2) {
            audioManagerStreamType = AudioManager.STREAM_RING;
        }

        // Playback starts only if focus is granted at once; otherwise nothing sounds until the
        // focus listener sees a gain.
        if (audioManager.requestAudioFocus(focusListener, audioManagerStreamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            startPlayback();
        }
    }

    /**
     * Starts the looping alarm sound for the current stream type, schedules its
     * timeout and starts the periodic vibration.
     */
    public void startPlayback() {
        SoundEffectPlayer.getInstance().stop();
        if (streamType == 1) {
            // MediaPlayer.create returns null when the sound cannot be opened; stop then gives up
            // focus and resets the state.
            mediaPlayer = MediaPlayer.create(context.getApplicationContext(), R.raw.connect_lost);
            if (mediaPlayer == null) {
                stop();
                return;
            }
            // create hands back a player that is already prepared; reset returns it to the idle
            // state that setDataSource requires, so it can be prepared again below with
            // prepareAsync.
            mediaPlayer.reset();
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            // Example: a stream maximum of 15 gives 15 / 2 + 2 = 9 with integer division.
            volume = (volume / 2) + 2;
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

            // The same raw resource, addressed as an android.resource URI for setDataSource.
            Uri defaultRingtone = Uri.parse("android.resource://"
                    + context.getPackageName() + "/" + R.raw.connect_lost);
            boolean dataSourceSet = false;
            try {
                mediaPlayer.setDataSource(context, defaultRingtone);
                dataSourceSet = true;
            } catch (IllegalArgumentException exception) {
                exception.printStackTrace();
            } catch (SecurityException exception) {
                exception.printStackTrace();
            } catch (IllegalStateException exception) {
                exception.printStackTrace();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            // Without a data source the later prepareAsync cannot succeed, so the player is
            // released and the alarm is torn down.
            if (!dataSourceSet) {
                mediaPlayer.release();
                mediaPlayer = null;
                stop();
                return;
            }
        } else if (streamType == 2) {
            // Falls back to the default notification sound, and gives up when neither default
            // exists.
            Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (defaultRingtone == null) {
                defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (defaultRingtone == null) {
                    stop();
                    return;
                }
            }
            mediaPlayer = MediaPlayer.create(context.getApplicationContext(), defaultRingtone);
            if (mediaPlayer == null) {
                stop();
                return;
            }
            mediaPlayer.reset();
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            volume = (volume / 2) + 2;
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);

            try {
                mediaPlayer.setDataSource(context, defaultRingtone);
            } catch (IllegalArgumentException exception) {
                exception.printStackTrace();
            } catch (SecurityException exception) {
                exception.printStackTrace();
            } catch (IllegalStateException exception) {
                exception.printStackTrace();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // The volume is raised only here, after a player exists, so the early returns above leave
        // the stream volume untouched.
        if (mediaPlayer != null) {
            if (streamType == 1) {
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, AudioManager.FLAG_PLAY_SOUND);
            } else if (streamType == 2) {
                audioManager.setStreamVolume(AudioManager.STREAM_RING, volume, AudioManager.FLAG_PLAY_SOUND);
            }
            if (streamType == 1 || streamType == 2) {
                // Looping keeps the sound going until the timeout or stop ends it.
                mediaPlayer.setLooping(true);
            }
            // Undoes the alarm the same way the timeout does but leaves streamType as it is;
            // clearing vibrator is still enough to end the vibration loop at its next check.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    if (audioManager != null) {
                        if (streamType == 1) {
                            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedVolume, AudioManager.FLAG_PLAY_SOUND);
                        } else if (streamType == 2) {
                            audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, AudioManager.FLAG_PLAY_SOUND);
                        }
                        audioManager.abandonAudioFocus(focusListener);
                        audioManager = null;
                    }
                    if (mediaPlayer.isLooping()) {
                        mediaPlayer.setLooping(false);
                    }
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;

                    if (vibrator != null) {
                        vibrator.cancel();
                        vibrator = null;
                    }

                    if (PopupActivity.getInstance() != null) {
                        PopupActivity.getInstance().finish();
                    }
                }
            });
            // Playback starts only when asynchronous preparation finishes, in the player's own
            // callback.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer.prepareAsync();
            // A new handler on the main looper, so the timeout runs on the main thread whichever
            // thread started the alarm.
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (audioManager != null) {
                        if (streamType == 1) {
                            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedVolume, AudioManager.FLAG_PLAY_SOUND);
                        } else if (streamType == 2) {
                            audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, AudioManager.FLAG_PLAY_SOUND);
                        }
                        audioManager.abandonAudioFocus(focusListener);
                        audioManager = null;
                        // Setting streamType to 0 makes the vibration thread's check end its loop.
                        streamType = 0;
                    }
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isLooping()) {
                            mediaPlayer.setLooping(false);
                        }
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        if (PopupActivity.getInstance() != null) {
                            PopupActivity.getInstance().finish();
                        }
                        // Vibration is cancelled here only when a player was still present.
                        if (vibrator != null) {
                            vibrator.cancel();
                            vibrator = null;
                        }
                    }
                }
            }, timeoutMillis);
            if (streamType == 1 || streamType == 2) {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // Runs at most timeoutMinutes rounds. Each round starts the one-minute pattern
                // with no repeat, then sleeps a minute. It quits early once vibrator is cleared or
                // streamType is 0; for example, 5 minutes gives up to 5 patterns.
                new Thread() {
                    @Override
                    public void run() {
                        for (int minute = 0; minute < timeoutMinutes; minute++) {
                            // Takes a local copy because another thread may null the field between
                            // the check and the call.
                            Vibrator currentVibrator = vibrator;
                            if (currentVibrator != null && streamType != 0) {
                                currentVibrator.vibrate(vibrationPattern, -1);
                                try {
                                    // An interruption is only logged, and the loop goes on to its
                                    // next round.
                                    Thread.sleep(60000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Can be called when nothing is playing, because each part has its own null check; the player
     * and vibrator are released even when no focus was held.
     */
    public void stop() {
        if (audioManager != null) {
            if (streamType == 1) {
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedVolume, AudioManager.FLAG_PLAY_SOUND);
            } else if (streamType == 2) {
                audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, AudioManager.FLAG_PLAY_SOUND);
            }
            audioManager.abandonAudioFocus(focusListener);
            audioManager = null;
            streamType = 0;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isLooping()) {
                mediaPlayer.setLooping(false);
            }
            handler.removeMessages(0);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }

    }

    /**
     * Returns false when no player exists, including after stop or the timeout.
     */
    public boolean isPlaying() {
        if (mediaPlayer == null) {
            return false;
        }
        return mediaPlayer.isPlaying();
    }

    /**
     * Cancelling the current vibrator also ends a running alarm pattern; a fresh vibrator then
     * buzzes for 500 ms on a new thread.
     */
    public void vibrateOnce() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        new Thread() {
            @Override
            public void run() {
                Vibrator currentVibrator = vibrator;
                if (currentVibrator != null) {
                    currentVibrator.vibrate(500);
                }
            }
        }.start();
    }

    /**
     * The same listener object is used to request focus and to abandon it, so abandonAudioFocus
     * can match the earlier request.
     */
    public AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

            switch (focusChange) {
                // Permanent loss ends the alarm; transient losses fall to the default case and are
                // ignored.
                case AudioManager.AUDIOFOCUS_LOSS:
                    stop();
                    break;

                // Restarts playback when focus comes back and nothing is playing, for example
                // after a request that startAlarm could not get at once.
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (!isPlaying()) {
                        startPlayback();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
