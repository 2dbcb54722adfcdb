/*
 * Collects weight, height, waist and hips for step four of user creation, keeping each value and
 * its unit in the shared arguments Bundle. Clicking a value field or a unit label opens a
 * UserInfoPicker preset from the Bundle; its listener writes the picked digits and unit back to
 * both the view and the Bundle. Waist and hips share one unit label, set through a separate
 * unit-only picker. initData restores the stored values and units when the view is rebuilt. The
 * next button checks that all four value fields are non-empty before passing the Bundle on to step
 * five.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calbetro.wellet.fragment.dialog.UserInfoPicker;
import com.calbetro.wellet.utils.UnitUtil;
import com.calbetro.welletbluetooth.R;

public class CreateUserFragmentStep4 extends BaseFragment {

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_create_user_step4,null);
        return view;
    }
	
	@Override
	protected void findView() {
		super.findView();
		screenName.setText("Create");
		menuBtn.setBackgroundResource(R.drawable.common_ico_back);
		((View) optionBtn.getParent()).setVisibility(View.INVISIBLE);
		((View) userName.getParent()).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void initAction() {
		super.initAction();
		// Value fields get click listeners as well, so a tap opens a picker instead of only
		// allowing typing.
		view.findViewById(R.id.create_step4_next_btn).setOnClickListener(this);
		view.findViewById(R.id.create_physical_weight_unit).setOnClickListener(this);
		view.findViewById(R.id.create_physical_height_unit).setOnClickListener(this);
		view.findViewById(R.id.create_physical_unit).setOnClickListener(this);
		view.findViewById(R.id.create_physical_weight_value).setOnClickListener(this);
		view.findViewById(R.id.create_physical_height_value).setOnClickListener(this);
		view.findViewById(R.id.create_physical_waist_value).setOnClickListener(this);
		view.findViewById(R.id.create_physical_hips_value).setOnClickListener(this);
	}
	
	@Override
	protected void initData() {
		super.initData();
		((TextView)view.findViewById(R.id.create_physical_weight_unit)).setText(getArguments().getString("CREATE_WEIGHT_UNIT","kg"));
		((TextView)view.findViewById(R.id.create_physical_height_unit)).setText(getArguments().getString("CREATE_HEIGHT_UNIT","cm"));
		((TextView)view.findViewById(R.id.create_physical_unit)).setText(getArguments().getString("CREATE_WAIST_UNIT","cm"));
		// getFloat returns 0 for a missing key, so 0 counts as not yet entered; a stored 72.5 is
		// shown as "72.5" through float-to-string concatenation.
		if(0 != getArguments().getFloat("CREATE_WEIGHT")){
			((EditText)view.findViewById(R.id.create_physical_weight_value)).setText(getArguments().getFloat("CREATE_WEIGHT") + "");
		}
		if(0 != getArguments().getFloat("CREATE_HEIGHT")){
			((EditText)view.findViewById(R.id.create_physical_height_value)).setText(getArguments().getFloat("CREATE_HEIGHT") + "");
		}
		if(0 != getArguments().getFloat("CREATE_WAIST")){
			((EditText)view.findViewById(R.id.create_physical_waist_value)).setText(getArguments().getFloat("CREATE_WAIST") + "");
		}
		if(0 != getArguments().getFloat("CREATE_HIPS")){
			((EditText)view.findViewById(R.id.create_physical_hips_value)).setText(getArguments().getFloat("CREATE_HIPS") + "");
		}
		
	}
	
	@Override
	public void onClick(View v) {
		// The back icon's parent acts as the back button and pops to step three.
		if(v == menuBtn.getParent()){
			FragmentManager fm = getFragmentManager();
			fm.popBackStack();
		}else if(v.getId() == R.id.create_step4_next_btn){
			// Validation looks only at the text fields, not the Bundle, and fails on the first
			// empty one.
			if("".equals(((EditText)view.findViewById(R.id.create_physical_weight_value)).getText().toString())){
				showEnterFieldErrorDialog();
			}else if("".equals(((EditText)view.findViewById(R.id.create_physical_height_value)).getText().toString())){
				showEnterFieldErrorDialog();
			}else if("".equals(((EditText)view.findViewById(R.id.create_physical_waist_value)).getText().toString())){
				showEnterFieldErrorDialog();
			}else if("".equals(((EditText)view.findViewById(R.id.create_physical_hips_value)).getText().toString())){
				showEnterFieldErrorDialog();
			}else {
				BaseFragment fragment = new CreateUserFragmentStep5();
				// The same Bundle moves on to step five, carrying the values from steps three and
				// four.
				fragment.setArguments(getArguments());
				fragment.setFragmentLevel(fragmentLevel + 1);
				setFragment(getActivity(), fragment);
			}
		}
		else {
			switch (v.getId()) {
				case R.id.create_physical_weight_unit:
				case R.id.create_physical_weight_value:
					// Tapping either the weight value or its unit label opens the same picker; the
					// listener maps the picked unit index back through UnitUtil.WEIGHT_UNIT.
					UserInfoPicker chooseDialog = new UserInfoPicker(0, 9, 0, 9,UnitUtil.WEIGHT_UNIT,UnitUtil.WEIGHT);
					chooseDialog.setOnUserInfoPickerChangeListener(onUserInfoWeightPickerChangeListener);
					float currentValue = getArguments().getFloat("CREATE_WEIGHT", -1);
					int index = -1;
					String weightUnit = getArguments().getString("CREATE_WEIGHT_UNIT");
					// The indices follow the order kg, lb, oz; a missing or unknown unit leaves
					// the index at -1, even though initData shows "kg" as the label default.
					if("kg".equals(weightUnit)){
						index = 0;
					}else if("lb".equals(weightUnit)){
						index = 1;
					}else if("oz".equals(weightUnit)){
						index = 2;
					}
					// The cast binds before the modulo, so 72.5 gives whole part 72 and tenth
					// (int)725 % 10 = 5, while an unset -1 gives -1 and (int)-10 % 10 = 0.
					chooseDialog.setCurrentValue((int)currentValue,(int)(currentValue * 10)%10,index);
					chooseDialog.show(getFragmentManager(), "ProgressDialogTag");
					break;
				case R.id.create_physical_height_unit:
				case R.id.create_physical_height_value:
					chooseDialog = new UserInfoPicker(0, 9, 0, 9,UnitUtil.HEIGHT_UNIT,UnitUtil.HEIGHT);
					chooseDialog.setOnUserInfoPickerChangeListener(onUserInfoHeightPickerChangeListener);
					currentValue = getArguments().getFloat("CREATE_HEIGHT", -1);
					index = -1;
					String heightUnit = getArguments().getString("CREATE_HEIGHT_UNIT");
					// Height units map as cm 0, ft 1, inch 2, matched back through
					// UnitUtil.HEIGHT_UNIT in the listener.
					if("cm".equals(heightUnit)){
						index = 0;
					}else if("ft".equals(heightUnit)){
						index = 1;
					}else if("inch".equals(heightUnit)){
						index = 2;
					}
					chooseDialog.setCurrentValue((int)currentValue,(int)(currentValue * 10)%10,index);
					chooseDialog.show(getFragmentManager(), "ProgressDialogTag");
					break;
				case R.id.create_physical_waist_value:
					// This picker is built without a unit table, and its listener ignores the unit
					// index.
					chooseDialog = new UserInfoPicker(0, 9, 0, 9,UnitUtil.SIZE_WAIST);
					chooseDialog.setOnUserInfoPickerChangeListener(onUserInfoWaistPickerChangeListener);
					currentValue = getArguments().getFloat("CREATE_WAIST", -1);
					index = -1;
					String waistUnit = getArguments().getString("CREATE_WAIST_UNIT");
					if("cm".equals(waistUnit)){
						index = 0;
					}else if("inch".equals(waistUnit)){
						index = 1;
					}
					chooseDialog.setCurrentValue((int)currentValue,(int)(currentValue * 10)%10,index);
					chooseDialog.show(getFragmentManager(), "ProgressDialogTag");
					break;
				case R.id.create_physical_hips_value:
					// Hips uses UnitUtil.SIZE where waist uses UnitUtil.SIZE_WAIST.
					chooseDialog = new UserInfoPicker(0, 9, 0, 9,UnitUtil.SIZE);
					chooseDialog.setOnUserInfoPickerChangeListener(onUserInfoHipsPickerChangeListener);
					currentValue = getArguments().getFloat("CREATE_HIPS", -1);
					index = -1;
					// CREATE_HIPS_UNIT is written only by the shared unit picker's listener, so it
					// stays absent until that picker is used.
					String hipsUnit = getArguments().getString("CREATE_HIPS_UNIT");
					if("cm".equals(hipsUnit)){
						index = 0;
					}else if("inch".equals(hipsUnit)){
						index = 1;
					}
					chooseDialog.setCurrentValue((int)currentValue,(int)(currentValue * 10)%10,index);
					chooseDialog.show(getFragmentManager(), "ProgressDialogTag");
					break;
				case R.id.create_physical_unit:
					// The unit picker only chooses a unit, so its digits are preset to zero below.
					chooseDialog = new UserInfoPicker(UnitUtil.WAIST_UNIT);
					chooseDialog.setOnUserInfoPickerChangeListener(onUserInfoUnitPickerChangeListener);
					index = -1;
					String unit = getArguments().getString("CREATE_WAIST_UNIT");
					if("cm".equals(unit)){
						index = 0;
					}else if("inch".equals(unit)){
						index = 1;
					}
					chooseDialog.setCurrentValue(0,0,index);
					chooseDialog.show(getFragmentManager(), "ProgressDialogTag");
					break;
				default:
					super.onClick(v);
					break;
			}
		}
	}
	
	private UserInfoPicker.UserInfoPickerChange onUserInfoWeightPickerChangeListener = new UserInfoPicker.UserInfoPickerChange() {
		
		// Digits combine as hundreds, tens, ones and one tenth: hundreds=1, tens=7, ones=5,
		// tenths=2 gives "175.2".
		@Override
		public void onUserInfoPickerChange(int ones, int tens, int hundreds, int tenths, int unit) {
			((TextView)view.findViewById(R.id.create_physical_weight_unit)).setText(UnitUtil.WEIGHT_UNIT[unit]);
			((EditText)view.findViewById(R.id.create_physical_weight_value)).setText((hundreds * 100 + tens * 10 + ones) + "." + tenths);
			// Float.valueOf accepts the trailing "f" float suffix, so "175.2f" parses to 175.2.
			getArguments().putFloat("CREATE_WEIGHT", Float.valueOf((hundreds * 100 + tens * 10 + ones) + "." + tenths + "f"));
			getArguments().putString("CREATE_WEIGHT_UNIT", UnitUtil.WEIGHT_UNIT[unit]);
		}
	};
	
	private UserInfoPicker.UserInfoPickerChange onUserInfoHeightPickerChangeListener = new UserInfoPicker.UserInfoPickerChange() {
		
		@Override
		public void onUserInfoPickerChange(int ones, int tens, int hundreds, int tenths, int unit) {
			((TextView)view.findViewById(R.id.create_physical_height_unit)).setText(UnitUtil.HEIGHT_UNIT[unit]);
			((EditText)view.findViewById(R.id.create_physical_height_value)).setText((hundreds * 100 + tens * 10 + ones) + "." + tenths);
			getArguments().putFloat("CREATE_HEIGHT", Float.valueOf((hundreds * 100 + tens * 10 + ones) + "." + tenths + "f"));
			// Stores the picked unit string, which initData later shows as the height label.
			getArguments().putString("CREATE_HEIGHT_UNIT", UnitUtil.HEIGHT_UNIT[unit]);
		}
	};
	
	/**
	 * Changes only the waist value; the waist unit comes from the shared unit picker.
	 */
	private UserInfoPicker.UserInfoPickerChange onUserInfoWaistPickerChangeListener = new UserInfoPicker.UserInfoPickerChange() {
		
		@Override
		public void onUserInfoPickerChange(int ones, int tens, int hundreds, int tenths, int unit) {
			((EditText)view.findViewById(R.id.create_physical_waist_value)).setText((hundreds * 100 + tens * 10 + ones) + "." + tenths);
			// The unit index is ignored here; waist and hips units change only through the
			// shared unit picker.
			getArguments().putFloat("CREATE_WAIST", Float.valueOf((hundreds * 100 + tens * 10 + ones) + "." + tenths + "f"));
		}
	};
	
	/**
	 * Writes the unit for both waist and hips in one step, so the two always share a unit choice.
	 */
	private UserInfoPicker.UserInfoPickerChange onUserInfoUnitPickerChangeListener = new UserInfoPicker.UserInfoPickerChange() {
		
		@Override
		public void onUserInfoPickerChange(int ones, int tens, int hundreds, int tenths, int unit) {
			((TextView)view.findViewById(R.id.create_physical_unit)).setText(UnitUtil.HIPS_UNIT[unit]);
			// One unit choice sets both hips and waist, each from its own table at the same index.
			// The label shows the hips entry.
			getArguments().putString("CREATE_HIPS_UNIT", UnitUtil.HIPS_UNIT[unit]);
			// initData and the waist picker read this key to restore the label and the preset
			// index.
			getArguments().putString("CREATE_WAIST_UNIT", UnitUtil.WAIST_UNIT[unit]);
		}
	};
	
	/**
	 * Changes only the hips value, in the same way as the waist listener.
	 */
	private UserInfoPicker.UserInfoPickerChange onUserInfoHipsPickerChangeListener = new UserInfoPicker.UserInfoPickerChange() {
		
		@Override
		public void onUserInfoPickerChange(int ones, int tens, int hundreds, int tenths, int unit) {
			((EditText)view.findViewById(R.id.create_physical_hips_value)).setText((hundreds * 100 + tens * 10 + ones) + "." + tenths);
			// Stored as a float built from the digits, e.g. tens 9, ones 8, tenths 0 gives 98.0.
			getArguments().putFloat("CREATE_HIPS", Float.valueOf((hundreds * 100 + tens * 10 + ones) + "." + tenths + "f"));
		}
	};
}
