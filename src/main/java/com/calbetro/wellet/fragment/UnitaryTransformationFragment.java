/*
 * Lets the user pick units for weight, length, body size and temperature, and saves them to the
 * server. initData loads the stored unit set and clicks the matching radio buttons. Those clicks
 * fire onCheckedChanged, which keeps the four type fields in step with the checked buttons. The
 * apply button sends these fields in a registration request. A result code of "200" starts a
 * second request that reads the units back, stores them in UserManager and opens HomeFragment.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.CommonEntity;
import com.calbetro.wellet.entities.UnitEntity;
import com.calbetro.wellet.utils.UnitUtil;
import com.calbetro.welletbluetooth.R;

public class UnitaryTransformationFragment extends BaseFragment implements
		RadioGroup.OnCheckedChangeListener {

	public UnitaryTransformationFragment() {

	}

	/**
	 * The current selections, seeded from the stored unit set and updated by onCheckedChanged.
	 * Weight, length and size hold UnitUtil constants, and temperature holds 0 for Celsius or 1
	 * for Fahrenheit.
	 */
	private int weightType;
	private int lengthType;
	private int sizeType;
	private int tempType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_unitary_transformation, null);
		return view;
	}

	@Override
	protected void findView() {
		super.findView();
		screenName.setText("Unitary Transformation");
		menuBtn.setBackgroundResource(R.drawable.common_ico_back);
		((View) optionBtn.getParent()).setVisibility(View.INVISIBLE);
		((View) userName.getParent()).setVisibility(View.INVISIBLE);

	}

	@Override
	protected void initAction() {
		super.initAction();
		((RadioGroup) view.findViewById(R.id.weight_unit))
				.setOnCheckedChangeListener(this);
		((RadioGroup) view.findViewById(R.id.length_unit))
				.setOnCheckedChangeListener(this);
		((RadioGroup) view.findViewById(R.id.size_unit))
				.setOnCheckedChangeListener(this);
		((RadioGroup) view.findViewById(R.id.temp_unit))
				.setOnCheckedChangeListener(this);
	
		view.findViewById(R.id.unitaty_apply_btn).setOnClickListener(this);
	}

	

	@Override
	protected void initData() {
		UnitEntity.UnitSet userUnits = UserManager.getInstance(getActivity()).getUserUnit();
		// Without a stored unit set, the fields stay at their default of 0 and the base initData
		// is not called.
		if(userUnits == null)
			return;
		weightType = userUnits.weight;
		lengthType = userUnits.height;
		sizeType = userUnits.hips;
		tempType = userUnits.temperature;
		// performClick checks the button and fires onCheckedChanged, so each field is read back
		// from the buttons. Any stored value other than the first constant selects the second
		// unit.
		if(weightType == UnitUtil.WEIGHT_KG)
			view.findViewById(R.id.weight_kg).performClick();
		else view.findViewById(R.id.weight_lb).performClick();
		if(lengthType == UnitUtil.HEIGHT_CM)
			view.findViewById(R.id.length_cm).performClick();
		else view.findViewById(R.id.length_ft).performClick();
		if(sizeType == UnitUtil.HIPS_CM)
			view.findViewById(R.id.size_cm).performClick();
		else view.findViewById(R.id.size_inch).performClick();
		// Temperature is compared with 0 rather than with a UnitUtil constant.
		if(tempType == 0)
			view.findViewById(R.id.temperature_celsius).performClick();
		else view.findViewById(R.id.temperature_fahrenheit).performClick();
		super.initData();
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.unitaty_apply_btn:
			applyUnit();
			break;
		default:
			if(v == menuBtn.getParent())
			{
				FragmentManager fm = getFragmentManager();
				fm.popBackStack();
			}
			else
				super.onClick(v);
			break;
		}
	}
	
	private void applyUnit() {
		// The user sequence is read from preferences, or 1 if absent. It is formatted into the
		// registration URL, followed by length, weight, temperature and the body-size value twice,
		// in that order.
		long user_seq = WelletApplication.getApplication().getSharedPreferencesHelper()
				.getLong("USER_SEQ", 1);
		
		String url = String.format(ServerConfig.API_REG_UNIT,
				user_seq, lengthType,
				weightType, tempType, sizeType, sizeType);
		SimpleJSONRequest<CommonEntity> request = new SimpleJSONRequest<CommonEntity>(Method.GET,
				url, CommonEntity.class, null, new Response.Listener<CommonEntity>() {

					@Override
					public void onResponse(CommonEntity response) {

						showProgressImeadiatly(false);
						// Only a non-null response with result code "200" counts as saved.
						// Anything else shows the network error dialog.
						if (response != null && "200".equals(response.result_code)) {
							handleUpdateSuccessful();
							
						} else {
							
							showNetworkErroDialog();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						showProgressImeadiatly(false);
						showNetworkErroDialog();
					}
				});
		// The progress indicator is shown before the request is queued, and either callback of
		// this request hides it.
		showProgressImeadiatly(true);
		WelletApplication.getApplication().getRequestQueue().add(request);
	}

	private void handleUpdateSuccessful() {
		// Reads the units back from the server, with the user sequence defaulting to 0 here, so
		// UserManager holds the server's copy before HomeFragment opens.
		long user_seq = WelletApplication.getApplication().getSharedPreferencesHelper()
				.getLong("USER_SEQ", 0);
		SimpleJSONRequest<UnitEntity> request = new SimpleJSONRequest<UnitEntity>(Method.GET,
				ServerConfig.API_GET_UNIT + user_seq, UnitEntity.class, null,
				new Response.Listener<UnitEntity>() {

					@Override
					public void onResponse(UnitEntity response) {
						if (response != null && "200".equals(response.result_code)) {
							// On success, the returned set replaces the stored units and
							// HomeFragment is shown. A different result code falls through to the
							// error dialog.
							UserManager.getInstance(getActivity()).setUserUnit(response.unitSet);
							BaseFragment fragment = new HomeFragment();
							setFragment(getActivity(), fragment);
							return;
						}
						showNetworkErroDialog();
					}
					
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						showProgressImeadiatly(false);
						showNetworkErroDialog();
					}
				});
		WelletApplication.getApplication().getRequestQueue().add(request);
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each group sets its field from the checked state of one button. If that button is not
		// checked, the other unit is taken.
		switch (group.getId()) {
		case R.id.weight_unit:
			if(((RadioButton)view.findViewById(R.id.weight_kg)).isChecked())
				weightType = UnitUtil.WEIGHT_KG;
			else weightType = UnitUtil.WEIGHT_LB;
			break;
		case R.id.length_unit:
			if(((RadioButton)view.findViewById(R.id.length_cm)).isChecked())
				lengthType = UnitUtil.HEIGHT_CM;
			else lengthType = UnitUtil.HEIGHT_FT;
			break;
		case R.id.size_unit:
			if(((RadioButton)view.findViewById(R.id.size_cm)).isChecked())
				sizeType = UnitUtil.HIPS_CM;
			else sizeType = UnitUtil.HIPS_INCH;
			break;
		case R.id.temp_unit:
			if(((RadioButton)view.findViewById(R.id.temperature_celsius)).isChecked())
				tempType = 0;
			else tempType = 1;
			break;
		default:
			break;
		}
	}

}
