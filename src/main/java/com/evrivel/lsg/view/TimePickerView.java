package com.evrivel.lsg.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picking dialog: a DatePicker limited to the years of setRange and a 确定 button that
 * reports the picked date (at midnight) to the listener and closes the dialog.
 */
public class TimePickerView {

    public enum Type { YEAR_MONTH_DAY }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private final Dialog dialog;
    private final DatePicker picker;
    private OnTimeSelectListener listener;

    public TimePickerView(Context context, Type type) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        picker = new DatePicker(context);
        layout.addView(picker);
        Button ok = new Button(context);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                // clear() drops the time of day, so the reported date is midnight in the default
                // time zone.
                c.clear();
                // The month is 0-based in both DatePicker and Calendar, so it passes straight
                // through.
                c.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                if (listener != null) {
                    listener.onTimeSelect(c.getTime());
                }
                // Closes even when no listener is set.
                dialog.dismiss();
            }
        });
        layout.addView(ok);
        dialog.setContentView(layout);
    }

    /** Dates from January 1 of startYear to December 31 of endYear. */
    public void setRange(int startYear, int endYear) {
        Calendar c = Calendar.getInstance();
        // Cleared so that both bounds are midnight in the default time zone.
        c.clear();
        c.set(startYear, Calendar.JANUARY, 1);
        picker.setMinDate(c.getTimeInMillis());
        // Reuses c. set overwrites year, month and day, and the time stays cleared.
        c.set(endYear, Calendar.DECEMBER, 31);
        picker.setMaxDate(c.getTimeInMillis());
    }

    /** The date shown first; one outside the range shows as the nearest end of it. */
    public void setTime(Date date) {
        Calendar c = Calendar.getInstance();
        // Clamps the millis to [min, max] before splitting them into fields. A null date throws
        // here.
        c.setTimeInMillis(Math.max(picker.getMinDate(), Math.min(picker.getMaxDate(), date.getTime())));
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /** The platform picker does not wrap around, so this changes nothing. */
    public void setCyclic(boolean cyclic) {
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void setOnTimeSelectListener(OnTimeSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }
}
