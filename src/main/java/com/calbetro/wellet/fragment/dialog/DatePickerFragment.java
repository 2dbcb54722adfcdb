package com.calbetro.wellet.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Date picker dialog opened on the given date (zero-based month), or on today when the year is
 * -1, that hands the chosen date to its listener.
 */
@SuppressLint("ValidFragment")
public class DatePickerFragment extends DialogFragment {

    private final int year;
    private final int month;
    private final int day;
    private DatePickerDialog.OnDateSetListener listener;

    public DatePickerFragment() {
        this(-1, 0, 0);
    }

    public DatePickerFragment(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, it has lost its constructor's values and its listener: it closes.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (year == -1) {
            Calendar today = Calendar.getInstance();
            return new DatePickerDialog(getActivity(), listener, today.get(Calendar.YEAR),
                    today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        }
        return new DatePickerDialog(getActivity(), listener, year, month, day);
    }
}
