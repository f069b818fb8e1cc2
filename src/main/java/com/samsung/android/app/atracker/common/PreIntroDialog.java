/*
 * Runs the first-launch intro. The intro video plays full screen; when it finishes, the intro
 * layout fades in over 1.5 seconds, and after that the activity's profile info fragment is called
 * and the next button fades in and becomes clickable. A tap on that button opens a HelpDialog,
 * unless ATrackerMain.helpNeeded (loaded from the "help_invaild" preference in onCreate) is true.
 * In that case the action bar is shown and this dialog closes.
 */
package com.samsung.android.app.atracker.common;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;

import java.util.Locale;

public class PreIntroDialog extends Dialog implements View.OnClickListener
{
    public static final String TAG =
            "[ActivityTracker][" + PreIntroDialog.class.getSimpleName() + "]";
    private RelativeLayout nextButtonLayout;
    VideoView videoView;
    private LinearLayout introLayout;
    private LinearLayout fadeInLayout;
    private RelativeLayout aniLayout;
    private TextView titleText;
    private HelpDialog helpDialog;
    private View introButton;
    Context context;

    public PreIntroDialog(Context context, int theme)
    {
        super(context, theme);
        this.context = context;
    }

    @Override
    public void onBackPressed()
    {
        // Back is forwarded to the activity only once the video view is no longer shown; while the
        // video is on screen, the key does nothing.
        if (videoView != null && !videoView.isShown()) {
            if (ATrackerMain.getInstance() != null) {
                ATrackerMain.getInstance().onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.preintro_btn_linear:
                // Disabled on the first tap so the help dialog is created only once. helpDialog
                // stays set afterwards, so any later pass takes the else branch.
                introButton.setClickable(false);

                // With helpNeeded true, the help pages are skipped and the intro closes here;
                // otherwise this dialog stays open beneath the HelpDialog.
                if (!ATrackerMain.getInstance().helpNeeded && helpDialog == null) {
                    helpDialog = new HelpDialog(context, android.R.style.Theme_DeviceDefault_Light);
                    helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    helpDialog.show();
                } else {
                    ATrackerMain.getInstance().showActionBar();
                    dismiss();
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
        setContentView(R.layout.fragment_pre_intro);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        aniLayout = (RelativeLayout) findViewById(R.id.pre_intro_ani_layout);

        // The resource is addressed by its numeric id rather than its name, which the
        // android.resource scheme accepts.
        Uri videoUri = Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.intro_video);

        videoView = (VideoView) findViewById(R.id.video_player_view);
        videoView.setVideoURI(videoUri);

        videoView.seekTo(0);

        // Loaded before the button can be tapped, because onClick reads it.
        ATrackerMain.getInstance().helpNeeded = PreferenceHelper
                .getBoolean(context, "help_invaild");

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // The placeholder stays in place until the video is ready and is hidden as
                // playback starts.
                findViewById(R.id.placeholder).setVisibility(View.GONE);
                videoView.start();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // introLayout and the other views used here are looked up further down in
                // onCreate. That works because this callback fires only after onCreate has
                // returned.
                introLayout.setVisibility(View.VISIBLE);

                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(1500);
                AnimationSet set = new AnimationSet(true);
                set.addAnimation(anim);

                set.setAnimationListener(new Animation.AnimationListener()
                {

                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // If the activity instance is gone, the next button is never made
                        // clickable.
                        if (ATrackerMain.getInstance() != null) {
                            ATrackerMain.getInstance().callProfileInfoFragment();

                            Animation anim = new AlphaAnimation(0.0f, 1.0f);
                            anim.setDuration(500);
                            AnimationSet set = new AnimationSet(true);
                            set.addAnimation(anim);

                            nextButtonLayout.setAnimation(set);
                            nextButtonLayout.setVisibility(View.VISIBLE);
                            introButton.setClickable(true);
                        }
                    }
                });

                // Fades fadeInLayout from transparent to opaque while the animation area is
                // removed. fadeInLayout was set to INVISIBLE in onCreate, so it appears only
                // through this fade.
                fadeInLayout.setAnimation(set);
                fadeInLayout.setVisibility(View.VISIBLE);
                aniLayout.setVisibility(View.GONE);
            }
        });

        introLayout = (LinearLayout) findViewById(R.id.pre_intro_layout);
        fadeInLayout = (LinearLayout) findViewById(R.id.pre_intro_fade_in_animate);
        fadeInLayout.setVisibility(View.INVISIBLE);

        titleText = (TextView) findViewById(R.id.pre_intro_circleTextView);

        Locale mLocale = context.getResources().getConfiguration().locale;
        // Greek and Portuguese titles take their text size in dip from dedicated integer
        // resources; other languages keep the layout's size.
        if (mLocale.getLanguage().toString().equals("el")) {
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    context.getResources()
                            .getInteger(R.integer.preIntro_txt_title_specific_size_el));
        } else if (mLocale.getLanguage().toString().equals("pt")) {
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    context.getResources()
                            .getInteger(R.integer.preIntro_txt_title_specific_size_pt));
        }
        nextButtonLayout = (RelativeLayout) findViewById(R.id.next_btn_layout);
        introButton = findViewById(R.id.preintro_btn_linear);
        introButton.setOnClickListener(this);
        // Stays unclickable until the fade chain finishes.
        introButton.setClickable(false);

        introLayout.setVisibility(View.GONE);
        helpDialog = null;
    }

}
