/*
 * Shows the user's profile screen: a profile picture, an editable name, body measurements read
 * from shared preferences, today's distance, calorie and sleep totals summed from tracker database
 * cursors, and up to eight recent trophy icons. Building the view opens the cursors and binds
 * every widget, then calls loadProfile, which fills the text views bound earlier. Choosing a
 * picture runs a chain of steps: a picker dialog sets pickMode and asks for runtime permissions,
 * and the granted branch starts the album or camera activity. onActivityResult then sends the
 * image to a crop activity, and the returned bitmap is saved to external storage and recorded in
 * preferences. Cursors are closed in onDestroyView and onDestroy, and the permission listener is
 * unregistered in onDestroy.
 */
package com.samsung.android.app.atracker.fragment;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.callback.CallbackDispatcher;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.KeyboardHelper;
import com.samsung.android.app.atracker.common.PreferenceHelper;
import com.samsung.android.app.atracker.custom.CustomEditTextProfileName;
import com.samsung.android.app.atracker.date.DateUtils;
import com.samsung.android.app.atracker.manager.BandConnectionManager;
import com.samsung.android.app.atracker.trophy.TrophyHelper;
import com.samsung.android.lib.permissionlib.request.PermissionManager;
import com.samsung.android.lib.permissionlib.request.PermissionRequester;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click and touch listener for the picture, the info buttons and the trophy slots;
 * onClick dispatches on the view id.
 */
public class ProfileFragment2 extends android.support.v4.app.Fragment implements OnClickListener, OnTouchListener
{
    public static final String LOG_TAG = "[ActivityTracker][" + ProfileFragment2.class.getSimpleName() + "]";

    /**
     * Set to the current instance each time onCreateView runs; getInstance returns null until the
     * first view has been built.
     */
    private static ProfileFragment2 sInstance = null;

    private Context context;

    /**
     * The "Information" preferences file, opened privately in onCreateView; loadProfile and the
     * distance unit read from it, while the name and picture keys go through PreferenceHelper
     * instead.
     */
    private SharedPreferences prefs;

    /**
     * Filled by loadProfile from the preferences file; stature is shown as centimetres and weight
     * as kilograms.
     */
    private int sex;
    private int age;
    private float stature;
    private float weight;
    /**
     * Same value as the platform's Activity.RESULT_OK (-1); onActivityResult ignores every other
     * result code, so a cancelled picker, camera or crop changes nothing.
     */
    private static int resultOk = -1;
    private ImageView profileImage;
    private ActionBar actionBar;
    private Drawable actionBarBackground;
    private CustomEditTextProfileName profileNameEdit;
    /**
     * One pressed-state image shared by every trophy slot on pre-Lollipop devices.
     */
    private Drawable pressedDrawable;
    private TrophyHelper iconResolver;
    /**
     * Cursors owned by this fragment: sleep and sum are opened in onCreateView and closed in
     * onDestroyView, the icon cursor is closed in onDestroy, and each rebuild closes the previous
     * one before querying again.
     */
    private Cursor iconCursor;
    private Cursor sumCursor;
    private Cursor sleepCursor;
    private Calendar calendar;

    public static ProfileFragment2 getInstance()
    {
        return sInstance;
    }

    /**
     * Activity request codes passed to startActivityForResult and matched in onActivityResult;
     * they are separate from the pickMode values declared further down.
     */
    private static final int REQUEST_CODE_ALBUM = 1;
    private static final int REQUEST_CODE_CAMERA = 2;
    private static final int REQUEST_CODE_RESIZE = 3;
    /**
     * The eight trophy slots: the top row holds icon positions 0 to 3 and the bottom row 4 to 7,
     * in the order the recent-trophy cursor returns them.
     */
    private ImageView topFirstImage, topSecondImage, topThirdImage, topFourthImage;
    private ImageView bottomFirstImage, bottomSecondImage, bottomThirdImage, bottomFourthImage;
    private TextView distanceText, distanceUnitText;
    private TextView calorieText;
    private TextView sleepTimeText;
    private TextView genderText;
    private TextView ageText;
    private TextView heightText;
    private TextView weightText;
    private TextView strideText;
    /**
     * Parallel arrays of length 8 indexed by slot; a 0 in iconResIds marks an empty slot that gets
     * no image and no click listener, and onClick reads iconKeys to look up the trophy id.
     */
    private int[] iconResIds;
    private String[] iconKeys;
    private String[] iconDescriptions;
    private String heightUnit;
    private String weightUnit;
    private ImageView analysisInfoImage;
    private ImageView basicInfoImage;
    /**
     * Name read once when the view is built, used only to decide whether to fill the name field.
     */
    private String savedProfileName;
    /**
     * Created lazily by checkPermissions3 and then reused; the permission listener and
     * onActivityResult forward results to it only once it exists.
     */
    private PermissionManager permissionRequester;
    private CallbackDispatcher listenerHub;
    private CallbackDispatcher.PermissionResultListener permissionListener;
    /**
     * Values stored in pickMode, not activity request codes; both the permission callback and the
     * immediate path of checkPermissions3 switch on them to choose between openAlbum and
     * takePicture2.
     */
    private final int albumRequestCode = 0;
    private final int cameraRequestCode = 1;

    /**
     * Starts at the album value; showPicturePicker sets it before each permission check, so a
     * later permission callback opens the source the user actually picked.
     */
    private int pickMode = 0;
    private final String[] albumPermissions =
            {   Manifest.permission.READ_EXTERNAL_STORAGE
            };

    /**
     * The camera set also asks for reading external storage, which the captured file in the app
     * folder is later read back from by rotateCameraTemp.
     */
    private final String[] cameraPermissions =
            {   Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE
            };
    private ImageView trophyInfoImage;

    /**
     * Output URI handed to the camera app in takePicture2; the captured file is read back by path
     * in rotateCameraTemp, not through this field.
     */
    private Uri imageUri;

    String projection[] = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
    /**
     * Lollipop-and-later path: each filled slot gets its drawable stretched with FIT_XY, the
     * trophy text as its content description for screen readers, and this fragment as click
     * listener. Slots with a 0 id keep whatever the layout gives them.
     */
    private void setIconImages()
    {
        for (int i = 0; i < iconResIds.length; i++)
        {
            if (iconResIds[i] != 0)
            {
                switch (i)
                {
                    case 0:
                        topFirstImage.setImageResource(iconResIds[i]);
                        topFirstImage.setScaleType(ScaleType.FIT_XY);
                        topFirstImage.setContentDescription(iconDescriptions[i]);
                        topFirstImage.setOnClickListener(this);
                        break;
                    case 1:
                        topSecondImage.setImageResource(iconResIds[i]);
                        topSecondImage.setScaleType(ScaleType.FIT_XY);
                        topSecondImage.setContentDescription(iconDescriptions[i]);
                        topSecondImage.setOnClickListener(this);
                        break;
                    case 2:
                        topThirdImage.setImageResource(iconResIds[i]);
                        topThirdImage.setScaleType(ScaleType.FIT_XY);
                        topThirdImage.setContentDescription(iconDescriptions[i]);
                        topThirdImage.setOnClickListener(this);
                        break;
                    case 3:
                        topFourthImage.setImageResource(iconResIds[i]);
                        topFourthImage.setScaleType(ScaleType.FIT_XY);
                        topFourthImage.setContentDescription(iconDescriptions[i]);
                        topFourthImage.setOnClickListener(this);
                        break;
                    case 4:
                        bottomFirstImage.setImageResource(iconResIds[i]);
                        bottomFirstImage.setScaleType(ScaleType.FIT_XY);
                        bottomFirstImage.setContentDescription(iconDescriptions[i]);
                        bottomFirstImage.setOnClickListener(this);
                        break;
                    case 5:
                        bottomSecondImage.setImageResource(iconResIds[i]);
                        bottomSecondImage.setScaleType(ScaleType.FIT_XY);
                        bottomSecondImage.setContentDescription(iconDescriptions[i]);
                        bottomSecondImage.setOnClickListener(this);
                        break;
                    case 6:
                        bottomThirdImage.setImageResource(iconResIds[i]);
                        bottomThirdImage.setScaleType(ScaleType.FIT_XY);
                        bottomThirdImage.setContentDescription(iconDescriptions[i]);
                        bottomThirdImage.setOnClickListener(this);
                        break;
                    case 7:
                        bottomFourthImage.setImageResource(iconResIds[i]);
                        bottomFourthImage.setScaleType(ScaleType.FIT_XY);
                        bottomFourthImage.setContentDescription(iconDescriptions[i]);
                        bottomFourthImage.setOnClickListener(this);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Pre-Lollipop variant of setIconImages: each filled slot shows a StateListDrawable that uses
     * the shared pressedDrawable while pressed and the trophy icon otherwise, with the plain icon
     * also set as the view's background behind it.
     */
    private void setIconImagesWithBackground()
    {
        for (int i = 0; i < iconResIds.length; i++)
        {
            if (iconResIds[i] != 0)
            {
                Drawable normalDrawable = getResources().getDrawable(iconResIds[i]);
                switch (i)
                {
                    case 0:
                        StateListDrawable temp1 = new StateListDrawable();
                        // StateListDrawable picks the first entry whose state matches, so the
                        // pressed entry must be added before the not-pressed one or it would never
                        // be chosen.
                        temp1.addState(new int[]
                        { android.R.attr.state_pressed }, pressedDrawable);
                        temp1.addState(new int[]
                        { -android.R.attr.state_pressed }, normalDrawable);

                        topFirstImage.setBackground(normalDrawable);
                        topFirstImage.setImageDrawable(temp1);
                        topFirstImage.setScaleType(ScaleType.FIT_XY);
                        topFirstImage.setContentDescription(iconDescriptions[i]);
                        topFirstImage.setOnClickListener(this);
                        break;
                    case 1:
                        StateListDrawable temp2 = new StateListDrawable();
                        temp2.addState(new int[]
                        { android.R.attr.state_pressed }, pressedDrawable);
                        temp2.addState(new int[]
                        { -android.R.attr.state_pressed }, normalDrawable);

                        topSecondImage.setBackground(normalDrawable);
                        topSecondImage.setImageDrawable(temp2);
                        topSecondImage.setScaleType(ScaleType.FIT_XY);
                        topSecondImage.setContentDescription(iconDescriptions[i]);
                        topSecondImage.setOnClickListener(this);
                        break;
                    case 2:
                        StateListDrawable temp3 = new StateListDrawable();
                        temp3.addState(new int[]
                        { android.R.attr.state_pressed }, pressedDrawable);
                        temp3.addState(new int[]
                        { -android.R.attr.state_pressed }, normalDrawable);

                        topThirdImage.setBackground(normalDrawable);
                        topThirdImage.setImageDrawable(temp3);
                        topThirdImage.setScaleType(ScaleType.FIT_XY);
                        topThirdImage.setContentDescription(iconDescriptions[i]);
                        topThirdImage.setOnClickListener(this);
                        break;
                    case 3:
                        StateListDrawable temp4 = new StateListDrawable();
                        temp4.addState(new int[]
                        { android.R.attr.state_pressed }, pressedDrawable);
                        temp4.addState(new int[]
                        { -android.R.attr.state_pressed }, normalDrawable);

                        topFourthImage.setBackground(normalDrawable);
                        topFourthImage.setImageDrawable(temp4);
                        topFourthImage.setScaleType(ScaleType.FIT_XY);
                        topFourthImage.setContentDescription(iconDescriptions[i]);
                        topFourthImage.setOnClickListener(this);
                        break;
                    case 4:
                        StateListDrawable temp5 = new StateListDrawable();
                        temp5.addState(new int[]
                        { android.R.attr.state_pressed }, pressedDrawable);
                        temp5.addState(new int[]
                        { -android.R.attr.state_pressed }, normalDrawable);

                        bottomFirstImage.setBackground(normalDrawable);
                        bottomFirstImage.setImageDrawable(temp5);
                        bottomFirstImage.setScaleType(ScaleType.FIT_XY);
                        bottomFirstImage.setContentDescription(iconDescriptions[i]);
                        bottomFirstImage.setOnClickListener(this);
                        break;
                    case 5:
                        StateListDrawable temp6 = new StateListDrawable();
                        temp6.addState(new int[]
                        { android.R.attr.state_pressed }, pressedDrawable);
                        temp6.addState(new int[]
                        { -android.R.attr.state_pressed }, normalDrawable);

                        bottomSecondImage.setBackground(normalDrawable);
                        bottomSecondImage.setImageDrawable(temp6);
                        bottomSecondImage.setScaleType(ScaleType.FIT_XY);
                        bottomSecondImage.setContentDescription(iconDescriptions[i]);
                        bottomSecondImage.setOnClickListener(this);
                        break;
                    case 6:
                        StateListDrawable temp7 = new StateListDrawable();
                        temp7.addState(new int[]
                        { android.R.attr.state_pressed }, pressedDrawable);
                        temp7.addState(new int[]
                        { -android.R.attr.state_pressed }, normalDrawable);

                        bottomThirdImage.setBackground(normalDrawable);
                        bottomThirdImage.setImageDrawable(temp7);
                        bottomThirdImage.setScaleType(ScaleType.FIT_XY);
                        bottomThirdImage.setContentDescription(iconDescriptions[i]);
                        bottomThirdImage.setOnClickListener(this);
                        break;
                    case 7:
                        StateListDrawable temp8 = new StateListDrawable();
                        temp8.addState(new int[]
                        { android.R.attr.state_pressed }, pressedDrawable);
                        temp8.addState(new int[]
                        { -android.R.attr.state_pressed }, normalDrawable);

                        bottomFourthImage.setBackground(normalDrawable);
                        bottomFourthImage.setImageDrawable(temp8);
                        bottomFourthImage.setScaleType(ScaleType.FIT_XY);
                        bottomFourthImage.setContentDescription(iconDescriptions[i]);
                        bottomFourthImage.setOnClickListener(this);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Fills the name, picture, gender, age, height, weight and stride fields from preferences; it
     * must run after onCreateView has bound all those views. The string "null" is the stored
     * marker meaning "no value" for the name and both picture keys.
     */
    private void loadProfile()
    {
        String profile_name = PreferenceHelper.getString(context, "profile_name");
        String profile_image_album = PreferenceHelper.getString(context, "profile_image_album");
        String profile_image_camera = PreferenceHelper.getString(context, "profile_image_camera");

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;

        if (!profile_name.equals("null"))
        {
            profileNameEdit.setText(profile_name);
        }

        // The album key is checked first. saveCroppedImage always writes the camera key and clears
        // the album key, so a cropped picture from either source is loaded through the camera
        // branch.
        if (!profile_image_album.equals("null"))
        {
            Bitmap bitmap = BitmapFactory.decodeFile(profile_image_album);
            // A file that no longer decodes (deleted or moved) falls back to the default picture
            // and resets the key, so later loads skip it.
            if (bitmap == null)
            {
                profileImage.setImageResource(R.drawable.selector_profile_picture);
                PreferenceHelper.putString(context,"profile_image_album", "null");
            }
            else
            {

                ExifInterface exif = null;
                try
                {
                    exif = new ExifInterface(profile_image_album);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                // The EXIF orientation is turned into degrees so a photo stored sideways is shown
                // upright; ORIENTATION_ROTATE_90, for example, becomes a 90 degree turn in
                // rotateBitmap.
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int exifDegree = exifOrientationToDegrees2(exifOrientation);

                Bitmap rotatedbitmap = rotateBitmap(bitmap, exifDegree);
                profileImage.setImageBitmap(rotatedbitmap);
            }
        }
        else if (!profile_image_camera.equals("null"))
        {
            Bitmap bitmap = BitmapFactory.decodeFile(profile_image_camera);
            if (bitmap == null)
            {
                profileImage.setImageResource(R.drawable.selector_profile_picture);
                PreferenceHelper.putString(context,"profile_image_camera", "null");
            }
            else
            {
                profileImage.setImageBitmap(bitmap);
            }
        }
        else
        {
            profileImage.setImageResource(R.drawable.selector_profile_picture);
        }

        // Defaults used when the profile was never saved: sex 1 (shown as male), age 34, 175 cm,
        // 75 kg, 165.3 lb and a 72.6 cm stride.
        sex = prefs.getInt("profile_sex", 1);
        age = prefs.getInt("profile_age", 34);
        stature = prefs.getFloat("profile_stature", 175);
        weight = prefs.getFloat("profile_weight", 75);
        // The pound figure is its own preference and is shown as is when the pound unit is chosen;
        // it is not derived from the kilogram weight here.
        float pound = prefs.getFloat("profile_weight_lb", 165.3f);

        // The stored unit index selects an entry from the resource array; the chosen string is
        // later compared with the cm and kilogram strings to pick the display format.
        heightUnit = context.getResources().getStringArray(R.array.unit_height)[prefs.getInt("index_stature_unit", 0)];
        weightUnit = context.getResources().getStringArray(R.array.unit_weight)[prefs.getInt("index_weight_unit", 0)];
        float stride = prefs.getFloat("profile_stride", 72.6f);

        if (sex == 1)
        {
            genderText.setText(R.string.act_common_male);
        }
        else
        {
            genderText.setText(R.string.act_common_female);
        }

        // Converts centimetres to feet and inches: 0.032808 feet per centimetre gives whole feet
        // by floor, and the leftover fraction times 12 is rounded to inches. 175 cm gives 5.7414
        // ft, so 5 ft and round(0.7414 × 12) = 9 in; a 72.6 cm stride gives 2.3819 ft, so 2 ft 5
        // in.
        int strideInteger = (int) Math.floor(stride * 0.032808f);
        int strideFraction = Math.round(((stride * 0.032808f) - strideInteger) * 12);
        int statureInteger = (int) Math.floor(stature * 0.032808f);
        int statureFraction = Math.round(((stature * 0.032808f) - statureInteger) * 12);
        // Rounds the stride to two decimals before formatting, e.g. 72.6 → 7260 / 100.0 → 72.6,
        // shown as "72.6".
        float strideCeiled = (float) (Math.round(stride * 100) / 100.0);

        // Rounding the inches can reach 12, which must carry into the feet: 182.6 cm gives 5.9907
        // ft and round(0.9907 × 12) = 12, so it is shown as 6 ft 0 in instead of 5 ft 12 in.
        if (strideFraction == 12)
        {
            strideInteger++;
            strideFraction = 0;
        }
        if (statureFraction == 12)
        {
            statureInteger++;
            statureFraction = 0;
        }

        // Any height unit other than the cm string is shown in feet and inches, for stature and
        // stride alike.
        if (heightUnit.equals(context.getResources().getString(R.string.act_common_cm)))
        {
            heightText.setText(String.format("%.1f", stature) + " " + context.getResources().getString(R.string.act_common_cm));
            strideText.setText(String.format("%.1f", strideCeiled) + " " + context.getResources().getString(R.string.act_common_cm));
        }
        else
        {
            heightText.setText(statureInteger + " " + context.getResources().getString(R.string.act_common_ft_abb) + " " + statureFraction + " " + context.getResources().getString(R.string.act_common_in_abb));
            strideText.setText(strideInteger + " " + context.getResources().getString(R.string.act_common_ft_abb) + " " + strideFraction + " " + context.getResources().getString(R.string.act_common_in_abb));
        }

        // Any weight unit other than the kilogram string shows the stored pound value.
        if (weightUnit.equals(context.getResources().getString(R.string.act_common_kilogram)))
        {
            weightText.setText(String.format("%.1f", weight) + " " + context.getResources().getString(R.string.act_common_kilogram));
        }
        else
        {
            weightText.setText(String.format("%.1f", pound) + " " + context.getResources().getString(R.string.act_common_pound));
        }

        ageText.setText(String.valueOf(age));
    }

    /**
     * The item list depends on whether a picture is stored. With none, position 0 is album and 1
     * is camera; with one, they shift to 0 remove, 1 album, 2 camera, so the click handler
     * re-tests the same condition to map a position to an action. The two stored paths are read
     * once here and captured by the listener.
     */
    private void showPicturePicker()
    {
        String profile_image_album = PreferenceHelper.getString(context, "profile_image_album");
        String profile_image_camera = PreferenceHelper.getString(context, "profile_image_camera");
        String title = context.getResources().getString(R.string.act_header_select_picutre);
        CharSequence[] item;

        if(profile_image_album.equals("null") && profile_image_camera.equals("null"))
        {
            item = context.getResources().getStringArray(R.array.profile_picture_nothing);
        } else
        {
            item = context.getResources().getStringArray(R.array.profile_picture_exist);
        }

        List<CharSequence> list = new ArrayList<CharSequence>();
        for(int i=0; i<item.length;i++)
        {
            list.add(item[i]);
        }

        // Inflates each row from profile_image_layout and sets its text to 19 dip.
        ArrayAdapter Adapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.profile_image_layout, R.id.text_view, item)
        {

            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(R.id.text_view);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19.0f);
                return v;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setAdapter(Adapter, null);

        builder.setItems(item, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i)
                {
                    case 0:
                    {
                        // Removing resets both keys to the "null" marker and shows the default
                        // picture; the saved file itself is left on disk.
                        if(profile_image_album.equals("null") && profile_image_camera.equals("null"))
                        {
                            // pickMode is set before checkPermissions3 because both its immediate
                            // path and the later permission callback read it to choose which
                            // activity to start.
                            pickMode = albumRequestCode;
                            checkPermissions3(albumPermissions);
                            break;
                        } else
                        {
                            PreferenceHelper.putString(ProfileFragment2.this.context, "profile_image_album", "null");
                            PreferenceHelper.putString(ProfileFragment2.this.context, "profile_image_camera", "null");
                            profileImage.setImageResource(R.drawable.selector_profile_picture);
                            break;
                        }
                    }

                    case 1:
                    {
                        if(profile_image_album.equals("null") && profile_image_camera.equals("null"))
                        {
                            pickMode = cameraRequestCode;
                            checkPermissions3(cameraPermissions);
                            break;
                        } else
                        {
                            pickMode = albumRequestCode;
                            checkPermissions3(albumPermissions);
                            break;
                        }
                    }
                    case 2:
                    {
                        // Without a stored picture the list has no third action, so position 2
                        // does nothing.
                        if(profile_image_album.equals("null") && profile_image_camera.equals("null"))
                        {
                            break;
                        } else
                        {
                            pickMode = cameraRequestCode;
                            checkPermissions3(cameraPermissions);
                            break;
                        }
                    }
                }
                // Dismissal runs after every branch, including those that start a permission
                // request or another activity.
                dialogInterface.dismiss();
            }
        });
        AlertDialog profileImageSetDialog = builder.create();
        profileImageSetDialog.show();
    }

    /**
     * Starts the album or camera flow selected by pickMode, requesting the given permissions first
     * when any is missing. If all are granted the activity starts at once; otherwise the manager's
     * ResultListener starts it after the user answers. The manager is built on the first call and
     * reused, so its listener reads pickMode at result time, not at creation.
     */
    private void checkPermissions3(String [] permissions)
    {
        AppLogger.logVerbose(LOG_TAG, "checkPermissions()");

        if (permissionRequester == null)
        {
            permissionRequester = new PermissionManager(getActivity(), new PermissionRequester.ResultListener()
            {
                @Override
                public void onResult(String[] permissions, String[] results)
                {
                    // A non-empty results array is treated as a denial and nothing starts; only an
                    // empty array counts as every permission granted.
                    boolean permissionDenied = (results.length > 0);
                    if (permissionDenied)
                    {
                        AppLogger.logInfo(LOG_TAG, "onPermissionDenied()");
                    }
                    else
                    {
                        // All requested permissions are granted
                        AppLogger.logInfo(LOG_TAG, "onAllPermissionAllowed()");
                        switch (pickMode)
                        {
                            case albumRequestCode:
                                openAlbum();
                                break;

                            case cameraRequestCode:
                                takePicture2();
                                break;
                        }
                    }
                }
            });
        }

        if (permissionRequester.isPermissionDenied(permissions))
        {
            AppLogger.logInfo(LOG_TAG, "check runtime permissions");
            // The app name string is passed with the permission list to the request.
            permissionRequester.requestPermissions(0, true, context.getResources().getString(R.string.act_app_name), permissions);
        }
        else
        {
            // All requested permissions are granted
            switch (pickMode)
            {
                case albumRequestCode:
                    openAlbum();
                    break;

                case cameraRequestCode:
                    takePicture2();
                    break;
            }
        }
    }

    /**
     * Writes the cropped bitmap as a PNG at quality 100, named ActivityTracker_Profile_ plus the
     * current time as yyyyMMdd_HHmmss. Returns false without touching preferences when writing
     * fails. On success it deletes both camera temp files, asks the media scanner to index the new
     * file and records its path under the camera key while clearing the album key.
     */
    private boolean saveCroppedImage(Bitmap bitmap)
    {
        AppLogger.logVerbose(LOG_TAG, "saveImageAfterCrop()");

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

        // The folder is created by takePicture2 and by the album branch of onActivityResult; if it
        // is absent, opening the stream throws and the method takes the false path.
        String externalPath = Environment.getExternalStorageDirectory() + "/Examplesoft activity tracker/";
        String fileName = "ActivityTracker_Profile_" + sdf.format(date) + ".png";

        File fileCacheItem = new File(externalPath + fileName);

        OutputStream out = null;
        try
        {
            out = new FileOutputStream(fileCacheItem);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e)
        {
            e.printStackTrace();
            if (out != null)
            {
                try
                {
                    out.close();
                } catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
            return false;
        }

        // The temp files are removed only after the final image is written; a failed delete is
        // logged and does not change the return value.
        boolean result = false;
        java.io.File Temp = new java.io.File(Environment.getExternalStorageDirectory(), "/Examplesoft activity tracker/tmpATrackerCamera.png");

        // Delete temporary file
        if (Temp.exists())
        {
            result = Temp.delete();
            if (!result)
            {
                AppLogger.logError(LOG_TAG, "failed to delete file");
            }
        }

        java.io.File Temp2 = new java.io.File(Environment.getExternalStorageDirectory(), "/Examplesoft activity tracker/tmpATrackerCamera2.png");

        // Delete temporary file
        if (Temp2.exists())
        {
            result = Temp2.delete();
            if (!result)
            {
                AppLogger.logError(LOG_TAG, "failed to delete saved file");
            }
        }

        scanFile(fileCacheItem.toString());

        PreferenceHelper.putString(ProfileFragment2.this.context, "profile_image_camera", fileCacheItem.getAbsolutePath());
        PreferenceHelper.putString(ProfileFragment2.this.context, "profile_image_album", "null");

        return true;
    }

    /**
     * Launches the camera app to write a full-size photo into the fixed temp file
     * tmpATrackerCamera.png, creating the app folder first. On Android M and later the file is
     * shared through the FileProvider authority made of the package name plus ".provider" instead
     * of a raw file URI. The result arrives in onActivityResult under REQUEST_CODE_CAMERA.
     */
    private void takePicture2()
    {

        AppLogger.logVerbose(LOG_TAG, "takePicture()");
        pickMode = cameraRequestCode;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File dir = new File(Environment.getExternalStorageDirectory() + "/Examplesoft activity tracker/");
        if (!dir.exists())
        {
            if (!dir.mkdirs())
            {
                AppLogger.logError(LOG_TAG, "failed to make directory");
            }
        }

        java.io.File Temp = new java.io.File(Environment.getExternalStorageDirectory(), "/Examplesoft activity tracker/tmpATrackerCamera.png");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            imageUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", Temp);
        }
        else
        {
            imageUri = Uri.fromFile(Temp);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    /**
     * Opens the system picker over external images; the chosen item's URI arrives in
     * onActivityResult under REQUEST_CODE_ALBUM and goes straight to cropping.
     */
    private void openAlbum()
    {
        AppLogger.logVerbose(LOG_TAG, "photoAlbum()");

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("vnd.android.cursor.dir/image");
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_CODE_ALBUM);
    }

    /**
     * Turns the raw camera capture into an upright copy for the crop activity. It decodes at a
     * quarter of each dimension (inSampleSize 4, so 4000×3000 becomes 1000×750), rotates by the
     * EXIF orientation and writes tmpATrackerCamera2.png. Returns a URI for that copy, or null
     * when the capture cannot be decoded, in which case startCrop logs and stops.
     */
    private Uri rotateCameraTemp()
    {
        AppLogger.logVerbose(LOG_TAG, "rotateCamTemp()");

        Uri photoUri = null;
        File fileCacheItem = new File(Environment.getExternalStorageDirectory(), "/Examplesoft activity tracker/tmpATrackerCamera.png");

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;

        Bitmap bitmap = BitmapFactory.decodeFile(fileCacheItem.getAbsolutePath(), options);
        if (bitmap == null)
        {
            AppLogger.logError(LOG_TAG, "Can't decode the file");
        }
        else
        {
            ExifInterface exif = null;
            try
            {
                exif = new ExifInterface(fileCacheItem.getAbsolutePath());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int exifDegree = exifOrientationToDegrees2(exifOrientation);

            Bitmap rotatedbitmap = rotateBitmap(bitmap, exifDegree);

            // The rotated copy goes to a second file so the original capture is left as it was;
            // saveCroppedImage deletes both once a cropped image is stored.
            File tempFile = new File(Environment.getExternalStorageDirectory(), "/Examplesoft activity tracker/tmpATrackerCamera2.png");

            OutputStream out = null;
            try
            {
                out = new FileOutputStream(tempFile);
                rotatedbitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                if (out != null)
                {
                    try
                    {
                        out.close();
                    } catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                photoUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", tempFile);
            }
            else
            {
                photoUri = Uri.fromFile(tempFile);
            }
        }

        return photoUri;
    }

    public CustomEditTextProfileName getProfileNameEdit()
    {
        return profileNameEdit;
    }

    /**
     * Rotates about the bitmap's centre using a matrix with filtering. For 0 degrees or a null
     * bitmap the input is returned unchanged. When a new bitmap is produced the input is recycled,
     * so callers must use only the returned bitmap afterwards; if memory runs out the original
     * comes back unrotated.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, int degrees)
    {
        AppLogger.logVerbose(LOG_TAG, "rotate()");

        if (degrees != 0 && bitmap != null)
        {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) bitmap.getWidth() / 2,
                    (float) bitmap.getHeight() / 2);
            try
            {
                Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), m, true);
                // createBitmap can hand back the same object; recycling it in that case would
                // leave nothing to draw.
                if (bitmap != converted)
                {
                    bitmap.recycle();
                    bitmap = converted;
                }
            }
            catch (OutOfMemoryError e)
            {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Also re-entered by onConfigurationChanged, so each cursor and the permission listener is
     * closed or unregistered before being replaced. sInstance and context are set before anything
     * uses them, and loadProfile runs only after all its views are bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        AppLogger.logVerbose(LOG_TAG, "onCreateView()");

        // Inflate the layout for this fragment
        View result = inflater.inflate(R.layout.fragment_profile, container, false);

        calendar = Calendar.getInstance();
        if (sleepCursor != null)
        {
            sleepCursor.close();
        }
        sleepCursor = BandConnectionManager.getTrackerDatabase().queryTodaySleepsUntil(calendar.getTimeInMillis());
        if (sumCursor != null)
        {
            sumCursor.close();
        }
        // Queried with the start of the current day in milliseconds; columns 3 and 4 of its rows
        // feed the distance and calorie totals.
        sumCursor = BandConnectionManager.getTrackerDatabase().queryTodayPedosBefore(DateUtils.toMillis(DateUtils.startOfDay(calendar.getTimeInMillis())));
        sInstance = this;
        context = getActivity();


        pressedDrawable = context.getResources().getDrawable(R.drawable.troph_jogging_press);
        prefs = getActivity().getSharedPreferences("Information", Context.MODE_PRIVATE);

        savedProfileName = PreferenceHelper.getString(ATrackerMain.getInstance(), "profile_name");

        result.setBackground(context.getResources().getDrawable(R.drawable.s_band_bg));

        actionBarBackground = context.getResources().getDrawable(R.drawable.s_band_action_bar_bg);
        actionBar = getActivity().getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setTitle(R.string.act_header_profile);
        actionBar.setBackgroundDrawable(actionBarBackground);
        setHasOptionsMenu(true);

        distanceText = (TextView)result.findViewById(R.id.profile_sum_distance);
        distanceUnitText = (TextView) result.findViewById(R.id.profile_sum_distance_unit);
        calorieText = (TextView)result.findViewById(R.id.profile_sum_calorie);
        sleepTimeText = (TextView)result.findViewById(R.id.profile_sum_sleep_time);
        long totalDistance = 0;
        long totalCal = 0;
        long totalSleepTime = 0;
        long day = 0;
        long hour = 0;
        long minute = 0;

        // Walks from the last row back to the first, adding column 3 to the distance total and
        // column 4 to the calorie total; the sleep loop below does the same with column 6.
        if(sumCursor != null)
        {
            sumCursor.moveToLast();

            do {
                totalDistance += sumCursor.getLong(3);
                totalCal += sumCursor.getLong(4);
            } while(sumCursor.moveToPrevious());
        }

        if(sleepCursor != null)
        {
            sleepCursor.moveToLast();

            do {
                totalSleepTime += sleepCursor.getLong(6);
            } while(sleepCursor.moveToPrevious());
        }

        // The sleep total is split as minutes, 1440 per day and 60 per hour: 1565 gives 1 day with
        // 125 left, so 2 hours and 5 minutes, shown as 1, 02 and 05 with the resource
        // abbreviations.
        day = totalSleepTime / 1440;
        hour = (totalSleepTime % 1440) / 60;
        minute = (totalSleepTime % 1440) % 60;

        // A zero total shows the no-measure text, while its content description is still built
        // from the zero duration.
        if(totalSleepTime != 0)
        {
            if(day > 0)
            {
                sleepTimeText.setText(String.valueOf(day) + context.getResources().getString(R.string.act_common_abb_day) + " " + String.format("%02d", hour) + context.getResources().getString(R.string.act_common_abb_hour)  + " " + String.format("%02d", minute) + context.getResources().getString(R.string.act_common_abb_minute));
                // For screen readers the colon in the duration text is replaced with the hour and
                // minute words.
                sleepTimeText.setContentDescription(String.valueOf(day) + context.getResources().getString(R.string.act_common_abb_day) + DateUtils.replaceColon(context, DateUtils.formatDuration(hour * 60 + minute), context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(R.string.act_talkback_minutes)));
            }
            else
            {
                sleepTimeText.setText(String.format("%02d", hour) + context.getResources().getString(R.string.act_common_abb_hour) + " " + String.format("%02d", minute) + context.getResources().getString(R.string.act_common_abb_minute));
                sleepTimeText.setContentDescription(DateUtils.replaceColon(context, String.format("%02d:%02d", hour, minute), context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(R.string.act_talkback_minutes)));
            }
        }
        else
        {
            sleepTimeText.setText(context.getResources().getString(R.string.act_body_no_measure_time));
            sleepTimeText.setContentDescription(DateUtils.replaceColon(context, DateUtils.formatDuration(totalSleepTime), context.getResources().getString(R.string.act_talkback_hours), context.getResources().getString(R.string.act_talkback_minutes)));
        }

        String distanceUnit = context.getResources().getStringArray(R.array.unit_distance)[prefs.getInt("index_distance_unit", 0)];
        // The distance sum is divided by 1000 and shown under the kilometre unit, so it is handled
        // as metres. For miles it is scaled by 0.621382 and rounded to two places: 5000 gives 5.0
        // km, 3.10691 mi, round(310.691) = 311, shown as "3.11".
        float dis = ((float)totalDistance/(float)1000);


        if (distanceUnit.equals(context.getResources().getString(R.string.act_common_kilometer)))
        {
            distanceText.setText(String.format("%.2f", dis));
            distanceUnitText.setText(distanceUnit);
            distanceUnitText.setContentDescription(context.getResources().getString(R.string.act_talkback_km));
        }
        else
        {
            distanceText.setText(String.format("%.2f", ((double)Math.round(dis * 0.621382f * 100))/(double)100));
            distanceUnitText.setText(context.getResources().getString(R.string.act_common_mile));
            distanceUnitText.setContentDescription(context.getResources().getString(R.string.act_talkback_mile));
        }
        calorieText.setText(String.valueOf(totalCal));

        topFirstImage = (ImageView) result.findViewById(R.id.top_first_image);
        topSecondImage = (ImageView) result.findViewById(R.id.top_second_image);
        topThirdImage = (ImageView) result.findViewById(R.id.top_third_image);
        topFourthImage = (ImageView) result.findViewById(R.id.top_fourth_image);
        bottomFirstImage = (ImageView) result.findViewById(R.id.bottom_first_image);
        bottomSecondImage = (ImageView) result.findViewById(R.id.bottom_second_image);
        bottomThirdImage = (ImageView) result.findViewById(R.id.bottom_third_image);
        bottomFourthImage = (ImageView) result.findViewById(R.id.bottom_fourth_image);
        // Fresh arrays on each build, so slots from an earlier build start empty again.
        iconResIds = new int[8];
        iconKeys = new String[8];
        iconDescriptions = new String[8];

        if (iconCursor != null)
        {
            iconCursor.close();
        }
        iconCursor = BandConnectionManager.getTrackerDatabase().queryRecentTrophies();

        if (iconCursor != null)
        {
            iconCursor.moveToFirst();
            iconResolver = new TrophyHelper(context);

            // At most 8 rows are read, one per slot in cursor order; with fewer rows the remaining
            // slots keep a 0 resource id.
            for (int i = 0; i < (iconCursor.getCount() > 8 ? 8 : iconCursor.getCount()); i++)
            {
                iconCursor.moveToPosition(i);

                iconResIds[i] = iconResolver.getTrophyDrawable(iconCursor.getString(2), 1);
                iconKeys[i] = iconCursor.getString(2);
                iconDescriptions[i] = iconResolver.getTrophyText(iconCursor.getString(2));
            }
        }

        // Pre-Lollipop devices get the pressed-state wrapper; newer ones get the plain icons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            setIconImagesWithBackground();
        }
        else
        {
            setIconImages();
        }

        genderText = (TextView)result.findViewById(R.id.atracker_unit_gender);;
        ageText = (TextView)result.findViewById(R.id.atracker_unit_age);;
        heightText = (TextView)result.findViewById(R.id.profile_height);
        weightText = (TextView)result.findViewById(R.id.atracker_unit_weight);
        strideText = (TextView)result.findViewById(R.id.atracker_unit_stride);

        basicInfoImage = (ImageView)result.findViewById(R.id.basic_info_image);
        basicInfoImage.setOnClickListener(this);

        trophyInfoImage = (ImageView)result.findViewById(R.id.trophy_info_image);
        trophyInfoImage.setOnClickListener(this);

        analysisInfoImage = (ImageView)result.findViewById(R.id.analysis_info_image);
        analysisInfoImage.setOnClickListener(this);

        profileNameEdit = (CustomEditTextProfileName)result.findViewById(R.id.profile_name_edit);
        profileNameEdit.setRawInputType(589952);

        // The stored name is put back into the field only when it is neither the "null" marker nor
        // empty.
        if (!savedProfileName.equals("null") && !savedProfileName.equals("") && savedProfileName != null)
        {
            profileNameEdit.setText(PreferenceHelper.getString(ATrackerMain.getInstance(), "profile_name"));
        }

        // Every change writes the whole text to the profile_name preference at once, so there is
        // no separate save step. The watcher is added before loadProfile, so the setText there
        // also triggers a write of the same value.
        profileNameEdit.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

                PreferenceHelper.putString(ATrackerMain.getInstance(), "profile_name", s.toString());
            }

            public void afterTextChanged(Editable s)
            {

            }
        });

        profileImage = (ImageView) result.findViewById(R.id.profile_image);
        profileImage.setOnClickListener(this);
        // While the drawer is open, onTouch consumes the touch so this view's click never fires
        // and the picker stays closed.
        profileImage.setOnTouchListener(this);

        loadProfile();
        listenerHub = CallbackDispatcher.getInstance();
        if (permissionListener != null)
        {
            listenerHub.unregisterListener(permissionListener);
        }
        // Permission answers reach this fragment through the shared dispatcher and are handed to
        // the manager only when one exists and pickMode holds one of the two pick values.
        permissionListener = new CallbackDispatcher.PermissionResultListener()
        {
            @Override
            public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults)
            {
                if (permissionRequester != null)
                {
                    AppLogger.logVerbose(LOG_TAG, "onRequestPermissionResult : " + pickMode);
                    switch (pickMode)
                    {
                        case albumRequestCode:
                            permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
                            break;

                        case cameraRequestCode:
                            permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        // Unregistered in onDestroy(). Each rebuild of the view replaces the listener with the one it
        // creates.
        listenerHub.registerListener(permissionListener);
        return result;
    }

    /**
     * Drives the picture pipeline: an album or camera result goes to startCrop, and the crop
     * result is saved and shown. Only results equal to resultOk are handled. Request code 255 is
     * forwarded to the permission manager when one exists and pickMode is a pick value.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.logVerbose(LOG_TAG, "onActivityResult() requestCode = " +  requestCode +" , resultCode = " + resultCode + " , "+ data);

        if (resultCode == resultOk)
        {

            switch (requestCode)
            {
                case 255 :
                    if (permissionRequester != null)
                    {
                        switch (pickMode)
                        {
                            case albumRequestCode:
                                permissionRequester.onActivityResult(requestCode, resultCode, data);
                                break;

                            case cameraRequestCode:
                                permissionRequester.onActivityResult(requestCode, resultCode, data);
                                break;

                            default:
                                break;
                        }
                    }
                    break;

                case REQUEST_CODE_ALBUM: // Album

                    //create if folder not exists
                    File dir = new File(Environment.getExternalStorageDirectory() + "/Examplesoft activity tracker/");
                    if (!dir.exists())
                    {
                        if (!dir.mkdirs())
                        {
                            AppLogger.logError(LOG_TAG, "failed to make directory");
                        }
                    }

                    startCrop(data.getData());
                    break;

                case REQUEST_CODE_CAMERA:
                    startCrop(rotateCameraTemp());
                    break;

                case REQUEST_CODE_RESIZE: // Result of cropping
                    // The crop activity was asked for return-data, so the cropped bitmap arrives
                    // inline under the "data" extra; when the extras or the bitmap are missing
                    // nothing changes.
                    Bundle extras = data.getExtras();
                    if (extras != null)
                    {
                        // save the cropped image
                        Bitmap bitmap = extras.getParcelable("data");

                        if (bitmap != null)
                        {
                          // The cropped bitmap is shown only after it was written to disk;
                          // otherwise the default picture is shown.
                          if  (saveCroppedImage(bitmap))
                          {
                            profileImage.setImageBitmap(bitmap);
                          }
                          else
                          {
                            profileImage.setImageResource(R.drawable.selector_profile_picture);
                          }
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Asks the crop activity for a square 1:1 selection scaled to 100×100 and returned inline,
     * granting read access to the URI as FileProvider URIs require. A null URI is logged and
     * nothing starts.
     */
    public void startCrop(Uri imageuri)
    {
        Intent intent = new Intent("com.android.camera.action.CROP");

        if (imageuri != null)
        {
            intent.setDataAndType(imageuri, "image/*");
        }
        else
        {
            AppLogger.logError(LOG_TAG, "Can't crop the file");
            return;
        }
        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CODE_RESIZE);
    }

    /**
     * The share action is hidden while this screen is showing.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shareItem = menu.findItem(R.id.action_share);
        shareItem.setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
                {
            // Leaving through the home arrow hides the keyboard and makes the name field
            // non-focusable.
            case android.R.id.home:
                KeyboardHelper.hideKeyboard(profileNameEdit);
                profileNameEdit.setFocusable(false);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Broadcasts a media scanner request for the path as a file URI so the saved PNG gets indexed
     * by the media store.
     */
    public void scanFile(String path)
    {
        Uri contentUri = Uri.parse("file://" + path);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Maps only the three pure rotation EXIF values to 90, 180 and 270 degrees; normal, mirrored
     * and unknown orientations all give 0.
     */
    public int exifOrientationToDegrees2(int rotation)
    {
        AppLogger.logVerbose(LOG_TAG, "exifOrientationToDegrees()");

        if (rotation == ExifInterface.ORIENTATION_ROTATE_90)
        {
            return 90;
        }
        else if (rotation == ExifInterface.ORIENTATION_ROTATE_180)
        {
            return 180;
        }
        else if (rotation == ExifInterface.ORIENTATION_ROTATE_270)
        {
            return 270;
        }
        return 0;
    }

    /**
     * Closes the two summary cursors along with the view; the icon cursor stays open until
     * onDestroy.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if(sleepCursor != null)
        {
            sleepCursor.close();
            sleepCursor = null;
        }

        if(sumCursor != null)
        {
            sumCursor.close();
            sumCursor = null;
        }
    }

    @Override
    public void onDestroy()
    {
        AppLogger.logVerbose(LOG_TAG, "onDestroy()");

        if (iconCursor != null)
        {
            iconCursor.close();
            iconCursor = null;
        }

        // Hiding the keyboard may throw once the view is gone, so any failure is only logged.
        try
        {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(profileNameEdit.getWindowToken(), 0);
        }
        catch (Exception e)
        {
            AppLogger.logError(LOG_TAG, ">hiddenKeyboard error : " +e.toString());
        }

        if (profileImage != null)
        {
            // Clears the picture so the image view no longer holds the bitmap.
            profileImage.setImageBitmap(null);
        }

        // Pairs with the registration at the end of onCreateView.
        listenerHub.unregisterListener(permissionListener);

        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.profile_image:
                // A tap while the drawer is open only closes the drawer.
                if (ATrackerMain.getInstance().isDrawerOpen())
                {
                    ATrackerMain.getInstance().closeDrawer();
                }
                else
                {
                    KeyboardHelper.hideKeyboard(profileNameEdit);
                    showPicturePicker();
                }
                break;

            case R.id.basic_info_image:
                ATrackerMain.getInstance().showSettingFragment(new ProfileFragment());
                KeyboardHelper.hideKeyboard(profileNameEdit);
                break;

            case R.id.trophy_info_image:
                ATrackerMain.getInstance().showSettingFragment(new TrophyInfoFragment());
                KeyboardHelper.hideKeyboard(profileNameEdit);
                break;

            // Trophy slots get a click listener only when filled, so iconKeys at the matching
            // index holds a key here; the detail screen opens with that trophy's id.
            case R.id.top_first_image:
                ATrackerMain.getInstance().showFragmentWithAction(new TrophyDetailFragment(), iconResolver.getTrophyId(iconKeys[0]));
                KeyboardHelper.hideKeyboard(profileNameEdit);
                break;

            case R.id.top_second_image:
                ATrackerMain.getInstance().showFragmentWithAction(new TrophyDetailFragment(), iconResolver.getTrophyId(iconKeys[1]));
                KeyboardHelper.hideKeyboard(profileNameEdit);
                break;

            case R.id.top_third_image:
                ATrackerMain.getInstance().showFragmentWithAction(new TrophyDetailFragment(), iconResolver.getTrophyId(iconKeys[2]));
                KeyboardHelper.hideKeyboard(profileNameEdit);
                break;

            case R.id.top_fourth_image:
                ATrackerMain.getInstance().showFragmentWithAction(new TrophyDetailFragment(), iconResolver.getTrophyId(iconKeys[3]));
                KeyboardHelper.hideKeyboard(profileNameEdit);
                break;

            case R.id.bottom_first_image:
                ATrackerMain.getInstance().showFragmentWithAction(new TrophyDetailFragment(), iconResolver.getTrophyId(iconKeys[4]));
                KeyboardHelper.hideKeyboard(profileNameEdit);
                break;

            case R.id.bottom_second_image:
                ATrackerMain.getInstance().showFragmentWithAction(new TrophyDetailFragment(), iconResolver.getTrophyId(iconKeys[5]));
                KeyboardHelper.hideKeyboard(profileNameEdit);
                break;

            case R.id.bottom_third_image:
                ATrackerMain.getInstance().showFragmentWithAction(new TrophyDetailFragment(), iconResolver.getTrophyId(iconKeys[6]));
                KeyboardHelper.hideKeyboard(profileNameEdit);
                break;

            case R.id.bottom_fourth_image:
                ATrackerMain.getInstance().showFragmentWithAction(new TrophyDetailFragment(), iconResolver.getTrophyId(iconKeys[7]));
                KeyboardHelper.hideKeyboard(profileNameEdit);
                break;

            case R.id.analysis_info_image:
                ATrackerMain.getInstance().showSettingFragment(new ProfileAnalysisInfoFragment());
                KeyboardHelper.hideKeyboard(profileNameEdit);
                break;

        }
    }

    /**
     * Rebuilds the whole view in place: it clears the current root, runs onCreateView again with
     * that root as parent and adds the new layout, which re-queries the cursors, rereads
     * preferences and rebinds every field.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {

        ViewGroup viewPager = (ViewGroup) getView();
        viewPager.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View result = onCreateView(inflater, viewPager, null);

        viewPager.addView(result);

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returning true consumes the touch so no click follows; returning false lets normal click
     * handling run.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (ATrackerMain.getInstance().isDrawerOpen())
        {
            ATrackerMain.getInstance().closeDrawer();
            return true;
        }

        return false;
    }

}
