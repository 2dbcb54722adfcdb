/*
 * Dialog of four number pickers, with three digit wheels before the decimal point and one after
 * it, used to enter a BMI, weight, body fat or muscle value. The caller builds it with a type and
 * a [min, max] range, may preset a value with setCurrentValue, and registers a listener before
 * showing it. onActivityCreated wires the buttons and then fills the wheels from the range, the
 * preset and the type. OK passes the four raw digits and the type to the listener and closes;
 * Cancel only closes.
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

public class BalanceSettingPickerFragment extends DialogFragment implements View.OnClickListener {
    private float currentValue;
    BalanceSettingPickerChange onBalanceSettingPickerChangeListener;
    private View view;
    /**
     * -1 means no preset was given. setCurrentValue replaces these values, and it must be called
     * before onActivityCreated for initData to see them.
     */
    int currentValueLeft = -1;
    int currentValueRight = -1;
    int currentValueUnit = -1;

    /**
     * One of the four *_DIALOG constants. It picks the title and is passed back to the listener,
     * so one listener can serve several dialogs.
     */
    private int type;
    public final static int BMI_DIALOG = 1;
    public final static int WEIGHT_DIALOG = 2;
    public final static int FAT_DIALOG = 3;
    public final static int MUSCLE_DIALOG = 4;
    /**
     * Read as range[0] for the lowest and range[1] for the highest value of each of the three
     * digit wheels; the decimal wheel ignores it.
     */
    int[] range;

    /**
     * Used by the framework when it recreates the fragment. type and range stay at their defaults
     * here, so onCreate closes such a picker.
     */
    public BalanceSettingPickerFragment() { // default constructor required

    }

    @SuppressLint("ValidFragment")
    public BalanceSettingPickerFragment(int type, int[] range) {
        this.type = type;
        this.range = range;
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
        // Blocking focus on the pickers' children keeps their text fields from taking focus, so
        // the wheels are changed by scrolling, not typed into.
        view = inflater.inflate(R.layout.fragment_balance_setting_dialog_picker, container, false);
        ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_unit)).setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_dozens)).setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_hundreds)).setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        ((NumberPicker) view.findViewById(R.id.picker_value_after_dot)).setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initAction();
        initData();
    }

    private void initData() {
        ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_unit)).setMaxValue(range[1]);
        ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_unit)).setMinValue(range[0]);
        ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_dozens)).setMaxValue(range[1]);
        ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_dozens)).setMinValue(range[0]);
        ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_hundreds)).setMaxValue(range[1]);
        ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_hundreds)).setMinValue(range[0]);
        ((NumberPicker) view.findViewById(R.id.picker_value_after_dot)).setMaxValue(9);
        ((NumberPicker) view.findViewById(R.id.picker_value_after_dot)).setMinValue(0);
        // The whole part is split into decimal digits: 172 sets hundreds 1, dozens 7 and unit 2.
        // Digits above the hundreds are dropped, so 1172 shows the same.
        if (currentValueLeft != -1) {
            ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_hundreds)).setValue((currentValueLeft / 100) % 10);
            ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_unit)).setValue(currentValueLeft % 10);
            ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_dozens)).setValue((currentValueLeft / 10) % 10);

        }
        // Without a preset, the decimal wheel starts at 0.
        if (currentValueRight != -1) {
            ((NumberPicker) view.findViewById(R.id.picker_value_after_dot)).setValue(currentValueRight);
        } else {
            ((NumberPicker) view.findViewById(R.id.picker_value_after_dot)).setValue(0);
        }
        // Any other type leaves the title that the layout supplies.
        switch (type) {
            case BMI_DIALOG:
                ((TextView) view.findViewById(R.id.dialog_title)).setText("BMI");
                break;
            case WEIGHT_DIALOG:
                ((TextView) view.findViewById(R.id.dialog_title)).setText("WEIGHT");
                break;
            case FAT_DIALOG:
                ((TextView) view.findViewById(R.id.dialog_title)).setText("BODY FAT");
                break;
            case MUSCLE_DIALOG:
                ((TextView) view.findViewById(R.id.dialog_title)).setText("MUSCLE");
                break;
            default:
                break;
        }
    }

    private void initAction() {
        view.findViewById(R.id.picker_cancel_btn).setOnClickListener(this);
        view.findViewById(R.id.picker_ok_btn).setOnClickListener(this);
    }

    /**
     * Left is the whole part, split into three digits by initData. Right is the single digit after
     * the point, 0 to 9.
     */
    public void setCurrentValue(int currentValueLeft, int currentValueRight) {
        this.currentValueLeft = currentValueLeft;
        this.currentValueRight = currentValueRight;
    }

    public void setOnBalanceSettingPickerChangeListener(BalanceSettingPickerChange listener) {
        this.onBalanceSettingPickerChangeListener = listener;
    }

    /**
     * The receiver gets the digits separately and must recombine them: unit 2, dozens 7, hundreds
     * 1 and afterDot 5 stand for 172.5.
     */
    public interface BalanceSettingPickerChange {
        void onBalanceSettingPickerChange(int beforeDotUnit, int beforeDotDozens, int beforeDotHundreds, int afterDot, int type);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.picker_cancel_btn:
                dismiss();
                break;
            case R.id.picker_ok_btn:
                // Without a listener, OK behaves like Cancel.
                if (onBalanceSettingPickerChangeListener != null) {
                    int beforeDotUnit = ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_unit)).getValue();
                    int beforeDotDozens = ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_dozens)).getValue();
                    int beforeDotHundreds = ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_hundreds)).getValue();
                    int afterDot = ((NumberPicker) view.findViewById(R.id.picker_value_after_dot)).getValue();
                    onBalanceSettingPickerChangeListener.onBalanceSettingPickerChange(beforeDotUnit, beforeDotDozens, beforeDotHundreds, afterDot, type);
                }
                dismiss();

                break;
            default:
                break;
        }
    }
}
