/*
 * Shows the account settings screen with three actions: opening the change-password step, deleting
 * the account and resetting the user's stored data. Delete and reset each ask for confirmation in
 * a warning dialog. After confirmation they queue a Volley request built from the user sequence
 * number that initData reads from shared preferences. initData also builds the delete-account
 * listeners, so it must have run before deleteAccount is called; the reset listeners are created
 * per request instead. Every listener drops the reply once the fragment is detached.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.activities.LoginActivity;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.CommonEntity;
import com.calbetro.wellet.views.SimpleMessageDialog;
import com.calbetro.wellet.views.SimpleMessageDialogOK;
import com.calbetro.welletbluetooth.R;

public class ChangePasswordFragment extends BaseFragment{
	/**
	 * User sequence number as a decimal string for the URL templates, e.g. a stored 42 becomes
	 * "42"; assigned in initData.
	 */
	private String strUserSeq;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_change_password, null);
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
		view.findViewById(R.id.setting_change_password_btn).setOnClickListener(this);
		view.findViewById(R.id.setting_unsubscribe_btn).setOnClickListener(this);
		view.findViewById(R.id.setting_data_reset_btn).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_change_password_btn:
			BaseFragment changePassword = new ChangePasswordFragmentStep1();
			// The new step gets this fragment's level plus one before setFragment shows it.
			changePassword.setFragmentLevel(fragmentLevel + 1);
			setFragment(getActivity(), changePassword);
			
			break;
		case R.id.setting_unsubscribe_btn:
			// The delete request is sent only from the dialog's onOKClicked, so nothing goes out
			// until the user confirms.
			new SimpleMessageDialog(getActivity(), getString(R.string.device_delete_account_message), getString(R.string.common_warning)){
				
				@Override
				public void onOKClicked() {
					deleteAccount();
				}
			};
			break;
		case R.id.setting_data_reset_btn:
			new SimpleMessageDialog(getActivity(), getString(R.string.setting_reset_user_data_message), getString(R.string.common_warning)){
				
				@Override
				public void onOKClicked() {
					resetData();
				}
			};
			break;
		default:
			// A click whose view is menuBtn's parent is treated as back and pops the back stack;
			// any other unmatched view is left to BaseFragment.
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
	 * Delete-account callbacks; both stay null until initData assigns them.
	 */
	private Response.Listener<CommonEntity> listenerDeleteAccount;
	private Response.ErrorListener errorListenerDeleteAccount;
	private void deleteAccount(){
		// ServerConfig.DELETE_ACCOUNT is a format template filled with strUserSeq.
		String url = String.format(ServerConfig.DELETE_ACCOUNT, strUserSeq);
		
		SimpleJSONRequest<CommonEntity> jsonObjectRequest = new SimpleJSONRequest<CommonEntity>(url, CommonEntity.class, null, listenerDeleteAccount, errorListenerDeleteAccount);
		// 5000 ms timeout, no retries and a zero backoff multiplier, so a timeout goes straight to
		// the error listener instead of resending.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0));
		WelletApplication.getApplication().getRequestQueue().add(jsonObjectRequest);
		// Each listener hides this indicator again before showing any result.
		showProgressImeadiatly(true);
	}
	
	private void resetData(){
		String url = String.format(ServerConfig.RESET_USER_DATA, strUserSeq);
		SimpleJSONRequest<CommonEntity> jsonObjectRequest = new SimpleJSONRequest<CommonEntity>(url, CommonEntity.class, null, 
				new Response.Listener<CommonEntity>() {

					@Override
					public void onResponse(CommonEntity response) {
						// Volley delivers after the request finishes, when the user may have left
						// the screen; getActivity() and getString would then fail, so the reply is
						// dropped.
						if(getActivity() == null || !isAdded())
							return;
						showProgressImeadiatly(false);
						if("200".equals(response.result_code)){
							// Only a result_code of "200" counts as success, and only then is the
							// measurement info held by UserManager cleared.
							UserManager.getInstance(getActivity()).setMeasurementInfo(null);
							new SimpleMessageDialogOK(getActivity(), getString(R.string.setting_reset_user_data_ok_message), "Success"){
								
								@Override
								public void onOKClicked() {
								}
							};
						} else {
							// Reset failures reuse the delete-account error dialog.
							showDeleteAccountErrorDialog();
						}
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if(getActivity() == null || !isAdded())
							return;
						showProgressImeadiatly(false);
						showDeleteAccountErrorDialog();
					}
				});
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0));
		WelletApplication.getApplication().getRequestQueue().add(jsonObjectRequest);
		showProgressImeadiatly(true);
	}
	
	private void showDeleteAccountErrorDialog(){
		new SimpleMessageDialogOK(getActivity(), "Error", "Error"){
			@Override
			public void onOKClicked() {
			}
		};
	}
	
	@Override
	protected void initData() {
		// If the user info or its results is missing, the exception is swallowed and the email
		// field keeps its layout text.
		try{
			((TextView) view.findViewById(R.id.setting_user_email)).setText(UserManager.getInstance(getActivity()).getUserInfo().results.user_email);
		}catch(Exception ex){
			//Ignores
		}
		// A missing USER_SEQ falls back to 1.
		strUserSeq = "" + WelletApplication.getApplication().getSharedPreferencesHelper().getLong("USER_SEQ", 1);
		listenerDeleteAccount = new Response.Listener<CommonEntity>() {
			@Override
			public void onResponse(CommonEntity response) {
				if(getActivity() == null || !isAdded())
					return;
				showProgressImeadiatly(false);
				if("200".equals(response.result_code)){
					// Auto-login is turned off and CHECK_UNKNOW set before the login screen opens;
					// finishing the activity keeps the user from going back into the deleted
					// account.
					WelletApplication.getApplication().getSharedPreferencesHelper().setBoolean("AUTO_LOGIN", false);
	            	WelletApplication.getApplication().getSharedPreferencesHelper().setBoolean("CHECK_UNKNOW", true);
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
					getActivity().finish();
				} else {
					showDeleteAccountErrorDialog();
				}
				
			}
		};
		
		errorListenerDeleteAccount = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(getActivity() == null || !isAdded())
					return;
				showProgressImeadiatly(false);
				showDeleteAccountErrorDialog();
			}
		};
	}
	
}
