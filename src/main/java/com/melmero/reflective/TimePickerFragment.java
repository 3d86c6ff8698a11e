/*
 * Wraps the platform TimePickerDialog in a DialogFragment. newInstance() stores the starting hour
 * and minute in the fragment arguments, and onCreateDialog() reads them back, so the dialog can be
 * rebuilt after the fragment is recreated. The chosen time goes to the hosting activity only if it
 * implements OnTimeSetListener; otherwise the time is dropped.
 */
package com.melmero.reflective;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

    public interface OnTimeSetListener {
        void onSet(int hour, int minute);
    }

    private final static String ARG_HOUR = "HOUR";
    private final static String ARG_MINUTE = "MINUTE";

    public static TimePickerFragment newInstance(int hour, int minute) {
        // Use this factory rather than the constructor so the initial time travels in the
        // arguments.
        TimePickerFragment f = new TimePickerFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_HOUR, hour);
        args.putInt(ARG_MINUTE, minute);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the picker starts at 00:00.
        int hour = 0;
        int minute = 0;

        Bundle args = getArguments();
        if (args != null) {
            hour = args.getInt(ARG_HOUR);
            minute = args.getInt(ARG_MINUTE);
        }

        // The 12-hour or 24-hour mode follows the device setting.
        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        FragmentActivity a = getActivity();
        // If the fragment has no activity, or the activity does not implement the interface, the
        // selection is silently ignored.
        if (a != null && a instanceof TimePickerFragment.OnTimeSetListener)
            ((TimePickerFragment.OnTimeSetListener)a).onSet(hourOfDay, minute);
    }

}
