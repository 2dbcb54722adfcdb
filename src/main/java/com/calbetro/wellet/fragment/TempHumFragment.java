/*
 * Shows temperature or humidity history for the user's device as a graph, with an average and a
 * current reading, chosen by two radio groups. Picking day or week fetches a new series through
 * Volley from a daily or weekly URL ending in the stored device code. Picking temperature or
 * humidity only redraws the cached series held in data. The response listener stores the list,
 * updates the labels and starts DataTask, which turns each record into a graph point off the UI
 * thread and hands the points to graphView. When the graph reaches a zoom limit, it switches
 * between day and week by clicking the matching radio button.
 */
package com.calbetro.wellet.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.TempHumEntity;
import com.calbetro.wellet.entities.UserEnvironmentEntity;
import com.calbetro.wellet.utils.DataSeries;
import com.calbetro.wellet.utils.GeneralUtil;
import com.calbetro.wellet.utils.GraphView;
import com.calbetro.wellet.utils.UnitUtil;
import com.calbetro.welletbluetooth.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TempHumFragment extends BaseFragment implements
		RadioGroup.OnCheckedChangeListener, GraphView.ZoomListener {
	/**
	 * Values for tempType, the range of readings that is requested.
	 */
	public static final int DAY_TYPE = 0;
	public static final int WEEK_TYPE = 1;
	public static final int MONTH_TYPE = 2;


	/**
	 * Values for tempMode, which says whether the temperature or the humidity field of each record
	 * is averaged and plotted.
	 */
	public static final int TEMP_MODE = 0;
	public static final int HUM_MODE = 1;

	/**
	 * Argument keys read in onActivityCreated. Missing keys fall back to TEMP_MODE and DAY_TYPE.
	 */
	public static final String KEY_TEMP_MODE = "KEY_TEMP_MODE";
	public static final String KEY_TEMP_TYPE = "KEY_TEMP_TYPE";

	private int tempMode = TEMP_MODE;
	private int tempType = DAY_TYPE;
	/**
	 * Last fetched series, shared by the listener, showAverage and DataTask. It stays null until
	 * the first response arrives, which is why retrieveData(false) only starts DataTask once data
	 * is set.
	 */
	protected ArrayList<TempHumEntity.TempHumInfo> data;
	private LinearLayout containerView;
	private GraphView graphView;
	private Response.Listener<TempHumEntity> listener = new Response.Listener<TempHumEntity>() {

		@Override
		public void onResponse(TempHumEntity response) {
			// Drops responses that arrive after the fragment has left its activity, because the
			// code below uses views and the activity.
			if (getActivity() == null || !isAdded())
				return;

			data = response.list;
			showProgressImeadiatly(false);
			// Redraws from the new list without sending another request.
			retrieveData(false);
			graphView.setVisibility(View.VISIBLE);
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {


		@Override
		public void onErrorResponse(VolleyError error) {
			showProgressImeadiatly(false);
			// The network error dialog is posted 500 ms after the progress indicator is hidden.
			// The graph is shown again on either path because requestAPI hid it.
			Handler hanler = new Handler();
			hanler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					showNetworkErroDialog();
				}
			}, 500);
			graphView.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Makes initData fetch only on its first run. Later runs rebuild the graph without a new
	 * request.
	 */
	private boolean isFisrtCallAPI = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_temp_hum, null);

		containerView = (LinearLayout) view
				.findViewById(R.id.fragment_trend_container_id);
		return view;
	}

	@Override
	protected void findView() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Arguments are applied before the base call, so anything that call runs sees the
		// requested mode and type.
		if (getArguments() != null) {
			tempMode = getArguments().getInt(KEY_TEMP_MODE, TEMP_MODE);
			tempType = getArguments().getInt(KEY_TEMP_TYPE, DAY_TYPE);

		}
		super.onActivityCreated(savedInstanceState);

		screenName.setText(getString(R.string.temperature_humidity_temperature_humidity_title));
		menuBtn.setBackgroundResource(R.drawable.common_ico_back);
		((View) optionBtn.getParent()).setVisibility(View.INVISIBLE);
		((View) userName.getParent()).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void initAction() {
		((RadioGroup) view.findViewById(R.id.temp_mode))
				.setOnCheckedChangeListener(this);
		((RadioGroup) view.findViewById(R.id.temp_type))
				.setOnCheckedChangeListener(this);
	}

	void initGraphView() {
		// The long stored under "dATE", or -1 when it is absent, is passed straight to the
		// GraphView constructor.
		long dateMillis = WelletApplication.getApplication().getSharedPreferencesHelper()
		.getLong("dATE", -1L);
		// Each call builds a new GraphView, registers this fragment for zoom-limit events and adds
		// the graph to the trend_graph frame.
		graphView = new GraphView(getActivity(), R.drawable.trend_ico_indicator, Long.valueOf(dateMillis));
		graphView.setOnZoomListener(this);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		graphView.setLayoutParams(param);

		((FrameLayout) containerView.findViewById(R.id.trend_graph))
				.addView(graphView);
	}

	@Override
	protected void initData() {
		((TextView) view.findViewById(R.id.current_date))
				.setText(DateFormat.format("yyyy.MM.dd",
						GregorianCalendar.getInstance()));
		if (UserManager.getInstance(getActivity()).getUserInfo() != null)
			userName.setText(UserManager.getInstance(getActivity()).getUserInfo().results.user_nickname);
		initGraphView();
		if (isFisrtCallAPI) {
			isFisrtCallAPI = false;
			retrieveData(true);
		}
	}

	private void showAverage() {

		// With no data there is nothing to average, and this check also prevents a division by
		// zero.
		if(data == null || data.size() == 0)
			return;
		TextView averageValue = (TextView) view
				.findViewById(R.id.temp_average_value_id);
		float sum;
		switch (tempMode) {
		case TEMP_MODE:
			// Example: temperatures 20, 22 and 24 sum to 66 and average 22, and that average is
			// then converted to the user's temperature unit.
			sum = 0;
			for (int i = 0; i < data.size(); i++) {
				sum += data.get(i).temp;
			}

			averageValue.setText(""
					+ GeneralUtil.formatFloat(UnitUtil.getInstant(getActivity())
							.convertUnit(UnitUtil.TEMPERATURE, sum / data.size())));

			((TextView) view.findViewById(R.id.average_unit))
					.setText(UnitUtil.getInstant(getActivity()).getUnitName(UnitUtil.TEMPERATURE));
			break;
		case HUM_MODE:
			sum = 0;
			for (int i = 0; i < data.size(); i++) {
				sum += data.get(i).hum;
			}
			// Humidity is averaged without any unit conversion and is always labelled with a
			// percent sign.
			averageValue.setText("" + GeneralUtil.formatFloat(sum / data.size()));
			((TextView) view.findViewById(R.id.average_unit))
					.setText("%");
			break;
		default:
			break;
		}

	}

	private void showCurrent() {
		// The current value comes from the stored user environment, not from the fetched series.
		// This local variable hides the field of the same name.
		UserEnvironmentEntity data = UserManager.getInstance(getActivity()).getUserEnvironment();
		if(data == null)
			return;
		TextView current = (TextView) view
				.findViewById(R.id.temp_current_value_id);
		switch (tempMode) {
		case TEMP_MODE:
			current.setText(""
					+ GeneralUtil.formatFloat(UnitUtil.getInstant(getActivity())
							.convertUnit(UnitUtil.TEMPERATURE, data.info.temperature)));
			((TextView) view.findViewById(R.id.current_unit))
					.setText(UnitUtil.getInstant(getActivity()).getUnitName(UnitUtil.TEMPERATURE));
			break;
		case HUM_MODE:
			current.setText("" + GeneralUtil.formatFloat(data.info.humidity));
			((TextView) view.findViewById(R.id.current_unit))
					.setText("%");
			break;
		default:
			break;

		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Switching mode only redraws the cached series, since each record carries both temp and
		// hum. Switching range needs a new request.
		if (group.getId() == R.id.temp_mode) {
			switch (checkedId) {
			case R.id.temp_temp_btn:
				tempMode = TEMP_MODE;
				break;
			case R.id.temp_humidity_btn:
				tempMode = HUM_MODE;
				break;
			default:
				break;
			}
			retrieveData(false);

		} else if (group.getId() == R.id.temp_type) {
			switch (checkedId) {
			case R.id.temp_graph_day_id:
				tempType = DAY_TYPE;
				break;
			case R.id.temp_graph_week_id:
				tempType = WEEK_TYPE;
				break;
			default:
				break;
			}
			retrieveData(true);
		}

	}

	/**
	 * With true, this sends a request and the listener later calls back here with false. With
	 * false, it updates the labels and, once data exists, starts a DataTask.
	 */
	private void retrieveData(boolean needRequest) {
		if (needRequest)
			requestAPI();
		else {
			showAverage();
			showCurrent();
			if (data != null)
				new DataTask().execute();
		}
	}

	private void requestAPI() {
		// The device code comes from shared preferences, is empty when unset, and is appended to
		// the daily or weekly endpoint.
		String deviceCode = WelletApplication.getApplication().getSharedPreferencesHelper()
				.getString("USER_DEVICE_CODE", "");
		String url = "";
		switch (tempType) {
		case DAY_TYPE:
			url = ServerConfig.API_TEMP_HUM_DAILY + deviceCode;
			break;
		case WEEK_TYPE:
			url = ServerConfig.API_TEMP_HUM_WEEKLY + deviceCode;
			break;
		case MONTH_TYPE:
			break;
		default:
			break;
		}
		SimpleJSONRequest<TempHumEntity> request = new SimpleJSONRequest<TempHumEntity>(
				Method.GET, url, TempHumEntity.class, null, listener,
				errorListener);
		WelletApplication.getApplication().getRequestQueue().add(request);
		// The graph is hidden while loading. The null check covers calls made before initGraphView
		// has built it.
		showProgressImeadiatly(true);
		if (graphView != null) {
			graphView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Converts data into graph points in doInBackground, then passes them to graphView in
	 * onPostExecute on the UI thread.
	 */
	class DataTask extends AsyncTask<Void, Void, Void> {
		private ArrayList<DataSeries> datum;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			datum = new ArrayList<DataSeries>();
			try {
				float nodeValue = 0;
				Calendar calendar = (Calendar) Calendar.getInstance().clone();
				// Record i becomes point i, using the reading for the current mode. Temperature is
				// converted to the user's unit and humidity is used as is.
				for (int i = 0; i < data.size(); i++) {
					switch (tempMode) {

					case TEMP_MODE:
						nodeValue = UnitUtil.getInstant(getActivity()).convertUnit(UnitUtil.TEMPERATURE, data.get(i).temp);
						break;
					case HUM_MODE:
						nodeValue = data.get(i).hum;
						break;
					default:
						break;

					}

					DataSeries item = null;
					// Each label is built from registered_moment in milliseconds and shows the
					// month abbreviation above the day of the month, split by the newline.
					calendar.setTimeInMillis(data.get(i).registered_moment);
					String nodeLabel = (String) DateFormat.format(
							"MMM\ndd", calendar.getTime().getTime());
					item = new DataSeries(i, nodeValue, nodeLabel);
					datum.add(item);

				}
			} catch (Exception e) {	
				// Any exception ends the loop and is only printed. The points built so far are
				// still handed to the graph.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			graphView.setDatum(datum);
			super.onPostExecute(result);
		}

	}

	@Override
	public void onReachMaximumZoom() {
		// Reaching maximum zoom on the day graph clicks the week button. That runs
		// onCheckedChanged, which requests the weekly series. Other ranges ignore this event.
		switch (tempType) {
		case DAY_TYPE:
			view.findViewById(R.id.temp_graph_week_id).performClick();
			break;
		default:
			break;
		}

	}

	@Override
	public void onReachMinimumZoom() {
		// Reaching minimum zoom on the week graph switches back to day in the same way. The day
		// graph has no narrower range.
		switch (tempType) {
		case WEEK_TYPE:
			view.findViewById(R.id.temp_graph_day_id).performClick();
			break;
		case DAY_TYPE:
			break;
		default:
			break;
		}
	}
}
