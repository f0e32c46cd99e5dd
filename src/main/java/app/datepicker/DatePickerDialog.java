/*
 * Shows a modal dialog with three wheels for year, month and day, and reports the chosen date to a
 * callback when the confirm button is pressed. showDatePicker inflates the layout, fills the
 * wheels with number adapters, positions them from the defaults, and wires up the arrow buttons
 * and the scroll listener. updateDate keeps the title text and the length of the day wheel in step
 * with the chosen year and month. The static fields are set on each showDatePicker call and read
 * later by the click and scroll listeners, so the index-to-year arithmetic depends on them.
 */
package app.datepicker;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renvozo.framework.R;
import com.renvozo.library.uxkit.dialog.SecureDialog;
import com.renvozo.library.uxkit.widget.date.wheel.WheelView;

import wheel.NumberWheelAdapter;
import wheel.OnWheelScrollListener;

import java.util.Calendar;

/**
 * 日期选择类
 */
public class DatePickerDialog {
    /**
     * Format string from resources with three slots: the year as an integer, then the month and
     * day as two-digit strings.
     */
    private static String DATE_FORMAT;
    /**
     * Number of years between 1900 and the current year once showDatePicker runs, so year wheel
     * index 0 is 1900 and index YEAR_OFF is the current year.
     */
    private static int YEAR_OFF = 100;
    /**
     * Current calendar year, reassigned on each showDatePicker call.
     */
    private static int BASE_YEAR;

    /**
     * Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before truncating: 11 dp
     * at density 1.5 gives 16.5 + 0.5 = 17 px.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Returns the display width and height in pixels as a Point, read from the context's
     * resources.
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeigth = dm.heightPixels;
        return new Point(screenWidth, screenHeigth);
    }

    /**
     * 选择日期，结果通过回调返回
     */
    public static void showDatePicker(Context context, final int defaultYear, final int defaultMonth,
            final int defaultDay, final OnDateSelectedListener listener) {
        //定义变量类型
        LayoutInflater inflater = LayoutInflater.from(context);
        final SecureDialog dateDialog = new SecureDialog(context, R.style.date_dialog);
        // 获取布局
        View mView = inflater.inflate(R.layout.uxkit_widget__select_date, null);
        // 三个滚轮
        final WheelView yearWheel;
        final WheelView monthWheel;
        final WheelView dayWheel;
        // 确定和取消按钮
        final Button btnSure;
        final Button btnCancel;
        // 日期显示窗
        final TextView dateTitle;
        
        dateTitle = (TextView) mView.findViewById(R.id.tV_Select_Date_Title);
        // 日期格式
        DATE_FORMAT = context.getString(R.string.data_picker_data_format);
        // 当前年份，以及滚轮的年份范围（1900年至今年）
        BASE_YEAR = Calendar.getInstance().get(Calendar.YEAR);
        // The year range runs from 1900 up to this year, so BOTTOM_YEAR always works out to 1900
        // and the year wheel has YEAR_OFF + 1 entries.
        YEAR_OFF = BASE_YEAR-1900;
        final int BOTTOM_YEAR = BASE_YEAR-YEAR_OFF;
        final int TOP_YEAR = BASE_YEAR;
        // year
        yearWheel = (WheelView) mView.findViewById(R.id.year);
        NumberWheelAdapter numAdapter2 = new NumberWheelAdapter(BOTTOM_YEAR, TOP_YEAR);
        yearWheel.setAdapter(numAdapter2);
        // month
        monthWheel = (WheelView) mView.findViewById(R.id.month);
        // The month wheel shows 01 to 12. Index 0 stands for month 1 and matches the zero-based
        // Calendar.MONTH that updateDate uses.
        NumberWheelAdapter numAdapter = new NumberWheelAdapter(1, 12, "%02d");
        monthWheel.setAdapter(numAdapter);
        // Cyclic, so scrolling past 12 wraps to 01.
        monthWheel.setCyclic(true);
        // day
        dayWheel = (WheelView) mView.findViewById(R.id.day);
        // Starts with 31 days; updateDate replaces this adapter with one sized to the chosen
        // month.
        NumberWheelAdapter dayAdapter = new NumberWheelAdapter(1, 31, "%02d");
        dayWheel.setAdapter(dayAdapter);
        dayWheel.setCyclic(true);
        // 确定和取消
        btnSure = (Button) mView.findViewById(R.id.btn_Select_Date_Submit);
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns wheel indexes back into values: the year is 1900 + index, and the month
                // and day are index + 1. For example, indexes 90, 1 and 14 give year 1990, month
                // 2, day 15.
                listener.onDateSelected(BASE_YEAR-YEAR_OFF+yearWheel.getCurrentItem(), monthWheel.getCurrentItem() + 1, dayWheel.getCurrentItem() + 1);
                dateDialog.dismiss();
            }
        });
        btnCancel = (Button) mView.findViewById(R.id.btn_Select_Date_Cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateDialog.dismiss();
            }
        });
        // Both callbacks re-enable the confirm button, but only the start of a scroll refreshes
        // the title and the day range.
        OnWheelScrollListener mOnWheelScrollListener = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                btnSure.setEnabled(true);
                updateDate(yearWheel, monthWheel, dayWheel, dateTitle);
            }
            @Override
            public void onScrollingFinished(WheelView wheel) {
                btnSure.setEnabled(true);
            }
        };
        // 设置日期
        yearWheel.setCurrentItem(YEAR_OFF-(BASE_YEAR-defaultYear));
        yearWheel.addScrollingListener(mOnWheelScrollListener);
        // The month index is taken as given while the day is shifted down by one, so a
        // defaultMonth of 0 shows 01.
        monthWheel.setCurrentItem(defaultMonth);
        monthWheel.addScrollingListener(mOnWheelScrollListener);
        dayWheel.setCurrentItem(defaultDay - 1);
        dayWheel.addScrollingListener(mOnWheelScrollListener);
        // Runs once after the wheels are positioned, so the title and the day count match the
        // defaults before any scroll.
        updateDate(yearWheel, monthWheel, dayWheel, dateTitle);
        ImageButton imgBtn_year_t = (ImageButton)mView.findViewById(R.id.imgBtn_year_top);
        imgBtn_year_t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each arrow button steps its wheel by one item with animation; the month and day
                // wheels are cyclic and wrap at their ends, the year wheel is not.
                yearWheel.setCurrentItem(yearWheel.getCurrentItem()-1, true);
            }
        });
        ImageButton imgBtn_year_b = (ImageButton)mView.findViewById(R.id.imgBtn_year_bottom);
        imgBtn_year_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yearWheel.setCurrentItem(yearWheel.getCurrentItem()+1, true);
            }
        });
        ImageButton imgBtn_month_t = (ImageButton)mView.findViewById(R.id.imgBtn_month_top);
        imgBtn_month_t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthWheel.setCurrentItem(monthWheel.getCurrentItem()-1, true);
            }
        });
        ImageButton imgBtn_month_b = (ImageButton)mView.findViewById(R.id.imgBtn_month_bottom);
        imgBtn_month_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthWheel.setCurrentItem(monthWheel.getCurrentItem()+1, true);
            }
        });
        ImageButton imgBtn_day_t = (ImageButton)mView.findViewById(R.id.imgBtn_day_top);
        imgBtn_day_t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dayWheel.setCurrentItem(dayWheel.getCurrentItem()-1, true);
            }
        });
        ImageButton imgBtn_day_b = (ImageButton)mView.findViewById(R.id.imgBtn_day_bottom);
        imgBtn_day_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dayWheel.setCurrentItem(dayWheel.getCurrentItem()+1, true);
            }
        });
        // The dialog is centred and made 40 dp narrower than the screen, with its height following
        // the content.
        dateDialog.getWindow().setGravity(Gravity.CENTER);
        Point size = getScreenSize(context);
        dateDialog.setContentView(mView,
                new ViewGroup.LayoutParams(size.x - dpToPx(context, 40),
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        // Tapping outside dismisses the dialog without calling the listener, the same as Cancel.
        dateDialog.setCanceledOnTouchOutside(true);
        dateDialog.show();
    }

    /**
     * 日历自定义选取器
     * 修改日期
     */
    private static void updateDate(WheelView yearWheel,
            WheelView monthWheel, WheelView dayWheel, TextView dateTitle) {
        // 设置标题
        dateTitle.setText(String.format(DATE_FORMAT, BASE_YEAR-YEAR_OFF+yearWheel.getCurrentItem(),
                String.format("%02d", monthWheel.getCurrentItem() + 1),
                String.format("%02d", dayWheel.getCurrentItem() + 1)));
        // The day is set to 1 before the year and month so the calendar cannot roll into the next
        // month. For example, keeping day 31 and choosing February would push it into March and
        // report March's length.
        Calendar data = Calendar.getInstance();
        data.set(Calendar.DAY_OF_MONTH, 1);
        // 设置年份和月份
        data.set(Calendar.YEAR, BASE_YEAR-YEAR_OFF+yearWheel.getCurrentItem());
        // The month wheel index is used directly as the zero-based Calendar.MONTH.
        data.set(Calendar.MONTH, monthWheel.getCurrentItem());
        // Number of days in the chosen month, for example 29 for February in a leap year.
        int maxday = data.getActualMaximum(Calendar.DAY_OF_MONTH);
        NumberWheelAdapter dayAdapter = new NumberWheelAdapter(1, maxday,
                "%02d");
        dayWheel.setAdapter(dayAdapter);
        // Keeps the chosen day but clamps it to the new length: day index 30 (the 31st) in a
        // 30-day month gives min(30, 31) - 1 = 29, the 30th.
        dayWheel.setCurrentItem(Math.min(maxday, dayWheel.getCurrentItem()+1)-1, true);
    }

    /**
     * 日期选择回调，点击确定时调用onDateSelected()
     */
    public interface OnDateSelectedListener {
        /**
         * Receives the full year and a one-based month and day, as computed in the confirm
         * handler.
         */
        void onDateSelected(int year, int monthOfYear, int dayOfMonth);
    }

}
