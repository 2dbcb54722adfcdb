/*
 * Lists the user's past obesity-age records fetched from the server. initData creates the list
 * adapter and attaches it, then callAPI queues a request for the stored user sequence. A 200
 * response hands its list to the adapter, and other result codes leave the list as it is. Request
 * errors other than HTTP 501 show a network error dialog. The back control returns to the previous
 * screen.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.adapter.ObecisyAgeRecordAdapter;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.ObesityAgeRecord;
import com.calbetro.welletbluetooth.R;

import java.util.ArrayList;

public class ObesicyAgeRecordFragment extends BaseFragment {

	private Response.Listener<ObesityAgeRecord> listener = new Response.Listener<ObesityAgeRecord>() {

		@Override
		public void onResponse(ObesityAgeRecord response) {
			showProgressImeadiatly(false);
			// Responses arriving after the fragment is detached are ignored.
			if (getActivity() == null || !isAdded()) {
				return;
			}

			if (response != null && "200".equals(response.result_code)) {
				displayData(response.list);
			} else if (response != null && "501".equals(response.result_code)){
			}
		}
	};

	private com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			showProgressImeadiatly(false);
			// no error dialog when the server reports no data (501)
			if (error == null || error.networkResponse == null || error.networkResponse.statusCode != 501) {
				showNetworkErroDialog();
			}
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_obecisy_age_record, null);
		return view;
	}

	protected void displayData(ArrayList<ObesityAgeRecord.Info> list) {
		// adapter is created in initData before the request is queued, so it exists whenever a
		// response arrives.
		adapter.setData(list);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void findView() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Header setup is done here because findView is empty; the option and user-name areas are
		// hidden.
		screenName.setText(getString(R.string.obesity_age_record_header_title));
		menuBtn.setBackgroundResource(R.drawable.common_ico_back);
		((View)optionBtn.getParent()).setVisibility(View.INVISIBLE);
		((View)userName.getParent()).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void initAction() {
	}

	@Override
	public void onClick(View v) {
		// The back control is the menu button's parent view.
		if (v == menuBtn.getParent()) {
			FragmentManager fm = getFragmentManager();
			fm.popBackStack();
		} else if (v.getId() == R.id.create_step1_next_btn) {/* NEXT BUTTON */
			BaseFragment fragment = new CreateUserFragmentStep2(); 
			fragment.setFragmentLevel(fragmentLevel + 1);
			setFragment(getActivity(), fragment);        
		} else {
			super.onClick(v);
		}
	}

	/**
	 * Created in initData and reused for every response.
	 */
	private ObecisyAgeRecordAdapter adapter;
	@Override
	protected void initData() {
		adapter = new ObecisyAgeRecordAdapter();
		((ListView) view.findViewById(R.id.obecisy_age_record_listview)).setAdapter(adapter);
		callAPI();
	}

	private void callAPI(){
		// Falls back to user sequence 1 when none is stored.
		long user_seq = WelletApplication.getApplication().getSharedPreferencesHelper().getLong("USER_SEQ",1L);

		String apiMethod = ServerConfig.API_OBESITY_RECORD + user_seq;

		SimpleJSONRequest<ObesityAgeRecord> req = new SimpleJSONRequest<ObesityAgeRecord>(apiMethod, ObesityAgeRecord.class, null, listener, errorListener);

		WelletApplication.getApplication().getRequestQueue().add(req);

		// Hidden again by either listener.
		showProgressImeadiatly(true);
	}
}
