/*
 * Lets the user replace the device code tied to their account. The field starts with the saved
 * code and upper-cases typed letters. Next sends the code and the user's sequence to the server in
 * one GET. On a "200" reply the upper-cased field text becomes the saved code, the stored
 * BLE_DEVICE_ADDR is blanked and the screen goes back. Any other reply or a network error shows
 * the notice, which the next edit or the next send hides again.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.CommonEntity;
import com.calbetro.welletbluetooth.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Registered as its own text watcher; only onTextChanged does anything.
 */
public class EditDeviceCodeFragment extends BaseFragment implements TextWatcher{
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_device_code_edit,null);
		EditText editDeviceCode = (EditText) view.findViewById(R.id.edit_device_code);
		// The AllCaps filter upper-cases letters as they are typed, e.g. "ab12" appears as "AB12".
		editDeviceCode.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
		return view;
	}
	
	protected void findView(){
		super.findView();
		screenName.setText("Device Code Edit");
		menuBtn.setBackgroundResource(R.drawable.common_ico_back);
		// Shows the code saved in preferences, or an empty field when none is stored.
		String old_device_code = WelletApplication.getApplication().getSharedPreferencesHelper().getString("USER_DEVICE_CODE", "");
		((EditText)view.findViewById(R.id.edit_device_code)).setText(old_device_code);
		((View)optionBtn.getParent()).setVisibility(View.INVISIBLE);
		((View)userName.getParent()).setVisibility(View.INVISIBLE);
	}

	protected void initAction(){
		super.initAction();
		((EditText)view.findViewById(R.id.edit_device_code)).addTextChangedListener(this);
		// This fragment is the click listener, so onClick dispatches on the view id.
		view.findViewById(R.id.device_code_edit_next_btn).setOnClickListener(this);
	}
	
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.device_code_edit_next_btn:
			long user_seq = WelletApplication.getApplication()
					.getSharedPreferencesHelper().getLong("USER_SEQ", 1);
			// Upper-cased again here and in the success listener, so the code sent and the code
			// saved use the same case.
			String newDeviceCode = ((EditText)view.findViewById(R.id.edit_device_code)).getText().toString().toUpperCase();
			String device_code = "";
			try {
				// URLEncoder writes a space as "+", so "AB 12" goes out as "AB+12"; if encoding
				// throws, device_code stays as initialised.
				device_code = URLEncoder.encode(newDeviceCode, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			// The template takes the user sequence text first and the encoded code second.
			String url = String.format(ServerConfig.API_CHANGE_DEVICE_CODE, user_seq+"",device_code);
			SimpleJSONRequest<CommonEntity> request = new SimpleJSONRequest<CommonEntity>(Method.GET,
	                    url, CommonEntity.class, null, listener, errorListener);
			WelletApplication.getApplication().getRequestQueue().add(request);
			showProgressImeadiatly(true);
			
			// Clears any notice from an earlier attempt; the listeners show it again if this one
			// fails.
			view.findViewById(R.id.edit_device_code_notice).setVisibility(View.INVISIBLE);
			break;
			
		default:
			// The back arrow is matched through its parent view; other unmatched clicks go to
			// BaseFragment's handling.
			if (v == menuBtn.getParent()) {
					FragmentManager fm = getFragmentManager();
					fm.popBackStack();
				}else{
					super.onClick(v);
				}
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any edit to the code hides the failure notice.
		view.findViewById(R.id.edit_device_code_notice).setVisibility(View.INVISIBLE);
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	private Response.Listener<CommonEntity> listener = new Response.Listener<CommonEntity>() {
		@Override
		public void onResponse(CommonEntity response) {
			if (getActivity() == null || !isAdded()) {
				return;
			}
			showProgressImeadiatly(false);
			if("200".equals(response.result_code)){
				// The field is read again when the reply arrives, not when the request was sent.
				WelletApplication.getApplication().getSharedPreferencesHelper().setString("USER_DEVICE_CODE", ((EditText)view.findViewById(R.id.edit_device_code)).getText().toString().toUpperCase());
				// Blanks the stored BLE_DEVICE_ADDR whenever the code changes.
				WelletApplication.getApplication().getSharedPreferencesHelper().setString("BLE_DEVICE_ADDR", "");
				back();
			} else {
				// A reply with a code other than "200" leaves the screen open and shows the
				// notice, so the user can edit and retry.
				view.findViewById(R.id.edit_device_code_notice).setVisibility(View.VISIBLE);
			}
		}
	};
	
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			if (getActivity() == null || !isAdded()) {
				return;
			}
			showProgressImeadiatly(false);
			view.findViewById(R.id.edit_device_code_notice).setVisibility(View.VISIBLE);
		}
	};
	
	
	@Override
	public void onDestroy() {
		InputMethodManager imm;
		// This local view shadows the fragment's view field; it is whichever view in the activity
		// has focus.
		View view = getActivity().getCurrentFocus();
    	if (view != null) {
    	    imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	    // Hides the soft keyboard before the fragment is destroyed; if nothing has focus, this
    	    // step is skipped.
    	    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	}
		super.onDestroy();
	}
}
