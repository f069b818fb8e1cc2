/*
 * Lets the user enter sex, age, height, weight and stride, in either centimetres and kilograms or
 * feet, inches and pounds, and stores them in the private "Information" preferences. onCreateView
 * attaches text watchers that clamp each field as it is typed. Until the user confirms a manual
 * stride through a dialog, which sets userStride, the watchers also recompute the stride from the
 * height times a per-sex factor. Field checks go through validateField with codes 100 to 103, run
 * from focus changes, spinner touches, the sex buttons and the save paths, and a bad value opens a
 * notice dialog. All listeners share cached cm, kg, lb and feet/inch fields; a spinner touch
 * commits the typed values into them before a unit switch shows them again. ATrackerMain's current
 * title decides the mode: one has a custom header with save and cancel menu items, the other has a
 * Next button that saves and calls callIntroFragment.
 */
package com.samsung.android.app.atracker.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.samsung.android.app.atracker.ATrackerMain;
import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.common.AppConstants;
import com.samsung.android.app.atracker.common.AppLogger;
import com.samsung.android.app.atracker.common.DecimalInputFilter;
import com.samsung.android.app.atracker.common.KeyboardHelper;
import com.samsung.android.app.atracker.custom.CustomEditTextProfile;
import com.samsung.android.app.atracker.custom.CustomEditTextProfileStride;
import com.samsung.android.app.atracker.date.ByteTimeUtil;
import com.samsung.android.app.atracker.service.ATrackerService;

public class ProfileFragment extends Fragment implements OnClickListener {
    /**
     * Tag prefix for every AppLogger call in this class except the "profile_debug" lines in
     * validateHeight, which use their own tag.
     */
    public static final String LOG_TAG = "[ActivityTracker]["
            + ProfileFragment.class.getSimpleName() + "]";
    /**
     * Holds the fragment whose view is currently live. The notice dialog's OK handler reaches the
     * scroll view through it, and validateField treats null as a failed check.
     */
    private static ProfileFragment sInstance = null;

    /**
     * Returns null before onCreateView has run and again after onDestroyView has cleared the
     * field.
     */
    public static ProfileFragment getInstance() {
        return sInstance;
    }

    /**
     * The "Information" preferences, opened in onCreateView; loadProfile reads and saveProfile
     * writes the same set of keys.
     */
    private SharedPreferences preferences;
    private Context context;
    private ActionBar actionBar;
    /**
     * The height and stride spinners share one adapter and keep each other's selection in step;
     * the weight spinner has its own unit list.
     */
    private Spinner heightSpinner, weightSpinner, strideSpinner;
    private Button maleButton, femaleButton;
    private View customHeaderView, headerButtonLayout, nextView;
    private TextView headerText;
    private LayoutInflater layoutInflater;
    /**
     * Set while the notice built by showInvalidInputDialog exists, and cleared again by that
     * dialog's OK button.
     */
    private AlertDialog invalidInputDialog = null;
    private View workImageDummy, nextLayout;
    private CustomEditTextProfileStride strideCmEdit, strideFtEdit, strideInchEdit;
    /**
     * Only one group of edits is visible at a time: statureEdit with strideCmEdit in cm mode, or
     * the feet and inch edits in imperial mode.
     */
    private CustomEditTextProfile weightEdit, statureEdit, heightFtEdit, heightInchEdit, ageEdit;
    private ScrollView scrollView;
    private View bottomLine;
    /**
     * The visibility of heightFtInchLayout and heightCmLayout is how several listeners tell which
     * unit set is active.
     */
    private View strideCmLayout, heightCmLayout,strideFtInchLayout,heightFtInchLayout;
    /**
     * sex is 1 or 2 once loadProfile has run. heightFt/heightInch and strideFt/strideInch cache
     * the feet-and-inch split of stature and stride, so unchanged imperial input can reuse the
     * exact cm values.
     */
    private int sex, age, heightFt, heightInch, strideFt, strideInch;
    /**
     * stature and stride are in centimetres. strideFactor turns a height in cm into the derived
     * stride: 0.415 for sex 1 and 0.413 for sex 2.
     */
    private float weightKg,  weightLb, stride, stature, strideFactor;
    private String weightUnit, heightUnit;
    /**
     * Inclusive stride bounds in cm. They are set together with strideFactor in loadProfile and
     * whenever a sex button passes its checks.
     */
    private float maxStride = 0, minStride = 0;
    /**
     * Becomes true once the user accepts the stride dialog; while it stays true, height edits no
     * longer overwrite the stride fields. The height watchers reset it when the typed height
     * differs from the cached one.
     */
    private boolean userStride;
    private View dummyView;
    /**
     * Non-null only while the stride confirmation dialog exists. showStrideChangeDialog builds a
     * new one only when this is null, so repeated focus events don't stack dialogs.
     */
    private AlertDialog strideDialog;

    // true on the 1440 px wide displays where the scroll view is left free to scroll
    public Boolean isLargeDisplay = false;

    /**
     * Used by the notice dialog's OK handler to scroll back to the top and lock the view again.
     */
    public ScrollView getScrollView() {
        return scrollView;
    }

    /**
     * Spacer view from the layout; on large displays it is set to GONE in onCreateView.
     */
    public View getDummyView() {
        return dummyView;
    }

    /**
     * Reads the visible fields, converts them to cm, kg and lb, and writes the whole profile in
     * one commit. Both callers here run validateField for all four codes first, so the parses
     * below see non-empty text. In imperial mode a field still counts as filled when only one of
     * feet or inches is typed, hence the "0" padding.
     */
    public void saveProfile() {
        float _height = 0;
        float _stride = 0;
        float _weightKg=0, _weightLb=0;
        // Only the imperial edits are padded; cm and weight text is parsed as typed.
        if (heightFtInchLayout.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(heightFtEdit.getText().toString())) {
                heightFtEdit.setText("0");
            }
            if (TextUtils.isEmpty(heightInchEdit.getText().toString())) {
                heightInchEdit.setText("0");
            }
            if (TextUtils.isEmpty(strideFtEdit.getText().toString())) {
                strideFtEdit.setText("0");
            }
            if (TextUtils.isEmpty(strideInchEdit.getText().toString())) {
                strideInchEdit.setText("0");
            }
        }
        // Kilograms entered: pounds = kg × 2.204623 rounded to one decimal, e.g. 75 kg gives
        // 165.346, which is 1653 tenths or 165.3 lb.
        if (weightUnit.equals(context.getResources().getString(R.string.act_common_kilogram))) {
            _weightKg = Float.valueOf(weightEdit.getText().toString());
            _weightLb = (float) ((Math.round((2.204623f * _weightKg )* 10)/10.0));
        }
        else {
            // Pounds entered: kilograms = lb × 0.453592 rounded to one decimal, e.g. 165.3 lb
            // gives 74.98, which is 750 tenths or 75.0 kg.
            _weightLb = Float.valueOf(weightEdit.getText().toString());
            _weightKg = (float) ((Math.round((Float.valueOf(weightEdit.getText().toString()) * 0.453592f)*10 ))/10.0);
        }
        if (heightUnit.equals(context.getResources().getString(R.string.act_common_cm))) {
            _height = Float.valueOf(statureEdit.getText().toString());
            _stride = Float.valueOf(strideCmEdit.getText().toString());
        } else {
            // If feet and inches still equal the cached split, the stored cm value is kept,
            // because converting back loses precision. For example, 175 cm shows as 5 ft 9 in,
            // which would save as 5 × 30.48 + 9 × 2.54 = 175.26 cm.
            if (heightFt == Float.valueOf(heightFtEdit.getText().toString())
                    && heightInch == Float.valueOf(heightInchEdit.getText().toString())) {
                _height = stature;
            } else {
                // The caches take the new split, so a later save with the same text takes the
                // reuse branch.
                heightFt = Integer.valueOf(heightFtEdit.getText().toString());
                heightInch = Integer.valueOf(heightInchEdit.getText().toString());

                _height = heightFt * 30.48f + heightInch * 2.54f;

            }
            // The stride gets the same reuse: 72.6 cm shows as 2 ft 5 in, which would convert back
            // to 60.96 + 12.7 = 73.66 cm.
            if (strideFt == Float.valueOf(strideFtEdit.getText().toString())
                    && strideInch == Float.valueOf(strideInchEdit.getText().toString())) {
                _stride = stride;
            } else {
                strideFt = Integer.valueOf(strideFtEdit.getText().toString());
                strideInch = Integer.valueOf(strideInchEdit.getText().toString());
                _stride = strideFt * 30.48f + strideInch * 2.54f;
            }
        }

        SharedPreferences.Editor editor = preferences.edit();
        AppLogger.logDebug(LOG_TAG, "height ::" + _height);

        // Every save writes the name and both image keys as empty strings, and set_profile is
        // stored as the string "true", not as a boolean.
        editor.putString("set_profile", "true");
        editor.putString("profile_name", "");
        editor.putString("profile_image_album", "");
        editor.putString("profile_image_camera", "");
        editor.putInt("profile_sex", sex);
        // Age is parsed with Integer.valueOf, so the age edit must hold whole digits by the time a
        // save runs.
        editor.putInt("profile_age", Integer.valueOf(ageEdit.getText().toString()));
        // Stature and stride are always stored in cm and weight in both units; the shown units
        // survive only through the two spinner indexes below.
        editor.putFloat("profile_stature", _height);
        editor.putBoolean("profile_user_stride", userStride);
        editor.putFloat("profile_stride", _stride);
        editor.putFloat("profile_weight", _weightKg);
        editor.putFloat("profile_weight_lb", _weightLb);

        // These positions index the unit_height and unit_weight arrays that loadProfile uses to
        // restore heightUnit and weightUnit.
        if (heightSpinner.getSelectedItem() != null) {
            editor.putInt("index_stature_unit", heightSpinner.getSelectedItemPosition());
        }
        if (weightSpinner.getSelectedItem() != null) {
            editor.putInt("index_weight_unit", weightSpinner.getSelectedItemPosition());
        }
        // commit is synchronous, so the values are stored before the caller goes on to the service
        // call or the next screen.
        editor.commit();
    }



    /**
     * Inflates the layout, attaches every listener, then calls loadProfile so the stored values
     * pass through the watchers, and finally configures the action bar for the current mode.
     * onConfigurationChanged calls this again, so each call replaces every view reference and
     * listener held in the fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        AppLogger.logVerbose(LOG_TAG, "onCreateView()");

        // The static instance is set here and cleared in onDestroyView(); getInstance returns null outside
        // that span.
        sInstance = this;
        // context is the hosting activity; resources and system services in all the listeners are
        // reached through it.
        context = getActivity();

        // attachToRoot is false: the fragment manager adds the returned view, or
        // onConfigurationChanged adds it by hand.
        View view = inflater.inflate(R.layout.fragment_profile_basic_info, container, false);
        this.layoutInflater = inflater;

        // Only a 1440-pixel width with one of these three heights counts as large; every other
        // display gets the locked scroll view.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (dm.widthPixels == 1440 && (dm.heightPixels == 1752 || dm.heightPixels == 1828 || dm.heightPixels==1839))
            isLargeDisplay = true;

        // When the root view itself takes focus, the keyboard is hidden and the scroll view
        // returns to the top and is locked again.
        view.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean arg1) {
                if (arg1) {
                    KeyboardHelper.hideKeyboard(heightFtEdit);
                    setScrollEnabled(false);
                }
            }
        });

        // strideFactor, userStride and stride are reset here, and loadProfile then fills them from
        // preferences.
        strideFactor = 0;
        weightSpinner = (Spinner) view.findViewById(R.id.profile_weight_sp);
        heightSpinner = (Spinner) view.findViewById(R.id.profile_height_sp);
        strideSpinner = (Spinner) view.findViewById(R.id.profile_stride_sp);

        userStride = false;
        stride = 0;
        // Same private file name that saveProfile writes to, so a reopened screen shows the last
        // saved profile.
        preferences = getActivity().getSharedPreferences("Information",
                Context.MODE_PRIVATE);
        view.setBackground(context.getResources().getDrawable(
                R.drawable.s_band_bg));
        scrollView = (ScrollView) view.findViewById(R.id.main_scrollview);
        // On other displays the scroll view consumes every touch, so it moves only through the
        // scrollTo calls in setScrollEnabled and the listeners below.
        if (!isLargeDisplay) {
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            dummyView = (View) view.findViewById(R.id.profile_dummy_view);
            setScrollEnabled(false);
        } else {
            // On large displays the spacer is removed and the scroll view stays free to drag;
            // setScrollEnabled leaves it alone there.
            dummyView = (View) view.findViewById(R.id.profile_dummy_view);
            dummyView.setVisibility(View.GONE);
            scrollView.setVerticalScrollBarEnabled(true);
            scrollView.setScrollBarSize(0);
        }

        LinearLayout imageLay = (LinearLayout) view
                .findViewById(R.id.profile_work_image_linear);
        // A boolean resource decides whether the image row is laid out at all.
        if (context.getResources().getBoolean(R.bool.profile_basic_image_visibility)) {
            imageLay.setVisibility(View.VISIBLE);
        }
        else {
            imageLay.setVisibility(View.GONE);
        }



        bottomLine =  view.findViewById(R.id.profile_bottom_line);
        workImageDummy = view.findViewById(R.id.profile_work_image_dummy);
        nextLayout = view.findViewById(R.id.profile_next_layout);
        nextView = (View) view.findViewById(R.id.profile_next);

        ageEdit = (CustomEditTextProfile) view.findViewById(R.id.age_edit);
        statureEdit = (CustomEditTextProfile) view.findViewById(R.id.stature_edit);
        weightEdit = (CustomEditTextProfile) view.findViewById(R.id.weight_edit);
        // The keyboard's Next action on the weight field scrolls down to the lower fields and
        // frees touch scrolling. Returning false keeps the default focus move.
        weightEdit.setOnEditorActionListener(new OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
                if(arg1==EditorInfo.IME_ACTION_NEXT){
                    scrollView.scrollTo(0, 1000);
                    scrollView.setOnTouchListener(null);
                    scrollView.setVerticalScrollBarEnabled(true);
                }
                return false;
            }
        });
        heightFtEdit = (CustomEditTextProfile) view.findViewById(R.id.settings_height_ft);
        heightInchEdit = (CustomEditTextProfile) view.findViewById(R.id.settings_height_inch);
        strideCmEdit = (CustomEditTextProfileStride) view.findViewById(R.id.stride_cm_edit);
        strideFtEdit = (CustomEditTextProfileStride) view
                .findViewById(R.id.settings_stride_height_ft);
        strideInchEdit = (CustomEditTextProfileStride) view
                .findViewById(R.id.settings_stride_height_inch);

        strideCmEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean arg1) {
                // the stride check only runs when the cm layout is shown and focus is lost
                if ((heightCmLayout.getVisibility() != View.VISIBLE || arg1 || !validateField(103))
                        && arg1 && !userStride) {
                    // On gaining focus while the stride is still derived from the height, the
                    // field gives up focus and the stride dialog asks first; that dialog's OK
                    // button gives focus back here.
                    strideCmEdit.clearFocus();
                    showStrideChangeDialog(strideCmEdit.getId());
                }
            }
        });
        strideCmEdit.setFilters(new InputFilter[] {
                new DecimalInputFilter(6, 1)
        });
        // Clamps the cm stride while it is typed: 0 empties the field, and a value above maxStride
        // is replaced by maxStride with the cursor moved to the end. A lone "." is skipped because
        // it doesn't parse. minStride is left to validateField(103).
        strideCmEdit.addTextChangedListener(new TextWatcher() {
            float temp = 0;

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (!TextUtils.isEmpty(strideCmEdit.getText().toString())
                        && !strideCmEdit.getText().toString().equals(".")) {
                    temp = Float.valueOf(strideCmEdit.getText().toString());
                    if (temp == 0) {
                        // setText re-enters this watcher; the empty text then fails the first
                        // check, and a clamped value equals maxStride and passes unchanged.
                        strideCmEdit.setText("");
                    } else if (temp > maxStride) {
                        strideCmEdit.setText(Float.toString(maxStride));
                        Selection.setSelection(strideCmEdit.getText(), strideCmEdit.getText()
                                .length());
                    }
                }
            }
        });

        // Caps the stride inches: at 9 when the feet read 6, for either sex, and at 11 otherwise.
        // Empty fields count as 0. 6 ft 9 in is 182.88 + 22.86 = 205.74 cm, inside both stride
        // maxima.
        strideInchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int sterFEdit = 0;
                int strideinchIn = 0;
                if (!TextUtils.isEmpty(strideInchEdit.getText().toString())) {
                    strideinchIn = Integer.valueOf(strideInchEdit.getText().toString());
                }
                if (!TextUtils.isEmpty(strideFtEdit.getText().toString())) {
                    sterFEdit = Integer.valueOf(strideFtEdit.getText().toString());
                }

                if (sterFEdit == 6) {
                    if (sex == 1) {
                        if (strideinchIn > 9) {
                            strideInchEdit.setText(String.valueOf(9));
                            Selection.setSelection(strideInchEdit.getText(), strideInchEdit
                                    .getText().length());
                        }
                    } else {
                        if (strideinchIn > 9) {
                            strideInchEdit.setText(String.valueOf(9));
                            Selection.setSelection(strideInchEdit.getText(), strideInchEdit
                                    .getText().length());
                        }
                    }
                } else if (strideinchIn > 11) {
                    strideInchEdit.setText(Integer.toString(11));
                    Selection
                            .setSelection(strideInchEdit.getText(), strideInchEdit.getText()
                                    .length());
                }
            }
        });

        // Caps the stride feet at 6. At 6 feet or more, any inch value above 9 drops to 9, and
        // typing more than 6 feet forces the pair to 6 ft 9 in.
        strideFtEdit.addTextChangedListener(new TextWatcher() {
            int sterInchEdit, strideftTemp;

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!TextUtils.isEmpty(strideFtEdit.getText().toString())) {
                    strideftTemp = Integer.valueOf(strideFtEdit.getText().toString());
                } else {
                    strideftTemp = 0;
                }

                if (!TextUtils.isEmpty(strideInchEdit.getText().toString())
                        && strideftTemp >= 6) {
                    sterInchEdit = Integer.valueOf(strideInchEdit.getText()
                            .toString());
                    if (sex == 1) {
                        if (sterInchEdit > 9) {

                            strideInchEdit.setText(String.valueOf(9));
                        }
                    } else {
                        if (sterInchEdit > 9) {

                            strideInchEdit.setText(String.valueOf(9));
                        }
                    }
                }
                
                if (strideftTemp > 6) {
                    // Rewriting the feet text runs this watcher again with 6, which repeats only
                    // the inch check.
                    strideFtEdit.setText(Integer.toString(6));
                    Selection.setSelection(strideFtEdit.getText(), strideFtEdit.getText()
                            .length());
                    if (sex == 1) {
                        strideInchEdit.setText(String.valueOf(9));
                    } else {

                        strideInchEdit.setText(String.valueOf(9));
                    }
                }
            }
        });

        // On gaining focus the cursor moves to the end and the height is checked. With a valid
        // height and a derived stride, the field gives up focus and the stride dialog opens; a bad
        // height shows its own notice instead.
        strideFtEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean arg1) {
                if (arg1) {
                    Selection.setSelection(strideFtEdit.getText(), strideFtEdit.getText()
                            .length());
                    if (!validateField(101) && !userStride) {
                        strideFtEdit.clearFocus();
                        showStrideChangeDialog(strideFtEdit.getId());
                    }
                }
            }
        });

        // Same rule as the feet field. It passes this field's id, so the dialog's OK button
        // refocuses the inches.
        strideInchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View arg0, boolean arg1) {
                if (arg1) {
                    Selection.setSelection(strideInchEdit.getText(), strideInchEdit.getText()
                            .length());
                    if (!validateField(101) && !userStride) {
                        strideInchEdit.clearFocus();
                        showStrideChangeDialog(strideInchEdit.getId());
                    }
                }
            }
        });

        weightEdit.setFilters(new InputFilter[] {
                new DecimalInputFilter(6, 1)
        });
        // Clamps the weight while it is typed, according to the current unit: 0 empties the field,
        // kilograms above 500 become 500, and pounds above AppConstants.scaleB become scaleB.
        // Values under the minimum are left for validateWeight and validateField(102) to reject.
        weightEdit.addTextChangedListener(new TextWatcher() {
            float temp;

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (!TextUtils.isEmpty(weightEdit.getText().toString())
                        && (weightEdit.getText().toString().charAt(0) != 46)) {
                    if (weightUnit.equals(context.getResources().getString(
                            R.string.act_common_kilogram))) {
                        temp = Float.valueOf(weightEdit.getText().toString());
                        if (temp == 0) {
                            weightEdit.setText("");
                        } else if (temp < 5.0f) {

                        } else if (temp > 500.0f) {
                            temp = 500.0f;
                            // The replacement text re-enters the watcher and passes unchanged,
                            // since it equals the upper bound.
                            weightEdit.setText(Float.toString(temp));
                            Selection.setSelection(weightEdit.getText(), weightEdit.getText()
                                    .length());
                        }
                    } else {
                        temp = Float.valueOf(weightEdit.getText().toString());
                        if (temp == 0) {
                            weightEdit.setText("");
                        } else if (temp < AppConstants.scaleA) {

                        } else if (temp > AppConstants.scaleB) {
                            temp = AppConstants.scaleB;
                            weightEdit.setText(Float.toString(temp));
                            Selection.setSelection(weightEdit.getText(), weightEdit.getText()
                                    .length());
                        }
                    }
                }
            }
        });

        // Losing focus runs validateWeight, which commits a passing value into both weightKg and
        // weightLb. Gaining focus in imperial mode checks height and stride first, so errors there
        // appear before the weight is edited.
        weightEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean arg1) {
                if (!arg1) {
                    validateWeight();
                } else {
                    Selection.setSelection(weightEdit.getText(), weightEdit.getText()
                            .length());
                    if (heightFtInchLayout.getVisibility() == View.VISIBLE) {
                        validateField(101);
                        validateField(103);
                    }
                }
            }
        });

        statureEdit.setFilters(new InputFilter[] {
                new DecimalInputFilter(6, 1)
        });
        // Clamps the cm height while it is typed and, unless the stride was set by hand, derives
        // the stride again. A value under 10 stops here, so a partly typed number such as the "1"
        // of "175" doesn't rewrite the stride.
        statureEdit.addTextChangedListener(new TextWatcher() {
            float temp = 0;

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (!TextUtils.isEmpty(statureEdit.getText().toString())
                        && (statureEdit.getText().toString().charAt(0) != 46)) {
                    temp = Float.valueOf(statureEdit.getText().toString());
                    if (temp == 0) {
                        statureEdit.setText("");
                    } else if (temp < 10.0f) {
                        return;
                    } else if (temp > 500.0f) {
                        temp = 500.0f;
                        // Above 500 the text becomes 500.0, and the stride below is derived from
                        // that clamped value.
                        statureEdit.setText(Float.toString(temp));
                        Selection.setSelection(statureEdit.getText(), statureEdit.getText()
                                .length());
                    }

                    // stature holds the last committed height, so any typed value that differs
                    // drops the manual stride and the derived stride takes over again.
                    if (temp != stature) {
                        userStride = false;
                    }

                    if (!userStride) {
                        // Derived stride = height × factor, floored to one decimal and kept within
                        // the stride bounds. For sex 1, 175 cm gives 72.625, which becomes 72.6
                        // cm.
                        stride = (temp * strideFactor);
                        stride = (float) (Math.floor(stride * 10) / 10);
                        if (stride > maxStride) {
                            stride = maxStride;
                        } else if (stride < minStride) {
                            stride = minStride;
                        }
                        // Writing the cm stride also runs its own watcher, which applies the
                        // maxStride cap again.
                        strideCmEdit.setText(String.valueOf(Math.floor(stride * 10) / 10));
                    }
                }
            }
        });

        // Acts only in cm mode: losing focus checks the height, and gaining focus moves the cursor
        // to the end.
        statureEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View arg0, boolean arg1) {
                if (heightCmLayout.getVisibility() == View.VISIBLE) {
                    if (!arg1) {
                        validateField(101);
                    } else {
                        Selection.setSelection(statureEdit.getText(), statureEdit.getText()
                                .length());
                    }
                }
            }
        });

        // Clamps the age while it is typed: 0 empties the field and anything above 200 becomes
        // 200. The 1 to 200 range is enforced by validateField(100).
        ageEdit.addTextChangedListener(new TextWatcher() {
            int agetemp = 0;

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!TextUtils.isEmpty(ageEdit.getText().toString())) {
                    agetemp = Integer.valueOf(ageEdit.getText().toString());
                    if (agetemp == 0) {
                        ageEdit.setText("");
                    } else if (agetemp < 1) {

                    } else if (agetemp > 200) {
                        ageEdit.setText(String.valueOf(200));
                        Selection.setSelection(ageEdit.getText(), ageEdit.getText().length());
                    }
                }
            }

        });
        // Losing focus checks the age. Gaining focus in imperial mode checks height and stride, so
        // errors there appear first.
        ageEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View arg0, boolean arg1) {
                if (!arg1) {
                    validateField(100);
                } else {
                    Selection.setSelection(ageEdit.getText(), ageEdit.getText().length());
                    if (heightFtInchLayout.getVisibility() == View.VISIBLE) {
                        validateField(101);
                        validateField(103);
                    }
                }
            }
        });
        // Caps the height inches and, unless the stride was set by hand, derives the stride feet
        // and inches again. Inches that differ from the cached heightInch drop the manual stride.
        heightInchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (!TextUtils.isEmpty(heightInchEdit.getText().toString())) {
                    int temp = Integer.valueOf(heightInchEdit.getText().toString());
                    float newStride = 0;

                    if (temp != heightInch) {
                        userStride = false;
                    }
                    int prefTempHeightFt = 0;
                    if (!TextUtils.isEmpty(heightFtEdit.getText().toString())) {
                        prefTempHeightFt = Integer.valueOf(heightFtEdit.getText().toString());
                    }
                    // At 16 ft the inches stop at 4: 16 ft 4 in is 487.68 + 10.16 = 497.84 cm,
                    // under the 500 cm height limit. At any other height they stop at 11.
                    if (prefTempHeightFt == 16) {

                        if (temp > 4) {
                            heightInchEdit.setText(String.valueOf(4));
                            Selection.setSelection(heightInchEdit.getText(), heightInchEdit
                                    .getText().length());
                        }
                    } else if (temp > 11) {
                        heightInchEdit.setText(String.valueOf(11));
                        Selection.setSelection(heightInchEdit.getText(), heightInchEdit
                                .getText().length());
                    }

                    // Example for sex 1: 5 ft 9 in = 175.26 cm, × 0.415 = 72.73 cm; × 0.032808 =
                    // 2.386 ft, which gives 2 ft and round(0.386 × 12) = 5 in.
                    if (!userStride) {
                        if (!TextUtils.isEmpty(heightFtEdit.getText().toString())) {
                            newStride = Integer.valueOf(heightFtEdit.getText().toString()) * 30.48f;
                        }
                        if (!TextUtils.isEmpty(heightInchEdit.getText().toString())) {
                            newStride += Integer.valueOf(heightInchEdit.getText().toString()) * 2.54f;
                        }

                        newStride = newStride * strideFactor;
                        if (newStride > maxStride) {
                            newStride = maxStride;
                        } else if (newStride < minStride) {
                            newStride = minStride;
                        }
                        stride = newStride;
                        strideFt = (int) Math.floor(stride * 0.032808f);
                        strideInch = Math.round((stride * 0.032808f - strideFt) * 12);

                        // A derived split of 1 ft 4 in is shown as 1 ft 5 in.
                        if (strideFt == 1 && strideInch == 4) {
                            strideInch = 5;
                        }
                        // These writes run the stride feet and inch watchers, which apply their
                        // caps to the derived values.
                        strideFtEdit.setText(String.valueOf(strideFt));
                        strideInchEdit.setText(String.valueOf(strideInch));
                    }

                }
            }

        });
        // Gaining focus on either height field checks the stride field first.
        heightInchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View arg0, boolean arg1) {
                if (arg1) {
                    Selection.setSelection(heightInchEdit.getText(), heightInchEdit.getText()
                            .length());
                    validateField(103);
                }
            }
        });

        heightFtEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean arg1) {
                if (arg1) {
                    Selection.setSelection(heightFtEdit.getText(), heightFtEdit.getText()
                            .length());
                    validateField(103);

                }
            }
        });

        // Clamps the height feet at AppConstants.largeScale and caps the inches at 4 when the feet
        // equal it. Unless the stride was set by hand, it then derives the stride in the same way
        // as the inch watcher. Feet that differ from the cached heightFt drop the manual stride.
        heightFtEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (!TextUtils.isEmpty(heightFtEdit.getText().toString())) {
                    int temp = Integer.valueOf(heightFtEdit.getText().toString());

                    if (temp != heightFt) {
                        userStride = false;
                    }
                    if (temp == AppConstants.largeScale) {
                        if (!TextUtils.isEmpty(heightInchEdit.getText().toString())
                                && Integer.valueOf(heightInchEdit.getText().toString()) > 4) {
                            heightInchEdit.setText(String.valueOf(4));
                        }

                    }

                    if (temp > AppConstants.largeScale) {
                        temp = AppConstants.largeScale;
                        // The clamped text re-enters this watcher and is no longer above the
                        // limit.
                        heightFtEdit.setText(String.valueOf(temp));
                        Selection.setSelection(heightFtEdit.getText(), heightFtEdit.getText()
                                .length());
                    }

                    if (!userStride) {
                        // The feet are parsed again here so that a clamped value feeds the stride.
                        float newStride = Integer.valueOf(heightFtEdit.getText().toString()) * 30.48f;

                        if (!TextUtils.isEmpty(heightInchEdit.getText().toString())) {
                            newStride += Integer.valueOf(heightInchEdit.getText().toString()) * 2.54f;

                        }

                        newStride = newStride * strideFactor;
                        if (newStride > maxStride) {
                            newStride = maxStride;
                        } else if (newStride < minStride) {
                            newStride = minStride;
                        }
                        stride = newStride;
                        strideFt = (int) Math.floor(stride * 0.032808f);
                        strideInch = Math.round((stride * 0.032808f - strideFt) * 12);
                        if (strideFt == 1 && strideInch == 4) {
                            strideInch = 5;
                        }
                        strideFtEdit.setText(String.valueOf(strideFt));
                        strideInchEdit.setText(String.valueOf(strideInch));
                    }
                }
            }

        });

        strideCmLayout = (View) view.findViewById(R.id.settings_stride_cm_layout);
        strideFtInchLayout = (View) view.findViewById(R.id.settings_stride_ft_inch_layout);
        heightFtInchLayout = (View) view.findViewById(R.id.settings_height_ft_inch_layout);
        heightCmLayout = (View) view.findViewById(R.id.settings_height_cm_layout);

        // One adapter serves both the height and the stride spinner, so a given position names the
        // same unit in each.
        UnitAdapter adapter = new UnitAdapter(context, R.layout.spinner_item, context
                .getResources().getStringArray(R.array.unit_height));
        UnitAdapter adapter1 = new UnitAdapter(context, R.layout.spinner_item, context
                .getResources().getStringArray(R.array.unit_weight));  
        heightSpinner.setAdapter(adapter);
        strideSpinner.setAdapter(adapter);
        weightSpinner.setAdapter(adapter1);

        maleButton = (Button) view.findViewById(R.id.male_sex);
        femaleButton = (Button) view.findViewById(R.id.female_sex);
        maleButton.setOnClickListener(this);
        femaleButton.setOnClickListener(this);
        nextView.setOnClickListener(this);

        strideCmLayout.setOnClickListener(this);
        strideFtInchLayout.setOnClickListener(this);

        // Runs after the watchers are attached, so filling the edits also runs them. With
        // userStride false, the stature or feet watcher derives the stride from the loaded height
        // in place of the stored one.
        loadProfile();

        actionBar = getActivity().getActionBar();

        // The comparison of the current title with the profile string picks the mode. On a match
        // the screen gets a custom header, a save/cancel menu and a hidden Next row; otherwise the
        // activity title is set, the standard action bar is used and Next stays visible.
        if (ATrackerMain.getCurrentTitle().equals(
                ByteTimeUtil.getStringInUs(context, R.string.act_opt_profile))) {
            customHeaderView = inflater.inflate(R.layout.action_bar_custom, null);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setBackgroundDrawable(context.getResources().getDrawable(
                    R.drawable.s_band_action_bar_bg));
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(customHeaderView, params);

            headerButtonLayout = customHeaderView.findViewById(R.id.header_btn_layout);

            headerText = (TextView) customHeaderView
                    .findViewById(R.id.header_text);
            headerText.setText(R.string.act_header_abb_basic_info);
            // The header button pops the back stack through onClick without saving.
            headerButtonLayout.setOnClickListener(this);
            
            bottomLine.setVisibility(View.GONE);
            workImageDummy.setVisibility(View.VISIBLE);
            nextLayout.setVisibility(View.GONE);

            ATrackerMain.getInstance().setTitle(
                    context.getResources().getString(R.string.act_header_abb_basic_info));

            // Enables onCreateOptionsMenu only in this mode.
            setHasOptionsMenu(true);
        } else {
            getActivity().setTitle(
                    context.getResources().getString(R.string.act_header_abb_setupwizard_profile));
            actionBar = getActivity().getActionBar();
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setBackgroundDrawable(context.getResources().getDrawable(
                    R.drawable.s_band_action_bar_bg));
        }

        // ACTION_DOWN returns validateHeight(); true consumes the touch, so the list doesn't open
        // while height, stride or weight is bad. On success it also commits the typed values into
        // stature, stride and the feet/inch caches that switchHeightUnit shows next. ACTION_UP
        // hides the keyboard and locks the view at the top.
        heightSpinner.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    return validateHeight();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(heightSpinner.getWindowToken(), 0);
                    scrollView.scrollTo(0, 0);
                    if (!isLargeDisplay) {
                        scrollView.setVerticalScrollBarEnabled(false);
                        scrollView.setOnTouchListener(new OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                    }
                }
                return false;

            }
        });
        heightSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                // Changing one height-type spinner also selects the same position on the other.
                // Every edit then loses focus, so the focus-loss checks run against the newly
                // shown layout.
                switchHeightUnit(arg2);
                strideSpinner.setSelection(arg2);
                heightFtEdit.clearFocus();
                heightInchEdit.clearFocus();
                statureEdit.clearFocus();
                weightEdit.clearFocus();
                strideCmEdit.clearFocus();
                strideFtEdit.clearFocus();
                strideInchEdit.clearFocus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // ACTION_DOWN returns validateWeight(), which also commits the typed weight into weightKg
        // and weightLb, so the unit switch shows the converted number.
        weightSpinner.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    return validateWeight();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(heightSpinner.getWindowToken(), 0);
                    scrollView.scrollTo(0, 0);
                    if (!isLargeDisplay) {
                        scrollView.setVerticalScrollBarEnabled(false);
                        scrollView.setOnTouchListener(new OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                    }
                }
                return false;

            }
        });
        weightSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                // Position 0 shows the cached kilograms and position 1 the cached pounds; any
                // other position changes only the focus.
                switch (arg2) {
                    case 0:
                        weightUnit = context.getResources().getString(
                                R.string.act_common_kilogram);
                        weightEdit.setText(String.valueOf(weightKg));

                        break;
                    case 1:
                        weightUnit = context.getResources().getString(R.string.act_common_pound);
                        weightEdit.setText(String.valueOf(weightLb));
                        break;
                }
                heightFtEdit.clearFocus();
                heightInchEdit.clearFocus();
                statureEdit.clearFocus();
                weightEdit.clearFocus();
                strideCmEdit.clearFocus();
                strideFtEdit.clearFocus();
                strideInchEdit.clearFocus();

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Same touch handling as the height spinner, including the height, stride and weight
        // checks on ACTION_DOWN.
        strideSpinner.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    return validateHeight();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(heightSpinner.getWindowToken(), 0);
                    scrollView.scrollTo(0, 0);
                    if (!isLargeDisplay) {
                        scrollView.setVerticalScrollBarEnabled(false);
                        scrollView.setOnTouchListener(new OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                    }

                }
                return false;

            }
        });
        strideSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                // Mirrors the height spinner listener: switches the layouts and selects the same
                // position on heightSpinner.
                switchHeightUnit(arg2);
                heightSpinner.setSelection(arg2);
                heightFtEdit.clearFocus();
                heightInchEdit.clearFocus();
                statureEdit.clearFocus();
                weightEdit.clearFocus();
                strideCmEdit.clearFocus();
                strideFtEdit.clearFocus();
                strideInchEdit.clearFocus();

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ATrackerMain.getInstance();
        // The menu is built only in the custom-header mode, matching setHasOptionsMenu in
        // onCreateView.
        if (ATrackerMain.getCurrentTitle().equals(
                ByteTimeUtil.getStringInUs(context, R.string.act_opt_profile))) {
            inflater.inflate(R.menu.settings_profile, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.profile_save:
                // Save first focuses empty fields in the order age, height, weight, stride, so the
                // last empty one keeps focus. The checks then stop at the first failing code, and
                // a failure returns false without calling super.
                requestFocusIfEmpty(100);
                requestFocusIfEmpty(101);
                requestFocusIfEmpty(102);
                requestFocusIfEmpty(103);
                if (!validateField(100) && !validateField(101)
                        && !validateField(102)
                        && !validateField(103)) {
                    // Only when all four codes pass is the profile stored, handed to
                    // ATrackerService and the screen popped.
                    saveProfile();
                    ATrackerService.getInstance().sendUserProfile();
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    return false;
                }
                break;
            case R.id.profile_cancel:
                // Cancel pops the back stack without saving, leaving the stored values as they
                // were.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Field codes: 100 age, 101 height, 102 weight, 103 stride.
     */
    public void requestFocusIfEmpty(int code) {
        // Focuses the matching edit when it is empty. In imperial mode, height or stride counts as
        // empty only when both feet and inches are blank.
        switch (code) {
            case 102:
                if (TextUtils.isEmpty(weightEdit.getText().toString())) {
                    weightEdit.requestFocus();
                }
                break;
            case 100:
                if (TextUtils.isEmpty(ageEdit.getText().toString())) {
                    ageEdit.requestFocus();
                }
                break;
            case 101:
                if (heightUnit.equals(context.getResources().getString(R.string.act_common_cm))) {
                    if (TextUtils.isEmpty(statureEdit.getText().toString())) {
                        statureEdit.requestFocus();
                    }
                } else {

                    if (TextUtils.isEmpty(heightFtEdit.getText().toString())
                            && TextUtils.isEmpty(heightInchEdit.getText().toString())) {
                        heightFtEdit.requestFocus();
                    }
                }
                break;
            case 103:
                if (heightUnit.equals(context.getResources().getString(R.string.act_common_cm))) {
                    if (TextUtils.isEmpty(strideCmEdit.getText().toString())) {
                        strideCmEdit.requestFocus();
                    }
                } else {

                    if (TextUtils.isEmpty(strideFtEdit.getText().toString())
                            && TextUtils.isEmpty(strideInchEdit.getText().toString())) {
                        strideFtEdit.requestFocus();
                    }
                }
                break;
        }
    }

    /**
     * Same emptiness rules as requestFocusIfEmpty, and unknown codes report false. A lone "." is
     * not empty here; validateField handles it.
     */
    public boolean isFieldEmpty(int code) {
        switch (code) {
            case 102:
                if (TextUtils.isEmpty(weightEdit.getText().toString())) {
                    return true;
                }
                break;
            case 100:
                if (TextUtils.isEmpty(ageEdit.getText().toString())) {
                    return true;
                }
                break;
            case 101:
                if (heightUnit.equals(context.getResources().getString(R.string.act_common_cm))) {
                    if (TextUtils.isEmpty(statureEdit.getText().toString())) {
                        return true;
                    }
                } else {

                    if (TextUtils.isEmpty(heightFtEdit.getText().toString())
                            && TextUtils.isEmpty(heightInchEdit.getText().toString())) {
                        return true;
                    }
                }
                break;
            case 103:
                if (heightUnit.equals(context.getResources().getString(R.string.act_common_cm))) {
                    if (TextUtils.isEmpty(strideCmEdit.getText().toString())) {
                        return true;
                    }
                } else {

                    if (TextUtils.isEmpty(strideFtEdit.getText().toString())
                            && TextUtils.isEmpty(strideInchEdit.getText().toString())) {
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Returns true when the field is empty or invalid; invalid values show a notice dialog.
     */
    public boolean validateField(int code) {

        // Once onDestroyView() has cleared the instance, every field counts as failing, so a late callback can
        // neither save nor move on.
        if (sInstance == null) {
            return true;
        }

        // An empty field fails with no dialog; the only other effect is locking the scroll view
        // again.
        if (isFieldEmpty(code)) {
            setScrollEnabled(false);
            return true;
        }
        switch (code) {
            case 102:
                // A lone "." fails with a notice because it doesn't parse as a number.
                if (weightEdit.getText().toString().equals(".")) {
                    showInvalidInputDialog(weightEdit);
                    return true;
                }

                // As a side effect, a weight that reaches here is written into weightKg, in
                // kilograms for both units.
                if (weightUnit.equals(context.getResources().getString(
                        R.string.act_common_kilogram))) {
                    weightKg = Float.valueOf(weightEdit.getText().toString());
                } else {
                    // 11 lb is fixed at 5 kg. The floored conversion would give 11 × 0.453592 =
                    // 4.9895, which floors to 4.9 kg and fails the 5 kg minimum.
                    if (Float.valueOf(weightEdit.getText().toString()) == 11) {
                        weightKg = 5;
                    } else {
                        weightKg = (float) (Math.floor(Float.valueOf(weightEdit.getText()
                                .toString()) * 0.453592f * 10) / 10);
                    }
                }

                if (!isValidWeight(weightKg)) {

                    showInvalidInputDialog(weightEdit);
                    return true;
                }
                break;

            case 100:
                // Age is parsed as a float and must lie between 1 and 200 inclusive.
                if (!isValidAge(Float.valueOf(ageEdit.getText().toString()))) {
                    showInvalidInputDialog(ageEdit);
                    return true;
                }
                break;
            case 101:
                if (heightUnit.equals(context.getResources().getString(R.string.act_common_cm))) {
                    if (statureEdit.getText().toString().equals(".")) {
                        showInvalidInputDialog(statureEdit);
                        return true;
                    }

                    if (!isValidStature(Float.valueOf(statureEdit.getText().toString()))) {
                        showInvalidInputDialog(statureEdit);
                        return true;
                    }
                } else {
                    // Feet and inches are added up in cm, with blanks as 0, e.g. 5 ft 9 in = 152.4
                    // + 22.86 = 175.26 cm, and then checked against 10 to 500.
                    float tmpHeight = (!TextUtils.isEmpty(heightFtEdit.getText().toString())) ? Float
                            .valueOf(heightFtEdit.getText().toString()) : 0;
                    tmpHeight = tmpHeight * 30.48f;

                    tmpHeight += ((!TextUtils.isEmpty(heightInchEdit.getText().toString())) ? Float
                            .valueOf(heightInchEdit.getText().toString()) : 0) * 2.54f;

                    if (!isValidStature(tmpHeight)) {
                        // Imperial failures are reported through the cm edit, so the notice uses
                        // the feet wording and its OK button refocuses the feet field.
                        showInvalidInputDialog(statureEdit);
                        return true;
                    }
                }
                break;
            case 103:
                if (heightUnit.equals(context.getResources().getString(R.string.act_common_cm))) {
                    if (strideCmEdit.getText().toString().equals(".")) {
                        showInvalidInputDialog(strideCmEdit);
                        return true;
                    }
                    // The stride range depends on the chosen sex, through minStride and maxStride.
                    if (!isValidStride(Float.valueOf(strideCmEdit.getText().toString()))) {
                        showInvalidInputDialog(strideCmEdit);
                        return true;
                    }
                } else {

                    // Imperial stride uses the same feet and inch conversion as the height and is
                    // reported through strideCmEdit for the same reason.
                    float tmpStride = (!TextUtils.isEmpty(strideFtEdit.getText().toString())) ? Float
                            .valueOf(strideFtEdit.getText().toString()) : 0;
                    tmpStride = tmpStride * 30.48f;
                    tmpStride += ((!TextUtils.isEmpty(strideInchEdit.getText().toString())) ? Float
                            .valueOf(strideInchEdit.getText().toString()) : 0) * 2.54f;
                    if (!isValidStride(tmpStride)) {
                        showInvalidInputDialog(strideCmEdit);
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * All four range checks include both ends of their range.
     */
    private boolean isValidStature(float gStat) {
        return gStat <= 500.0f && gStat >= 10.0f;
    }

    private boolean isValidStride(float gStride) {
        return gStride <= maxStride && gStride >= minStride;
    }

    private boolean isValidWeight(float gWeight) {
        return gWeight <= 500.0f && gWeight >= 5.0f;
    }

    private boolean isValidAge(float gAge) {
        return gAge <= 200.0f && gAge >= 1.0f;
    }

    /**
     * Index 0 shows centimetres and index 1 feet and inches, filling the edits from the cached
     * values rather than the typed text; any other index does nothing. In cm mode values are
     * floored to one decimal, e.g. 175.26 shows as 175.2. These writes also run the watchers.
     */
    private void switchHeightUnit(int index) {
        switch (index) {
            case 0:
                heightCmLayout.setVisibility(View.VISIBLE);
                heightFtInchLayout.setVisibility(View.GONE);
                strideCmLayout.setVisibility(View.VISIBLE);
                strideFtInchLayout.setVisibility(View.GONE);
                statureEdit.setText(String.valueOf(Math.floor(stature * 10) / 10));
                strideCmEdit.setText(String.valueOf(Math.floor(stride * 10) / 10));
                heightUnit = context.getResources().getString(R.string.act_common_cm);

                break;

            case 1:
                heightCmLayout.setVisibility(View.GONE);
                heightFtInchLayout.setVisibility(View.VISIBLE);
                strideCmLayout.setVisibility(View.GONE);
                strideFtInchLayout.setVisibility(View.VISIBLE);
                heightFtEdit.setText(String.valueOf(heightFt));
                heightInchEdit.setText(String.valueOf(heightInch));
                // heightUnit becomes the inch string here, while loadProfile sets it from the
                // unit_height array; the checks compare it only with the cm string.
                heightUnit = context.getResources().getString(R.string.act_common_inch);
                strideFtEdit.setText(String.valueOf(strideFt));
                strideInchEdit.setText(String.valueOf(strideInch));

                break;
        }

    }

    /**
     * Reads the profile with first-run defaults (age 34, 175 cm, 75 kg or 165.3 lb, stride 72.6
     * cm). It then selects the unit spinners and layouts, derives the feet/inch caches and fills
     * the edits for the shown unit.
     */
    private void loadProfile() {
        int savedSex = preferences.getInt("profile_sex", 0);
        age = preferences.getInt("profile_age", 34);
        stature = preferences.getFloat("profile_stature", 175.0f);
        weightKg = preferences.getFloat("profile_weight", 75);
        weightLb = preferences.getFloat("profile_weight_lb", 165.3f);
        stride = preferences.getFloat("profile_stride", 72.6f);
        // The stored unit indexes pick strings from the resource arrays, and later checks compare
        // these strings with the unit resources to find the current mode.
        heightUnit = (context.getResources().getStringArray(R.array.unit_height) )[preferences
                .getInt("index_stature_unit", 0)];
        weightUnit = (context.getResources().getStringArray(R.array.unit_weight) )[preferences
                .getInt("index_weight_unit", 0)];
        userStride = preferences.getBoolean("profile_user_stride", false);

        heightFt = 0;
        heightInch = 0;
        // The stride is rounded to two decimals, e.g. 72.625 becomes 72.63.
        stride = (float) (Math.round(100 * stride) / 100.0);
        // Any stored sex other than 0 or 1 means sex 2. Both 0, the default, and 1 mean sex 1, so
        // sex is never 0 after loading.
        if (savedSex != 0 && savedSex != 1) {
            femaleButton.setSelected(true);
            maleButton.setSelected(false);
            sex = 2;
            strideFactor = 0.413f;
            maxStride = 206.5f;
            minStride = 4.2f;
        } else {
            maleButton.setSelected(true);
            femaleButton.setSelected(false);

            sex = 1;
            strideFactor = 0.415f;
            maxStride = 207.5f;
            minStride = 4.2f;
        }
        if (heightUnit.equals(context.getResources().getString(R.string.act_common_cm))) {
            heightSpinner.setSelection(0);
            strideSpinner.setSelection(0);
            heightFtInchLayout.setVisibility(View.GONE);
            heightCmLayout.setVisibility(View.VISIBLE);
            strideCmLayout.setVisibility(View.VISIBLE);
            strideFtInchLayout.setVisibility(View.GONE);

        } else {
            heightFtInchLayout.setVisibility(View.VISIBLE);
            heightCmLayout.setVisibility(View.GONE);
            strideCmLayout.setVisibility(View.GONE);
            strideFtInchLayout.setVisibility(View.VISIBLE);
            heightSpinner.setSelection(1);
            strideSpinner.setSelection(1);
        }
        if (weightUnit.equals(context.getResources().getString(R.string.act_common_kilogram))) {
            weightSpinner.setSelection(0);
        } else {
            weightSpinner.setSelection(1);
        }
        // The feet/inch split uses 0.032808 ft per cm: 175 cm is 5.741 ft, which gives 5 ft and
        // round(0.741 × 12) = 9 in.
        heightFt = (int) Math.floor(stature * 0.032808f);
        heightInch = Math.round((stature * 0.032808f - heightFt) * 12);

        strideFt = (int) Math.floor(stride * 0.032808f);
        strideInch = Math.round((stride * 0.032808f - strideFt) * 12);

        // Rounding can produce 12 inches, which roll into the next foot: 182.8 cm is 5.997 ft,
        // which gives 5 ft 12 in and then 6 ft 0 in.
        if (heightInch == 12) {
            heightFt++;
            heightInch = 0;
        }

        if (strideInch == 12) {
            strideFt++;
            strideInch = 0;
        }

        // Only the edits for the current unit are filled; the other unit's values stay in the
        // cached fields until switchHeightUnit shows them.
        if (heightUnit.equals(context.getResources().getString(R.string.act_common_cm))) {
            statureEdit.setText(String.valueOf(stature));
            strideCmEdit.setText(String.valueOf(stride));
        } else {
            heightFtEdit.setText(String.valueOf(heightFt));

            heightInchEdit.setText(String.valueOf(heightInch));

            strideFtEdit.setText(String.valueOf(strideFt));

            strideInchEdit.setText(String.valueOf(strideInch));
        }

        // The weight edit shows the cached value for the selected unit without converting it, so
        // the two stored weights are shown as saved.
        if (!weightUnit.equals(context.getResources().getString(R.string.act_common_kilogram))) {
            weightEdit.setText(String.valueOf(weightLb));
        } else {
            weightEdit.setText(String.valueOf(weightKg));
        }

        ageEdit.setText(String.valueOf(age));
    }

    @Override
    public void onResume() {
        // On non-large displays, each resume returns the scroll view to the top and locks it.
        setScrollEnabled(false);
        super.onResume();
    }

    @Override
    public void onPause() {

        KeyboardHelper.hideKeyboard(strideCmEdit);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // In the custom-header mode the standard action bar options are set back before the view
        // goes away. The keyboard is hidden, and the static instance is cleared last so that
        // validateField fails for any callback that arrives afterwards.
        AppLogger.logVerbose(LOG_TAG, "onDestroy()");
        if (ATrackerMain.getCurrentTitle().equals(
                ByteTimeUtil.getStringInUs(context, R.string.act_opt_profile))) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
        }
        // A failure to hide the keyboard is only logged, so teardown still goes on to clear
        // sInstance.
        try {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(ageEdit.getWindowToken(), 0);
        } catch (Exception e) {
            AppLogger.logError(LOG_TAG, ">hiddenKeyboard error : " + e.toString());
        }
        sInstance = null;
        super.onDestroyView();
    }

    /**
     * The sex buttons change sex only when stride, height and weight all pass; they then set the
     * factor and stride bounds and derive the stride again. Next needs all four checks and a
     * nonzero sex before it saves and calls callIntroFragment.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_btn_layout:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.male_sex:
                if (!validateField(103) && !validateField(101) && !validateField(102)){
                    maleButton.setSelected(true);
                    femaleButton.setSelected(false);
                    sex = 1;
                    strideFactor = 0.415f;
                    maxStride = 207.5f;
                    minStride = 4.2f;

                    // With the new factor the derived stride changes, e.g. 175 cm gives 72.6 cm
                    // for sex 1.
                    updateStride();
                    if (isLargeDisplay) {
                        scrollView.scrollTo(0, 1000);
                    }
                }
                break;
            case R.id.female_sex:
                if (!validateField(103) && !validateField(101) && !validateField(102)){
                    femaleButton.setSelected(true);
                    maleButton.setSelected(false);
                    sex = 2;
                    strideFactor = 0.413f;
                    maxStride = 206.5f;
                    minStride = 4.2f;

                    // For sex 2, 175 cm gives 72.275, which floors to 72.2 cm.
                    updateStride();
                    if (isLargeDisplay) {
                        scrollView.scrollTo(0, 1000);
                    }
                }
                break;
            case R.id.profile_next:
                if (!validateField(100) && !validateField(101) && !validateField(102) && !validateField(103)){
                    // loadProfile and the sex buttons set sex to 1 or 2, so this test passes once
                    // the profile has loaded.
                    if (sex != 0) {
                        saveProfile();
                        ATrackerMain.getInstance().callIntroFragment();
                    }
                }
                break;
        }
    }

    /**
     * Derives the shown stride from the typed height for the current sex, unless the stride was
     * set by hand. Only maxStride is applied here; minStride is left to validateField(103).
     */
    private void updateStride() {
        if (!userStride) {
            float height =0;
            if (heightUnit.equals(context.getResources().getString(R.string.act_common_cm))) {

                height = (!TextUtils.isEmpty(statureEdit.getText().toString())) ? Float
                        .valueOf(statureEdit.getText().toString()) : 0;
                height = height * strideFactor;
                if (height > maxStride) {
                    height = maxStride;
                }

                // In cm mode the result is floored to one decimal and also stored in stride.
                stride = (float) (Math.floor(height * 10) / 10);
                strideCmEdit.setText(String.valueOf(stride));
            } else {

                height =(!TextUtils.isEmpty(heightFtEdit.getText().toString())) ? Integer
                        .valueOf(heightFtEdit.getText().toString()) * 30.48f : 0 ;
                        
                height += (!TextUtils.isEmpty(heightInchEdit.getText().toString())) ? Integer
                        .valueOf(heightInchEdit.getText().toString()) * 2.54f : 0;

                // Example for sex 2 with 5 ft 9 in: 175.26 × 0.413 = 72.38 cm = 2.375 ft, which
                // gives 2 ft and round(0.375 × 12) = 4 in.
                height = height * strideFactor;
                if (height > maxStride) {
                    height = maxStride;
                }

                // the stored stride feet are not updated here; the inches use the newly derived feet
                int derivedFt = (int) Math.floor(height * 0.032808f);
                int derivedInch = Math.round((height * 0.032808f - derivedFt) * 12);
                // A rounded value of 12 inches rolls into the next foot.
                if (derivedInch > 11) {
                    derivedFt++;
                    derivedInch = 0;
                }
                strideFtEdit.setText(String.valueOf(derivedFt));
                strideInchEdit.setText(String.valueOf(derivedInch));
            }
        }
    }

    /**
     * Checks height and stride before the weight, so a bad value there blocks the weight check. A
     * blank weight is set to "0" and then fails. When the weight passes and differs from the
     * cached value for its unit, both kg and lb caches are updated from it. Returns true on
     * failure, so a spinner touch is consumed.
     */
    private boolean validateWeight() {
        float weightInput = 0;
        if (validateField(101)) {
            return true;
        }
        if (validateField(103)) {
            return true;
        }
        if (weightUnit.equals(context.getResources().getString(R.string.act_common_kilogram))) {
            if (TextUtils.isEmpty(weightEdit.getText().toString())) {
                weightEdit.setText("0");
                weightInput = 0;
            } else
                weightInput = Float.valueOf(weightEdit.getText().toString());
            if (!isValidWeight(weightInput)) {
                showInvalidInputDialog(weightEdit);
                return true;
            } else {
                if(weightKg!=weightInput){
                    weightKg = weightInput;
                    // For example, 80 kg gives 176.37, which is 1764 tenths or 176.4 lb.
                    weightLb = (float) (Math.round((2.204623f * weightInput )* 10)/10.0);
                }
            }
        } else {
            if (TextUtils.isEmpty(weightEdit.getText().toString())) {
                weightEdit.setText("0");
                weightInput = 0;
            } else
                weightInput = Float.valueOf(weightEdit.getText().toString());
            // Pound input is checked after rounding to kilograms, so 11 lb = 4.9895 rounds to 5.0
            // kg and passes here.
            if (!isValidWeight((float) (Math.round((weightInput * 0.453592f)*10 ))/10.0f)) {

                showInvalidInputDialog(weightEdit);
                return true;
            } else {
                if(weightLb!=weightInput){
                    weightKg =  (float) ((Math.round((weightInput * 0.453592f)*10 ))/10.0);
                    weightLb = weightInput;        
                }
                
                // 11 lb is pinned to 5.0 kg, matching validateField(102).
                if(weightLb ==11.0f)
                    weightKg = 5.0f;
            }
        }
        return false;
    }

    /**
     * Runs the height, stride and weight checks, then commits the typed height and stride into
     * stature, stride and the feet/inch caches so that a unit switch can show them. Returns true
     * on any failure, which keeps the spinner closed.
     */
    private boolean validateHeight() {
        if (validateField(101)) {
            return true;
        }
        if (validateField(103)) {
            return true;
        }
        if (validateField(102)) {
            return true;
        }
        if (heightUnit.equals(context.getResources().getString(R.string.act_common_cm))) {
            if (!TextUtils.isEmpty(statureEdit.getText().toString())
                    && isValidStature(Float.valueOf(statureEdit.getText().toString()))) {
                if (!TextUtils.isEmpty(strideCmEdit.getText().toString())
                        && isValidStride(Float.valueOf(strideCmEdit.getText().toString()))) {
                    float temRend;
                    if (TextUtils.isEmpty(strideCmEdit.getText().toString())) {
                        strideCmEdit.setText("0");
                        temRend = 0;
                    } else
                        temRend = Float.valueOf(strideCmEdit.getText()
                                .toString());
                    if (stride != temRend) {
                        stride = Float.valueOf(strideCmEdit.getText().toString());

                    }
                    // In cm mode the cached splits are derived from the committed cm values, and
                    // 12 inches roll into the next foot.
                    strideFt = (int) Math.floor(stride * 0.032808f);
                    strideInch = Math.round((stride * 0.032808f - strideFt) * 12);
                    if (strideInch > 11) {
                        strideFt++;
                        strideInch = 0;
                    }

                    if (stature != Float.valueOf(statureEdit.getText().toString())) {
                        stature = Float.valueOf(statureEdit.getText().toString());
                    }
                    heightFt = (int) Math.floor(stature * 0.032808f);
                    heightInch = Math.round((stature * 0.032808f - heightFt) * 12);
                    if (heightInch > 11) {
                        heightFt++;
                        heightInch = 0;
                    }
                } else {
                    return true;
                }
            } else {
                return true;

            }
        } else {
            // In the imperial branch, blank edits are set to "0" so the Integer parses below get
            // digits.
            float temRend = 0;
            float tmpHeight;
            if (!TextUtils.isEmpty(heightFtEdit.getText().toString())) {
                tmpHeight = Float.valueOf(heightFtEdit.getText().toString());
            } else {
                tmpHeight = 0;
                heightFtEdit.setText("0");
            }
            if (!TextUtils.isEmpty(heightInchEdit.getText().toString())) {
                temRend = Float.valueOf(heightInchEdit.getText().toString());
            } else {
                heightInchEdit.setText("0");
            }

            if(TextUtils.isEmpty(strideFtEdit.getText().toString())){
                strideFtEdit.setText("0");
            }
            if(TextUtils.isEmpty(strideInchEdit.getText().toString())){
                strideInchEdit.setText("0");
            }

            // a height matching the feet and inches derived from 10 cm is stored as 10 cm
            float newStature = tmpHeight == (int) Math.floor(10 * 0.032808f)
                    && temRend == Math.round((10 * 0.032808f - tmpHeight) * 12) ? 10.0f
                    : tmpHeight * 30.48f + temRend * 2.54f;

            // With the 10 cm rule just above, 0 ft 4 in stores 10.0 rather than 10.16. The caches
            // and stature change only when the split differs, so an untouched split keeps the
            // exact cm value.
            if (heightFt != Integer.valueOf(heightFtEdit.getText().toString())
                    || heightInch != Integer.valueOf(heightInchEdit.getText().toString())) {
                heightFt = Integer.valueOf(heightFtEdit.getText().toString());
                heightInch = Integer.valueOf(heightInchEdit.getText().toString());
                stature = newStature;
            }

            // 16 ft 4 in is stored as the 500 cm maximum instead of 497.84 cm.
            if (heightFt == 16 && heightInch == 4) {
                stature = 500.0f;
            }
            AppLogger.logDebug("profile_debug",  "prefFtStature ::" + heightFt);
            AppLogger.logDebug("profile_debug",  "prefInchStature ::" + heightInch);
            AppLogger.logDebug("profile_debug",  "prefCmStature ::" + stature);

            // The stride follows the same rule: a new split gives stride = ft × 30.48 + in × 2.54.
            if (strideFt != Integer.valueOf(strideFtEdit.getText().toString())
                    || strideInch != Integer.valueOf(strideInchEdit.getText().toString())) {
                strideFt = Integer.valueOf(strideFtEdit.getText().toString());
                strideInch = Integer.valueOf(strideInchEdit.getText().toString());
                stride = strideFt * 30.48f + strideInch * 2.54f;
            }
        }
        return false;
    }

    /**
     * Shows a notice for the failing field, worded by view id and current unit. On OK it scrolls
     * back to the top, locks the scroll view and refocuses the field to fix, which is the feet
     * edit when height or stride is in imperial units.
     */
    private void showInvalidInputDialog(final View view) {

        setScrollEnabled(false);
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(heightSpinner.getWindowToken(), 0);
        String notice = null;
        // Only these four ids get a message. Imperial height and stride use the one-argument
        // format with no unit string.
        switch (view.getId()) {
            case R.id.weight_edit:
                notice = weightUnit.equals(context.getResources().getString(
                        R.string.act_common_kilogram)) ? String.format(context.getResources()
                        .getString(R.string.act_common_invalid_value_1s_2s),
                        context.getResources()
                                .getString(R.string.act_tpop_invalid_weight_kg), context
                                .getResources().getString(R.string.act_common_kilogram))
                        : String.format(context.getResources().getString(
                                R.string.act_common_invalid_value_1s_2s), context
                                .getResources().getString(R.string.act_tpop_invalid_weight_lb),
                                context.getResources().getString(R.string.act_common_pound));

                break;
            case R.id.stature_edit:
                notice = heightUnit.equals(context.getResources()
                        .getString(R.string.act_common_cm)) ? String.format(context
                        .getResources()
                        .getString(R.string.act_common_invalid_value_1s_2s), context
                        .getResources()
                        .getString(R.string.act_tpop_invalid_height_cm), context.getResources()
                        .getString(R.string.act_common_cm)) : String.format(context
                        .getResources()
                        .getString(R.string.act_common_abb_invalid_value_1s), context
                        .getResources().getString(R.string.act_tpop_invalid_height_ft));
                break;
            case R.id.stride_cm_edit:
                notice = heightUnit.equals(context.getResources().getString(
                        R.string.act_common_cm)) ? String.format(context.getResources()
                        .getString(R.string.act_common_invalid_value_1s_2s), context
                        .getResources().getString(R.string.act_tpop_invalid_stride_cm), context
                        .getResources().getString(R.string.act_common_cm)) : String.format(
                        context.getResources().getString(
                                R.string.act_common_abb_invalid_value_1s), context
                                .getResources().getString(R.string.act_tpop_invalid_stride_ft));
                break;
            case R.id.age_edit:
                notice = String.format(
                        context.getResources().getString(
                                R.string.act_common_abb_invalid_value_1s),
                        context.getResources().getString(R.string.act_tpop_invalid_age));
                break;
        }

        AlertDialog.Builder invalidInputBuilder = new AlertDialog.Builder(context);
        invalidInputBuilder.setTitle(context.getResources().getString(
                R.string.act_header_abb_pop_notice));
        invalidInputBuilder.setMessage(notice);
        invalidInputBuilder.setPositiveButton(
                context.getResources().getString(R.string.act_button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Clearing the reference on OK marks that no notice is open.
                        invalidInputDialog = null;
                        ((InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(heightSpinner.getWindowToken(), 0);
                        ProfileFragment.getInstance().getScrollView().scrollTo(0, 0);

                        if (!isLargeDisplay) {
                            ProfileFragment.getInstance().getScrollView()
                                    .setVerticalScrollBarEnabled(false);
                            ProfileFragment.getInstance().getScrollView()
                                    .setOnTouchListener(new OnTouchListener() {

                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            return true;
                                        }
                                    });
                        }
                        // Giving focus back can run that field's focus listener again, e.g. the
                        // stride dialog when the stride is still derived.
                        switch (view.getId()) {
                            case R.id.weight_edit:
                                weightEdit.setFocusable(true);
                                weightEdit.requestFocus();
                                break;
                            case R.id.stride_cm_edit:
                                if (heightUnit.equals(context.getResources().getString(
                                        R.string.act_common_cm))) {
                                    strideCmEdit.setFocusable(true);
                                    strideCmEdit.requestFocus();
                                } else {
                                    strideFtEdit.setFocusable(true);
                                    strideFtEdit.requestFocus();
                                }
                                break;
                            case R.id.stature_edit:
                                if (heightUnit.equals(context.getResources().getString(
                                        R.string.act_common_cm))) {
                                    statureEdit.setFocusable(true);
                                    statureEdit.requestFocus();
                                } else {
                                    heightFtEdit.setFocusable(true);
                                    heightFtEdit.requestFocus();
                                }
                                break;
                            case R.id.age_edit:
                                ageEdit.setFocusable(true);
                                ageEdit.requestFocus();
                                break;
                        }

                    }

                });
        invalidInputDialog = invalidInputBuilder.create();
        invalidInputDialog.show();
        TextView textView = (TextView) invalidInputDialog.findViewById(android.R.id.message);
        // The text size is set after show(), once the dialog's message view exists.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19.0f);
    }

    /**
     * Spinner adapter that also sets spoken content descriptions. In both methods the label is
     * compared case-insensitively with the cm, ft/inch, kg and pound strings.
     */
    public class UnitAdapter extends ArrayAdapter<String> {
        /**
         * Shadows the fragment's context; the label lookups below name
         * ProfileFragment.this.context explicitly.
         */
        Context context;
        String[] units = new String[] {};

        public UnitAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            this.units = objects;
            this.context = context;
        }

        /**
         * Drop-down rows use the platform simple_spinner_dropdown_item layout and reuse
         * convertView when it is given.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item,
                        parent, false);
            }
            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            tv.setText(units[position]);
            if (units[position].equalsIgnoreCase(ProfileFragment.this.context.getResources().getString(R.string.act_common_cm))) {
                tv.setContentDescription(ProfileFragment.this.context.getResources().getString(R.string.act_talkback_centimetre));
            }
            else if (units[position].equalsIgnoreCase(ProfileFragment.this.context.getResources().getString(R.string.act_common_ft_inch))) {
                tv.setContentDescription(ProfileFragment.this.context.getResources().getString(R.string.act_talkback_feet_inch));
            }
            else if (units[position].equalsIgnoreCase(ProfileFragment.this.context.getResources().getString(R.string.act_common_kilogram))) {
                tv.setContentDescription(ProfileFragment.this.context.getResources().getString(R.string.act_talkback_kilogram));
            }
            else if (units[position].equalsIgnoreCase(ProfileFragment.this.context.getResources().getString(R.string.act_common_pound))) {
                tv.setContentDescription(ProfileFragment.this.context.getResources().getString(R.string.act_talkback_pounds));
            }
            return convertView;
        }

        /**
         * The closed spinner shows the app's spinner_item layout, which must contain a TextView
         * with id text1.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.spinner_item, parent, false);
            }
            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            tv.setText(units[position]);
            if (units[position].equalsIgnoreCase(ProfileFragment.this.context.getResources().getString(R.string.act_common_cm))) {
                tv.setContentDescription(ProfileFragment.this.context.getResources().getString(R.string.act_talkback_centimetre));
            }
            else if (units[position].equalsIgnoreCase(ProfileFragment.this.context.getResources().getString(R.string.act_common_ft_inch))) {
                tv.setContentDescription(ProfileFragment.this.context.getResources().getString(R.string.act_talkback_feet_inch));
            }
            else if (units[position].equalsIgnoreCase(ProfileFragment.this.context.getResources().getString(R.string.act_common_kilogram))) {
                tv.setContentDescription(ProfileFragment.this.context.getResources().getString(R.string.act_talkback_kilogram));
            }
            else if (units[position].equalsIgnoreCase(ProfileFragment.this.context.getResources().getString(R.string.act_common_pound))) {
                tv.setContentDescription(ProfileFragment.this.context.getResources().getString(R.string.act_talkback_pounds));
            }
            return convertView;

        }

    }

    /**
     * Asks before the stride becomes hand-entered. The dialog can't be cancelled, so the user must
     * pick OK or Cancel. OK sets userStride, frees scrolling and refocuses the field whose id was
     * passed; Cancel locks the view and keeps the derived stride. Nothing happens while an earlier
     * dialog is still referenced.
     */
    private void showStrideChangeDialog(final int code) {

        if (strideDialog == null) {
            setScrollEnabled(false);
            KeyboardHelper.hideKeyboard(strideCmEdit);
            if (strideDialog != null) {
                if (strideDialog.isShowing()) {
                    return;
                }
                strideDialog.cancel();
                strideDialog.dismiss();
                strideDialog = null;
            }

            // Built on the main activity instance from ATrackerMain rather than on context.
            AlertDialog.Builder strideChangeBuilder = new AlertDialog.Builder(ATrackerMain.getInstance());
            strideChangeBuilder.setCancelable(false);
            strideChangeBuilder.setTitle(R.string.act_header_stride_settings);
            strideChangeBuilder.setMessage(R.string.act_pop_detail_stride_change);
            strideChangeBuilder.setPositiveButton(R.string.act_button_ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {

                            // From here on, height edits stop rewriting the stride until a changed
                            // height resets the flag.
                            userStride = true;
                            setScrollEnabled(true);
                            strideDialog.cancel();
                            strideDialog.dismiss();
                            strideDialog = null;

                            switch (code) {
                                case R.id.settings_stride_height_ft:
                                    strideFtEdit.requestFocus();
                                    KeyboardHelper.showKeyboard();
                                    Selection.setSelection(strideFtEdit.getText(), strideFtEdit.getText().length());
                                    break;
                                case R.id.settings_stride_height_inch:
                                    strideInchEdit.requestFocus();
                                    KeyboardHelper.showKeyboard();
                                    Selection.setSelection(strideInchEdit.getText(), strideInchEdit.getText().length());
                                    break;
                                case R.id.stride_cm_edit:
                                    strideCmEdit.setFocusable(true);
                                    strideCmEdit.requestFocus();
                                    KeyboardHelper.showKeyboard();
                                    Selection.setSelection(strideCmEdit.getText(), strideCmEdit.getText().length());
                                    break;

                            } 
                        }

                    });
            strideChangeBuilder.setNegativeButton(R.string.act_button_cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            setScrollEnabled(false);
                            strideDialog.cancel();
                            strideDialog.dismiss();
                            strideDialog = null;
                            // Cancel leaves the stride derived, so height edits keep rewriting it.
                            userStride = false;

                        }
                    });
            
            strideDialog = strideChangeBuilder.create();
            // The keyboard stays hidden while the dialog is up, and the onShow hook takes focus
            // away from the cm stride edit.
            strideDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            strideDialog.setOnShowListener(new OnShowListener() {
                
                @Override
                public void onShow(DialogInterface arg0) {
                    strideCmEdit.clearFocus();
                    KeyboardHelper.hideKeyboard(strideCmEdit);
                    
                }
            });
            strideDialog.show();
            TextView textView = (TextView) strideDialog.findViewById(android.R.id.message);
            // As with the notice dialog, the message view is looked up after show().
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19.0f);
        }

    }

    /**
     * Rebuilds the view by calling onCreateView() again. This reloads everything from preferences, so unsaved
     * edits are replaced by the stored values.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // getView() is cast to a ViewGroup and emptied, so the freshly built view replaces the old
        // children. onCreateView sets sInstance and every listener again.
        ViewGroup container = (ViewGroup) getView();
        container.removeAllViews();
        View view = this.onCreateView((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE), container, null);
        container.addView(view);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Locks or frees the scroll view on non-large displays and does nothing on large ones. true
     * scrolls 1000 px down, removes the touch blocker and shows the scroll bar. false scrolls to
     * the top and installs a listener that consumes every touch.
     */
    private void setScrollEnabled(boolean value) {
        if (!isLargeDisplay)
            if (value) {
                scrollView.scrollTo(0, 1000);
                scrollView.setOnTouchListener(null);
                scrollView.setVerticalScrollBarEnabled(true);
            } else {
                scrollView.scrollTo(0, 0);
                if (!isLargeDisplay) {
                    scrollView.setVerticalScrollBarEnabled(false);
                    scrollView.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                }
            }
    }

    /**
     * Reports whether the stride was confirmed as hand-entered, either in this view or through the
     * stored profile_user_stride flag.
     */
    public boolean isUserStride() {
        return userStride;
    }


}
