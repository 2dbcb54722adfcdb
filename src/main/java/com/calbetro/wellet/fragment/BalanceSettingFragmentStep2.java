/*
 * Lets the user review and adjust a four-value body goal (BMI, weight, fat percent, muscle)
 * against the latest measurement, choose a duration in weeks, and save the result. initData reads
 * the goal array and goal type from the fragment arguments, then fills the current, goal and
 * difference views; setDiff also picks localized advice text through setAdvice. The picker dialogs
 * report back through the two callback interfaces, which change the shared goal array or
 * currentGoalWeek and redraw the affected views. Saving writes the goal to shared preferences,
 * sends it to the server as a GET query, and only on a "200" reply caches the goal in UserManager
 * and leaves the screen.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.Constant;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.SharedPreConstant;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.CommonEntity;
import com.calbetro.wellet.entities.MeasurementInfoEntity;
import com.calbetro.wellet.entities.UserGoalEntity;
import com.calbetro.wellet.fragment.dialog.BalanceSettingPickerFragment;
import com.calbetro.wellet.fragment.dialog.NumberPickerFragment;
import com.calbetro.wellet.utils.GeneralUtil;
import com.calbetro.wellet.utils.LogUtil;
import com.calbetro.wellet.utils.SharedPreferencesHelper;
import com.calbetro.wellet.utils.UnitUtil;
import com.calbetro.welletbluetooth.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Acts as its own click listener and as the listener for both picker dialogs, so every edit lands
 * in the fields below.
 */
public class BalanceSettingFragmentStep2 extends BaseFragment implements
		BalanceSettingPickerFragment.BalanceSettingPickerChange,
		NumberPickerFragment.NumberPickerChange {
	/**
	 * Goal duration in weeks, shown in the week value view and turned into the end date on save;
	 * initData resets it to 4 each time data is loaded.
	 */
	private int currentGoalWeek = 4;
	/**
	 * These three views are looked up in findView and filled by setAdvice.
	 */
	private TextView tvBalanceSettingAdviceHeader = null;
	private TextView tvBalanceSettingAdviceDetail = null;
	private TextView tvBalanceSettingAdviceDuration = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the container is not used for the root's layout
		// parameters.
		view = inflater.inflate(R.layout.fragment_balance_setting_step2, null);
		return view;
	}

	@Override
	protected void findView() {
		super.findView();
		screenName.setText(getString(R.string.home_balance_setting_title));
		// The menu button is reused as a back button; onClick pops the back stack when its parent
		// is tapped.
		menuBtn.setBackgroundResource(R.drawable.common_ico_back);
		tvBalanceSettingAdviceHeader = (TextView) view
				.findViewById(R.id.balance_setting_advice_header);
		tvBalanceSettingAdviceDetail = (TextView) view
				.findViewById(R.id.balance_setting_advice_detail);
		tvBalanceSettingAdviceDuration = (TextView) view
				.findViewById(R.id.balance_setting_advice_duration);
		((View) optionBtn.getParent()).setVisibility(View.INVISIBLE);
		((View) userName.getParent()).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void initData() {
		// Current values are drawn first; the goal and difference views are only filled when the
		// arguments carry a goal array.
		super.initData();
		currentGoalWeek = 4;
		setMeasurementInfo();
		// Expected to hold four values in the order BMI, weight, fat percent, muscle, which every
		// goal[] index in this class relies on.
		goal = getArguments().getFloatArray(SharedPreConstant.GOAL);
		goalType = getArguments().getInt(SharedPreConstant.GOAL_TYPE, 0);
		if (goal != null) {
			setGoal(goal);
			setDiff(goal);
		}
		setGoalWeek();
	}

	/**
	 * Shows goal minus current value for each measure, truncated toward zero to one decimal: 1.27
	 * shows 1.2 and -1.27 shows -1.2. A zero or positive difference uses the "more than" colour
	 * and the red button. Without a measurement nothing is shown.
	 */
	private void setDiff(float[] goal) {
		// The difference is goal minus the latest measurement; with no measurement the diff and
		// advice views keep their previous content.
		MeasurementInfoEntity data = UserManager.getInstance(getActivity())
				.getMeasurementInfo();
		if (data == null || data.measurementInfo == null) {
			return;
		}
		((TextView) view.findViewById(R.id.balance_setting_bmi_diff))
				.setText("" + (int)((goal[0] - data.measurementInfo.bmi) * 10) / 10.0f);
		((TextView) view.findViewById(R.id.balance_setting_weight_diff))
				.setText("" + UnitUtil.getInstant(getActivity()).convertUnitStr(
						UnitUtil.WEIGHT, (int)((goal[1] - data.measurementInfo.weight) * 10) / 10.0f));
		((TextView) view.findViewById(R.id.balance_setting_fat_diff))
				.setText("" + (int)((goal[2] - data.measurementInfo.fat_percent) * 10) / 10.0f);
		((TextView) view.findViewById(R.id.balance_setting_muscle_diff))
				.setText("" + UnitUtil.getInstant(getActivity()).convertUnitStr(UnitUtil.WEIGHT,
						 (int)((goal[3] - data.measurementInfo.muscle) * 10) / 10.0f));
		// The colour test uses the untruncated difference, so a difference of -0.05 is shown as
		// 0.0 (int of -0.5 is 0) but still gets the "less than" colour and the green button.
		if (goal[0] - data.measurementInfo.bmi >= 0) {
			((TextView) view.findViewById(R.id.balance_setting_bmi_diff))
					.setTextColor(getActivity().getResources().getColor(
							R.color.goal_morethan_textcolor));
			view.findViewById(R.id.balance_setting_bmi_adjust)
					.setBackgroundResource(
							R.drawable.balance_ico_red_btn_selector);
		} else {
			((TextView) view.findViewById(R.id.balance_setting_bmi_diff))
					.setTextColor(getActivity().getResources().getColor(
							R.color.goal_lessthan_textcolor));
			view.findViewById(R.id.balance_setting_bmi_adjust)
					.setBackgroundResource(
							R.drawable.balance_ico_green_btn_selector);
		}
		if (goal[1] - data.measurementInfo.weight >= 0) {
			((TextView) view.findViewById(R.id.balance_setting_weight_diff))
					.setTextColor(getActivity().getResources().getColor(
							R.color.goal_morethan_textcolor));
			view.findViewById(R.id.balance_setting_weight_adjust)
					.setBackgroundResource(
							R.drawable.balance_ico_red_btn_selector);
		} else {
			((TextView) view.findViewById(R.id.balance_setting_weight_diff))
					.setTextColor(getActivity().getResources().getColor(
							R.color.goal_lessthan_textcolor));
			view.findViewById(R.id.balance_setting_weight_adjust)
					.setBackgroundResource(
							R.drawable.balance_ico_green_btn_selector);
		}
		if (goal[2] - data.measurementInfo.fat_percent >= 0) {
			((TextView) view.findViewById(R.id.balance_setting_fat_diff))
					.setTextColor(getActivity().getResources().getColor(
							R.color.goal_morethan_textcolor));
			view.findViewById(R.id.balance_setting_fat_adjust)
					.setBackgroundResource(
							R.drawable.balance_ico_red_btn_selector);
		} else {
			((TextView) view.findViewById(R.id.balance_setting_fat_diff))
					.setTextColor(getActivity().getResources().getColor(
							R.color.goal_lessthan_textcolor));
			view.findViewById(R.id.balance_setting_fat_adjust)
					.setBackgroundResource(
							R.drawable.balance_ico_green_btn_selector);
		}
		if (goal[3] - data.measurementInfo.muscle >= 0) {
			((TextView) view.findViewById(R.id.balance_setting_muscle_diff))
					.setTextColor(getActivity().getResources().getColor(
							R.color.goal_morethan_textcolor));
			view.findViewById(R.id.balance_setting_muscle_adjust)
					.setBackgroundResource(
							R.drawable.balance_ico_red_btn_selector);
		} else {
			((TextView) view.findViewById(R.id.balance_setting_muscle_diff))
					.setTextColor(getActivity().getResources().getColor(
							R.color.goal_lessthan_textcolor));
			view.findViewById(R.id.balance_setting_muscle_adjust)
					.setBackgroundResource(
							R.drawable.balance_ico_green_btn_selector);
		}
		
		// Advice depends only on the current BMI and the goal type, not on the goal values
		// themselves.
		setAdvice(data.measurementInfo.bmi, goalType);
	}

	/**
	 * Goal type read from the arguments in initData with a default of 0; it only selects the
	 * advice text here.
	 */
	private int goalType = 0;

	/**
	 * set advice of bmi
	 * 
	 * @param bmi current bmi
	 * @param goalType selected goal type
	 */
	private void setAdvice(float bmi, int goalType) {
		// The placeholders are filled to build string resource names; for a BMI of 24 and the
		// curvy type, the header name becomes advice_overweight_curvy_header_title.
		final String advidePattern = "advice_#currentBMI#_#targetBMI#_#content#_title";
		String currentBMI;
		// Bands are checked from the top down: above 35, above 25, 23 up to 25, 18.5 up to 23, and
		// below 18.5.
		if (bmi > 35) {
			currentBMI = "severely_obese";
		} else if (bmi > 25) {
			currentBMI = "obese";
		} else if (bmi >= 23.0) {
			currentBMI = "overweight";
		} else if (bmi >= 18.5) {
			currentBMI = "natural";
		} else {
			currentBMI = "slim";
		}
		String targetBMI;
		// Any goal type other than curvy, athletic or natural falls back to the "slim" texts.
		if (goalType == Constant.GOAL_CURVY) {
			targetBMI = "curvy";
		} else if (goalType == Constant.GOAL_ATHLETIC) {
			targetBMI = "athletic";
		} else if (goalType == Constant.GOAL_NATURAL) {
			targetBMI = "natural";
		} else {
			targetBMI = "slim";
		}
		// Each of the three texts is looked up by name at run time, so every current/target pair
		// needs header, detail and duration strings in the resources.
		String header = getResources().getString(
				getResources().getIdentifier(
						advidePattern.replace("#currentBMI#", currentBMI)
								.replace("#targetBMI#", targetBMI)
								.replace("#content#", "header"), "string",
						getActivity().getPackageName()));
		String detail = getResources().getString(
				getResources().getIdentifier(
						advidePattern.replace("#currentBMI#", currentBMI)
								.replace("#targetBMI#", targetBMI)
								.replace("#content#", "detail"), "string",
						getActivity().getPackageName()));
		String duration = getResources().getString(
				getResources().getIdentifier(
						advidePattern.replace("#currentBMI#", currentBMI)
								.replace("#targetBMI#", targetBMI)
								.replace("#content#", "duration"), "string",
						getActivity().getPackageName()));
		
		LogUtil.d("header", ""+header.length());
		LogUtil.d("detail", ""+detail.length());
		LogUtil.d("duration", ""+duration.length());
		
		float maxSize = 22.0f;
		int divideWith = 2;
		// In English the detail length is halved before sizing, so English text is allowed a
		// larger size for the same character count.
		String language = WelletApplication.getApplication().getLocale();
	    if( Locale.ENGLISH.getLanguage().equals(language)){
	    	divideWith = 2;
	    } else {
	    	divideWith = 1;
	    }
		
		// Integer division: an English detail of 200 characters gives 800/100 = 8sp, while a
		// 30-character non-English one gives 800/30 = 26, capped to 22sp by maxSize.
		float detailSize = (float) Math.floor(800/(detail.length()/divideWith));
		LogUtil.d("detailAndDurationTextSize", "" + detailSize);
		if(!header.equals(null)){
			tvBalanceSettingAdviceHeader.setText(header);
		}
		if(!detail.equals(null)){	
			tvBalanceSettingAdviceDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.min(detailSize, maxSize));
			tvBalanceSettingAdviceDetail.setText(detail);
		}
		if(!duration.equals(null)){	
			// The duration text reuses the size computed from the detail length, keeping both
			// lines the same size.
			tvBalanceSettingAdviceDuration.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.min(detailSize, maxSize));
			tvBalanceSettingAdviceDuration.setText(duration);
		}
	}

	@Override
	protected void initAction() {
		super.initAction();
		// All four adjust buttons, both week views and the save button route to onClick below.
		view.findViewById(R.id.balance_save_btn).setOnClickListener(this);
		view.findViewById(R.id.balance_setting_bmi_adjust).setOnClickListener(
				this);
		view.findViewById(R.id.balance_setting_weight_adjust)
				.setOnClickListener(this);
		view.findViewById(R.id.balance_setting_fat_adjust).setOnClickListener(
				this);
		view.findViewById(R.id.balance_setting_muscle_adjust)
				.setOnClickListener(this);
		view.findViewById(R.id.balance_setting_week_choose).setOnClickListener(
				this);
		view.findViewById(R.id.balance_setting_week_value).setOnClickListener(
				this);
	}

	@Override
	public void onClick(View v) {
		// Compares against the menu button's parent, which is the view given this listener.
		if (v == menuBtn.getParent()) {
			FragmentManager fm = getFragmentManager();
			fm.popBackStack();
		} else {

			switch (v.getId()) {
			// Each adjust button opens the same picker with a type code 1 to 4 that matches the
			// goal index plus one; the callback uses that code to pick the field to update.
			case R.id.balance_setting_bmi_adjust:
				if (goal != null) {
					BalanceSettingPickerFragment dialog = new BalanceSettingPickerFragment(
							1, new int[] { 0, 9 });
					// The goal is split into whole part and first decimal for the picker: 23.5
					// gives 23 and 5.
					float value = UnitUtil.round(goal[0], 1);
					dialog.setCurrentValue((int) value,
							(int) (value * 10) % 10);
					dialog.setOnBalanceSettingPickerChangeListener(this);
					dialog.show(getActivity().getFragmentManager(),
							"ProgressDialogTag");
				}
				break;
			case R.id.balance_setting_weight_adjust:
				if (goal != null) {
					BalanceSettingPickerFragment dialog = new BalanceSettingPickerFragment(
							2, new int[] { 0, 9 });
					// Weight and muscle are converted to the display unit before being split, so
					// the picker shows the value the user sees on screen.
					float value = UnitUtil.round(UnitUtil.getInstant(getActivity()).convertUnit(UnitUtil.WEIGHT, goal[1]), 1);
					dialog.setCurrentValue((int) value,
							(int) (value * 10) % 10);
					dialog.setOnBalanceSettingPickerChangeListener(this);
					dialog.show(getActivity().getFragmentManager(),
							"ProgressDialogTag");
				}
				break;
			case R.id.balance_setting_fat_adjust:
				if (goal != null) {
					BalanceSettingPickerFragment dialog = new BalanceSettingPickerFragment(
							3, new int[] { 0, 9 });
					float value = UnitUtil.round(goal[2], 1);
					dialog.setCurrentValue((int) value,
							(int) (value * 10) % 10);
					dialog.setOnBalanceSettingPickerChangeListener(this);
					dialog.show(getActivity().getFragmentManager(),
							"ProgressDialogTag");
				}
				break;
			case R.id.balance_setting_muscle_adjust:
				if (goal != null) {
					BalanceSettingPickerFragment dialog = new BalanceSettingPickerFragment(
							4, new int[] { 0, 9 });
					float value = UnitUtil.round(UnitUtil.getInstant(getActivity()).convertUnit(UnitUtil.WEIGHT, goal[3]), 1);
					dialog.setCurrentValue((int) value,
							(int) (value * 10) % 10);
					dialog.setOnBalanceSettingPickerChangeListener(this);
					dialog.show(getActivity().getFragmentManager(),
							"ProgressDialogTag");
				}
				break;
			case R.id.balance_setting_week_choose:
			case R.id.balance_setting_week_value:
				// The week picker offers 0 to 36; choosing 0 makes the end date equal the start
				// date.
				NumberPickerFragment weekDialog = new NumberPickerFragment(
						new int[] { 0, 36 }, "Week");
				weekDialog.setCurrentValue(currentGoalWeek);
				weekDialog.setOnNumberPickerChangeListener(this);
				weekDialog.show(getActivity().getFragmentManager(),
						"ProgressDialogTag");
				break;
			case R.id.balance_save_btn:
				// Without a goal array nothing is stored or sent; only a message is shown.
				if(goal == null) {
					Toast.makeText(getActivity(), getActivity().getString(R.string.balance_setting_out_of_range_title), Toast.LENGTH_LONG).show();
					break;
				}
				// save to sharedpreference
				SharedPreferencesHelper spHelper = WelletApplication
						.getApplication().getSharedPreferencesHelper();
				// Preferences are written before the request is sent, so they keep the new goal
				// even if the server call later fails.
				spHelper.setFloat("GOAL_BMI", goal[0]);
				spHelper.setFloat("GOAL_WEIGHT", goal[1]);
				spHelper.setFloat("GOAL_FAT", goal[2]);
				spHelper.setFloat("GOAL_MUSCLE", goal[3]);
				spHelper.setInt("GOAL_WEEK", currentGoalWeek);
				// Here a missing goal type is stored as -1, while the URL and cached entity below
				// use 0 for the same case.
				spHelper.setInt(SharedPreConstant.GOAL_TYPE, getArguments().getInt(SharedPreConstant.GOAL_TYPE, -1));
				
				GregorianCalendar date = (GregorianCalendar) GregorianCalendar
						.getInstance();
				String goalStart = (String) DateFormat.format("yyyy.MM.dd",
						date);
				// The end date is computed on a clone so that the start date stays at the current
				// moment: with 4 weeks, 28 days are added to the copy only.
				GregorianCalendar dateClone = (GregorianCalendar) date.clone();
				dateClone.add(Calendar.DATE, currentGoalWeek * 7);
				spHelper.setLong("GOAL_START_DAY", date.getTimeInMillis());
				String goalEnd = (String) DateFormat.format("yyyy.MM.dd",
						dateClone);
				spHelper.setString("GOAL_DATE", goalStart + " - " + goalEnd);
				
				// send to server
				long user_seq = WelletApplication.getApplication().getSharedPreferencesHelper().getLong("USER_SEQ", 1);
				// All goal values are sent as query parameters of a GET request; weight and muscle
				// go in the stored unit, not the display unit.
				String url = ServerConfig.API_REG_GOAL + "?user_seq=" + user_seq;
				url += "&goal_type=" + getArguments().getInt(SharedPreConstant.GOAL_TYPE, 0);
				url +=  "&goal_bmi="
						+ goal[0];
				url +=  "&goal_weight="
						+ goal[1];
				url +=  "&goal_fat="
						+ goal[2];
				url += "&goal_muscle=" + goal[3];
				url +=  "&goal_start=" + date.getTimeInMillis();
				url += "&goal_end="
						+ dateClone.getTimeInMillis();
				// Latest measurement values are appended only when a measurement with its inner
				// data is present.
				if(UserManager.getInstance(getActivity()).getMeasurementInfo() != null
						&& UserManager.getInstance(getActivity()).getMeasurementInfo().measurementInfo != null ){
					url += "&latest_bmi="
							+ UserManager.getInstance(getActivity()).getMeasurementInfo().measurementInfo.bmi;
					url += "&latest_weight="
							+ UserManager.getInstance(getActivity()).getMeasurementInfo().measurementInfo.weight;
					url += "&latest_fat="
							+ UserManager.getInstance(getActivity()).getMeasurementInfo().measurementInfo.fat_percent;
					url += "&latest_muscle="
							+ UserManager.getInstance(getActivity()).getMeasurementInfo().measurementInfo.muscle;
					url += "&latest_measure_moment="
							+ UserManager.getInstance(getActivity()).getMeasurementInfo().measurementInfo.measure_moment;
				} else if(UserManager.getInstance(getActivity()).getUserBodyInfo().userBody != null ){
				}        
				// Cached on success, so the screen this returns to (Trend too) shows the new goal.
				savedGoal = new UserGoalEntity();
				// The cache entry is prepared with a "200" result before sending, and the success
				// listener stores this same object.
				savedGoal.result_code = "200";
				savedGoal.userGoal = new UserGoalEntity.UserGoal();
				savedGoal.userGoal.user_seq = "" + user_seq;
				savedGoal.userGoal.goal_type = getArguments().getInt(SharedPreConstant.GOAL_TYPE, 0);
				savedGoal.userGoal.goal_bmi = goal[0];
				savedGoal.userGoal.goal_weight = goal[1];
				savedGoal.userGoal.goal_fat = goal[2];
				savedGoal.userGoal.goal_muscle = goal[3];
				savedGoal.userGoal.goal_start = date.getTimeInMillis();
				savedGoal.userGoal.goal_end = dateClone.getTimeInMillis();
				
				SimpleJSONRequest<CommonEntity> request = new SimpleJSONRequest<CommonEntity>(Request.Method.GET,url, CommonEntity.class, null, listener, errorListener);
				WelletApplication.getApplication().getRequestQueue().add(request);
				// The progress indicator is hidden again by both the success and the error
				// listener.
				showProgressImeadiatly(true);
				
				break;
			default:
				// Clicks not handled here are passed to the base fragment.
				super.onClick(v);
				break;
			}
		}
	}

	private void setMeasurementInfo() {
		MeasurementInfoEntity data = UserManager.getInstance(getActivity())
				.getMeasurementInfo();
		// Only a measurement with inner data updates the view; values of zero or below are
		// skipped, leaving those text views as the layout set them.
		if (data != null && data.measurementInfo != null) {
			((TextView) view.findViewById(R.id.balance_setting_weight_unit))
					.setText(UnitUtil.getInstant(getActivity()).getUnitName(UnitUtil.WEIGHT));
			((TextView) view.findViewById(R.id.balance_setting_muscle_unit))
					.setText(UnitUtil.getInstant(getActivity()).getUnitName(UnitUtil.WEIGHT));
			TextView bmi = (TextView) view.findViewById(R.id.now_bmi);
			TextView weight = (TextView) view.findViewById(R.id.now_weight);
			TextView fat = (TextView) view.findViewById(R.id.now_fat);
			TextView muscle = (TextView) view.findViewById(R.id.now_muscle);
			if (data.measurementInfo.bmi > 0) {
				bmi.setText(""
						+ GeneralUtil.formatFloat(data.measurementInfo.bmi));
			}
			if (data.measurementInfo.weight > 0) {
				// Weight and muscle are converted from the stored value to the selected unit
				// before formatting.
				weight.setText(""
						+ GeneralUtil.formatFloat(UnitUtil.getInstant(getActivity()).convertUnit(UnitUtil.WEIGHT,
								data.measurementInfo.weight)));
			}
			if (data.measurementInfo.fat_percent > 0) {
				fat.setText(""
						+ GeneralUtil.formatFloat(data.measurementInfo.fat_percent));
			}
			if (data.measurementInfo.muscle > 0) {
				muscle.setText(""
						+ GeneralUtil.formatFloat(UnitUtil.getInstant(getActivity()).convertUnit(UnitUtil.WEIGHT,
								data.measurementInfo.muscle)));
			}
		}
	}

	/**
	 * Shared goal values edited in place by the picker callback and read by the display, save and
	 * request code.
	 */
	float[] goal;

	private void setGoal(float[] goal) {
		((TextView) view.findViewById(R.id.goal_bmi)).setText("" + goal[0]);
		((TextView) view.findViewById(R.id.goal_weight)).setText(""
				+ UnitUtil.getInstant(getActivity()).convertUnitStr(UnitUtil.WEIGHT, goal[1]));
		((TextView) view.findViewById(R.id.goal_fat)).setText("" + goal[2]);
		((TextView) view.findViewById(R.id.goal_muscle)).setText(""
				+ UnitUtil.getInstant(getActivity()).convertUnitStr(UnitUtil.WEIGHT, goal[3]));
	}

	@Override
	public void onBalanceSettingPickerChange(int beforeDotUnit, int beforeDotDozens,
			int beforeDotHundreds, int afterDot, int type) {
		switch (type) {
		case 1:
			// The picker digits are recombined as hundreds, tens, units and one decimal: 1, 2, 3
			// and 5 give 123.5.
			goal[0] = (beforeDotDozens * 10 + beforeDotUnit + beforeDotHundreds * 100 + afterDot / 10.0f);
			break;
		case 2:
			// Weight and muscle are picked in the display unit and kept in kg.
			goal[1] = UnitUtil.getInstant(getActivity()).convertUnitReserve(UnitUtil.WEIGHT, beforeDotDozens * 10 + beforeDotUnit + beforeDotHundreds * 100 + afterDot / 10.0f);
			break;
		case 3:
			goal[2] = (beforeDotDozens * 10 + beforeDotUnit + beforeDotHundreds * 100 + afterDot / 10.0f);
			break;
		case 4:
			goal[3] = UnitUtil.getInstant(getActivity()).convertUnitReserve(UnitUtil.WEIGHT, beforeDotDozens * 10 + beforeDotUnit + beforeDotHundreds * 100 + afterDot / 10.0f);
			break;
		}
		// Both views are redrawn after every change, which also refreshes the advice text through
		// setDiff.
		setGoal(goal);
		setDiff(goal);
	}

	@Override
	public void onNumberPickerChange(int value) {
		// The chosen week count is only stored and displayed here; it is used on save.
		currentGoalWeek = value;
		setGoalWeek();
	}

	private void setGoalWeek() {
		((TextView) view.findViewById(R.id.balance_setting_week_value))
				.setText("" + currentGoalWeek);
	}
	
	
	/**
	 * Goal built in onClick before the request is sent and handed to UserManager only after a
	 * successful reply.
	 */
	private UserGoalEntity savedGoal;

	private Response.Listener<CommonEntity> listener = new Response.Listener<CommonEntity>() {

		@Override
		public void onResponse(CommonEntity response) {
			// The reply can arrive after the fragment is detached, so nothing is touched in that
			// case.
			if (getActivity() == null || !isAdded()) {
				return;
			}
			showProgressImeadiatly(false);
			
			if ("200".equals(response.result_code)) {
				UserManager.getInstance(getActivity()).setUserGoal(savedGoal);
				// Pops back to and including the back stack entry named "Level 2", leaving both
				// setting steps.
				getActivity().getFragmentManager().popBackStack("Level 2", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				
			} else {
				// A reply with any code other than "200" leaves the cached goal unchanged and
				// shows the network error dialog.
				showNetworkErroDialog();
			}
		}

	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// Same detach check as the success path; on a failed request the preferences written
			// on save remain in place.
			if (getActivity() == null || !isAdded()) {
				return;
			}
			showProgressImeadiatly(false);

			showNetworkErroDialog();
		}
	};

}
