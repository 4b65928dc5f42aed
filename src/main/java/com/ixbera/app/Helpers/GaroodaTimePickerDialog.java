package com.ixbera.app.Helpers;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * A TimePickerDialog that can refuse times earlier than a minimum: the picker is moved back to
 * the minimum whenever the user turns it below.
 */
public class GaroodaTimePickerDialog extends TimePickerDialog {

    private int minHour = -1, minMinute = -1;

    public GaroodaTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
    }

    public void setMin(int hour, int minute) {
        minHour = hour;
        minMinute = minute;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        if (hourOfDay < minHour || (hourOfDay == minHour && minute < minMinute)) {
            view.setCurrentHour(minHour);
            view.setCurrentMinute(minMinute);
        }
    }
}
