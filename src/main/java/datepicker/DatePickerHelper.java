package datepicker;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Locale;

/**
 * Asks the user for a date in a date picker dialog; the listener gets the month counted from 1.
 */
public class DatePickerHelper {

    public interface OnDateSetListener {
        void onDateSet(int year, int month, int dayOfMonth);
    }

    /** Shows the picker at year, monthOfYear (counted from 0) and dayOfMonth. */
    public static void show(Activity activity, int year, int monthOfYear, int dayOfMonth, final OnDateSetListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {
                if (listener != null) {
                    listener.onDateSet(y, m + 1, d);
                }
            }
        }, year, monthOfYear, dayOfMonth).show();
    }

    /** Month and day as two digits each, joined by separator: format(3, 7, "-") is "03-07". */
    public static String format(int month, int dayOfMonth, String separator) {
        return String.format(Locale.US, "%02d%s%02d", month, separator, dayOfMonth);
    }
}
