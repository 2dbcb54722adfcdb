/*
 * A dialog that builds a number from three digit wheels (hundreds, tens, ones), one wheel after
 * the dot and, when unit labels are given, a unit wheel. The constructors store the ranges and
 * labels. setCurrentValue(int,int,int) presets the wheels and must run before onViewCreated reads
 * it. Changing the unit converts the shown number through UnitUtil and writes it back into the
 * digit wheels. OK hands the digit values and the unit index to the listener; if the system
 * recreates the dialog, it closes itself.
 */
package com.calbetro.wellet.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.calbetro.wellet.utils.UnitUtil;
import com.calbetro.welletbluetooth.R;

/**
 * Lint's fragment-constructor check is suppressed because the constructors in use take arguments.
 */
@SuppressLint("ValidFragment")
public class UserInfoPicker extends DialogFragment {

    /**
     * minLeft..maxLeft bound each of the three digit wheels, not the whole number;
     * minRight..maxRight bound the after-dot wheel; unitType picks the conversion UnitUtil
     * applies.
     */
    int minLeft, maxLeft, minRight, maxRight, unitType;
    /**
     * -1 means no preset, and the wheels then start at their minimums or at unit index 0.
     */
    int currentValueLeft = -1, currentValueRight = -1, currentValueUnit = -1;
    /**
     * Labels for the unit wheel, whose value is an index into this array; null hides the wheel.
     */
    String[] unit;

    /**
     * Called only from the OK button, never on cancel or on wheel changes.
     */
    private UserInfoPickerChange onUserInfoPickerChangeListener;

    /**
     * Leaves every range 0 and unit null, so onCreateView would hide all wheels; onCreate
     * dismisses a recreated instance anyway.
     */
    public UserInfoPicker() {
    }

    public UserInfoPicker(int minLeft, int maxLeft, int minRight, int maxRight, String[] unit, int unitType) {
        this.minLeft = minLeft;
        this.maxLeft = maxLeft;
        this.minRight = minRight;
        this.maxRight = maxRight;
        this.unit = unit;
        this.unitType = unitType;
    }

    /**
     * Same as the main constructor with no unit wheel.
     */
    public UserInfoPicker(int minLeft, int maxLeft, int minRight, int maxRight, int unitType) {
        this(minLeft, maxLeft, minRight, maxRight, null, unitType);
    }

    /**
     * Passing 0 for all four bounds makes onCreateView hide the digit wheels and the dot, leaving
     * only the unit wheel.
     */
    public UserInfoPicker(String[] units) {
        this(0, 0, 0, 0, units, -1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除dialog标题
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
        // Recreated by the system, it has lost its constructor's values and its listener: it closes.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is not attached here; the dialog attaches it itself.
        View view = inflater.inflate(R.layout.fragment_dialog_picker, container, false);

        // 阻止弹出键盘
        ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_unit)).setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_dozens)).setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_hundreds)).setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        ((NumberPicker) view.findViewById(R.id.picker_value_after_dot)).setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        ((NumberPicker) view.findViewById(R.id.picker_value_unit)).setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // onViewCreated hides it again in its else branch, so both checks agree.
        if (unit == null) {
            view.findViewById(R.id.picker_value_unit).setVisibility(View.GONE);
        }

        // The units-only constructor hits this case, since it passes 0, 0, 0, 0.
        if (minLeft == maxLeft && minRight == maxRight)    // 左右值相同，仅显示单位
        {
            view.findViewById(R.id.picker_dot).setVisibility(View.GONE);
            view.findViewById(R.id.picker_value_before_dot_unit).setVisibility(View.GONE);
            view.findViewById(R.id.picker_value_before_dot_dozens).setVisibility(View.GONE);
            view.findViewById(R.id.picker_value_before_dot_hundreds).setVisibility(View.GONE);
            view.findViewById(R.id.picker_value_after_dot).setVisibility(View.GONE);
        }


        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_unit)).setMinValue(minLeft);
        ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_unit)).setMaxValue(maxLeft);
        ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_hundreds)).setMinValue(minLeft);
        ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_hundreds)).setMaxValue(maxLeft);
        ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_dozens)).setMinValue(minLeft);
        ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_dozens)).setMaxValue(maxLeft);
        // A preset is split into digits, e.g. 175 gives ones 5, tens 7 and hundreds 1.
        if (currentValueLeft == -1) {
            ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_unit)).setValue(minLeft);
            ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_dozens)).setValue(minLeft);
            ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_hundreds)).setValue(minLeft);
        } else {
            ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_unit)).setValue(currentValueLeft % 10);
            ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_dozens)).setValue((currentValueLeft / 10) % 10);
            ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_hundreds)).setValue((currentValueLeft / 100) % 10);
        }

        ((NumberPicker) view.findViewById(R.id.picker_value_after_dot)).setMinValue(minRight);
        ((NumberPicker) view.findViewById(R.id.picker_value_after_dot)).setMaxValue(maxRight);
        // The after-dot wheel takes currentValueRight only when a left value was preset.
        if (currentValueLeft == -1) {
            ((NumberPicker) view.findViewById(R.id.picker_value_after_dot)).setValue(minRight);
        } else {
            ((NumberPicker) view.findViewById(R.id.picker_value_after_dot)).setValue(currentValueRight);
        }

        // Wheel values run from 0 to unit.length - 1 and show the matching labels.
        if (unit != null) {
            ((NumberPicker) view.findViewById(R.id.picker_value_unit)).setMinValue(0);
            ((NumberPicker) view.findViewById(R.id.picker_value_unit)).setMaxValue(unit.length - 1);
            ((NumberPicker) view.findViewById(R.id.picker_value_unit)).setDisplayedValues(unit);
            ((NumberPicker) view.findViewById(R.id.picker_value_unit)).setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

                // Reads the number as shown in the old unit, converts it to the new unit and
                // writes it back, so the quantity stays the same while its unit changes.
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // 单位类型2和4时，选项1按单位2换算
                    if (unitType == UnitUtil.SIZE || unitType == UnitUtil.SIZE_WAIST) {
                        if (oldVal == 1) {
                            oldVal = 2;
                        }
                        if (newVal == 1) {
                            newVal = 2;
                        }
                    }

                    float valueLeftFloat, valueRightFloat;

                    int leftPicUnitValue = ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_unit)).getValue();
                    int leftPicDozensValue = ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_dozens)).getValue();
                    int leftPicHundreds = ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_hundreds)).getValue();
                    int rightPicValue = ((NumberPicker) view.findViewById(R.id.picker_value_after_dot)).getValue();

                    // Joins the digits as text, e.g. hundreds 1, tens 7, ones 5 and right 3 give
                    // "175.3f", which Float.valueOf parses as 175.3.
                    float currentUnitValue = Float.valueOf(leftPicHundreds * 100 + leftPicDozensValue * 10 + leftPicUnitValue + "." + rightPicValue + "f");

                    // Converts from the old unit to the default unit, then from the default unit
                    // to the new one; the two steps must stay in this order.
                    currentUnitValue = UnitUtil.getInstant(getActivity()).convertUnitToDefault(unitType, currentUnitValue, oldVal);
                    currentUnitValue = UnitUtil.getInstant(getActivity()).convertUnitToDefaultReverse(unitType, currentUnitValue, newVal);

                    // Rounds to one decimal so one after-dot digit can hold the fraction, e.g.
                    // 154.3 gives left 154 and, from 1543 % 10, right 3.
                    currentUnitValue = UnitUtil.round(currentUnitValue, 1);
                    valueLeftFloat = currentUnitValue;
                    valueRightFloat = currentUnitValue * 10 % 10;

                    setCurrentValue(view, (int) valueLeftFloat, (int) valueRightFloat);
                }
            });
            // Setting the value in code does not call the change listener, so the preset unit
            // triggers no conversion.
            if (currentValueUnit == -1) {
                ((NumberPicker) view.findViewById(R.id.picker_value_unit)).setValue(0);
            } else {
                ((NumberPicker) view.findViewById(R.id.picker_value_unit)).setValue(currentValueUnit);
            }
        } else {
            view.findViewById(R.id.picker_value_unit).setVisibility(View.GONE);
        }

        // The dialog is dismissed before the wheels are read; the captured view still holds their
        // values.
        view.findViewById(R.id.picker_ok_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                if (onUserInfoPickerChangeListener != null) {
                    // 所选择的左值
                    int leftPicUnitValue = ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_unit)).getValue();
                    int leftPicDozensValue = ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_dozens)).getValue();
                    int leftPicHundredsValue = ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_hundreds)).getValue();
                    // 所选择的右值
                    int rightPicValue = ((NumberPicker) view.findViewById(R.id.picker_value_after_dot)).getValue();
                    // 所选择的单位
                    int unitPicValue = 0;
                    // Without a unit wheel the reported unit index stays 0.
                    if (unit != null) {
                        unitPicValue = ((NumberPicker) view.findViewById(R.id.picker_value_unit)).getValue();
                    }
                    // Arguments go as ones, tens, hundreds, after-dot, unit index, which is the
                    // order of the interface's left, centerLeft, centerRight, right, unit.
                    onUserInfoPickerChangeListener.onUserInfoPickerChange(leftPicUnitValue, leftPicDozensValue, leftPicHundredsValue, rightPicValue, unitPicValue);
                }
            }
        });
        // Cancel closes without telling the listener.
        view.findViewById(R.id.picker_cancel_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Splits left into digits modulo 10, so anything above 999 is dropped, e.g. 1234 gives
     * hundreds 2, tens 3, ones 4.
     */
    public void setCurrentValue(View view, int left, int right) {
        ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_unit)).setValue(left % 10);
        ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_dozens)).setValue((left / 10) % 10);
        ((NumberPicker) view.findViewById(R.id.picker_value_before_dot_hundreds)).setValue((left / 100) % 10);
        ((NumberPicker) view.findViewById(R.id.picker_value_after_dot)).setValue(right);
    }

    /**
     * Only stored; it takes effect when onViewCreated runs, so it must be called before the
     * dialog's view is built. unit is an index into the labels.
     */
    public void setCurrentValue(int left, int right, int unit) {
        currentValueLeft = left;
        currentValueRight = right;
        currentValueUnit = unit;
    }

    public void setOnUserInfoPickerChangeListener(UserInfoPickerChange onUserInfoPickerChangeListener) {
        this.onUserInfoPickerChangeListener = onUserInfoPickerChangeListener;
    }

    /**
     * Receives the chosen wheel values as raw digits; the caller rebuilds the number.
     */
    public interface UserInfoPickerChange {
        void onUserInfoPickerChange(int left, int centerLeft, int centerRight, int right, int unit);
    }
}
