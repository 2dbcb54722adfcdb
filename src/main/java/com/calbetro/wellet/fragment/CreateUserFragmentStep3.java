/*
 * Collects the name, nickname, gender and birth date for step three of user creation, using the
 * fragment's arguments Bundle as the form state. Each input writes into that Bundle as it changes:
 * the text watchers store the name and nickname, the radio group stores the gender, and the date
 * picker stores the birth date. initData reads the same keys back, so the fields show earlier
 * input when the fragment is rebuilt. The next button checks that the three text fields are
 * non-empty, then hands the Bundle on to step four.
 */
package com.calbetro.wellet.fragment;

import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.calbetro.wellet.fragment.dialog.DatePickerFragment;
import com.calbetro.welletbluetooth.R;

public class CreateUserFragmentStep3 extends BaseFragment implements RadioGroup.OnCheckedChangeListener, DatePickerDialog.OnDateSetListener{

	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with no parent and keeps the root in the inherited view field, which every
        // later findViewById in this class reads.
        view = inflater.inflate(R.layout.fragment_create_user_step3,null);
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
		view.findViewById(R.id.create_step3_next_btn).setOnClickListener(this);
		((RadioGroup)view.findViewById(R.id.create_gender_segment_id)).setOnCheckedChangeListener(this);
		((EditText)view.findViewById(R.id.create_name)).addTextChangedListener(nameWatcher);
		((EditText)view.findViewById(R.id.create_nick_name)).addTextChangedListener(nickNameWatcher);
		view.findViewById(R.id.create_birthday).setOnClickListener(this);
	}
	
	@Override
	protected void initData() {
		super.initData();
		// Any gender value other than "female", including a missing one, selects the man segment.
		if("female".equals(getArguments().getString("CREATE_GENDER"))){
			((RadioGroup)view.findViewById(R.id.create_gender_segment_id)).check(R.id.create_gender_woman_segment_id);
		}else{
			((RadioGroup)view.findViewById(R.id.create_gender_segment_id)).check(R.id.create_gender_man_segment_id);
		}
		String name = getArguments().getString("CREATE_NAME");
		if(null != name){
			((EditText)view.findViewById(R.id.create_name)).setText(name);
		}
		String nickName = getArguments().getString("CREATE_NICKNAME");
		if(null != nickName){
			((EditText)view.findViewById(R.id.create_nick_name)).setText(nickName);
		}
		int year = getArguments().getInt("CREATE_BIRTH_YEAR",-1);
		int month = getArguments().getInt("CREATE_BIRTH_MONTH",-1);
		int date = getArguments().getInt("CREATE_BIRTH_DATE",-1);
		// -1 marks a part that was never picked; the date is shown only when all three are set,
		// e.g. year 1990, month 0, date 5 gives "1990/01/5".
		if(year != -1 && month != -1 && date != -1){
			// month is stored zero-based, shown one-based and zero-padded
			String paddedMonth = getArguments().getInt("CREATE_BIRTH_MONTH")+1 < 10 ? 
					"0" + (getArguments().getInt("CREATE_BIRTH_MONTH")+1) : "" +(getArguments().getInt("CREATE_BIRTH_MONTH")+1);
			((EditText)view.findViewById(R.id.create_birthday)).setText(year + "/" + paddedMonth + "/" + date);
		}
	}
	
	@Override
	public void onClick(View v) {
		// The back icon's parent acts as the back button and returns to step two by popping the
		// back stack.
		if(v == menuBtn.getParent()){
			FragmentManager fm = getFragmentManager();
			fm.popBackStack();
		}else if(v.getId() == R.id.create_step3_next_btn){
			// Only an exactly empty string fails here, so text made only of spaces passes.
			if("".equals(((EditText)view.findViewById(R.id.create_name)).getText().toString())){
				showEnterFieldErrorDialog();
			}else if("".equals(((EditText)view.findViewById(R.id.create_nick_name)).getText().toString())){
				showEnterFieldErrorDialog();
			}else if("".equals(((EditText)view.findViewById(R.id.create_birthday)).getText().toString())){
				showEnterFieldErrorDialog();
			}else {
				BaseFragment fragment = new CreateUserFragmentStep4();
				// The next step gets the same Bundle, so values gathered so far travel with it.
				fragment.setArguments(getArguments());
				fragment.setFragmentLevel(fragmentLevel + 1);
				setFragment(getActivity(), fragment);
			}
		}else {
			switch (v.getId()) {
				case R.id.create_birthday:
					int year = getArguments().getInt("CREATE_BIRTH_YEAR",-1);
					int month = getArguments().getInt("CREATE_BIRTH_MONTH",-1);
					int date = getArguments().getInt("CREATE_BIRTH_DATE",-1);
					// Before any date has been picked, all three values passed in are -1.
					DatePickerFragment datePicker = new DatePickerFragment(year, month, date);
					datePicker.setOnDateSetListener(this);
					datePicker.show(getFragmentManager(), "ProgressDialogTag");
					break;
				default:
					super.onClick(v);
					break;
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any other checked id leaves the stored gender unchanged.
		switch (checkedId) {
		case R.id.create_gender_man_segment_id:
			getArguments().putString("CREATE_GENDER", "male");
			break;
		case R.id.create_gender_woman_segment_id:
			getArguments().putString("CREATE_GENDER", "female");
			break;
		}
	}
	
	private TextWatcher nameWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Runs on every edit, so clearing the field stores an empty string rather than
			// removing the key.
			getArguments().putString("CREATE_NAME", s.toString());
		}
	};
	
	private TextWatcher nickNameWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			getArguments().putString("CREATE_NICKNAME", s.toString());
		}
	};

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The month is stored as the picker gives it, zero-based, which is what initData and the
		// picker call in onClick expect.
		getArguments().putInt("CREATE_BIRTH_YEAR", year);
		getArguments().putInt("CREATE_BIRTH_MONTH", monthOfYear);
		getArguments().putInt("CREATE_BIRTH_DATE", dayOfMonth);
		// Shown one-based and padded to two digits: monthOfYear 8 gives "09", monthOfYear 10 gives
		// "11".
		String month = monthOfYear + 1 < 10 ?
				"0" + (monthOfYear + 1) : "" + (monthOfYear + 1);
		((EditText)this.view.findViewById(R.id.create_birthday)).setText(year + "/" + month + "/" + dayOfMonth);
	}
}
