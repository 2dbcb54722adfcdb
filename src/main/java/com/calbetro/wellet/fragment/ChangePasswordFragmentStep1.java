/*
 * Collects the old password, a new password and its confirmation, checks them locally, then sends
 * a GET request to change the password. All three fields use this fragment as their TextWatcher,
 * so any edit hides the notice line. That same notice shows both validation errors and server
 * failures. The user sequence is read from shared preferences when the button is pressed, and both
 * passwords are URL-encoded into the request URL. On success the fragment goes back; on failure it
 * stays with the notice shown.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.CommonEntity;
import com.calbetro.welletbluetooth.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ChangePasswordFragmentStep1 extends BaseFragment  implements TextWatcher{
	/**
	 * URL-encodes form-style with UTF-8, e.g. "a b&c" becomes "a+b%26c". Every Java platform
	 * supports UTF-8, so the checked exception cannot occur here and is rethrown unchecked.
	 */
	private static String encodeParam(CharSequence value) {
		try {
			return URLEncoder.encode(value.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	@Override
	protected void initData() {
		// Missing user info is ignored, leaving the email field as the layout defines it.
		try{
			((TextView) view.findViewById(R.id.setting_user_email)).setText(UserManager.getInstance(getActivity()).getUserInfo().results.user_email);
		}catch(Exception ex){
			//Ignores
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_change_password_step1, null);
		return view;
	}
	
	@Override
	protected void findView() {
		super.findView();
		screenName.setText("Change Password");
		menuBtn.setBackgroundResource(R.drawable.common_ico_back);
		((View) optionBtn.getParent()).setVisibility(View.INVISIBLE);
		((View) userName.getParent()).setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void initAction() {
		super.initAction();
		// All three fields report to this fragment, so onTextChanged clears the notice whichever
		// one changes.
		view.findViewById(R.id.setting_change_password_next_btn).setOnClickListener(this);
		((EditText)view.findViewById(R.id.change_pwd_old)).addTextChangedListener(this);
		((EditText)view.findViewById(R.id.change_pwd_new)).addTextChangedListener(this);
		((EditText)view.findViewById(R.id.change_pwd_new_confirm)).addTextChangedListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_change_password_next_btn:
			
			// Nothing is sent unless all four checks pass; a failing check has already written its
			// notice.
			if(checkPasswordCondition()){
				long user_seq = WelletApplication.getApplication().getSharedPreferencesHelper().getLong("USER_SEQ", 1);
				// Arguments fill API_CHANGE_PW in order: user sequence (1 when absent), encoded
				// old password, encoded new password. Encoding keeps characters such as & or # in
				// a password from breaking the query.
				String url = String.format(ServerConfig.API_CHANGE_PW, user_seq+"",encodeParam(((TextView) view.findViewById(R.id.change_pwd_old)).getText()),encodeParam(((TextView) view.findViewById(R.id.change_pwd_new)).getText()));
				SimpleJSONRequest<CommonEntity> jsonObjectRequest = new SimpleJSONRequest<CommonEntity>(Request.Method.GET, url, CommonEntity.class, null, listener, errorListener);
				WelletApplication.getApplication().getRequestQueue().add(jsonObjectRequest);
				// Clears any earlier notice; the listeners show it again on failure.
				view.findViewById(R.id.change_pwd_notice).setVisibility(View.INVISIBLE);
				showProgressImeadiatly(true);
			}
			
			break;
		default:
			if(v == menuBtn.getParent()){
				FragmentManager fm= getFragmentManager();
				fm.popBackStack();
			} else {
				super.onClick(v);
			}
			break;
		}
	}
	
	/**
	 * Checks run in a fixed order and only the first failure is reported, e.g. old "x", new "ab",
	 * confirm "" yields "Please confirm new password." Text is compared exactly, with no trimming,
	 * so a trailing space makes two entries differ.
	 */
	private boolean checkPasswordCondition(){
		boolean flag = true;
		if(((TextView)view.findViewById(R.id.change_pwd_old)).getText().toString().equals("")){
			view.findViewById(R.id.change_pwd_notice).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.change_pwd_notice)).setText("Old password is empty.");
			flag = false;
		} else if(((TextView)view.findViewById(R.id.change_pwd_new)).getText().toString().equals("")){
			view.findViewById(R.id.change_pwd_notice).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.change_pwd_notice)).setText("New password is empty.");
			flag = false;
		} else if(((TextView)view.findViewById(R.id.change_pwd_new_confirm)).getText().toString().equals("")){
			view.findViewById(R.id.change_pwd_notice).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.change_pwd_notice)).setText("Please confirm new password.");
			flag = false;
		}else if(!((TextView)view.findViewById(R.id.change_pwd_new)).getText().toString().equals(((TextView)view.findViewById(R.id.change_pwd_new_confirm)).getText().toString())){
			view.findViewById(R.id.change_pwd_notice).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.change_pwd_notice)).setText("New password is not matching.");
			flag = false;
		} else {
			flag = true;
		}
		return flag;
	}
	
	/**
	 * Created along with the fragment, so it exists before any click can queue a request.
	 */
	private Response.Listener<CommonEntity> listener = new Response.Listener<CommonEntity>() {
        @Override
        public void onResponse(CommonEntity response) {
        	if(getActivity() == null || !isAdded())
        		return;
			showProgressImeadiatly(false);
			// A null response or any code other than "200" is shown as a failure.
			if((response != null) && ("200".equals(response.result_code))){
				back();
			} else {
				// Server refusals and network errors show the same notice text.
				view.findViewById(R.id.change_pwd_notice).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.change_pwd_notice)).setText(getResources().getString(R.string.setting_account_notice_password_title));
			}
        }
    };
    
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
        	if(getActivity() == null || !isAdded())
        		return;
			showProgressImeadiatly(false);
			view.findViewById(R.id.change_pwd_notice).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.change_pwd_notice)).setText(getResources().getString(R.string.setting_account_notice_password_title));
        }
    };
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any edit in any of the three fields hides the notice, so a stale message does not stay
		// beside changed input.
		view.findViewById(R.id.change_pwd_notice).setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		
	}
}
