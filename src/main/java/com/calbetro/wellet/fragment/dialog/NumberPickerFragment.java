/*
 * Dialog with one number wheel for picking an integer within a given range, under a given title.
 * The caller passes the range and title to the constructor, may preset the value, and sets a
 * listener before showing it. onActivityCreated wires the buttons and fills the wheel. OK reports
 * the wheel's value and closes; Cancel only closes.
 */
package com.calbetro.wellet.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calbetro.welletbluetooth.R;

@SuppressLint("ValidFragment")
public class NumberPickerFragment extends DialogFragment implements View.OnClickListener {
    NumberPickerChange onNumberPickerChangeListener;
    private View view;
    /**
     * Stays 0 unless setCurrentValue is called before onActivityCreated.
     */
    private int currentValue;
    /**
     * range[0] becomes the wheel's minimum and range[1] its maximum.
     */
    int[] range;
    private String title;

    public NumberPickerFragment() {
    }

    public NumberPickerFragment(int[] range, String title) {
        this.range = range;
        this.title = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
        // Recreated by the system, it has lost its constructor's values and its listener: it closes.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_number_picker, container, false);
        ((NumberPicker) view.findViewById(R.id.picker_value)).setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initAction();
        initData();
    }

    /**
     * Takes effect only if called before the dialog is shown, since initData reads the value once.
     */
    public void setCurrentValue(int value) {
        currentValue = value;
    }

    /**
     * The bounds are set before the value, so setValue is checked against the caller's range and
     * not the picker's defaults.
     */
    private void initData() {
        ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        ((NumberPicker) view.findViewById(R.id.picker_value)).setMaxValue(range[1]);
        ((NumberPicker) view.findViewById(R.id.picker_value)).setMinValue(range[0]);
        ((NumberPicker) view.findViewById(R.id.picker_value)).setValue(currentValue);
    }

    private void initAction() {
        view.findViewById(R.id.picker_cancel_btn).setOnClickListener(this);
        view.findViewById(R.id.picker_ok_btn).setOnClickListener(this);
    }

    public void setOnNumberPickerChangeListener(NumberPickerChange listener) {
        this.onNumberPickerChangeListener = listener;
    }

    public interface NumberPickerChange {
        void onNumberPickerChange(int value);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.picker_cancel_btn:
                dismiss();
                break;
            case R.id.picker_ok_btn:
                // Without a listener, OK only closes the dialog.
                if (onNumberPickerChangeListener != null)
                    onNumberPickerChangeListener.onNumberPickerChange(((NumberPicker) view.findViewById(R.id.picker_value)).getValue());
                dismiss();
                break;
            default:
                break;
        }
    }
}
