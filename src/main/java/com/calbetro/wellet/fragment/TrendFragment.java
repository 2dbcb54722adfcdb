/*
 * Shows a user's body measurement trend (BMI, weight, body fat or muscle) as a graph. Beside the
 * graph it shows the latest value, the distance to the goal, the goal week and counts of rises and
 * falls between days. Three radio groups drive everything through onCheckedChanged. Changing the
 * period fetches a daily, weekly or full list from the server. Changing the measurement only
 * redraws the list already held. Each server answer replaces the shared `data` list and starts a
 * DataTask, which counts hits and builds graph points off the UI thread, then writes them to the
 * views. GraphView zoom callbacks move between periods by clicking the period buttons, so they go
 * through the same path.
 */
package com.calbetro.wellet.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.GraphEntity;
import com.calbetro.wellet.entities.MeasurementInfoEntity;
import com.calbetro.wellet.entities.UserGoalEntity;
import com.calbetro.wellet.fragment.dialog.PopupFragment;
import com.calbetro.wellet.utils.DataSeries;
import com.calbetro.wellet.utils.GeneralUtil;
import com.calbetro.wellet.utils.GraphView;
import com.calbetro.wellet.utils.LogUtil;
import com.calbetro.wellet.utils.UnitUtil;
import com.calbetro.welletbluetooth.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Acts as its own listener for popup picks, for all three radio groups and for zoom limits
 * reported by its GraphView.
 */
public class TrendFragment extends BaseFragment implements
		PopupFragment.IPopupItemSelected, RadioGroup.OnCheckedChangeListener,
		GraphView.ZoomListener {
	/**
	 * Argument keys read in onActivityCreated to choose the starting measurement and period; a
	 * missing key falls back to BMI and day.
	 */
	public static final String KEY_TREND_MODE = "KEY_TREND_MODE";
	public static final String KEY_TREND_TYPE = "KEY_TREND_TYPE";
	/**
	 * Measurement selectors: trendMode picks which field of a measurement is shown, compared
	 * against the goal and plotted.
	 */
	public static final int BMI_MODE = 0;
	public static final int WEIGHT_MODE = 1;
	public static final int FAT_MODE = 2;
	public static final int MUSCLE_MODE = 3;
	private int trendMode = BMI_MODE;
	private int trendType = DAY_TYPE;
	/**
	 * Starts as GOAL here, but onAttach switches it to HISTORY before the view is built.
	 */
	private int currentTypeViewMode = GOAL;
	/**
	 * Period selectors: trendType picks which server endpoint requestAPI calls.
	 */
	public static final int DAY_TYPE = 0;
	public static final int WEEK_TYPE = 1;
	public static final int ALL_TYPE = 2;

	/**
	 * GOAL limits hit counting and plotted points to measurements from the goal start onward;
	 * HISTORY plots the whole list and needs no goal.
	 */
	private static final int GOAL = 0;
	private static final int HISTORY = 1;

	private LinearLayout containerView;
	private GraphView graphView;
	private Button balanceSetting;

	/**
	 * Latest list received from the server, or null before the first answer; retrieveData(false)
	 * skips drawing while it is null, and readers copy the reference because each answer replaces
	 * it.
	 */
	protected ArrayList<GraphEntity.ScaleMeasurement> data;
	
	/**
	 * Filled by showHitCount on the DataTask background thread and read in onPostExecute on the UI
	 * thread.
	 */
	private int upHit;
	private int downHit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

	Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_trend, null);
		containerView = (LinearLayout) view
				.findViewById(R.id.fragment_trend_container_id);
		return view;
	}

	@Override
	protected void findView() {
		balanceSetting = (Button) view.findViewById(R.id.trend_balance_setting_id);
	}

	@Override
	public void onAttach(Activity activity) {
		// Each attach starts in HISTORY mode.
		currentTypeViewMode = HISTORY;
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (getArguments() != null) {
			trendMode = getArguments().getInt(KEY_TREND_MODE, BMI_MODE);
			trendType = getArguments().getInt(KEY_TREND_TYPE, DAY_TYPE);
		}
		// Clicking the matching button checks it in its RadioGroup, so the shown selection agrees
		// with trendMode.
		switch (trendMode) {
		case BMI_MODE:
			view.findViewById(R.id.trend_bmi_btn).performClick();
			break;
		case WEIGHT_MODE:
			view.findViewById(R.id.trend_weight_btn).performClick();
			break;
		case FAT_MODE:
			view.findViewById(R.id.trend_bodyfat_btn).performClick();
			break;
		case MUSCLE_MODE:
			view.findViewById(R.id.trend_muscle_btn).performClick();
			break;
		default:
			break;
		}

		// Same for the period group, so the checked button matches trendType.
		switch (trendType) {
		case DAY_TYPE:
			view.findViewById(R.id.trend_graph_day_id).performClick();
			break;
		case WEEK_TYPE:
			view.findViewById(R.id.trend_graph_week_id).performClick();
			break;
		case ALL_TYPE:
			view.findViewById(R.id.trend_graph_all_id).performClick();
			break;
		default:
			break;
		}
		super.onActivityCreated(savedInstanceState);
		screenName.setText("Trend");
	}

	@Override
	protected void initAction() {
		// One listener serves all three groups; onCheckedChanged tells them apart by the group's
		// id.
		balanceSetting.setOnClickListener(this);
		view.findViewById(R.id.trend_current_info_type).setOnClickListener(this);
		((RadioGroup) view.findViewById(R.id.trend_mode))
				.setOnCheckedChangeListener(this);
		((RadioGroup) view.findViewById(R.id.trend_type))
				.setOnCheckedChangeListener(this);
		((RadioGroup) view.findViewById(R.id.trend_info_type_group))
		.setOnCheckedChangeListener(this);
	}

	/**
	 * The balance button opens the first balance setting screen only when the stored measurement
	 * has all four values; otherwise it opens the verify screen. super.onClick still runs for
	 * every click, including the balance button.
	 */
	public void onClick(View v) {
		if(v == balanceSetting) {
			BaseFragment newF = null;
			MeasurementInfoEntity data = UserManager.getInstance(getActivity()).getMeasurementInfo();
			
			// A zero in any of bmi, weight, muscle or fat_percent counts as having no usable
			// measurement.
			if (data != null && data.measurementInfo != null && data.measurementInfo.bmi != 0 &&
					data.measurementInfo.weight != 0 && data.measurementInfo.muscle != 0 &&
					data.measurementInfo.fat_percent != 0) {
				newF = new BalanceSettingFragmentStep1();
			} else {
				newF = new UnknowVerifyFragment();
			}
			// The new screen sits one level deeper than this one.
			newF.setFragmentLevel(fragmentLevel + 1);
			BaseFragment.setFragment(getActivity(), newF);
		}
		else {
			switch (v.getId()) {
			case R.id.trend_current_info_type:
				// Shows the GOAL/HISTORY choice; onCheckedChanged hides it again after any pick.
				view.findViewById(R.id.trend_info_type_group).setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}
		super.onClick(v);
		
	}

	/**
	 * Creates the graph, passes it the long stored under "dATE" (-1 when absent), makes this
	 * fragment its zoom listener and fills the trend_graph frame with it.
	 */
	void initGraphView() {
		long date = WelletApplication.getApplication()
				.getSharedPreferencesHelper().getLong("dATE", -1);
		graphView = new GraphView(getActivity(),
				R.drawable.trend_ico_indicator, date);
		graphView.setOnZoomListener(this);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		graphView.setLayoutParams(param);
		FrameLayout fl = (FrameLayout) containerView
				.findViewById(R.id.trend_graph);
		fl.addView(graphView);
	}

	/**
	 * The order matters: the graph must exist before setCurrentTypeView, because that clicks the
	 * day button, which starts a request whose answer uses graphView without a null check.
	 */
	@Override
	protected void initData() {
		((TextView) view.findViewById(R.id.current_date))
				.setText(DateFormat.format("yyyy.MM.dd",
						GregorianCalendar.getInstance()));
		if (UserManager.getInstance(getActivity()).getUserInfo() != null) {
			userName.setText(UserManager.getInstance(getActivity())
					.getUserInfo().results.user_nickname);
		}
		initGraphView();
		showCondition();
		showGoal();
		checkBalanceSetting();
		setCurrentTypeView();
	}

	/**
	 * Shows the goal for the current mode, the absolute gap between the goal and the latest
	 * measurement, and the unit. Weight and muscle pass through the unit converter; BMI and fat
	 * are shown as stored, fat with "%". For example, goal_weight 60 and weight 62.5 give a gap of
	 * 2.5 before conversion, and the arrow points up.
	 */
	private void showGoal() {
		UserGoalEntity goal = UserManager.getInstance(getActivity()).getUserGoal();

		if (goal != null && goal.userGoal != null) {
			MeasurementInfoEntity measurement = UserManager.getInstance(
					getActivity()).getMeasurementInfo();
			if (measurement != null && measurement.measurementInfo != null) {
				TextView conditionGoal = (TextView) view
						.findViewById(R.id.trend_goal_value_id);
				TextView conditionGoalDiff = (TextView) view
						.findViewById(R.id.trend_goal_value_grow_id);
				TextView conditionUnit = (TextView) view
						.findViewById(R.id.trend_goal_unit_id);

				switch (trendMode) {
				case BMI_MODE:
					// The BMI goal is printed as stored; only the gap goes through formatFloat.
					conditionGoal.setText("" + goal.userGoal.goal_bmi);
					conditionGoalDiff.setText(""
							+ GeneralUtil
									.formatFloat(Math.abs(goal.userGoal.goal_bmi
											- measurement.measurementInfo.bmi)));
					conditionUnit.setText("");
					// A measurement above the goal shows the up style; an equal or lower one shows
					// the down style.
					if (measurement.measurementInfo.bmi > goal.userGoal.goal_bmi) {
						setGoalGrowUp();
					} else {
						setGoalGrowDown();
					}
					break;
				case WEIGHT_MODE:
					conditionGoal.setText(""
							+ GeneralUtil.formatFloat(UnitUtil
									.getInstant(getActivity()).convertUnit(
											UnitUtil.WEIGHT, goal.userGoal.goal_weight)));
					conditionGoalDiff.setText(""
							+ GeneralUtil.formatFloat(UnitUtil
									.getInstant(getActivity())
									.convertUnit(
											UnitUtil.WEIGHT,
											Math.abs(goal.userGoal.goal_weight
													- measurement.measurementInfo.weight))));
					conditionUnit.setText(UnitUtil.getInstant(getActivity())
							.getUnitName(UnitUtil.WEIGHT));
					if (measurement.measurementInfo.weight > goal.userGoal.goal_weight) {
						setGoalGrowUp();
					} else {
						setGoalGrowDown();
					}
					break;
				case FAT_MODE:
					conditionGoal.setText("" + goal.userGoal.goal_fat);
					conditionGoalDiff
							.setText(""
									+ GeneralUtil
											.formatFloat(Math
													.abs(goal.userGoal.goal_fat
															- measurement.measurementInfo.fat_percent)));
					conditionUnit.setText("%");
					if (measurement.measurementInfo.fat_percent > goal.userGoal.goal_fat) {
						setGoalGrowUp();
					} else {
						setGoalGrowDown();
					}
					break;
				case MUSCLE_MODE:
					conditionGoal.setText(""
							+ GeneralUtil.formatFloat(UnitUtil
									.getInstant(getActivity()).convertUnit(
											UnitUtil.WEIGHT, goal.userGoal.goal_muscle)));
					conditionGoalDiff.setText(""
							+ GeneralUtil.formatFloat(UnitUtil
									.getInstant(getActivity())
									.convertUnit(
											UnitUtil.WEIGHT,
											Math.abs(goal.userGoal.goal_muscle
													- measurement.measurementInfo.muscle))));
					conditionUnit.setText(UnitUtil.getInstant(getActivity())
							.getUnitName(UnitUtil.WEIGHT));
					if (measurement.measurementInfo.muscle > goal.userGoal.goal_muscle) {
						setGoalGrowUp();
					} else {
						setGoalGrowDown();
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * With no goal, or goal_type -1, only the balance setting button is shown. Otherwise the goal
	 * panel shows the current week out of the total number of weeks.
	 */
	private void checkBalanceSetting() {
		if(UserManager.getInstance(getActivity()).getUserGoal() != null
				&& UserManager.getInstance(getActivity()).getUserGoal().userGoal != null) {
			UserGoalEntity.UserGoal userGoal = UserManager.getInstance(getActivity()).getUserGoal().userGoal;
			if(userGoal.goal_type == -1) {
				view.findViewById(R.id.trend_balance_setting_id).setVisibility(View.VISIBLE);
				view.findViewById(R.id.trend_goal_info).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.trend_balance_setting_id).setVisibility(View.GONE);
				view.findViewById(R.id.trend_goal_info).setVisibility(View.VISIBLE);
				try {
					Date dateStart = new Date(userGoal.goal_start);
					Date dateEnd = new Date(userGoal.goal_end);
					Date currentDate = GregorianCalendar.getInstance().getTime();
					
					// Whole weeks from goal_start to goal_end, truncated by integer division:
					// 604,800,000 ms per week, so a 20-day goal gives 1,728,000,000 / 604,800,000
					// = 2 weeks.
					int priod = (int)((dateEnd.getTime() - dateStart.getTime()) / (7 * 24 * 60 *60 * 1000L));
					((TextView) view.findViewById(R.id.trend_total_week)).setText("/"+ priod +" Week");
					// Weeks elapsed since goal_start, truncated the same way: on day 13 this gives
					// 1.
					int currentWeek = (int)((currentDate.getTime() - dateStart.getTime()) / (7 * 24 * 60 *60 * 1000L));
					// Pads to two digits: 3 becomes "03", while 12 stays "12".
					if (currentWeek > 9) {
						((TextView) view.findViewById(R.id.trend_current_week)).setText(currentWeek+"");
					} else {
						((TextView) view.findViewById(R.id.trend_current_week)).setText("0"+currentWeek);
					}
				} catch (Exception e) {
					// On any exception the week texts keep their previous values.
					e.printStackTrace();
				}
			}
		} else {
			view.findViewById(R.id.trend_balance_setting_id).setVisibility(View.VISIBLE);
			view.findViewById(R.id.trend_goal_info).setVisibility(View.GONE);
		}
	}

	/**
	 * Writes the latest measurement value for the current mode. Weight and muscle are converted to
	 * the user's unit. The unit label is only set when a goal also exists.
	 */
	private void showCondition() {
		MeasurementInfoEntity measurement = UserManager.getInstance(
				getActivity()).getMeasurementInfo();
		if (measurement != null && measurement.measurementInfo != null) {
			TextView condition = (TextView) view
					.findViewById(R.id.trend_condition_value_id);
			switch (trendMode) {
			case BMI_MODE:
				condition.setText("" + GeneralUtil.formatFloat(measurement.measurementInfo.bmi));
				break;
			case WEIGHT_MODE:
				condition.setText(""
						+ GeneralUtil.formatFloat(UnitUtil.getInstant(getActivity()).convertUnit(UnitUtil.WEIGHT,
										measurement.measurementInfo.weight)));
				break;
			case FAT_MODE:
				condition.setText("" + GeneralUtil.formatFloat(measurement.measurementInfo.fat_percent));
				break;
			case MUSCLE_MODE:
				condition.setText(""
						+ GeneralUtil.formatFloat(UnitUtil.getInstant(getActivity()).convertUnit(UnitUtil.WEIGHT,
										measurement.measurementInfo.muscle)));
				break;
			default:
				break;
			}
			UserGoalEntity goal = UserManager.getInstance(getActivity()).getUserGoal();
			if(goal != null && goal.userGoal != null) {
				TextView conditionUnit = (TextView) view.findViewById(R.id.trend_condition_value_unit_id);
				switch (trendMode) {
				case BMI_MODE:
					conditionUnit.setText("");
					break;
				case WEIGHT_MODE:
					conditionUnit.setText(UnitUtil.getInstant(getActivity()).getUnitName(UnitUtil.WEIGHT));
					break;
				case FAT_MODE:
					conditionUnit.setText("%");
					break;
				case MUSCLE_MODE:
					conditionUnit.setText(UnitUtil.getInstant(getActivity()).getUnitName(UnitUtil.WEIGHT));
					break;
		
				default:
					break;
				}
			}
		}
	}

	/**
	 * Style for a measurement above the goal: cyan gap text and the up arrow.
	 */
	private void setGoalGrowUp() {
		TextView conditionGoal = (TextView) view
				.findViewById(R.id.trend_goal_value_grow_id);
		ImageView conditionIcon = (ImageView) view
				.findViewById(R.id.trend_goal_icon_grow);
		conditionGoal.setTextColor(Color.parseColor("#3be2ed"));
		conditionIcon.setBackgroundResource(R.drawable.trend_ico_up);
	}

	/**
	 * Style for a measurement at or below the goal: orange-red gap text and the down arrow.
	 */
	private void setGoalGrowDown() {
		TextView conditionGoal = (TextView) view
				.findViewById(R.id.trend_goal_value_grow_id);
		ImageView conditionIcon = (ImageView) view
				.findViewById(R.id.trend_goal_icon_grow);
		conditionGoal.setTextColor(Color.parseColor("#ff694c"));
		conditionIcon.setBackgroundResource(R.drawable.trend_ico_down);
	}

	@Override
	public void onPopupItemSelected(int viewID) {
		if (viewID == R.id.trend_spinner_goal_id) {
			currentTypeViewMode = GOAL;
		} else
			if (viewID == R.id.trend_spinner_history_id) {
			currentTypeViewMode = HISTORY;
		}
		setCurrentTypeView();
	}

	/**
	 * Detaches the period listener before clearCheck, so clearing fires no request, then
	 * reattaches it. Because the group is now empty, clicking the day button counts as a change.
	 * That reaches onCheckedChanged and fetches the daily list. Both modes reset the period to
	 * day.
	 */
	private void setCurrentTypeView() {
		final TextView currentTypeView = (TextView) view
				.findViewById(R.id.trend_current_info_type);

		((RadioGroup) view.findViewById(R.id.trend_type))
				.setOnCheckedChangeListener(null);
		((RadioGroup) view.findViewById(R.id.trend_type)).clearCheck();
		((RadioGroup) view.findViewById(R.id.trend_type))
				.setOnCheckedChangeListener(this);

		if (currentTypeViewMode == GOAL) {
			currentTypeView.setText("GOAL");

			view.findViewById(R.id.trend_graph_day_id).performClick();
		} else if (currentTypeViewMode == HISTORY) {
			currentTypeView.setText("HISTORY");

			view.findViewById(R.id.trend_graph_day_id).performClick();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group.getId() == R.id.trend_mode) {
			switch (checkedId) {
			case R.id.trend_bmi_btn:
				trendMode = BMI_MODE;
				break;
			case R.id.trend_weight_btn:
				trendMode = WEIGHT_MODE;
				break;
			case R.id.trend_bodyfat_btn:
				trendMode = FAT_MODE;
				break;
			case R.id.trend_muscle_btn:
				trendMode = MUSCLE_MODE;
				break;
			default:
				break;
			}
			retrieveData(false);
		} else if (group.getId() == R.id.trend_type) {
			switch (checkedId) {
			case R.id.trend_graph_day_id:
				trendType = DAY_TYPE;
				break;
			case R.id.trend_graph_week_id:
				trendType = WEEK_TYPE;
				break;
			case R.id.trend_graph_all_id:
				trendType = ALL_TYPE;
				break;
			default:
				break;
			}
			retrieveData(true);
		} else {
			switch (checkedId) {
			case R.id.trend_spinner_goal_id:
				onPopupItemSelected(R.id.trend_spinner_goal_id);
				break;
			case R.id.trend_spinner_history_id:
				onPopupItemSelected(R.id.trend_spinner_history_id);
				break;
			default:
				break;
			}
		}
		// Runs for every group, so the GOAL/HISTORY choice closes after any selection.
		view.findViewById(R.id.trend_info_type_group).setVisibility(View.INVISIBLE);

	}

	/**
	 * True when both dates fall on the same calendar day in the default time zone, compared by
	 * year, month and day of month.
	 */
	private boolean compareDate(Date res, Date des) {
		return res.getYear() == des.getYear()
				&& res.getMonth() == des.getMonth()
				&& res.getDate() == des.getDate();
	}

	/**
	 * True fetches a new list and draws when the answer arrives. False redraws text at once and
	 * starts a DataTask only when a list is held.
	 */
	private void retrieveData(boolean needRequest) {
		if (needRequest) {
			requestAPI();
		} else {
			showCondition();
			showGoal();
			if (data != null) {
				new DataTask().execute();
			}
		}
	}
	
	/**
	 * Counts changes between neighbouring entries in list order, skipping pairs on the same day. A
	 * rise adds to upHit, a fall adds to downHit and an equal value adds to neither. For example,
	 * 60 and 61 on one day followed by 60.5 the next day skips the first pair and counts one fall.
	 * Runs on the DataTask background thread.
	 */
	private void showHitCount() {
		// Read once: an answer arriving meanwhile replaces the field, not this list.
		ArrayList<GraphEntity.ScaleMeasurement> data = this.data;
		MeasurementInfoEntity measurement = UserManager.getInstance(
				getActivity()).getMeasurementInfo();
		if (measurement != null && measurement.measurementInfo != null) {
			// Counters reset before the goal check, so a missing goal in GOAL mode leaves both at
			// zero.
			downHit = 0;
			upHit = 0;
			// In GOAL mode, leading entries whose day (time set to midnight) is before the goal's
			// start day are skipped; the scan never looks past the second-to-last entry.
			int startIndex = 0;
			if (currentTypeViewMode == GOAL) {
				if (UserManager.getInstance(getActivity()).getUserGoal() == null
						|| UserManager.getInstance(getActivity()).getUserGoal().userGoal == null)
					return;
				UserGoalEntity.UserGoal userGoal = UserManager
						.getInstance(getActivity()).getUserGoal().userGoal;
				Date startDate = new Date(userGoal.goal_start);
				Calendar startCal = (Calendar) Calendar.getInstance().clone();
				startCal.setTime(startDate);
				startCal.set(Calendar.HOUR_OF_DAY, 0);
				startCal.set(Calendar.MINUTE, 0);
				startCal.set(Calendar.SECOND, 0);
				startDate = startCal.getTime();
				Calendar endCal = (Calendar) Calendar.getInstance().clone();
				for (int i = 0; i < data.size() - 1; i++) {
					Date endDate = new Date(data.get(i).measure_moment);
					endCal.setTime(endDate);
					endCal.set(Calendar.HOUR_OF_DAY, 0);
					endCal.set(Calendar.MINUTE, 0);
					endCal.set(Calendar.SECOND, 0);
					if (endCal.getTime().compareTo(startDate) >= 0) {
						break;
					}
					startIndex++;
				}
			}
			
			for (int i = startIndex; i < data.size() - 1 ; i++) {
				Date resDate = new Date(data.get(i).measure_moment);
				Date desDate = new Date(data.get(i + 1).measure_moment);
				if (compareDate(resDate, desDate)) continue;

				/* Count Up/Down */
				float valueCurrent = data.get(i).bmi;
				float valueNext = data.get(i + 1).bmi;
				switch (trendMode) {
				case WEIGHT_MODE:
					valueCurrent = data.get(i).weight;
					valueNext = data.get(i + 1).weight;
					break;
				case FAT_MODE:
					valueCurrent = data.get(i).fat_percent;
					valueNext = data.get(i + 1).fat_percent;
					break;
				case MUSCLE_MODE:
					valueCurrent = data.get(i).muscle;
					valueNext = data.get(i + 1).muscle;
					break;
				default:
					break;
				}
				if (valueCurrent < valueNext) {
					upHit += 1;
				} else if (valueCurrent > valueNext) {
					downHit += 1;
				}
			}
		}
	};
	
    /**
     * Drops the answer if the fragment is no longer attached. Otherwise it stores the list, hides
     * the progress indicator, redraws through the no-request path and shows the graph again.
     */
    private Response.Listener<GraphEntity> listener = new Response.Listener<GraphEntity>() {
		@Override
		public void onResponse(final GraphEntity response) {
			if(getActivity() == null || !isAdded()) return;
			
			data = response.list;
			showProgressImeadiatly(false);
			retrieveData(false);
			graphView.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Read once when the fragment is created (default 1) and appended to each endpoint URL.
	 */
	long user_seq = WelletApplication.getApplication()
			.getSharedPreferencesHelper().getLong("USER_SEQ", 1);

	/**
	 * Queues a GET for the current period's endpoint. It shows progress and hides the graph until
	 * the listener or the error listener runs.
	 */
	private void requestAPI() {
		String url = "";
		switch (trendType) {
		case DAY_TYPE:
			url = ServerConfig.API_GET_DAILY + user_seq;
			break;
		case WEEK_TYPE:
			url = ServerConfig.API_GET_WEEKLY + user_seq;
			break;
		case ALL_TYPE:
			url = ServerConfig.API_GET_ALL + user_seq;
			break;
		default:
			break;
		}
		// An unknown trendType leaves the URL empty.
		SimpleJSONRequest<GraphEntity> APIRequest = new SimpleJSONRequest<GraphEntity>(Request.Method.GET, url, GraphEntity.class, null, 
				listener, errorListener);
		WelletApplication.getApplication().getRequestQueue().add(APIRequest);
		showProgressImeadiatly(true);
		if (graphView != null) graphView.setVisibility(View.INVISIBLE);
	}
	
	 /**
	  * Hides progress, shows the network error dialog after 500 ms through a Handler on the
	  * calling thread's looper, and shows the graph again with whatever it last held.
	  */
	 private Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showProgressImeadiatly(false);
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
	 * Zooming in past the limit moves to a finer period: all goes to week, and week goes to day
	 * only in HISTORY mode. Day has nothing finer.
	 */
	@Override
	public void onReachMaximumZoom() {
		switch (trendType) {
		case WEEK_TYPE:
			if (currentTypeViewMode == HISTORY) {
				view.findViewById(R.id.trend_graph_day_id).performClick();
			}
			break;
		case ALL_TYPE:
			view.findViewById(R.id.trend_graph_week_id).performClick();
			break;
		default:
			break;
		}
		LogUtil.d("TrendFragment", "onReachMaximumZoom");
	}

	/**
	 * Zooming out past the limit moves to a coarser period: day goes to week, and week goes to all
	 * only in HISTORY mode. GOAL mode can therefore never reach the all period by zooming.
	 */
	@Override
	public void onReachMinimumZoom() {
		switch (trendType) {
		case DAY_TYPE:
			view.findViewById(R.id.trend_graph_week_id).performClick();
			break;
		case WEEK_TYPE:
			if (currentTypeViewMode == HISTORY) {
				view.findViewById(R.id.trend_graph_all_id).performClick();
			}
			break;
		default:
			break;
		}
		LogUtil.d("TrendFragment", "onReachMinimumZoom");
	}

	/**
	 * Builds the graph points and date range in the background. onPostExecute then writes the hit
	 * counts, the range and the points on the UI thread.
	 */
	class DataTask extends AsyncTask<Void, Void, Void> {
		// The list as it was when the task was made: an answer arriving meanwhile replaces the
		// fragment's field, not this one.
		private final ArrayList<GraphEntity.ScaleMeasurement> data = TrendFragment.this.data;
		/**
		 * One point per accepted measurement; x positions run 0, 1, 2… with no gaps.
		 */
		private ArrayList<DataSeries> datum;
		private String dayRange;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Any exception is caught and printed, so an empty list in HISTORY mode, which makes
		 * get(0) throw, leaves no points and an empty range. onPostExecute still runs.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			showHitCount();
			datum = new ArrayList<DataSeries>();
			float nodeValue = 0;
			dayRange = "";
			try {
				Date startDate = null;
				// HISTORY starts at the first entry of the list; GOAL starts at goal_start. A
				// missing goal returns early with no points and an empty range.
				if (currentTypeViewMode == HISTORY) {
					startDate = new Date(data.get(0).measure_moment);
				} else {
					if (UserManager.getInstance(getActivity()).getUserGoal() == null
							|| UserManager.getInstance(getActivity())
									.getUserGoal().userGoal == null)
						return null;
					UserGoalEntity.UserGoal userGoal = UserManager
							.getInstance(getActivity()).getUserGoal().userGoal;
					startDate = new Date(userGoal.goal_start);
				}
				Calendar startCal = (Calendar) Calendar.getInstance().clone();
				startCal.setTime(startDate);
				startCal.set(Calendar.HOUR_OF_DAY, 0);
				startCal.set(Calendar.MINUTE, 0);
				startCal.set(Calendar.SECOND, 0);
				startDate = startCal.getTime();
				Date endDate = null;
				// HISTORY ends today; GOAL ends at the last entry's day. This end date is only
				// compared with today below.
				if (currentTypeViewMode == HISTORY) {
					endDate = GregorianCalendar.getInstance().getTime();
				} else {
					endDate = new Date(data.get(data.size() - 1).measure_moment);
				}
				Calendar endCal = (Calendar) Calendar.getInstance().clone();
				endCal.setTime(endDate);
				endCal.set(Calendar.HOUR_OF_DAY, 0);
				endCal.set(Calendar.MINUTE, 0);
				endCal.set(Calendar.SECOND, 0);
				endDate = endCal.getTime();
				Calendar calendar = (Calendar) Calendar.getInstance().clone();
				calendar.setTime(startDate);

				// The range text starts at the start date, at midnight, as yyyy.MM.dd.
				dayRange += (String) DateFormat.format("yyyy.MM.dd",
						startCal.getTime().getTime());
				
				// The range text ends with today's date whichever branch runs.
				Calendar today = Calendar.getInstance();
				if (endCal.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
						endCal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
					dayRange += " ~ " + (String) DateFormat.format("yyyy.MM.dd",
							today.getTime());					
				} else {
					dayRange += " ~ " + (String) DateFormat.format("yyyy.MM.dd",
							today.getTime());										
				}
				int idxGraph = 0;
				// The goal start only filters points in goal mode; history mode may have no goal set
				long goalStart = currentTypeViewMode == HISTORY ? 0 : UserManager.getInstance(getActivity())
						.getUserGoal().userGoal.goal_start;
				for (int i = 0; i < data.size(); i++) {
					if ((currentTypeViewMode == HISTORY)
							|| (data.get(i).measure_moment >= goalStart)) {
						switch (trendMode) {
						case BMI_MODE:
							nodeValue = data.get(i).bmi;
							break;
						case WEIGHT_MODE:
							nodeValue = UnitUtil.getInstant(getActivity())
									.convertUnit(UnitUtil.WEIGHT, data.get(i).weight);
							break;
						case FAT_MODE:
							nodeValue = data.get(i).fat_percent;
							break;
						case MUSCLE_MODE:
							nodeValue = UnitUtil.getInstant(getActivity())
									.convertUnit(UnitUtil.WEIGHT, data.get(i).muscle);
							break;
						default:
							break;
						}
						// Labels show the month abbreviation above the day number, split by the
						// newline in the pattern.
						calendar.setTimeInMillis(data.get(i).measure_moment);
						String nodeLabel = (String) DateFormat
								.format("MMM\ndd", calendar
										.getTime().getTime());
						DataSeries item = new DataSeries(idxGraph, nodeValue,
								nodeLabel);
						datum.add(item);
						idxGraph += 1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(upHit > 9) {
				((TextView)view.findViewById(R.id.trend_up_hit)).setText(upHit + "");				
			} else {
				((TextView)view.findViewById(R.id.trend_up_hit)).setText("0" + upHit);
			}
			if(downHit > 9) {
				((TextView)view.findViewById(R.id.trend_down_hit)).setText(downHit + "");			
			} else {
				((TextView)view.findViewById(R.id.trend_down_hit)).setText("0" + downHit);
			}
			((TextView)view.findViewById(R.id.trend_day_range)).setText(dayRange);
			
			graphView.setDatum(datum);
			super.onPostExecute(result);
		}

	}
}
