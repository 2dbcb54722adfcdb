/*
 * Loads the users registered to the stored device code and lists every one except the signed-in
 * user. initData builds both response listeners and queues a single GET with no retries. It then
 * shows a spinner, which either listener hides when the reply arrives. Tapping the device menu
 * area pops the activity's fragment back stack.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.adapter.DeviceMemberAdapter;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.UserListInfoEntity;
import com.calbetro.wellet.views.SimpleMessageDialogOK;
import com.calbetro.welletbluetooth.R;

import java.util.ArrayList;

public class DeviceMemberManagementFragment extends BaseFragment{
	private ListView mMemberList = null;
	private DeviceMemberAdapter mAdapter = null;
	private Response.Listener<UserListInfoEntity> listenerMemberList;
	private Response.ErrorListener errorListenerMemberList;
	/**
	 * Holds the stored device code after percent-encoding; it is used only to build the request
	 * URL.
	 */
	private String deviceCode;
	/**
	 * The signed-in user's sequence as decimal text; each member's user_seq is turned into text
	 * the same way before comparing.
	 */
	private String strUserSeq;
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_device_member_management,null);
		return view;
	}
	
	protected void findView() {
		super.findView();
		
		// The list starts with no adapter; one is attached only when a 200 response arrives.
		mMemberList = (ListView)view.findViewById(R.id.device_member_managerment_listview);
		RelativeLayout rlDeviceMenuArea = (RelativeLayout)view.findViewById(R.id.device_menu_area_id);
		rlDeviceMenuArea.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Uses the activity's fragment manager, so this returns to whatever screen was
					// on the back stack before this one.
					FragmentManager fm = getActivity().getFragmentManager();
					fm.popBackStack();
				}
			});
	}
	
	@Override
	protected void initData() {
		super.initData();
		
		// getLong falls back to 1 when nothing is stored; appending "" turns, say, 42 into "42".
		strUserSeq = WelletApplication.getApplication()
				.getSharedPreferencesHelper().getLong("USER_SEQ", 1) + "";
		Log.d("strUserSeq",strUserSeq);
		
		listenerMemberList = new Response.Listener<UserListInfoEntity>() {
			@Override
			public void onResponse(UserListInfoEntity response) {
				
				// A reply can arrive after the fragment is detached, when getActivity is null and
				// no view may be touched.
				if (getActivity() == null || !isAdded()) {
					return;
				}
				showProgressImeadiatly(false);
				if ("200".equals(response.result_code)) {
					// list every member of the device except the current user
					ArrayList<UserListInfoEntity.UserInfo> members = new ArrayList<UserListInfoEntity.UserInfo>();
					for(int i = 0;i < response.results.size();i++) {
						Log.d("memberSeq",response.results.get(i).user_seq + "");
						// With strUserSeq "7" and results having user_seq 3, 7 and 9, members ends
						// up holding 3 and 9.
						if (!String.valueOf(response.results.get(i).user_seq).equals(strUserSeq)) {
							members.add(response.results.get(i));
						}
					}
					// A fresh adapter is built on each success, replacing whatever the list showed
					// before.
					mAdapter = new DeviceMemberAdapter(getActivity(),members);
					mMemberList.setAdapter(mAdapter);
				}  else {
					// Any result_code other than "200", including a missing one, shows the same
					// generic dialog as a network failure.
					showErrorDialog();
				}
			}
		};
		
		errorListenerMemberList = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (getActivity() == null || !isAdded()) {
					return;
				}
				showProgressImeadiatly(false);
				showErrorDialog();
			}
		};
		deviceCode = WelletApplication.getApplication()
				.getSharedPreferencesHelper().getString("USER_DEVICE_CODE", "");
		// The code is stored raw, so it is percent-encoded for the query.
		deviceCode = CreateUserFragmentStep5.encodeParam(deviceCode);
		String url = String.format(ServerConfig.USER_LOGIN_LIST, deviceCode);
		SimpleJSONRequest<UserListInfoEntity> request = new SimpleJSONRequest<UserListInfoEntity>(
				url, UserListInfoEntity.class, null, listenerMemberList,
				errorListenerMemberList);
		// 5000 ms timeout, zero retries and a zero backoff multiplier: one attempt only, and a
		// timeout goes to errorListenerMemberList.
		request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0));
		WelletApplication.getApplication().getRequestQueue().add(request);
		// The spinner is shown after the request is queued. Either listener hides it.
		showProgressImeadiatly(true);
	}
	
	/**
	 * The dialog object is not kept, and its OK handler is empty, so pressing OK changes nothing
	 * here.
	 */
	private void showErrorDialog() {
		new SimpleMessageDialogOK(getActivity(), "Error", "Error") {
			
			@Override
			public void onOKClicked() {
			}
		};
	}
}
