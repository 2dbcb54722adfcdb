/*
 * Fetches the user's obesity-age figures from the server and shows them, with today's date and the
 * user's nickname in the header. initData fills the header, then callAPI queues a request keyed by
 * the stored user sequence. The success listener shows the first returned entry, or the no-data
 * panel when there is none. The error listener shows the no-data panel for HTTP 501 and a network
 * error dialog otherwise. A button opens the record history one level deeper.
 */
package com.calbetro.wellet.fragment;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.ObesityEntity;
import com.calbetro.welletbluetooth.R;

import java.util.Date;
import java.util.GregorianCalendar;

public class ObesicyAgeFragment extends BaseFragment {
	private Response.Listener<ObesityEntity> listener = new Response.Listener<ObesityEntity>() {

		@Override
		public void onResponse(ObesityEntity response) {
			// The spinner is hidden before the attachment check, so it goes away even when the
			// response arrives after the screen is gone.
			showProgressImeadiatly(false);

			// View lookups need a live fragment, so a late response is dropped.
			if (getActivity() == null || !isAdded()) {
				return;
			}

			// Only result code 200 shows data; 501 and every other code fall through to the
			// no-data panel.
			if (response != null && "200".equals(response.result_code)) {
				try {
					// Only the first entry is shown. An empty list throws here, which leaves the
					// content hidden and shows the no-data panel.
					ObesityEntity.Info info = response.info.get(0);
					displayData(info);
					view.findViewById(R.id.obesity_content).setVisibility(View.VISIBLE);
				} catch (Exception e) {
					view.findViewById(R.id.obesity_nodata_content).setVisibility(View.VISIBLE);
				}
			} else if (response != null && "501".equals(response.result_code)){
				view.findViewById(R.id.obesity_nodata_content).setVisibility(View.VISIBLE);
			} else {
				// failed
				view.findViewById(R.id.obesity_nodata_content).setVisibility(View.VISIBLE);
			}
		}
	};

	private com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			showProgressImeadiatly(false);
			// HTTP 501 is shown as an empty result rather than as a network failure.
			if (error != null && error.networkResponse != null
					&& error.networkResponse.statusCode == 501) {
				view.findViewById(R.id.obesity_nodata_content).setVisibility(View.VISIBLE);
			} else {
				showNetworkErroDialog();

			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_obecisy_age, null);
		return view;
	}

	protected void displayData(ObesityEntity.Info info) {
		if (info != null) {
			String goalDate="";
			// goal_start and goal_end are taken as epoch milliseconds, formatted with the app-wide
			// date format and joined as start - end.
			goalDate+=WelletApplication.getApplication().getSdf().format(new Date(info.goal_start));
			goalDate+=" - ";
			goalDate+=WelletApplication.getApplication().getSdf().format(new Date(info.goal_end));
			((TextView) view.findViewById(R.id.obesity_goal_time_id)).setText(goalDate);
			((TextView) view.findViewById(R.id.obecisy_age_value)).setText(info.user_age+"");

			((TextView) view.findViewById(R.id.obesity_age_id)).setText(Math.abs(info.obesity_age)+"");
			// The magnitude and the sign go to separate views: -3 shows 3 with '-', and zero shows
			// 0 with '+'. The two differences below follow the same rule.
			if (info.obesity_age >= 0){
				((TextView) view.findViewById(R.id.obesity_age_sign_id)).setText("+");
			} else {
				((TextView) view.findViewById(R.id.obesity_age_sign_id)).setText("-");
			}

			((TextView) view.findViewById(R.id.obesity_body_fat_id)).setText(Math.abs(info.body_fat_age)+"");
			if (info.body_fat_age >= 0){
				((TextView) view.findViewById(R.id.obesity_body_fat_sign_id)).setText("+");
			} else {
				((TextView) view.findViewById(R.id.obesity_body_fat_sign_id)).setText("-");
			}

			((TextView) view.findViewById(R.id.obesity_abdominal_id)).setText(Math.abs(info.abdominal_obesity_age)+"");
			if (info.abdominal_obesity_age >= 0){
				((TextView) view.findViewById(R.id.obesity_abdominal_sign_id)).setText("+");
			} else {
				((TextView) view.findViewById(R.id.obesity_abdominal_sign_id)).setText("-");
			}

			((TextView) view.findViewById(R.id.obesity_analysis_result_id)).setText(UserManager.getInstance(getActivity()).getUserInfo().results.user_nickname+" "+info.analysis_result);

		}
	}

	/**
	 * Does nothing; the title is set in onActivityCreated instead.
	 */
	@Override
	protected void findView() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		screenName.setText(getString(R.string.obesity_header_title));
	}

	@Override
	protected void initAction() {
		view.findViewById(R.id.obecisy_record_btn).setOnClickListener(this);                
	}

	@Override
	public void onClick(View v) {
		// Opens the record list as the next level.
		if (v.getId() == R.id.obecisy_record_btn){
			BaseFragment fragment = new ObesicyAgeRecordFragment(); 
			fragment.setFragmentLevel(fragmentLevel + 1);
			setFragment(getActivity(), fragment);                        
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected void initData() {
		// The nickname is shown only when user info is loaded.
		if (UserManager.getInstance(getActivity()).getUserInfo() != null){
			userName.setText(UserManager.getInstance(getActivity()).getUserInfo().results.user_nickname);
		}
		((TextView)view.findViewById(R.id.obesity_date_id)).setText(DateFormat.format("yyyy.MM.dd", GregorianCalendar.getInstance()));

		callAPI();
	}

	private void callAPI(){
		// USER_SEQ falls back to 1 when nothing is stored. The sequence is appended to the
		// endpoint path, so sequence 42 gives API_OBESITY followed by 42.
		long user_seq = WelletApplication.getApplication().getSharedPreferencesHelper().getLong("USER_SEQ",1L);
		

		String apiMethod = ServerConfig.API_OBESITY + user_seq;

		SimpleJSONRequest<ObesityEntity> req = new SimpleJSONRequest<ObesityEntity>(apiMethod, ObesityEntity.class, null, listener, errorListener);

		WelletApplication.getApplication().getRequestQueue().add(req);

		// Shown after the request is queued; both listeners hide it.
		showProgressImeadiatly(true);
	}
}
