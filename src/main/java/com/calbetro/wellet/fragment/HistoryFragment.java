/*
 * Shows measurement history in a swipeable list with two tabs. One tab lists the user's own
 * records, fetched by USER_SEQ. The other lists the unassigned measurements for the stored device
 * code. Each fetch replaces the adapter's data, and every tab change refetches. A swipe reported
 * through HistoryAdapter.OnChange either deletes a row or assigns an unknown measurement to the
 * current user. Only one such request runs at a time, and the row position and action are saved in
 * fields for the response handler. A successful assignment stores that measurement with
 * UserManager and opens HomeFragment.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.adapter.HistoryAdapter;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.database.ReadHistory;
import com.calbetro.wellet.entities.CommonEntity;
import com.calbetro.wellet.entities.MeasurementInfoEntity;
import com.calbetro.wellet.entities.UnknownKnownEntity;
import com.calbetro.wellet.swipelistview.SwipeListView;
import com.calbetro.wellet.utils.UnitUtil;
import com.calbetro.welletbluetooth.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.GregorianCalendar;

public class HistoryFragment extends BaseFragment implements HistoryAdapter.OnChange, RadioGroup.OnCheckedChangeListener {
	private HistoryAdapter adapter;
	/**
	 * True shows the user's own records; false shows the device's unassigned measurements.
	 */
	private boolean isMyRecord = true;
	private ReadHistory readHistory;
	/**
	 * Set on the first back press, so repeated taps don't pop the back stack more than once.
	 */
	private boolean click = false;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_history,null);

		return view;
	};
	
	protected void findView(){
		super.findView();
		screenName.setText("History");
		menuBtn.setBackgroundResource(R.drawable.common_ico_back);
		((View)optionBtn.getParent()).setVisibility(View.INVISIBLE);
		((View)userName.getParent()).setVisibility(View.INVISIBLE);
	}

	protected void initAction(){
		super.initAction();
	}

	protected void initData(){
		super.initData();
		
		((TextView)view.findViewById(R.id.current_date)).setText(DateFormat.format("yyyy.MM.dd", GregorianCalendar.getInstance()));
		
		// Uses the readHistory built in onActivityCreated.
		adapter = new HistoryAdapter(readHistory,getActivity());
		adapter.setUnit(UnitUtil.getInstant(getActivity()).getUnitName(UnitUtil.WEIGHT));
		adapter.setOnChangeListener(this);
		((SwipeListView)view.findViewById(R.id.history_listview)).setAdapter(adapter) ;
		// Opened from the unknown screen, it lists the unassigned measurements.
		isMyRecord = getArguments()==null||!getArguments().getBoolean("fromUnknown", false);
		// The record button is checked before the listener is attached, so this programmatic check
		// does not start a second fetch.
		retrieveData();
		if(isMyRecord){
			((RadioGroup)view.findViewById(R.id.history_segment_btn)).check(R.id.history_segment_record_btn);
		}
		((RadioGroup)view.findViewById(R.id.history_segment_btn))
			.setOnCheckedChangeListener(this);
	}
	
	void retrieveData(){
		// Builds the URL from the tab in isMyRecord, queues one GET and shows the spinner, which
		// either listener hides.
		String url = null;
		if (isMyRecord) {
			long user_seq = WelletApplication.getApplication()
					.getSharedPreferencesHelper().getLong("USER_SEQ", 1);
			// USER_SEQ falls back to 1 when nothing is stored.
			url = String.format(ServerConfig.API_GET_KNOWN, user_seq+"");
		}else{
			String savedDeviceCode = WelletApplication.getApplication()
					.getSharedPreferencesHelper().getString("USER_DEVICE_CODE", "");
			String device_code = "";
			try {
				// Percent-encodes the saved device code for the query; if encoding throws,
				// device_code stays as initialised.
				device_code = URLEncoder.encode(savedDeviceCode, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			url = String.format(ServerConfig.API_GET_UNKNOWN, device_code);
		}
		SimpleJSONRequest<UnknownKnownEntity> request = new SimpleJSONRequest<UnknownKnownEntity>(Method.GET, url, UnknownKnownEntity.class, null
				, listener, errorListener);
		WelletApplication.getApplication().getRequestQueue().add(request);
		showProgressImeadiatly(true);
	}
	
	public void onClick(View v){
		if (v == menuBtn.getParent()) {
			if(!click){
				FragmentManager fm = getFragmentManager();
				fm.popBackStack();
				click = !click;
			}
		}else{
			super.onClick(v);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		long user_seq = WelletApplication.getApplication().getSharedPreferencesHelper().getLong("USER_SEQ", 1);
		// Built before super.onActivityCreated is called, using the current user's sequence as
		// text.
		readHistory = new ReadHistory(WelletApplication.getApplication().getSqlDb(), user_seq+"");
		super.onActivityCreated(savedInstanceState);
	}
	
	private Response.Listener<UnknownKnownEntity> listener = new Response.Listener<UnknownKnownEntity>() {
		@Override
		public void onResponse(UnknownKnownEntity response) {
			if (!isAdded() || getActivity()==null) {
				return;
			}
			((SwipeListView)view.findViewById(R.id.history_listview)).closeOpenedItems();
			
			if ("200".equals(response.result_code)) {
				// Only a 200 response listing own records clears the new-record flag. Any other
				// code empties the list.
				if(isMyRecord&&response.list!=null&&response.list.size()>0){
					mCallback.set_new_record_status(false);
				}
				adapter.setData(response.list);
			}else{
				adapter.setData(null);
			}
			// Own records swipe only to the right; unknown records swipe both ways, one side
			// presumably for delete and the other for assign.
			if(isMyRecord){
				((SwipeListView)view.findViewById(R.id.history_listview)).setSwipeMode(SwipeListView.SWIPE_MODE_RIGHT);
			}else{
				((SwipeListView)view.findViewById(R.id.history_listview)).setSwipeMode(SwipeListView.SWIPE_MODE_BOTH);
			}
			
			showProgressImeadiatly(false);
		}
	};
	
	
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			if (!isAdded() || getActivity()==null) {
				return;
			}
			// A network failure empties the list instead of keeping stale rows.
			adapter.setData(null);
			showProgressImeadiatly(false);
		}
	};
	
	
	/**
	 * position and isDelete record the row and action of the request in flight; listenerPost reads
	 * them when the reply comes.
	 */
	private int position;
	private Response.ErrorListener errorListenerPost = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			if (!isAdded() || getActivity()==null) {
				return;
			}
			showNetworkErroDialog();
			showProgressImeadiatly(false);
			// Clears the guard so that a later swipe can send a new request.
			mExecuting = false;
		}
	};
	private boolean isDelete;
	private Response.Listener<CommonEntity> listenerPost = new Response.Listener<CommonEntity>() {
		@Override
		public void onResponse(CommonEntity response) {
			if (!isAdded() || getActivity()==null) {
				return;
			}
			showProgressImeadiatly(false);
			if ("200".equals(response.result_code)) {
				if (!isDelete) {
					// The assign path copies the row's fields into a MeasurementInfo, which is
					// wrapped with result code "200" for UserManager.
					UnknownKnownEntity.ScaleMeasurement item = adapter.getData().get(position);
					MeasurementInfoEntity.MeasurementInfo info = new MeasurementInfoEntity.MeasurementInfo(item.fat_percent, item.muscle, item.fat, item.user_seq, item.weight, item.ffm, item.measure_moment,item.measurement_seq, item.bmi);
					// CHECK_UNKNOW is set to false once a measurement is assigned.
					WelletApplication.getApplication().getSharedPreferencesHelper().setBoolean("CHECK_UNKNOW", false);
					UserManager.getInstance(getActivity()).setMeasurementInfo(new MeasurementInfoEntity("200",info));
					HomeFragment fragment = new HomeFragment();
					setFragment(getActivity(), fragment);
				}
				// On either action the row at the saved position is removed and the swipe list is
				// reset.
				adapter.removeData(position);
				((SwipeListView)view.findViewById(R.id.history_listview)).reset();
			}else{
				showNetworkErroDialog();
			}
			mExecuting = false;
		}
	};
	
	/**
	 * Set by onChange and cleared by either post listener; while it is true, further swipes are
	 * ignored.
	 */
	private boolean mExecuting = false;			//prevent double click
	
	@Override
	public void onChange(boolean isDelete, int position) {
		if(!mExecuting){
			mExecuting = true;
		}else{
			return;
		}
		// Saved for listenerPost, since the reply does not say which row or action it belongs to.
		this.position = position;
		this.isDelete = isDelete;
		
		// Delete sends the row's measurement_seq and user_seq; assign sends measurement_seq and
		// USER_SEQ, which here falls back to 0.
		String url = isDelete?String.format(ServerConfig.API_DELETE_MEASUREMENT, adapter.getData().get(position).measurement_seq, adapter.getData().get(position).user_seq):String.format(ServerConfig.API_UNKNOWN_TO_KNOW, adapter.getData().get(position).measurement_seq, WelletApplication.getApplication().getSharedPreferencesHelper().getLong("USER_SEQ", 0));
		SimpleJSONRequest<CommonEntity> request = new SimpleJSONRequest<CommonEntity>(Method.GET,
				url, CommonEntity.class, null, listenerPost, errorListenerPost);
		WelletApplication.getApplication().getRequestQueue().add(request);
	}
	
	

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The record tab shows own records, the unknown tab the device's unassigned ones. Every
		// check change refetches the list.
		switch (checkedId) {
		case R.id.history_segment_record_btn:
			isMyRecord = true;
			break;
		case R.id.history_segment_unknown_btn:
			isMyRecord = false;
			break;
		default:
			break;
		}
		// Refetches on every check change, including an id that matches neither tab, in which case
		// isMyRecord is left as it was.
		retrieveData();
	}
	
}
