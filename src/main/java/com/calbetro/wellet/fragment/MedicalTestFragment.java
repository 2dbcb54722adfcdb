/*
 * Hub screen for three self-tests: skin age, stress and hair loss. A segmented control shows one
 * of three panels, and each panel's start button opens that test's first step one fragment level
 * deeper. initData fills the header with the user's nickname and today's date, and appends the
 * supported language codes to a static list.
 */
package com.calbetro.wellet.fragment;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.views.SegmentedRadioGroup;
import com.calbetro.welletbluetooth.R;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class MedicalTestFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener{
	
	/**
	 * Held statically, so its contents outlive this fragment instance and other classes can read
	 * them.
	 */
	public static ArrayList<String> SUPPORT_LANG = new ArrayList<String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_medical_test, null);
		return view;
	}

	@Override
	protected void findView() {
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The title comes from a string resource and is set once the activity exists.
		screenName.setText(getString(R.string.medical_test_title));
	}
	
	@Override
	protected void initAction() {
		((SegmentedRadioGroup)view.findViewById(R.id.medical_test_segment)).setOnCheckedChangeListener(this);
		view.findViewById(R.id.skinage_test_start).setOnClickListener(this);
		view.findViewById(R.id.stress_test_start).setOnClickListener(this);
		view.findViewById(R.id.hairloss_test_start).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Each start case builds its own first-step fragment and places it through the static
		// BaseFragment.setFragment.
		BaseFragment fragment = null;
		switch (v.getId()) {
		case R.id.skinage_test_start:
			fragment = new MedicalTestSkinAgeFragmentStep1();
			fragment.setFragmentLevel(fragmentLevel + 1);
			BaseFragment.setFragment(getActivity(), fragment);
			break;

		case R.id.stress_test_start:
			fragment = new MedicalTestStressFragmentStep1();
			fragment.setFragmentLevel(fragmentLevel + 1);
			BaseFragment.setFragment(getActivity(), fragment);
			break;

		case R.id.hairloss_test_start:
			fragment = new MedicalTestHairLossFragmentStep1();
			fragment.setFragmentLevel(fragmentLevel + 1);
			BaseFragment.setFragment(getActivity(), fragment);
			break;
			

		// Clicks from this id are consumed here and do not reach the base handler.
		case R.id.trend_current_info_type:
			break;

		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void initData() {
		// The nickname is set only when UserManager holds user info.
		if (UserManager.getInstance(getActivity()).getUserInfo() != null) {
			userName.setText(UserManager.getInstance(getActivity()).getUserInfo().results.user_nickname);
		}
		((TextView)view.findViewById(R.id.medical_test_date_id)).setText(DateFormat.format("yyyy.MM.dd", GregorianCalendar.getInstance()));
		SUPPORT_LANG.add("ja");
		SUPPORT_LANG.add("en");
		SUPPORT_LANG.add("ko");
		SUPPORT_LANG.add("zh");
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each checked segment shows its panel and hides the other two; an unknown id leaves
		// visibility unchanged.
		switch (checkedId) {
		case R.id.medical_test_skinage_btn:
			view.findViewById(R.id.medical_test_skinage_panel).setVisibility(View.VISIBLE);
			view.findViewById(R.id.medical_test_stress_panel).setVisibility(View.GONE);
			view.findViewById(R.id.medical_test_hairloss_panel).setVisibility(View.GONE);
			break;

		case R.id.medical_test_stress_btn:
			view.findViewById(R.id.medical_test_skinage_panel).setVisibility(View.GONE);
			view.findViewById(R.id.medical_test_stress_panel).setVisibility(View.VISIBLE);
			view.findViewById(R.id.medical_test_hairloss_panel).setVisibility(View.GONE);
			break;

		case R.id.medical_test_hairloss_btn:
			view.findViewById(R.id.medical_test_skinage_panel).setVisibility(View.GONE);
			view.findViewById(R.id.medical_test_stress_panel).setVisibility(View.GONE);
			view.findViewById(R.id.medical_test_hairloss_panel).setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
}
