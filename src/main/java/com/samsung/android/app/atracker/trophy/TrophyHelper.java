/*
 * Maps a challenge name to its trophy image, caption text and view id. All three lookups recognise
 * the same 20 names: walking 1, 3, 4, 6, 7 and 9–13; sleep 1, 3, 4, 6, 7 and 9–11; jogging 1 and
 * 4. Each lookup runs a chain of separate equals checks, and because the names are distinct, at
 * most one matches. An unknown name yields 0 or an empty string, and a null name throws from
 * equals. Only getTrophyText uses the context, to read string resources.
 */
package com.samsung.android.app.atracker.trophy;

import android.content.Context;

import com.samsung.android.app.atracker.R;

public class TrophyHelper {
    private static final String TAG = "[ActivityTracker][" + TrophyHelper.class.getSimpleName() + "]";
    /**
     * Holds the result of the last getTrophyDrawable call; it is reset to 0 at the start of each
     * call, so an unmatched name returns 0.
     */
    private int drawableId;
    private Context context;

    public TrophyHelper(Context context) {
        this.context = context;
    }

    /**
     * timeFrame picks the image set: 0 uses resources ending _225, 1 uses those ending _76 and 2
     * uses those ending _225_dim. Any other value skips every check and returns 0. Example:
     * ("sleep_4", 1) returns troph_sleep_04_76.
     */
    public int getTrophyDrawable(String challengeName, int timeFrame) {
        this.drawableId = 0;

        switch (timeFrame) {
            case 0:
                // These are plain ifs, not else-ifs, so every check is evaluated; the last match
                // would win, but only one name can match.
                if (challengeName.equals("walking_1")) {
                    this.drawableId = R.drawable.troph_walk_01_225;
                }

                if (challengeName.equals("walking_3")) {
                    this.drawableId = R.drawable.troph_walk_03_225;
                }

                if (challengeName.equals("walking_4")) {
                    this.drawableId = R.drawable.troph_walk_04_225;
                }

                if (challengeName.equals("walking_6")) {
                    this.drawableId = R.drawable.troph_walk_06_225;
                }

                if (challengeName.equals("walking_7")) {
                    this.drawableId = R.drawable.troph_walk_07_225;
                }
                if (challengeName.equals("walking_9")) {
                    this.drawableId = R.drawable.troph_walk_09_225;
                }
                if (challengeName.equals("walking_10")) {
                    this.drawableId = R.drawable.troph_walk_10_225;
                }
                if (challengeName.equals("walking_11")) {
                    this.drawableId = R.drawable.troph_walk_11_225;
                }
                if (challengeName.equals("walking_12")) {
                    this.drawableId = R.drawable.troph_walk_12_225;
                }
                if (challengeName.equals("walking_13")) {
                    this.drawableId = R.drawable.troph_walk_13_225;
                }
                // Sleep entries skip 2, 5 and 8, just as the walking entries above do.
                if (challengeName.equals("sleep_1")) {
                    this.drawableId = R.drawable.troph_sleep_01_225;
                }
                if (challengeName.equals("sleep_3")) {
                    this.drawableId = R.drawable.troph_sleep_03_225;
                }
                if (challengeName.equals("sleep_4")) {
                    this.drawableId = R.drawable.troph_sleep_04_225;
                }
                if (challengeName.equals("sleep_6")) {
                    this.drawableId = R.drawable.troph_sleep_06_225;
                }
                if (challengeName.equals("sleep_7")) {
                    this.drawableId = R.drawable.troph_sleep_07_225;
                }
                if (challengeName.equals("sleep_9")) {
                    this.drawableId = R.drawable.troph_sleep_09_225;
                }
                if (challengeName.equals("sleep_10")) {
                    this.drawableId = R.drawable.troph_sleep_10_225;
                }
                if (challengeName.equals("sleep_11")) {
                    this.drawableId = R.drawable.troph_sleep_11_225;
                }
                // Only jogging 1 and 4 have trophies; any other jogging name falls through to 0.
                if (challengeName.equals("jogging_1")) {
                    this.drawableId = R.drawable.troph_jogging_01_225;
                }
                if (challengeName.equals("jogging_4")) {
                    this.drawableId = R.drawable.troph_jogging_04_225;
                }
                // Without this break the frame 1 checks would also run and overwrite the result
                // with the _76 image.
                break;
            case 1:
                // The same 20 names as frame 0, mapped to the _76 resources.
                if (challengeName.equals("walking_1")) {
                    this.drawableId = R.drawable.troph_walk_01_76;
                }

                if (challengeName.equals("walking_3")) {
                    this.drawableId = R.drawable.troph_walk_03_76;
                }

                if (challengeName.equals("walking_4")) {
                    this.drawableId = R.drawable.troph_walk_04_76;
                }

                if (challengeName.equals("walking_6")) {
                    this.drawableId = R.drawable.troph_walk_06_76;
                }

                if (challengeName.equals("walking_7")) {
                    this.drawableId = R.drawable.troph_walk_07_76;
                }
                if (challengeName.equals("walking_9")) {
                    this.drawableId = R.drawable.troph_walk_09_76;
                }
                if (challengeName.equals("walking_10")) {
                    this.drawableId = R.drawable.troph_walk_10_76;
                }
                if (challengeName.equals("walking_11")) {
                    this.drawableId = R.drawable.troph_walk_11_76;
                }
                if (challengeName.equals("walking_12")) {
                    this.drawableId = R.drawable.troph_walk_12_76;
                }
                if (challengeName.equals("walking_13")) {
                    this.drawableId = R.drawable.troph_walk_13_76;
                }
                // Sleep names map here exactly as in frame 0, differing only in the resource
                // suffix.
                if (challengeName.equals("sleep_1")) {
                    this.drawableId = R.drawable.troph_sleep_01_76;
                }
                if (challengeName.equals("sleep_3")) {
                    this.drawableId = R.drawable.troph_sleep_03_76;
                }
                if (challengeName.equals("sleep_4")) {
                    this.drawableId = R.drawable.troph_sleep_04_76;
                }
                if (challengeName.equals("sleep_6")) {
                    this.drawableId = R.drawable.troph_sleep_06_76;
                }
                if (challengeName.equals("sleep_7")) {
                    this.drawableId = R.drawable.troph_sleep_07_76;
                }
                if (challengeName.equals("sleep_9")) {
                    this.drawableId = R.drawable.troph_sleep_09_76;
                }
                if (challengeName.equals("sleep_10")) {
                    this.drawableId = R.drawable.troph_sleep_10_76;
                }
                if (challengeName.equals("sleep_11")) {
                    this.drawableId = R.drawable.troph_sleep_11_76;
                }
                if (challengeName.equals("jogging_1")) {
                    this.drawableId = R.drawable.troph_jogging_01_76;
                }
                if (challengeName.equals("jogging_4")) {
                    this.drawableId = R.drawable.troph_jogging_04_76;
                }
                // Ends frame 1, so the dimmed images below are used only for frame 2.
                break;
            case 2:
                // The same names again, mapped to the _225_dim resources.
                if (challengeName.equals("walking_1")) {
                    this.drawableId = R.drawable.troph_walk_01_225_dim;
                }

                if (challengeName.equals("walking_3")) {
                    this.drawableId = R.drawable.troph_walk_03_225_dim;
                }

                if (challengeName.equals("walking_4")) {
                    this.drawableId = R.drawable.troph_walk_04_225_dim;
                }

                if (challengeName.equals("walking_6")) {
                    this.drawableId = R.drawable.troph_walk_06_225_dim;
                }

                if (challengeName.equals("walking_7")) {
                    this.drawableId = R.drawable.troph_walk_07_225_dim;
                }
                if (challengeName.equals("walking_9")) {
                    this.drawableId = R.drawable.troph_walk_09_225_dim;
                }
                if (challengeName.equals("walking_10")) {
                    this.drawableId = R.drawable.troph_walk_10_225_dim;
                }
                if (challengeName.equals("walking_11")) {
                    this.drawableId = R.drawable.troph_walk_11_225_dim;
                }
                if (challengeName.equals("walking_12")) {
                    this.drawableId = R.drawable.troph_walk_12_225_dim;
                }
                if (challengeName.equals("walking_13")) {
                    this.drawableId = R.drawable.troph_walk_13_225_dim;
                }
                if (challengeName.equals("sleep_1")) {
                    this.drawableId = R.drawable.troph_sleep_01_225_dim;
                }
                if (challengeName.equals("sleep_3")) {
                    this.drawableId = R.drawable.troph_sleep_03_225_dim;
                }
                if (challengeName.equals("sleep_4")) {
                    this.drawableId = R.drawable.troph_sleep_04_225_dim;
                }
                if (challengeName.equals("sleep_6")) {
                    this.drawableId = R.drawable.troph_sleep_06_225_dim;
                }
                if (challengeName.equals("sleep_7")) {
                    this.drawableId = R.drawable.troph_sleep_07_225_dim;
                }
                if (challengeName.equals("sleep_9")) {
                    this.drawableId = R.drawable.troph_sleep_09_225_dim;
                }
                if (challengeName.equals("sleep_10")) {
                    this.drawableId = R.drawable.troph_sleep_10_225_dim;
                }
                if (challengeName.equals("sleep_11")) {
                    this.drawableId = R.drawable.troph_sleep_11_225_dim;
                }
                if (challengeName.equals("jogging_1")) {
                    this.drawableId = R.drawable.troph_jogging_01_225_dim;
                }
                if (challengeName.equals("jogging_4")) {
                    this.drawableId = R.drawable.troph_jogging_04_225_dim;
                }
                break;
            // Any unknown frame leaves drawableId at 0.
            default:
                break;
        }
        // Returns the field just set; it stays readable as state on this instance until the next
        // call.
        return drawableId;
    }

    /**
     * Returns the caption for a trophy; an unknown name returns the empty string. Walking and
     * sleep entries share a caption for numbers 1, 3, 4, 6 and 7.
     */
    public String getTrophyText(String challengeName) {
        String message = "";

        if (challengeName.equals("walking_1")) {
            message = context.getResources().getString(R.string.act_body_abb_medal_today);
        }

        if (challengeName.equals("walking_3")) {
            message = context.getResources().getString(R.string.act_body_abb_medal_today_30_times);
        }

        if (challengeName.equals("walking_4")) {
            message = context.getResources().getString(R.string.act_body_abb_medal_week);
        }

        if (challengeName.equals("walking_6")) {
            message = context.getResources().getString(R.string.act_body_abb_medal_week_4_times);
        }

        if (challengeName.equals("walking_7")) {
            message = context.getResources().getString(R.string.act_body_abb_medal_month);
        }
        // From 9 on the two families differ: walking 9–12 use the strings named for distances,
        // while sleep 9 and 10 use the ones named for hours.
        if (challengeName.equals("walking_9")) {
            message = context.getResources().getString(R.string.act_body_abb_medal_distance_1km);
        }
        if (challengeName.equals("walking_10")) {
            message = context.getResources().getString(R.string.act_body_abb_medal_distance_10km);
        }
        if (challengeName.equals("walking_11")) {
            message = context.getResources().getString(R.string.act_body_abb_medal_distance_marathon);
        }
        if (challengeName.equals("walking_12")) {
            message = context.getResources().getString(R.string.act_body_abb_medal_every_20km);
        }
        // Fills the format slot of the not-reached string with the activity header text; sleep_11
        // below does the same with the sleep header.
        if (challengeName.equals("walking_13")) {
            message = String.format(context.getResources().getString(R.string.act_body_not_reached), context.getResources().getString(R.string.act_header_activity));
        }
        if (challengeName.equals("sleep_1")) {
            message = context.getResources().getString(R.string.act_body_abb_medal_today);
        }
        if (challengeName.equals("sleep_3")) {
            message = context.getResources().getString(R.string.act_body_abb_medal_today_30_times);
        }
        if (challengeName.equals("sleep_4")) {
            message = context.getResources().getString(R.string.act_body_abb_medal_week);
        }
        if (challengeName.equals("sleep_6")) {
            message = context.getResources().getString(R.string.act_body_abb_medal_week_4_times);
        }
        if (challengeName.equals("sleep_7")) {
            message = context.getResources().getString(R.string.act_body_abb_medal_month);
        }
        if (challengeName.equals("sleep_9")) {
            message = context.getResources().getString(R.string.act_body_abb_medal_10h_sleep);
        }
        if (challengeName.equals("sleep_10")) {
            message = context.getResources().getString(R.string.act_body_abb_medal_12h_sleep);
        }
        if (challengeName.equals("sleep_11")) {
            message = String.format(context.getResources().getString(R.string.act_body_not_reached), context.getResources().getString(R.string.act_header_sleep));
        }
        // Jogging entries use their own caption strings, which are shared with no other name.
        if (challengeName.equals("jogging_1")) {
            message = context.getResources().getString(R.string.act_body_abb_medal_challenge);
        }
        if (challengeName.equals("jogging_4")) {
            message = context.getResources().getString(R.string.act_body_abb_medal_avg_5km);
        }
        // Only a matching name replaces the empty default.
        return message;
    }

    /**
     * Returns the view id in the trophy layout for a name. An unknown name gives 0, which is never
     * a valid resource id.
     */
    public int getTrophyId(String challengeName) {
        int trophyId = 0;

        if (challengeName.equals("walking_1")) {
            trophyId = R.id.trophy_walking_1;
        }

        if (challengeName.equals("walking_3")) {
            trophyId = R.id.trophy_walking_3;
        }

        if (challengeName.equals("walking_4")) {
            trophyId = R.id.trophy_walking_4;
        }

        if (challengeName.equals("walking_6")) {
            trophyId = R.id.trophy_walking_6;
        }

        if (challengeName.equals("walking_7")) {
            trophyId = R.id.trophy_walking_7;
        }
        if (challengeName.equals("walking_9")) {
            trophyId = R.id.trophy_walking_9;
        }
        if (challengeName.equals("walking_10")) {
            trophyId = R.id.trophy_walking_10;
        }
        if (challengeName.equals("walking_11")) {
            trophyId = R.id.trophy_walking_11;
        }
        if (challengeName.equals("walking_12")) {
            trophyId = R.id.trophy_walking_12;
        }
        if (challengeName.equals("walking_13")) {
            trophyId = R.id.trophy_walking_13;
        }
        // Ids follow the name directly; for example, sleep_9 maps to trophy_sleep_9.
        if (challengeName.equals("sleep_1")) {
            trophyId = R.id.trophy_sleep_1;
        }
        if (challengeName.equals("sleep_3")) {
            trophyId = R.id.trophy_sleep_3;
        }
        if (challengeName.equals("sleep_4")) {
            trophyId = R.id.trophy_sleep_4;
        }
        if (challengeName.equals("sleep_6")) {
            trophyId = R.id.trophy_sleep_6;
        }
        if (challengeName.equals("sleep_7")) {
            trophyId = R.id.trophy_sleep_7;
        }
        if (challengeName.equals("sleep_9")) {
            trophyId = R.id.trophy_sleep_9;
        }
        if (challengeName.equals("sleep_10")) {
            trophyId = R.id.trophy_sleep_10;
        }
        if (challengeName.equals("sleep_11")) {
            trophyId = R.id.trophy_sleep_11;
        }
        // As in the other lookups, only jogging 1 and 4 have ids.
        if (challengeName.equals("jogging_1")) {
            trophyId = R.id.trophy_jogging_1;
        }
        if (challengeName.equals("jogging_4")) {
            trophyId = R.id.trophy_jogging_4;
        }
        return trophyId;
    }
}
