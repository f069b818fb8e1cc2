/*
 * Shows and edits the goal settings: today's step and sleep goal from the tracker database, plus
 * week, month and period goals kept in preferences, each with an on/off switch. onCreateView binds
 * the views, restores switch states, fills the texts through refreshGoals and registers a
 * connection listener that enables all controls only while the band is connected. Tapping a row
 * starts GoalActivityItem with request code 1 to 4, and onActivityResult redraws that row from the
 * result. The week, month and period applied flags carry state from onActivityResult to
 * checkedChangeListener, so that setChecked there keeps the saved values instead of writing
 * defaults.
 */
package com.samsung.android.app.atracker.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.GoalActivityItem;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.callback.StepGoalTracker;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.date.CalendarHelper;
import com.samsung.android.app.atracker.date.DateUtils;
import com.samsung.android.app.atracker.manager.BandConnectionManager;

import java.util.Calendar;

/**
 * Handles taps on the header button and the four goal rows; the switches go through
 * checkedChangeListener instead.
 */
public class GoalFragment extends Fragment
        implements View.OnClickListener
{

    /**
     * Checked states are stored under "week_goal_switch", "month_goal_switch" and
     * "period_specify_switch" and restored in onCreateView.
     */
    private Switch weekGoalSwitch;
    private Switch monthGoalSwitch;
    private Switch periodSpecifySwitch;
    private ActionBar actionBar;
    /**
     * A new intent is built on every row tap; onCreateView resets it to null.
     */
    private Intent goalIntent;
    private Drawable actionBarBackground;
    // Set when a goal was just edited, so that checking the switch keeps the saved values
    private boolean weekGoalApplied;
    /**
     * Same role as weekGoalApplied, for the month switch; set in onActivityResult case 3.
     */
    private boolean monthGoalApplied;
    /**
     * Same role as weekGoalApplied, for the period switch; set in onActivityResult case 4.
     */
    private boolean periodGoalApplied;
    private TextView todayGoalTitle, weekGoalTitle, monthGoalTitle, periodGoalTitle;
    private TextView todayGoalText, weekGoalText, monthGoalText, periodGoalText;
    private TextView actionBarTitle;
    private View actionBarView;
    private View headerButtonLayout;
    private LinearLayout todayGoalLayout, weekGoalLayout, monthGoalLayout, periodGoalLayout;
    /**
     * Rebuilt on every refreshGoals call; the period switch uses it to work out the end date, so
     * refreshGoals must run before that switch can be turned on.
     */
    private CalendarHelper dateHelper;
    /**
     * Loaded in onCreateView and used with two arguments, the step count text first and the sleep
     * text second.
     */
    private String stepSleepFormat;
    /**
     * These six fields hold the last values refreshGoals read from preferences; they are only used
     * inside refreshGoals.
     */
    private long weekGoalStep;
    private String weekGoalSleep;
    private long monthGoalStep;
    private String monthGoalSleep;
    /**
     * The hosting activity, set in onCreateView; every method that reads resources or preferences
     * depends on that having run.
     */
    private Context context;
    private long periodGoalStep;
    private String periodGoalSleep;
    /**
     * Assigned in the static block near the end of the class.
     */
    public static final String LOG_TAG;

    // Turns "HH:MM" into localized "HH<hour> MM<minute>" text
    private String formatSleepTime(String s)
    {
        // A string without a colon is replaced by "08:00", so the indexOf calls below always find
        // a separator.
        if(s.contains(":"))
        { } else {
            s = "08:00";
        }
        // Hours are everything before the first colon and minutes everything after it, so "120:00"
        // splits into "120" and "00".
        String s1 = s.substring(0, s.indexOf(":"));
        String s2 = s.substring(s.indexOf(":") + 1, s.length());
        // Example: "56:00" gives 56 and 0, shown as "56" + hour word + " 00" + minute word; %02d
        // only pads, so "7:5" gives "07" and "05" while "240" keeps three digits. Non-numeric
        // parts make Integer.valueOf throw NumberFormatException.
        return String.format((new StringBuilder()).append("%02d").append(context.getResources().getString(R.string.act_common_hour)).append(" %02d").append(context.getResources().getString(R.string.act_common_minute)).toString(), new Object[] {
            Integer.valueOf(s1), Integer.valueOf(s2)
        });
    }

    /**
     * Redraws all four goal texts: today from the database row for the current date, the other
     * three from preferences. Each text gets a visible string and a spoken content description
     * built by DateUtils.replaceColon.
     */
    public void refreshGoals()
    {
        Calendar calendar = Calendar.getInstance();
        dateHelper = new CalendarHelper(Calendar.getInstance());
        // Looks up the goal row for today, keyed by DateUtils.toMillis of the current time.
        Cursor cursor = BandConnectionManager.getTrackerDatabase().queryGoalByDate(DateUtils.toMillis(calendar.getTimeInMillis()));
        if(cursor != null)
        {
            // Columns 2 and 3 are read as the step count and the "HH:MM" sleep string, so the
            // query's column order must keep them there.
            cursor.moveToFirst();
            try
            {
                todayGoalText.setText(String.format(stepSleepFormat, new Object[] {
                    String.valueOf(cursor.getLong(2)), formatSleepTime(cursor.getString(3))
                }));
                todayGoalText.setContentDescription(String.format(stepSleepFormat, new Object[] {
                    String.valueOf(cursor.getLong(2)), DateUtils.replaceColon(context, cursor.getString(3), context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(R.string.act_talkback_minutes))
                }));
            }
            catch(Resources.NotFoundException notfoundexception)
            {
                notfoundexception.printStackTrace();
                cursor.close();
                AppLogger.logError(LOG_TAG, "There is a fault on goal db");
            }
            cursor.close();
        } else
        {
            todayGoalText.setText(String.format(stepSleepFormat, new Object[] {
                String.valueOf(10000), formatSleepTime("08:00")
            }));
            todayGoalText.setContentDescription(String.format(stepSleepFormat, new Object[] {
                String.valueOf(10000), DateUtils.replaceColon(context, "08:00", context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(R.string.act_talkback_minutes))
            }));
        }
        weekGoalStep = PreferenceHelper.getLong(context, "week_goal_step");
        weekGoalSleep = PreferenceHelper.getString(context, "week_goal_sleep");
        monthGoalStep = PreferenceHelper.getLong(context, "month_goal_step");
        monthGoalSleep = PreferenceHelper.getString(context, "month_goal_sleep");
        periodGoalStep = PreferenceHelper.getLong(context, "period_specify_step");
        periodGoalSleep = PreferenceHelper.getString(context, "period_specify_sleep");
        // A goal counts as unset when its step value is 0 or its sleep string is the literal
        // "null"; turning a switch off stores step 0, so this test catches that case too.
        if(weekGoalStep == 0L || weekGoalSleep.equals("null"))
        {
            weekGoalText.setText(R.string.act_body_none);
            weekGoalText.setContentDescription(context.getResources().getString(R.string.act_body_none));
        } else
        {
            weekGoalText.setText(String.format(stepSleepFormat, new Object[] {
                String.valueOf(weekGoalStep), formatSleepTime(weekGoalSleep)
            }));
            weekGoalText.setContentDescription(String.format(stepSleepFormat, new Object[] {
                String.valueOf(weekGoalStep), DateUtils.replaceColon(context, weekGoalSleep, context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(R.string.act_talkback_minutes))
            }));
        }
        if(monthGoalStep == 0L || monthGoalSleep.equals("null"))
        {
            monthGoalText.setText(R.string.act_body_none);
            monthGoalText.setContentDescription(context.getResources().getString(R.string.act_body_none));
        } else
        {
            monthGoalText.setText(String.format(stepSleepFormat, new Object[] {
                String.valueOf(monthGoalStep), formatSleepTime(monthGoalSleep)
            }));
            monthGoalText.setContentDescription(String.format(stepSleepFormat, new Object[] {
                String.valueOf(monthGoalStep), DateUtils.replaceColon(context, monthGoalSleep, context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(R.string.act_talkback_minutes))
            }));
        }
        if(periodGoalStep == 0L || periodGoalSleep.equals("null"))
        {
            periodGoalText.setText(R.string.act_body_none);
            periodGoalText.setContentDescription(context.getResources().getString(R.string.act_body_none));
            // Both branches of this last check return, so nothing runs after the period text is
            // set.
            return;
        } else
        {
            periodGoalText.setText(String.format(stepSleepFormat, new Object[] {
                String.valueOf(periodGoalStep), formatSleepTime(periodGoalSleep)
            }));
            periodGoalText.setContentDescription(String.format(stepSleepFormat, new Object[] {
                String.valueOf(periodGoalStep), DateUtils.replaceColon(context, periodGoalSleep, context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(R.string.act_talkback_minutes))
            }));
            return;
        }
    }

    /**
     * Turning a switch off clears the stored goal and shows "none". Turning it on writes default
     * values unless the matching applied flag says onActivityResult has just saved edited ones.
     * The flag is cleared in every branch, and the new checked state is stored so onCreateView can
     * restore it.
     */
    public CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
        {
            // The current time is stored as the goal date (week and month) or as the period start.
            Calendar calendar = Calendar.getInstance();
            if(buttonView == weekGoalSwitch)
            {
                if(!isChecked)
                {
                    // Clearing writes date 0, step 0 and sleep "00:00"; step 0 is what makes
                    // refreshGoals show "none" for this goal later.
                    PreferenceHelper.setLong(context, "week_goal_date", 0L);
                    PreferenceHelper.setLong(context, "week_goal_step", 0L);
                    PreferenceHelper.setString(context, "week_goal_sleep", "00:00");
                    weekGoalText.setText(R.string.act_body_none);
                    weekGoalText.setContentDescription(context.getResources().getString(R.string.act_body_none));
                    weekGoalApplied = false;
                } else
                if(!weekGoalApplied)
                {
                    // Default week goal: 70000 steps and "56:00", which equal seven days of the
                    // 10000-step, "08:00" values refreshGoals uses for today.
                    PreferenceHelper.setLong(context, "week_goal_date", calendar.getTimeInMillis());
                    PreferenceHelper.setLong(context, "week_goal_step", Long.valueOf(70000L).longValue());
                    PreferenceHelper.setString(context, "week_goal_sleep", "56:00");
                    weekGoalText.setText(String.format(stepSleepFormat, new Object[] {
                        String.valueOf(70000), formatSleepTime("56:00")
                    }));
                    weekGoalText.setContentDescription(String.format(stepSleepFormat, new Object[] {
                        String.valueOf(70000), DateUtils.replaceColon(context, "56:00", context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(R.string.act_talkback_minutes))
                    }));
                    // Clearing the flag in all three branches means only the first switch-on after
                    // onActivityResult keeps the edited values; any later switch-on writes the
                    // defaults again.
                    weekGoalApplied = false;
                } else
                {
                    weekGoalApplied = false;
                }
                // The switch, step goal and sleep goal flags for the week are always written with
                // the same value.
                PreferenceHelper.setBoolean(context, "week_goal_switch", isChecked);
                PreferenceHelper.setBoolean(context, "week_pedo_goal", isChecked);
                PreferenceHelper.setBoolean(context, "week_sleep_goal", isChecked);
                // An existing step goal tracker is replaced with a new one built from context; if
                // none exists, none is created.
                if(ATrackerMain.getInstance().stepGoalTracker != null)
                {
                    ATrackerMain.getInstance().stepGoalTracker = null;
                    ATrackerMain.getInstance().stepGoalTracker = new StepGoalTracker(context);
                }
                // Sleep data is reloaded only when device settings exist.
                if(ATrackerMain.getInstance().deviceSettings != null)
                {
                    ATrackerMain.getInstance().deviceSettings.loadSleepData();
                }
            } else
            if(buttonView == monthGoalSwitch)
            {
                if(!isChecked)
                {
                    PreferenceHelper.setLong(context, "month_goal_date", 0L);
                    PreferenceHelper.setLong(context, "month_goal_step", 0L);
                    PreferenceHelper.setString(context, "month_goal_sleep", "00:00");
                    monthGoalText.setText(R.string.act_body_none);
                    monthGoalText.setContentDescription(context.getResources().getString(R.string.act_body_none));
                    monthGoalApplied = false;
                } else
                if(!monthGoalApplied)
                {
                    // Default month goal: 300000 steps and "240:00", which equal thirty days of
                    // the 10000-step, "08:00" values.
                    PreferenceHelper.setLong(context, "month_goal_date", calendar.getTimeInMillis());
                    PreferenceHelper.setLong(context, "month_goal_step", Long.valueOf(300000L).longValue());
                    PreferenceHelper.setString(context, "month_goal_sleep", "240:00");
                    monthGoalText.setText(String.format(stepSleepFormat, new Object[] {
                        String.valueOf(300000), formatSleepTime("240:00")
                    }));
                    monthGoalText.setContentDescription(String.format(stepSleepFormat, new Object[] {
                        String.valueOf(300000), DateUtils.replaceColon(context, "240:00", context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(R.string.act_talkback_minutes))
                    }));
                    monthGoalApplied = false;
                } else
                {
                    monthGoalApplied = false;
                }
                // The month keeps its three flags in step the same way the week does.
                PreferenceHelper.setBoolean(context, "month_goal_switch", isChecked);
                PreferenceHelper.setBoolean(context, "month_pedo_goal", isChecked);
                PreferenceHelper.setBoolean(context, "month_sleep_goal", isChecked);
                if(ATrackerMain.getInstance().stepGoalTracker != null)
                {
                    ATrackerMain.getInstance().stepGoalTracker = null;
                    ATrackerMain.getInstance().stepGoalTracker = new StepGoalTracker(context);
                }
                if(ATrackerMain.getInstance().deviceSettings != null)
                {
                    ATrackerMain.getInstance().deviceSettings.loadSleepData();
                }
            } else
            if(buttonView == periodSpecifySwitch)
            {
                if(!isChecked)
                {
                    PreferenceHelper.setLong(context, "period_specify_start", 0L);
                    PreferenceHelper.setLong(context, "period_specify_end", 0L);
                    PreferenceHelper.setLong(context, "period_specify_step", 0L);
                    PreferenceHelper.setString(context, "period_specify_sleep", "00:00");
                    periodGoalText.setText(R.string.act_body_none);
                    periodGoalText.setContentDescription(context.getResources().getString(R.string.act_body_none));
                    periodGoalApplied = false;
                } else
                if(!periodGoalApplied)
                {
                    // Default period: it starts now and ends at dateHelper.plusTwoWeeks(now), with
                    // 150000 steps and "120:00" sleep, which equal fifteen days of 10000 steps and
                    // "08:00".
                    PreferenceHelper.setLong(context, "period_specify_start", calendar.getTimeInMillis());
                    PreferenceHelper.setLong(context, "period_specify_end", dateHelper.plusTwoWeeks(calendar.getTimeInMillis()));
                    PreferenceHelper.setLong(context, "period_specify_step", Long.valueOf(150000L).longValue());
                    PreferenceHelper.setString(context, "period_specify_sleep", "120:00");
                    periodGoalText.setText(String.format(stepSleepFormat, new Object[] {
                        String.valueOf(150000), formatSleepTime("120:00")
                    }));
                    periodGoalText.setContentDescription(String.format(stepSleepFormat, new Object[] {
                        String.valueOf(150000), DateUtils.replaceColon(context, "120:00", context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(R.string.act_talkback_minutes))
                    }));
                    periodGoalApplied = false;
                } else
                {
                    periodGoalApplied = false;
                }
                // The period branch stores only the switch flag and touches neither the step goal
                // tracker nor the device settings.
                PreferenceHelper.setBoolean(context, "period_specify_switch", isChecked);
            }
        }
    };

    /**
     * Assigned in the instance initializer at the end of the class.
     */
    private CallbackDispatcher.ConnectListener connectionListener;

    /**
     * Only calls super; the goal texts are filled in onCreateView, not here.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Builds the screen, and also rebuilds it when onConfigurationChanged calls it again. The
     * order matters: views are bound and stepSleepFormat loaded before refreshGoals, and the
     * switches are restored before their listener is attached.
     */
    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        AppLogger.logVerbose(LOG_TAG, "onCreateView()");
        super.onCreate(bundle);
        View view = layoutinflater.inflate(R.layout.fragment_goal, viewgroup, false);
        // Every later step here and in the other methods uses this context.
        context = getActivity();
        actionBarBackground = context.getResources().getDrawable(R.drawable.s_band_action_bar_bg);
        actionBar = getActivity().getActionBar();
        actionBarView = layoutinflater.inflate(R.layout.action_bar_custom, null);
        // 16 is ActionBar.DISPLAY_SHOW_CUSTOM, so only the custom header view inflated above is
        // shown.
        actionBar.setDisplayOptions(16);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(actionBarBackground);
        todayGoalTitle = (TextView)view.findViewById(R.id.today_goal_Title);
        weekGoalTitle = (TextView)view.findViewById(R.id.week_goal_title);
        monthGoalTitle = (TextView)view.findViewById(R.id.month_goal_title);
        periodGoalTitle = (TextView)view.findViewById(R.id.period_goal_title);
        todayGoalText = (TextView)view.findViewById(R.id.today_goal);
        weekGoalText = (TextView)view.findViewById(R.id.week_goal);
        monthGoalText = (TextView)view.findViewById(R.id.month_goal);
        periodGoalText = (TextView)view.findViewById(R.id.period_goal);
        // The applied flags are reset each time the view is built, so a rebuilt screen never keeps
        // a pending flag.
        weekGoalApplied = false;
        monthGoalApplied = false;
        periodGoalApplied = false;
        stepSleepFormat = context.getResources().getString(R.string.act_body_steps_sleep_display);
        // -1 is MATCH_PARENT, so the custom header fills the action bar in both directions.
        ActionBar.LayoutParams layoutparams = new ActionBar.LayoutParams(-1, -1);
        actionBar.setCustomView(actionBarView, layoutparams);
        headerButtonLayout = actionBarView.findViewById(R.id.header_btn_layout);
        actionBarTitle = (TextView)actionBarView.findViewById(R.id.header_text);
        actionBarTitle.setText(R.string.act_header_goal_settings);
        headerButtonLayout.setOnClickListener(this);
        todayGoalLayout = (LinearLayout)view.findViewById(R.id.today_goal_linear);
        todayGoalLayout.setOnClickListener(this);
        weekGoalLayout = (LinearLayout)view.findViewById(R.id.week_goal_linear);
        weekGoalLayout.setOnClickListener(this);
        monthGoalLayout = (LinearLayout)view.findViewById(R.id.month_goal_linear);
        monthGoalLayout.setOnClickListener(this);
        periodGoalLayout = (LinearLayout)view.findViewById(R.id.period_goal_linear);
        periodGoalLayout.setOnClickListener(this);
        weekGoalSwitch = (Switch)view.findViewById(R.id.week_goal_switch);
        monthGoalSwitch = (Switch)view.findViewById(R.id.month_goal_switch);
        periodSpecifySwitch = (Switch)view.findViewById(R.id.period_specify_switch);
        // Saved switch states are restored before the listener is attached at 337, so restoring
        // them cannot fire checkedChangeListener and overwrite stored goals with defaults.
        weekGoalSwitch.setChecked(PreferenceHelper.getBoolean(context, "week_goal_switch"));
        monthGoalSwitch.setChecked(PreferenceHelper.getBoolean(context, "month_goal_switch"));
        periodSpecifySwitch.setChecked(PreferenceHelper.getBoolean(context, "period_specify_switch"));
        weekGoalSwitch.setOnCheckedChangeListener(checkedChangeListener);
        monthGoalSwitch.setOnCheckedChangeListener(checkedChangeListener);
        periodSpecifySwitch.setOnCheckedChangeListener(checkedChangeListener);
        goalIntent = null;
        // Runs after the text views, context and stepSleepFormat are all set, because refreshGoals
        // uses all of them.
        refreshGoals();
        // The initial enabled state follows the current connection; connectionListener updates it
        // as the connection changes.
        if(!BandConnectionManager.peekInstance().isConnected())
        {
            setGoalsEnabled(false);
        } else
        {
            setGoalsEnabled(true);
        }

        // connectionListener is unregistered in onDestroy.
        CallbackDispatcher.getInstance().registerListener(connectionListener);
        return view;
    }

    /**
     * j is the result code: -1 is Activity.RESULT_OK and 0 is RESULT_CANCELED. i is the request
     * code that onClick passed, 1 to 4, and it selects which goal row to redraw.
     */
    @Override
    public void onActivityResult(int i, int j, Intent intent)
    {
        if(j == -1) {
            switch (i) {
                case 1:
                    // Today's result comes from the STEP and SLEEP extras, not the database; a
                    // missing STEP reads as 0.
                    int k = intent.getIntExtra("STEP", 0);
                    String s = intent.getStringExtra("SLEEP");

                    // With no SLEEP extra, only an error is logged and the today text is left
                    // unchanged.
                    if(s != null) {
                        todayGoalText.setText(String.format(stepSleepFormat, new Object[]{
                            String.valueOf(k), formatSleepTime(s)
                        }));
                        todayGoalText.setContentDescription(String.format(stepSleepFormat, new Object[]{
                            String.valueOf(k), DateUtils.replaceColon(context, s, context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(R.string.act_talkback_minutes))
                        }));

                    } else {
                        AppLogger.logError(LOG_TAG, "data.getStringExtra() is null");
                    }
                    break;

                case 2:
                    // Unlike case 1, the week result is read back from preferences rather than
                    // from the returned intent.
                    boolean flag = PreferenceHelper.getBoolean(context, "week_goal_switch");
                    long l = PreferenceHelper.getLong(context, "week_goal_step");
                    String s2 = PreferenceHelper.getString(context, "week_goal_sleep");
                    // The flag is set before setChecked, so if the switch goes from off to on the
                    // listener keeps these values instead of writing 70000 and "56:00".
                    if(flag) {

                        weekGoalApplied = true;
                    }
                    // setChecked calls the listener only when the state changes. If the switch was
                    // already on, the listener does not run and weekGoalApplied stays true until
                    // the next toggle. If the switch goes from on to off, the listener clears the
                    // stored week goal.
                    weekGoalSwitch.setChecked(flag);
                    if(flag)
                    {
                        weekGoalText.setText(String.format(stepSleepFormat, new Object[] {
                            String.valueOf(l), formatSleepTime(s2)
                        }));
                        weekGoalText.setContentDescription(String.format(stepSleepFormat, new Object[] {
                            String.valueOf(l), DateUtils.replaceColon(context, s2, context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(R.string.act_talkback_minutes))
                        }));
                    } else
                    {
                        weekGoalText.setText(R.string.act_body_none);
                        weekGoalText.setContentDescription(context.getResources().getString(R.string.act_body_none));
                    }
                    // Rebuilds the tracker and reloads sleep data the same way the switch listener
                    // does after a week change.
                    if(ATrackerMain.getInstance().stepGoalTracker != null)
                    {
                        ATrackerMain.getInstance().stepGoalTracker = null;
                        ATrackerMain.getInstance().stepGoalTracker = new StepGoalTracker(context);
                    }
                    if(ATrackerMain.getInstance().deviceSettings != null)
                    {
                        ATrackerMain.getInstance().deviceSettings.loadSleepData();
                    }
                    break;
                case 3:
                    // Same steps as case 2, for the month keys, flag and switch.
                    boolean flag1 = PreferenceHelper.getBoolean(context, "month_goal_switch");
                    long l1 = PreferenceHelper.getLong(context, "month_goal_step");
                    String s3 = PreferenceHelper.getString(context, "month_goal_sleep");
                    if(flag1) {
                        monthGoalApplied = true;
                    }
                    monthGoalSwitch.setChecked(flag1);
                    if(flag1)
                    {
                        monthGoalText.setText(String.format(stepSleepFormat, new Object[] {
                            String.valueOf(l1), formatSleepTime(s3)
                        }));
                        monthGoalText.setContentDescription(String.format(stepSleepFormat, new Object[] {
                            String.valueOf(l1), DateUtils.replaceColon(context, s3, context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(R.string.act_talkback_minutes))
                        }));
                    } else
                    {
                        monthGoalText.setText(R.string.act_body_none);
                        monthGoalText.setContentDescription(context.getResources().getString(R.string.act_body_none));
                    }
                    if(ATrackerMain.getInstance().stepGoalTracker != null)
                    {
                        ATrackerMain.getInstance().stepGoalTracker = null;
                        ATrackerMain.getInstance().stepGoalTracker = new StepGoalTracker(context);
                    }
                    if(ATrackerMain.getInstance().deviceSettings != null)
                    {
                        ATrackerMain.getInstance().deviceSettings.loadSleepData();
                    }
                    break;
                case 4:
                    // Same steps as case 2, for the period keys, flag and switch, but without the
                    // tracker rebuild or sleep reload.
                    boolean flag2 = PreferenceHelper.getBoolean(context, "period_specify_switch");
                    long l2 = PreferenceHelper.getLong(context, "period_specify_step");
                    String s4 = PreferenceHelper.getString(context, "period_specify_sleep");
                    if(flag2) {
                        periodGoalApplied = true;
                    }
                    periodSpecifySwitch.setChecked(flag2);
                    if(flag2)
                    {
                        periodGoalText.setText(String.format(stepSleepFormat, new Object[] {
                            String.valueOf(l2), formatSleepTime(s4)
                        }));
                        periodGoalText.setContentDescription(String.format(stepSleepFormat, new Object[] {
                            String.valueOf(l2), DateUtils.replaceColon(context, s4, context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(R.string.act_talkback_minutes))
                        }));
                    } else
                    {
                        periodGoalText.setText(R.string.act_body_none);
                        periodGoalText.setContentDescription(context.getResources().getString(R.string.act_body_none));
                    }
                    break;
            }
        } else if(j == 0) {
            // A cancelled edit is only logged and no text changes; any other result code is
            // ignored.
            AppLogger.logVerbose(LOG_TAG,"Received Data = canceled");
        }
    }


    /**
     * Sets the enabled state of every goal title, text, switch and row at once. It is called with
     * false on disconnect and with true on connect, so no goal can be opened or toggled while the
     * band is not connected.
     */
    public void setGoalsEnabled(boolean flag)
    {
        todayGoalTitle.setEnabled(flag);
        weekGoalTitle.setEnabled(flag);
        monthGoalTitle.setEnabled(flag);
        periodGoalTitle.setEnabled(flag);
        todayGoalText.setEnabled(flag);
        weekGoalText.setEnabled(flag);
        monthGoalText.setEnabled(flag);
        periodGoalText.setEnabled(flag);
        weekGoalSwitch.setEnabled(flag);
        monthGoalSwitch.setEnabled(flag);
        periodSpecifySwitch.setEnabled(flag);
        todayGoalLayout.setEnabled(flag);
        weekGoalLayout.setEnabled(flag);
        monthGoalLayout.setEnabled(flag);
        periodGoalLayout.setEnabled(flag);
    }

    @Override
    public void onClick(View view)
    {
        // The header button pops this fragment off the back stack; each row opens GoalActivityItem
        // with an ACTION extra that matches its request code.
        switch(view.getId())
        {
        case R.id.header_btn_layout: 
            getActivity().getSupportFragmentManager().popBackStack();
            break;

        case R.id.today_goal_linear: 
            goalIntent = new Intent(context, GoalActivityItem.class);
            goalIntent.putExtra("ACTION", 1);
            // SINGLE_TOP with CLEAR_TOP reuses an editor already at the top of the task instead of
            // stacking a second one.
            goalIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request codes 1 to 4 match the ACTION extra and the cases handled in
            // onActivityResult.
            startActivityForResult(goalIntent, 1);
            break;

        case R.id.week_goal_linear: 
            goalIntent = new Intent(context, GoalActivityItem.class);
            goalIntent.putExtra("ACTION", 2);
            goalIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(goalIntent, 2);
            break;

        case R.id.month_goal_linear: 
            goalIntent = new Intent(context, GoalActivityItem.class);
            goalIntent.putExtra("ACTION", 3);
            goalIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(goalIntent, 3);
            break;

        case R.id.period_goal_linear: 
            goalIntent = new Intent(context, GoalActivityItem.class);
            goalIntent.putExtra("ACTION", 4);
            goalIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(goalIntent, 4);
            break;

        default:
            // Taps on any other view are ignored.
            return;
        }
    }

    /**
     * Puts the action bar back from the custom header to a title bar: 4 is DISPLAY_HOME_AS_UP, and
     * the setters then turn home and title back on. The screen stops following the connection.
     */
    @Override
    public void onDestroy()
    {
        AppLogger.logVerbose(LOG_TAG, "onDestroy()");
        actionBar.setDisplayOptions(4);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        // Unregistering stops the dispatcher from calling setGoalsEnabled on this fragment's views
        // after it is destroyed.
        CallbackDispatcher.getInstance().unregisterListener(connectionListener);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        // Rebuild the view so the layout matches the new configuration
        ViewGroup viewgroup = (ViewGroup)getView();
        // After the old children are removed, onCreateView inflates a fresh layout into the same
        // root. It rebinds every view field, restores the switches, reruns refreshGoals and
        // registers connectionListener again.
        viewgroup.removeAllViews();
        viewgroup.addView(onCreateView((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE), viewgroup, null));
        super.onConfigurationChanged(configuration);
    }

    static 
    {
        // Gives the tag "[ActivityTracker][GoalFragment]", used in every log call in this class.
        LOG_TAG = (new StringBuilder()).append("[ActivityTracker][").append(GoalFragment.class.getSimpleName()).append("]").toString();
    }


    {
        // The instance initializer runs before any method, so connectionListener is non-null when
        // onCreateView registers it.
        connectionListener = new CallbackDispatcher.ConnectListener() {

            @Override
            public void onConnect()
            {
                AppLogger.logVerbose(LOG_TAG, (new StringBuilder()).append("<connectionListener> : <").append("OnAccessoryAttached").append(">").toString());
                // Connection attached: all goal controls become usable.
                setGoalsEnabled(true);
            }

            @Override
            public void onDisconnect()
            {
                AppLogger.logVerbose(LOG_TAG, (new StringBuilder()).append("<connectionListener> : <").append("OnDetached").append(">").toString());
                // Connection detached: all goal controls are greyed out and stop taking taps until
                // onConnect runs again.
                setGoalsEnabled(false);
            }

        };
    }
}
