/*
 * Shows a date picker dialog seeded from a date given in seconds since the epoch, and reports the
 * chosen day back to the host activity as seconds at local midnight. newInstance stores the date
 * in the fragment arguments, onCreateDialog reads it to set the dialog's first year, month and
 * day, and onDateSet converts the pick and calls the activity if it implements OnDateSetListener.
 */
package com.melmero.reflective;

import android.app.Dialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;
import java.util.Date;

/**
 * DatePicker dialog fragment
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private static final String ARG_DATE = "DATE";

    /**
     * Dialog date listener
     */
    public interface OnDateSetListener {
        /**
         * Receives the picked day as seconds since the epoch at local midnight.
         */
        void onSet(int date);
    }

    /**
     * A date of 0 means none is set, and the dialog then opens on today.
     */
    public static DatePickerFragment newInstance(int date) {
        DatePickerFragment fragment = new DatePickerFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_DATE, date);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Creates the date picker dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();

        // Set initial date (if there is any)
        Bundle args = getArguments();
        if (args != null) {
            int date = args.getInt(ARG_DATE);
            if (date != 0) {
                // The long cast comes before the multiply, so seconds times 1000 cannot overflow
                // int.
                calendar.setTime(new Date((long) date * 1000));
            }
        }

        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Called when the date is set
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        FragmentActivity activity = getActivity();

        if (activity != null && activity instanceof OnDateSetListener) {
            Calendar calendar = Calendar.getInstance();
            // set() keeps the milliseconds of the current time, but the division by 1000 drops
            // them, which leaves whole seconds in the same int form newInstance takes.
            calendar.set(year, month, day, 0, 0, 0);

            ((OnDateSetListener) activity).onSet((int) (calendar.getTime().getTime() / 1000));
        }
    }
}
