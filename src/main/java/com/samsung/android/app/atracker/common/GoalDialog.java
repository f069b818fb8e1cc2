/*
 * Shows a full-screen goal celebration. onCreate takes transient audio focus and loads the
 * success_bg video; the prepared callback hides the goal image and starts a sound effect. When the
 * video ends, the image and text appear and a close is scheduled for 5 seconds later. A tap on the
 * image, that delayed message, or onStop ends the dialog, and goalImageLayout, audioManager and
 * mHandler are set to null as each cleanup runs so that later paths skip it.
 * SoundEffectPlayer.getOrCreate must already have run, because getInstance is used here without a
 * null check.
 */
package com.samsung.android.app.atracker.common;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;

public class GoalDialog extends Dialog implements View.OnClickListener
{
    public static final String TAG =
            "[ActivityTracker][" + GoalDialog.class.getSimpleName() + "]";

    private TextView maxTextView;
    private ImageView goalImage;
    private Drawable image;
    private String text;
    private Context context;
    public View videoAnimLayout;
    public View goalImageLayout;
    public VideoView videoPlayer;
    private AudioManager audioManager;
    /**
     * Handles the delayed message 0 posted when the video ends. A null goalImageLayout means
     * onStop already cleaned up, so in that case only the handler itself is cleared.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (goalImageLayout != null) {
                SoundEffectPlayer.getInstance().stop();

                if (audioManager != null) {
                    audioManager.abandonAudioFocus(mAudioFocusChangeListener);
                    audioManager = null;
                }
                dismiss();
                goalImageLayout = null;
            }

            // Clearing the reference makes the completion listener skip scheduling and makes
            // onStop skip cancelling again.
            if (mHandler != null) {
                mHandler.removeMessages(0);
                mHandler = null;
            }
        }
    };
    /**
     * Every focus change is ignored; the listener serves as the key passed to requestAudioFocus
     * and abandonAudioFocus.
     */
    public AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener()
            {
                public void onAudioFocusChange(int focusChange)
                {
                    switch (focusChange) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            break;
                        case -2:
                            break;
                        case -1:
                            break;
                    }
                }
            };
    /**
     * Chooses the sound in onPrepared. It must not be null, because equals is called on it.
     */
    public String effectKey;

    public GoalDialog(Context context, int theme, String text, Drawable image, String effectKey)
    {
        super(context, theme);
        this.context = context;
        this.text = text;
        this.image = image;
        this.effectKey = effectKey;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            // A tap closes the dialog at once and removes the pending 5-second message, so the
            // handler does not act on a dialog that is already closed.
            case R.id.goal_image_layout:
                SoundEffectPlayer.getInstance().stop();
                if (audioManager != null) {
                    audioManager.abandonAudioFocus(mAudioFocusChangeListener);
                    audioManager = null;
                }

                dismiss();

                if (mHandler != null) {
                    mHandler.removeMessages(0);
                    mHandler = null;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goal_dialog);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        maxTextView = (TextView) findViewById(R.id.goal_max_text);
        goalImage = (ImageView) findViewById(R.id.goal_image);
        maxTextView.setText(text);
        goalImage.setImageDrawable(image);
        goalImageLayout = findViewById(R.id.goal_image_layout);
        goalImageLayout.setOnClickListener(this);
        videoAnimLayout = findViewById(R.id.goal_video_ani_layout);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested on the system stream as a transient gain, and it is released in the
        // tap, error, handler and onStop paths.
        audioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_SYSTEM,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        Uri videoUri = Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/success_bg");

        videoPlayer = (VideoView) findViewById(R.id.goal_video_player);
        videoPlayer.setVideoURI(videoUri);

        videoPlayer.seekTo(0);
        videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // goalImageLayout is null only after the handler or onStop has cleaned up, so a
                // late prepare does not start video or sound on a closed dialog.
                if (goalImageLayout != null) {
                    goalImageLayout.setVisibility(View.GONE);
                    videoPlayer.start();

                    // Stopping first clears SoundEffectPlayer's current stream, because playEffect
                    // starts nothing while one is active.
                    SoundEffectPlayer.getInstance().stop();

                    // These two keys play effect 1 (fail_alert in SoundEffectPlayer's list), and
                    // every other key plays effect 0 (success_alert). Both branches skip the sound
                    // while an alarm is playing or the main activity is missing or paused.
                    if (effectKey.equals("walking_13") || effectKey
                            .equals("sleep_11")) {
                        if (!AlarmPlayer.getInstance().isPlaying()
                                && ATrackerMain.getInstance() != null && !ATrackerMain
                                .getInstance().paused) {
                            SoundEffectPlayer.getInstance().playEffect(1);
                        }
                    } else {
                        if (!AlarmPlayer.getInstance().isPlaying()
                                && ATrackerMain.getInstance() != null && !ATrackerMain
                                .getInstance().paused) {
                            SoundEffectPlayer.getInstance().playEffect(0);
                        }
                    }
                }
            }
        });

        videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                if (goalImageLayout != null) {
                    goalImageLayout.setVisibility(View.VISIBLE);
                    videoPlayer.stopPlayback();
                    videoAnimLayout.setVisibility(View.GONE);
                }

                if (mHandler != null) {
                    // Schedules the automatic close 5000 ms later; a tap before then removes this
                    // message.
                    mHandler.sendEmptyMessageDelayed(0, 5000);
                }
            }
        });

        videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                AppLogger.logDebug(TAG, "what = " + what + "  extra = " + extra);
                if (audioManager != null) {
                    audioManager.abandonAudioFocus(mAudioFocusChangeListener);
                    audioManager = null;
                }

                // Returning false lets MediaPlayer go on to the completion listener, so an error
                // still shows the goal image and schedules the close.
                return false;
            }
        });
    }

    @Override
    protected void onStop()
    {
        // The handler path sets goalImageLayout to null, so a stop that follows it skips the sound
        // and focus cleanup.
        if (goalImageLayout != null) {
            SoundEffectPlayer.getInstance().stop();

            if (audioManager != null) {
                audioManager.abandonAudioFocus(mAudioFocusChangeListener);
                audioManager = null;
            }
            dismiss();
            goalImageLayout = null;
        }

        if (mHandler != null) {
            mHandler.removeMessages(0);
            mHandler = null;
        }
    }
}
