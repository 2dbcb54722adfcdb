/*
 * First step of goal setup: shows the user's latest measurements next to target values for a
 * chosen body-type goal, then passes that goal to the second step. Checking a radio option runs
 * onCheckedChanged, which takes age, height and gender from UserManager, asks GoalCalculation for
 * four target values and shows them through setGoal. goalType and goal are the shared state that
 * onClick reads to build step 2's arguments.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calbetro.wellet.common.Constant;
import com.calbetro.wellet.common.SharedPreConstant;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.entities.MeasurementInfoEntity;
import com.calbetro.wellet.utils.GeneralUtil;
import com.calbetro.wellet.utils.GoalCalculation;
import com.calbetro.wellet.utils.UnitUtil;
import com.calbetro.welletbluetooth.R;

import java.util.Calendar;

public class BalanceSettingFragmentStep1 extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * One of the Constant goal types; starts as 0 and changes only when a known option is checked.
     */
    private int goalType;
    /**
     * Target values indexed as BMI, weight, fat and muscle; null until a goal has been computed.
     */
    private float[] goal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_balance_setting_step1, null);
        return view;
    }


    @Override
    protected void findView() {
        super.findView();
        screenName.setText("Balance Setting");
        // The back icon replaces the menu icon; the option and name controls are then hidden
        // through their parent containers with INVISIBLE, which keeps their layout space.
        menuBtn.setBackgroundResource(R.drawable.common_ico_back);
        ((View) optionBtn.getParent()).setVisibility(View.INVISIBLE);
        ((View) userName.getParent()).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initAction() {
        super.initAction();
        view.findViewById(R.id.balance_next_btn).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        super.initData();
        ((RadioGroup) view.findViewById(R.id.goal_config_group_id)).setOnCheckedChangeListener(this);
        // The listener is set first, so checking the saved option here fires onCheckedChanged and
        // fills the goal fields; with no saved goal nothing is checked and goal stays null.
        if (UserManager.getInstance(getActivity()).getUserGoal() != null && UserManager.getInstance(getActivity()).getUserGoal().userGoal != null) {
            goalType = UserManager.getInstance(getActivity()).getUserGoal().userGoal.goal_type;
            switch (goalType) {
                case Constant.GOAL_SLIM:
                    ((RadioGroup) view.findViewById(R.id.goal_config_group_id)).check(R.id.balance_segment_slim_btn);
                    break;
                case Constant.GOAL_NATURAL:
                    ((RadioGroup) view.findViewById(R.id.goal_config_group_id)).check(R.id.balance_segment_nature_btn);
                    break;
                case Constant.GOAL_CURVY:
                    ((RadioGroup) view.findViewById(R.id.goal_config_group_id)).check(R.id.balance_segment_curvy_btn);
                    break;
                case Constant.GOAL_ATHLETIC:
                    ((RadioGroup) view.findViewById(R.id.goal_config_group_id)).check(R.id.balance_segment_athletic_btn);
                    break;
            }
        }
        setMeasurementInfo();
    }

    /**
     * Fills the "now" labels from the cached measurement; nothing is written when none is cached.
     */
    private void setMeasurementInfo() {
        MeasurementInfoEntity data = UserManager.getInstance(getActivity()).getMeasurementInfo();
        if (data != null) {
            TextView bmi = ((TextView) view.findViewById(R.id.now_bmi));
            TextView weight = ((TextView) view.findViewById(R.id.now_weight));
            TextView fat = ((TextView) view.findViewById(R.id.now_fat));
            TextView muscle = ((TextView) view.findViewById(R.id.now_muscle));

            // A value of zero or below counts as no reading and leaves the label as laid out,
            // except fat, where 0 percent is still shown.
            if (data.measurementInfo.bmi > 0) {
                bmi.setText("" + GeneralUtil.formatFloat(data.measurementInfo.bmi));
            }

            if (data.measurementInfo.weight > 0) {
                // Weight and muscle go through UnitUtil's weight conversion before formatting,
                // while BMI and fat are shown as stored.
                weight.setText("" + GeneralUtil.formatFloat(UnitUtil.getInstant(getActivity()).convertUnit(UnitUtil.WEIGHT, data.measurementInfo.weight)));
            }

            if (data.measurementInfo.fat_percent >= 0) {
                fat.setText("" + GeneralUtil.formatFloat(data.measurementInfo.fat_percent));
            }

            if (data.measurementInfo.muscle > 0) {
                muscle.setText("" + GeneralUtil.formatFloat(UnitUtil.getInstant(getActivity()).convertUnit(UnitUtil.WEIGHT, data.measurementInfo.muscle)));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Back is matched against the menu button's parent view, the view that delivers this
        // click; popping returns to the previous fragment.
        if (v == menuBtn.getParent()) {
            FragmentManager fm = getFragmentManager();
            fm.popBackStack();
        } else if (v.getId() == R.id.balance_next_btn) {
            // Step 2 gets the goal array and goal type in its arguments and sits one fragment
            // level deeper.
            BaseFragment fragment = new BalanceSettingFragmentStep2();
            Bundle arg = new Bundle();
            arg.putFloatArray(SharedPreConstant.GOAL, goal);
            arg.putInt(SharedPreConstant.GOAL_TYPE, goalType);
            fragment.setArguments(arg);
            fragment.setFragmentLevel(fragmentLevel + 1);
            BaseFragment.setFragment(getActivity(), fragment);
        } else {
            super.onClick(v);
        }
    }

    /**
     * Index order is fixed: 0 BMI, 1 weight, 2 fat percent, 3 muscle; only weight and muscle are
     * converted, through convertUnitStr.
     */
    private void setGoal(float[] goal) {
        ((TextView) view.findViewById(R.id.goal_bmi)).setText("" + goal[0]);
        ((TextView) view.findViewById(R.id.goal_weight)).setText("" + UnitUtil.getInstant(getActivity()).convertUnitStr(UnitUtil.WEIGHT, goal[1]));
        ((TextView) view.findViewById(R.id.goal_fat)).setText("" + goal[2]);
        ((TextView) view.findViewById(R.id.goal_muscle)).setText("" + UnitUtil.getInstant(getActivity()).convertUnitStr(UnitUtil.WEIGHT, goal[3]));
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The goal needs both the profile (birthday, gender) and the body info (height); if either
        // is missing, the selection is ignored and no goal is shown.
        if (UserManager.getInstance(getActivity()).getUserBodyInfo() != null && UserManager.getInstance(getActivity()).getUserInfo() != null) {
            Calendar cal = Calendar.getInstance();
            // Age is the current year minus the first four characters of user_birthday, so the
            // string must begin with a four-digit year; month and day are ignored.
            int age = cal.get(Calendar.YEAR) - Integer.valueOf(UserManager.getInstance(getActivity()).getUserInfo().results.user_birthday.substring(0, 4));
            // Divided by 100 before it goes to GoalCalculation, e.g. 170 becomes 1.7.
            float height = UserManager.getInstance(getActivity()).getUserBodyInfo().userBody.user_height / 100.0f;
            boolean isMan = true;
            // Only the exact string "f" marks a woman; any other value, null included, counts as a
            // man.
            if ("f".equals(UserManager.getInstance(getActivity()).getUserInfo().results.user_gender)) {
                isMan = false;
            }
            // An unknown id keeps the previous goalType, so the goal is recomputed for the earlier
            // choice.
            switch (checkedId) {
                case R.id.balance_segment_slim_btn:
                    goalType = Constant.GOAL_SLIM;
                    break;
                case R.id.balance_segment_nature_btn:
                    goalType = Constant.GOAL_NATURAL;
                    break;
                case R.id.balance_segment_curvy_btn:
                    goalType = Constant.GOAL_CURVY;
                    break;
                case R.id.balance_segment_athletic_btn:
                    goalType = Constant.GOAL_ATHLETIC;
                    break;
            }
            goal = GoalCalculation.getGoal(age, height, goalType, isMan);
            setGoal(goal);
        }
    }
}
