/*
 * Writes the app's default settings. Most values go through PreferenceHelper, while the profile
 * defaults go straight into the Information shared-preferences file. Calling it again sets the
 * Information profile values back to these defaults.
 */
package com.samsung.android.app.atracker.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.samsung.android.app.atracker.manager.BandConnectionManager;

import java.util.ArrayList;

public class PreferenceDefaults {
    public static void setDefaultPreferences(Context context) {
        PreferenceHelper.put(context, "noti_event_status", false);
        PreferenceHelper.put(context, "noti_event_call", true);
        PreferenceHelper.put(context, "noti_event_sms", true);
        PreferenceHelper.put(context, "noti_mode_led", true);
        PreferenceHelper.put(context, "noti_mode_buzz", false);
        PreferenceHelper.put(context, "home_step", 0);
        // The step goal defaults to 10000, and the sleep goal is kept as text such as 08:00.
        PreferenceHelper.put(context, "home_goal_step", 10000);
        PreferenceHelper.put(context, "home_goal_sleep", "08:00");

        PreferenceHelper.put(context, "proximity_find_my_device_on_off", false);
        //Default link loss is ON
        PreferenceHelper.put(context, "proximity_link_loss_on_off", true);
        //Default connect lost state is false
        PreferenceHelper.put(context, "connect_link_loss_state", false);

        //firmware update success or not
        PreferenceHelper.put(context, "is_firmware_update_success", true);

        //initial battery level
        PreferenceHelper.put(context, "parser_battery_info", 0);

        // Stores the saved device name under the saved device address as its key. Both come from
        // BandConnectionManager.peekInstance(), which must return an instance here or the call
        // throws.
        PreferenceHelper.put(context, BandConnectionManager.peekInstance().getSavedDeviceAddress(),
                BandConnectionManager.peekInstance().getSavedName());

        // Profile name initialization
        PreferenceHelper.put(context, "profile_name", "null");
        // Profile image_album initialization
        PreferenceHelper.put(context, "profile_image_album", "null");
        // Profile image_camera initialization
        PreferenceHelper.put(context, "profile_image_camera", "null");

        // The L suffix makes these values longs, so the long overload of put is chosen rather than
        // the int one.
        PreferenceHelper.put(context, "week_goal_date", 0L);
        PreferenceHelper.put(context, "week_goal_step", 0L);
        PreferenceHelper.put(context, "week_goal_sleep", "00:00");
        PreferenceHelper.put(context, "week_goal_switch", false);
        PreferenceHelper.put(context, "week_pedo_goal", false);
        PreferenceHelper.put(context, "week_sleep_goal", false);
        PreferenceHelper.put(context, "month_goal_date", 0L);
        PreferenceHelper.put(context, "month_goal_step", 0L);
        PreferenceHelper.put(context, "month_goal_sleep", "00:00");
        PreferenceHelper.put(context, "month_goal_switch", false);
        PreferenceHelper.put(context, "month_pedo_goal", false);
        PreferenceHelper.put(context, "month_sleep_goal", false);

        PreferenceHelper.put(context, "period_specify_start", 0L);
        PreferenceHelper.put(context, "period_specify_end", 0L);
        PreferenceHelper.put(context, "period_specify_step", 0L);
        PreferenceHelper.put(context, "period_specify_sleep", "00:00");
        PreferenceHelper.put(context, "period_specify_switch", false);

        PreferenceHelper.put(context, "help_invaild", false);

        PreferenceHelper.put(context, "operation_mode", 3);

        // An empty list is stored as the initial goal list.
        ArrayList<String> goalArray = new ArrayList<String>();
        goalArray.clear();

        PreferenceHelper.put(context, "goal_array", goalArray);

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences setting = context.getSharedPreferences("Information", 0);
        SharedPreferences.Editor editor = setting.edit();
        // set_profile is stored as the text "false", not as a boolean.
        editor.putString("set_profile", "false");
        //Profile initial setting
        editor.putInt("profile_sex", 0);
        editor.putInt("profile_age", 34);
        editor.putFloat("profile_stature", 175);
        editor.putFloat("profile_weight", 75);
        // The pound value that matches the 75 kg default: 75 × 2.2046 ≈ 165.3.
        editor.putFloat("profile_weight_lb", (float) 165.3);
        editor.putBoolean("profile_user_stride", false);
        editor.putInt("index_stature_unit", 0);
        editor.putInt("index_weight_unit", 0);
        editor.putInt("index_distance_unit", 0);

        // commit writes synchronously; its success result is not checked.
        editor.commit();
    }
}
