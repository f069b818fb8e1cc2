/*
 * Builds a six-week month grid for an adapter view and draws each cell. A constructor moves the
 * given month to its first day, stores the week-start flag, the mode and copies of any date lists,
 * then calls buildCalendar. That method fills the shared days list with 42 DayItems, each holding
 * a yyyy-MM-dd text and a count of records falling on that day. getView later reads days,
 * firstWeekday and todayText to gray out cells of neighbouring months, colour the weekend columns,
 * show markers by count and mode, and mark today. Mode 0 shows no markers; modes 1 and 2 use
 * records; mode 3 combines goal and walk dates.
 */
package com.samsung.android.app.atracker.trophy;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.date.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CalendarAdapter extends BaseAdapter {
    /**
     * Static, so all adapters share one grid: every constructor replaces it and buildCalendar
     * clears it, and getView of any older adapter then reads the new cells.
     */
    public static List<DayItem> days;
    public GregorianCalendar monthCalendar;
    public GregorianCalendar dayCursor;
    public DayItem item;
    /**
     * After buildCalendar, this is the 1-based column of day 1 of the month, so the firstWeekday -
     * 1 cells before it belong to the previous month.
     */
    int firstWeekday;
    int weekCount;
    int prevMonthDays;
    int prevMonthStartDay;
    /**
     * Always 42, six rows of seven, which is enough for a 31-day month with six leading cells
     * (37).
     */
    int totalCells;
    String dateText;
    DateFormat dateFormat;
    /**
     * Today as yyyy-MM-dd, fixed at construction; getView compares each cell's text with it.
     */
    String todayText;
    private Calendar baseMonth;
    private Context context;
    private GregorianCalendar today;
    private ArrayList<String> dates;
    private ArrayList<Long> records;
    private ArrayList<Long> walkDates;
    private ArrayList<Long> goalDates;
    /**
     * True lays the columns out Sunday to Saturday, false Monday to Sunday; see buildCalendar.
     */
    private boolean mondayFirst;
    private int mode;

    /**
     * Mode 0 grid with no record lists. baseMonth is the caller's calendar itself, so setting its
     * day of month to 1 changes the caller's object too.
     */
    public CalendarAdapter(Context c, GregorianCalendar month, boolean mondayFirst) {
        days = new ArrayList<DayItem>();
        baseMonth = month;
        mode = 0;
        context = c;
        today = (GregorianCalendar) Calendar.getInstance();
        baseMonth.set(Calendar.DAY_OF_MONTH, 1);
        this.dates = new ArrayList<String>();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        todayText = dateFormat.format(today.getTime());
        this.mondayFirst = mondayFirst;
        buildCalendar(); // creates the calendar with metadata for each cell.
    }

    /**
     * Copies the given list into a new one, so later changes to the caller's list do not reach the
     * grid. Only records is filled here, and walkDates and goalDates stay null, so this form suits
     * modes 0 to 2.
     */
    public CalendarAdapter(Context c, GregorianCalendar month, boolean mondayFirst, ArrayList<Long> records, int mode2) {
        days = new ArrayList<DayItem>();
        this.records = new ArrayList<Long>();
        this.records.clear();
        this.records.addAll(records);

        today = (GregorianCalendar) Calendar.getInstance();
        baseMonth = month;
        mode = mode2;
        context = c;
        baseMonth.set(Calendar.DAY_OF_MONTH, 1);
        this.dates = new ArrayList<String>();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        todayText = dateFormat.format(today.getTime());
        this.mondayFirst = mondayFirst;
        buildCalendar(); // creates the calendar with metadata for each cell.
    }

    /**
     * Copies the walk and goal dates into new lists for mode 3; records stays null here, so modes
     * 1 and 2 need the other constructor.
     */
    public CalendarAdapter(Context c, GregorianCalendar month, boolean mondayFirst, ArrayList<Long> records, ArrayList<Long> goal, int mode2) {
        days = new ArrayList<DayItem>();
        this.walkDates = new ArrayList<Long>();
        this.walkDates.clear();
        this.walkDates.addAll(records);
        this.goalDates = new ArrayList<Long>();
        this.goalDates.clear();
        this.goalDates.addAll(goal);

        today = (GregorianCalendar) Calendar.getInstance();
        baseMonth = month;
        mode = mode2;
        context = c;
        baseMonth.set(Calendar.DAY_OF_MONTH, 1);
        this.dates = new ArrayList<String>();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        todayText = dateFormat.format(today.getTime());
        this.mondayFirst = mondayFirst;
        buildCalendar(); // creates the calendar with metadata for each cell.
    }

    /**
     * Moves monthCalendar, a clone of baseMonth still on day 1, to the first of the previous month
     * and returns that month's length; for January it lowers the year and sets December.
     * monthCalendar is left on the previous month, which buildCalendar relies on when it clones it
     * into dayCursor.
     */
    private int getPrevMonthDays() {
        if (baseMonth.get(Calendar.MONTH) == baseMonth
                .getActualMinimum(Calendar.MONTH)) {
            monthCalendar.set((baseMonth.get(Calendar.YEAR) - 1),
                    baseMonth.getActualMaximum(Calendar.MONTH), 1);
        } else {
            monthCalendar.set(Calendar.MONTH,
                    baseMonth.get(Calendar.MONTH) - 1);
        }
        int dayCount = monthCalendar
                .getActualMaximum(Calendar.DAY_OF_MONTH);
        return dayCount;
    }

    /**
     * Rebuilds every cell from baseMonth and mode, with firstWeekday - 1 leading cells. Example
     * with the flag false: a month starting on Wednesday has DAY_OF_WEEK 4, which becomes 3,
     * giving two leading cells; after a 31-day month prevMonthStartDay is 29, so the cells read
     * 30, 31, 1, 2 and so on.
     */
    public void buildCalendar() {
        dates.clear();
        days.clear();
        // Must be cloned before getPrevMonthDays, which moves monthCalendar to the previous month.
        monthCalendar = (GregorianCalendar) baseMonth.clone();
        firstWeekday = baseMonth.get(Calendar.DAY_OF_WEEK);
        weekCount = 6;
        totalCells = weekCount * 7;
        prevMonthDays = getPrevMonthDays();

        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Turning Sunday into 8 and subtracting 1
        // maps Monday to 1 and Sunday to 7, giving Monday-first columns; with the flag true the
        // raw value is kept, so Sunday is column 1.
        if (!mondayFirst) {
            if (firstWeekday == 1) { // Sunday becomes the last day of the week.
                firstWeekday = 7 + 1;
            }
            firstWeekday = firstWeekday - 1;
        }

        prevMonthStartDay = prevMonthDays - (firstWeekday - 1);
        dayCursor = (GregorianCalendar) monthCalendar.clone();
        // With no leading cells this is day prevMonthDays + 1 of the previous month, which the
        // lenient calendar rolls to day 1 of baseMonth; for example, day 31 of a 30-day month
        // becomes the 1st.
        dayCursor.set(Calendar.DAY_OF_MONTH, prevMonthStartDay + 1);
        for (int n = 0; n < totalCells; n++) {
            int count;
            item = new DayItem(); // create new DayItem for each cell.
            dateText = dateFormat.format(dayCursor.getTime());
            // Each matching timestamp adds to the cell's count, so several records on one day give
            // a count above 1.
            switch (mode) {
                case 1: // walk
                    count = 0;
                    for (int i = 0; i < records.size(); i++) {
                        long date = records.get(i);
                        if (DateUtils.isSameDayAsDate(date, dayCursor.getTime())) {
                            count++;
                        }
                    }
                    break;
                case 2:
                    count = 0;
                    for (int i = 0; i < records.size(); i++) {
                        long date = records.get(i);
                        if (DateUtils.isSameDayAsDate(date, dayCursor.getTime())) {
                            count++;
                        }
                    }
                    break;
                case 3: // goal
                    count = 0;
                    for (int i = 0; i < goalDates.size(); i++) {
                        long date = goalDates.get(i);
                        if (DateUtils.isSameDayAsDate(date, dayCursor.getTime())) {
                            count++;
                        }
                    }
                    // Walk matches add 2 and goal matches add 1, so one of each on a day gives 3,
                    // which getView shows as both images.
                    for (int i = 0; i < walkDates.size(); i++) {
                        long date = walkDates.get(i);
                        if (DateUtils.isSameDayAsDate(date, dayCursor.getTime())) {
                            count += 2;
                        }
                    }
                    break;
                default:
                    count = 0;
                    break;
            }
            // The cursor advances only after dateText was taken, so each item keeps its own cell's
            // date; adding a day also crosses month and year ends.
            dayCursor.add(Calendar.DATE, 1);
            item.setDate(dateText);
            item.setStatus(count);
            days.add(item);
            item = null;
        }
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the cell's yyyy-MM-dd text rather than the DayItem.
        return days.get(position).getDate();
    }

    @Override
    public long getItemId(int position) {
        // Every cell has id 0, so cells cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Only a newly inflated row stores first_img's layout
        // drawable in its tag; mode 3 restores that drawable after the walk bar image was swapped
        // in.
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.custom_calendar_item, null);
            ImageView firstImg = (ImageView) row.findViewById(R.id.first_img);
            firstImg.setTag(firstImg.getDrawable());
        }
        TextView dayView = (TextView) row.findViewById(R.id.date);
        ImageView walk = (ImageView) row.findViewById(R.id.first_img);
        ImageView sleep = (ImageView) row.findViewById(R.id.second_img);
        String text = days.get(position).getDate();
        // Keeps the day part and strips leading zeros, so a text ending in -05 shows as 5.
        text = text.split("-")[2];
        text = text.replaceFirst("^0*", "");
        // Cells before day 1 that show a day above 1 belong to the previous month. With
        // firstWeekday 3, positions 0 and 1 are grayed, while position 2 holds day 1 and fails the
        // test.
        if (Integer.parseInt(text) > 1 && position < firstWeekday) {
            // disable grayed fields from touch interaction etc.
            dayView.setTextColor(context.getResources().getColor(R.color.calendar_body_gray));
            dayView.setClickable(false);
            dayView.setFocusable(false);
        } else if (Integer.parseInt(text) <= 14 && position > 27) {
            dayView.setTextColor(context.getResources().getColor((R.color.calendar_body_gray)));
            dayView.setClickable(false);
            dayView.setFocusable(false);
        } else if (mondayFirst) {
            if (position % 7 == 6) {
                dayView.setTextColor(context.getResources().getColor(R.color.calendar_body_blue));
            } else if (position % 7 == 0) {
                dayView.setTextColor(context.getResources().getColor(R.color.calendar_body_red));
            } else {
                dayView.setTextColor(context.getResources().getColor(R.color.calendar_body_dark));
            }
        } else {
            if (position % 7 == 5) {
                dayView.setTextColor(context.getResources().getColor(R.color.calendar_body_blue));
            } else if (position % 7 == 6) {
                dayView.setTextColor(context.getResources().getColor(R.color.calendar_body_red));
            } else {
                dayView.setTextColor(context.getResources().getColor(R.color.calendar_body_dark));
            }
        }


        switch (mode) {
            case 1: // walk
                // Only a count of exactly 1 shows the walk bar.
                if (days.get(position).getStatus() == 1) {
                    walk.setVisibility(View.VISIBLE);
                    walk.setImageDrawable(context.getResources().getDrawable(R.drawable.s_band_calendar_bar_walk));
                } else {
                    walk.setVisibility(View.GONE);
                }
                break;
            case 2:
                if (days.get(position).getStatus() == 1) {
                    walk.setVisibility(View.VISIBLE);
                } else {
                    walk.setVisibility(View.GONE);
                }
                break;
            case 3: // goal
                if (days.get(position).getStatus() == 1) {
                    walk.setVisibility(View.VISIBLE);
                    walk.setImageDrawable((Drawable) walk.getTag());
                    sleep.setVisibility(View.GONE);
                } else if (days.get(position).getStatus() == 2) {
                    walk.setVisibility(View.VISIBLE);
                    walk.setImageDrawable(context.getResources().getDrawable(R.drawable.s_band_calendar_bar_walk));
                } else if (days.get(position).getStatus() == 3) {
                    walk.setVisibility(View.VISIBLE);
                    sleep.setVisibility(View.VISIBLE);
                } else {
                    walk.setVisibility(View.GONE);
                    sleep.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }

        // set background image for today's date
        if (days.get(position).getDate().equals(todayText)) {
            // Today's cell hides both images even when it has records.
            walk.setVisibility(View.GONE);
            sleep.setVisibility(View.GONE);
            row.setBackgroundResource(R.drawable.s_band_calendar_today);
        } else {
            // Clears the background, since a recycled row may still carry today's drawable.
            row.setBackgroundResource(0);
        }
        dayView.setText(text);
        return row;
    }

    /**
     * One grid cell as filled by buildCalendar.
     */
    public class DayItem {
        private String date = "";
        private int status = 0; // matches for the day; in goal mode 1 = goal date, 2 = walk date, 3 = both

        public String getDate() {
            return date;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int s) {
            status = s;
        }

        public void setDate(String date) {
            this.date = date;
        }

    }

}
