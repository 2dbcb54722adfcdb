/*
 * Drives the home screen. It first renders cached body measurements, goal, profile and room
 * temperature and humidity from UserManager, then refreshes them through a batch of Volley
 * requests; each callback stores its answer back into UserManager and re-renders the matching
 * section. Screens therefore show cached values until responses arrive. The body-info, measurement
 * and user-info responses each set a flag, and only when all three are set does calculateGraph
 * position the four bar markers. Success callbacks check that the fragment is still attached
 * before touching views. Clicks go through one onClick switch to sibling fragments, the
 * measurement activity or the collapsible health tip panel.
 */
package com.calbetro.wellet.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.calbetro.wellet.activities.MeasurementActivity;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.Constant;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.HealthMessageEntity;
import com.calbetro.wellet.entities.MeasurementInfoEntity;
import com.calbetro.wellet.entities.NoticeInfoEntity;
import com.calbetro.wellet.entities.UserBodyInfoEntity;
import com.calbetro.wellet.entities.UserEnvironmentEntity;
import com.calbetro.wellet.entities.UserGoalEntity;
import com.calbetro.wellet.entities.UserGoalEntity.UserGoal;
import com.calbetro.wellet.entities.UserInfoEntity;
import com.calbetro.wellet.utils.BlurBehind;
import com.calbetro.wellet.utils.Convert;
import com.calbetro.wellet.utils.GeneralUtil;
import com.calbetro.wellet.utils.LogUtil;
import com.calbetro.wellet.utils.PositionSet;
import com.calbetro.wellet.utils.PrefsUtils;
import com.calbetro.wellet.utils.UnitUtil;
import com.calbetro.wellet.views.ExpandAnimation;
import com.calbetro.wellet.views.HomeUserInfo;
import com.calbetro.wellet.views.RoundedImageView;
import com.calbetro.welletbluetooth.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Also acts as the click listener for the static controls wired in initAction and for the
 * goal-week label registered in setUserGoalInfor, all dispatched by view id in onClick.
 */
public class HomeFragment extends BaseFragment implements OnClickListener {

	/**
	 * Preference key holding the sequence number of the newest notice already shown; the notice
	 * callback compares the server's sequence against it.
	 */
	public static final String LAST_NOTICE_SEQ = "LAST_NOTICE_SEQ";

	/** Views in Home Screen */
	private HomeUserInfo bmi, weight, bodyFat, muscle;
	/**
	 * Request code for MeasurementActivity; onActivityResult reloads all home data when a result
	 * comes back with this code, whatever its result code.
	 */
	private final static int LAUNCH_MEASUREMENT_ACTIVITY = 1;

	/**
	 * Last health summary text from the server, kept on the fragment rather than only in the view
	 * so initData can re-apply it after the view is inflated again.
	 */
	protected String healthSumary;

	/**
	 * Callback for the health message request: hides the progress indicator, then, only while
	 * attached and on result code "200", caches the summary and writes it into the collapsed tip
	 * text.
	 */
	private Listener<HealthMessageEntity> listenerHealthMessage = new Listener<HealthMessageEntity>() {

		@Override
		public void onResponse(HealthMessageEntity response) {
			showProgressImeadiatly(false);
			// The view lookup below needs an attached fragment, so the answer is dropped once the
			// fragment is gone.
			if (getActivity() == null || !isAdded())
				return;
			if (response != null
					&& "200".equals(response.result_code)) {
				healthSumary = response.healthMsg.health_info_summary;
				TextView summary = ((TextView) view
						.findViewById(R.id.home_tips_text_collapse));
				summary.setText(healthSumary);
			}
		}
	};
	private ScrollView scrollView;
	/**
	 * Starts true; onPause clears isFirstCall only while this is false.
	 */
	private boolean isCallUnknown = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is kept in the inherited view field, which every findViewById in this class
		// goes through.
		view = inflater.inflate(R.layout.fragment_home, null);

		findViews();
		return view;
	}

	/**
	 * Caches the four metric bars and the scroll container, then runs the coach-mark check; since
	 * onCreateView calls this, the check happens each time the view is created.
	 */
	private void findViews() {
		bmi = (HomeUserInfo) view.findViewById(R.id.home_bmi_bar);
		weight = (HomeUserInfo) view.findViewById(R.id.home_weight_bar);
		bodyFat = (HomeUserInfo) view.findViewById(R.id.home_bodyfat_bar);
		muscle = (HomeUserInfo) view.findViewById(R.id.home_muscle_bar);

		scrollView = (ScrollView) view
				.findViewById(R.id.common_home_fragment_scroll);
		showCoachMarkForHomeScreen();
	}

	/**
	 * Scrolls the home content to its bottom and shows a full-screen coach-mark dialog only until
	 * the user has dismissed it once. The scroll is posted to the view's queue so it runs on a
	 * later pass, after the content has been laid out, rather than against an unmeasured
	 * ScrollView.
	 */
	public void showCoachMarkForHomeScreen() {
		// scroll to bottom
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		});

		// check if show Home coach mark or no
		boolean shouldShowGuide = !PrefsUtils.getBoolean(getActivity(),
				PrefsUtils.PREFS_GUIDE_HOME, false);

		// The preference defaults to false, so a fresh install shows the guide; it becomes true
		// only when the user taps the overlay.
		if (shouldShowGuide) {
			// coach mark is not shown yet

			Display display = getActivity().getWindowManager()
					.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			// Full display height in pixels, used to stretch the coach-mark root over the whole
			// screen.
			int height = size.y;

			// prepare dialog for showing coach mark
			final Dialog dialog = prepareForCoachMark(R.layout.coach_mark_home);
			View masterView = dialog
					.findViewById(R.id.coach_mark_master_view_home);

			// set height of layout parent to the full screen height
			LayoutParams params = (LayoutParams) masterView.getLayoutParams();
			// The cast assumes the master view's layout params are FrameLayout params; its height
			// is forced to the display height so the overlay covers the screen.
			params.height = height;
			masterView.setLayoutParams(params);

			// Any tap on the overlay dismisses it and records that the guide was seen, so later
			// views skip it.
			masterView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					dialog.dismiss();

					// cache user decision
					PrefsUtils.storeBoolean(getActivity(),
							PrefsUtils.PREFS_GUIDE_HOME, true);
				}
			});

			dialog.show();
		}
	}

	@Override
	protected void initData() {
		// Cached values are rendered first so the screen fills at once; callAPI below then
		// refreshes them and each callback re-renders its own section.
		setEnvironmentInfo();
		setMeasurementInfo();
		setUserGoalInfor();
		((TextView) view.findViewById(R.id.current_date)).setText(DateFormat
				.format("yyyy.MM.dd", GregorianCalendar.getInstance()));

		// Each bar gets its title string and matching InfoType here; the TrendFragment mode for
		// each bar is chosen separately in initAction.
		bmi.getTitle()
				.setText(getResources().getString(R.string.home_bmi_title));
		bmi.setInfoType(HomeUserInfo.InfoType.INFO_TYPE_BMI);
		weight.getTitle().setText(
				getResources().getString(R.string.home_weigh_title));
		weight.setInfoType(HomeUserInfo.InfoType.INFO_TYPE_WEIGHT);
		bodyFat.getTitle().setText(
				getResources().getString(R.string.home_body_fat_title));
		bodyFat.setInfoType(HomeUserInfo.InfoType.INFO_TYPE_BODYFAT);
		muscle.getTitle().setText(
				getResources().getString(R.string.home_muscle_title));
		muscle.setInfoType(HomeUserInfo.InfoType.INFO_TYPE_MUSCLE);
		// call API
		callAPI();

		// Re-applies a summary from an earlier health response, since the freshly inflated text
		// view would otherwise show its layout text until the new response arrives.
		if (healthSumary != null) {
			TextView summary = ((TextView) view
					.findViewById(R.id.home_tips_text_collapse));
			summary.setText(healthSumary);
		}
	}

	/**
	 * Requests the health message for the stored user sequence, which defaults to 1 when none is
	 * saved; the sequence is appended directly to the endpoint string.
	 */
	private void callHealthMessage() {
		long user_seq = WelletApplication.getApplication()
				.getSharedPreferencesHelper()
				.getLong("USER_SEQ", 1);
		SimpleJSONRequest<HealthMessageEntity> request = new SimpleJSONRequest<HealthMessageEntity>(
				ServerConfig.API_HEALTH_MESSAGE + user_seq,
				HealthMessageEntity.class, null, listenerHealthMessage, null);
		WelletApplication.getApplication().getRequestQueue().add(request);
	}

	/**
	 * Fills nickname and picture from the cached user info and does nothing when none is cached. A
	 * picture URL counts only when non-empty and not the literal text "null"; then the avatar is
	 * loaded and a DisplaySyncImage task builds the background, otherwise both views get default
	 * drawables.
	 */
	private void setUserInfo() {
		if (UserManager.getInstance(getActivity()).getUserInfo() != null) {
			userName.setText(UserManager.getInstance(getActivity())
					.getUserInfo().results.user_nickname);
			String profileLink = UserManager.getInstance(getActivity())
					.getUserInfo().results.user_picture_url;
			if (!TextUtils.isEmpty(profileLink) && !"null".equals(profileLink)) {

				WelletApplication.getApplication().displayImage(
						profileLink,
						((RoundedImageView) view
								.findViewById(R.id.home_user_profile_id)));

				// Cancels a still-running task so two loads do not both try to set the same
				// background image.
				if (task != null) {
					task.cancel(true);
				}
				task = new DisplaySyncImage();
				task.execute();
			} else {
				view.findViewById(R.id.home_user_profile_id).setBackgroundResource(
						R.drawable.create_confirm_photo_bg);
				view.findViewById(R.id.home_user_profile_bg_id).setBackgroundResource(
						R.drawable.home_default_bg_a);
			}
		}
	}

	/**
	 * Shows the goal section from the cached UserGoal. With no goal record the period row and
	 * divider are hidden; goal_type -1 shows the set-a-target entry; any other type shows the
	 * period, the type's title, and pushes the goal values into the four bars.
	 */
	private void setUserGoalInfor() {
		if (getActivity() == null || !isAdded())
			return;
		if (UserManager.getInstance(getActivity()).getUserGoal() != null
				&& UserManager.getInstance(getActivity()).getUserGoal().userGoal != null) {
			view.findViewById(R.id.goal_period).setVisibility(View.VISIBLE);
			view.findViewById(R.id.goal_divider).setVisibility(View.VISIBLE);
			UserGoal userGoal = UserManager.getInstance(getActivity())
					.getUserGoal().userGoal;
			int currentGoalType = userGoal.goal_type;
			// goal_type -1 switches to the set-a-target view: balance setting visible, edit layout
			// hidden, generic target title.
			if (currentGoalType == -1) {
				view.findViewById(R.id.home_balance_setting_id).setVisibility(
						View.VISIBLE);
				view.findViewById(R.id.home_edit_layout_id).setVisibility(
						View.GONE);

				((TextView) view.findViewById(R.id.home_target_name))
						.setText(getResources().getString(
								R.string.home_set_a_target_title));
			} else {
				view.findViewById(R.id.home_balance_setting_id).setVisibility(
						View.GONE);
				view.findViewById(R.id.home_edit_layout_id).setVisibility(
						View.VISIBLE);

				try {
					Date dateStart = new Date(userGoal.goal_start);
					Date dateEnd = new Date(userGoal.goal_end);

					// Period in whole weeks: the millisecond difference divided by 604800000
					// (milliseconds per week) and truncated, so a 13-day goal shows 1 Week and a
					// 14-day goal shows 2 Week.
					int priod = (int) ((dateEnd.getTime() - dateStart.getTime()) / (1000L * 3600L * 24L * 7L));
					((TextView) view.findViewById(R.id.home_goal_week))
							.setText(priod + " Week");
					((TextView) view.findViewById(R.id.goal_date))
							.setText(DateFormat.format("yyyy.MM.dd", dateStart)
									+ " ~ " + DateFormat.format("yyyy.MM.dd",
											dateEnd));
				} catch (Exception e) {
					// A failure here leaves the week and date texts as they were; the rest of the
					// goal section still renders.
					e.printStackTrace();
				}

				// The week label becomes clickable only once a typed goal exists; its click opens
				// the balance setting flow.
				view.findViewById(R.id.home_goal_week).setOnClickListener(this);

				// Goal types not matched below leave the target name text unchanged.
				switch (currentGoalType) {
				case Constant.GOAL_SLIM:
					((TextView) view.findViewById(R.id.home_target_name))
							.setText(getResources().getString(
									R.string.home_slim_body_shape_title));
					break;
				case Constant.GOAL_NATURAL:
					((TextView) view.findViewById(R.id.home_target_name))
							.setText(getResources().getString(
									R.string.home_natural_body_shape_title));
					break;
				case Constant.GOAL_CURVY:
					((TextView) view.findViewById(R.id.home_target_name))
							.setText(getResources().getString(
									R.string.home_curvy_body_shape_title));
					break;
				case Constant.GOAL_ATHLETIC:
					((TextView) view.findViewById(R.id.home_target_name))
							.setText(getResources().getString(
									R.string.home_muscular_body_shape_title));
					break;

				default:
					break;
				}

				// BMI and fat goals are passed through without unit conversion.
				bmi.setGoal(userGoal.goal_bmi);
				// Goal weight and muscle go through the same WEIGHT conversion as the current
				// values, so goal and current share one unit.
				weight.setGoal(UnitUtil.getInstant(
						getActivity()).convertUnit(UnitUtil.WEIGHT,
						userGoal.goal_weight));
				bodyFat.setGoal(userGoal.goal_fat);
				muscle.setGoal(UnitUtil.getInstant(
						getActivity()).convertUnit(UnitUtil.WEIGHT,
						userGoal.goal_muscle));
			}
		} else {
			// No goal record, or no goal inside it: hide the period row and its divider.
			view.findViewById(R.id.goal_period).setVisibility(View.GONE);
			view.findViewById(R.id.goal_divider).setVisibility(View.GONE);
		}
	}

	/**
	 * Writes current values into the four bars and sets each trend arrow. Goals start as the
	 * measurement itself and are replaced by the cached UserGoal when one exists, so with no goal
	 * the BMI, weight and muscle comparisons are between equal values and those bars take
	 * setGrowDown. It also writes 21.6 × ffm + 370, truncated to int, to user_ffm: ffm 50 gives
	 * 1450.
	 */
	private void setMeasurementInfo() {
		MeasurementInfoEntity data = UserManager.getInstance(getActivity())
				.getMeasurementInfo();
		if (data != null) {
			float goal_bmi = data.measurementInfo.bmi;
			float goal_weight = data.measurementInfo.weight;
			float goal_fat = data.measurementInfo.fat;
			float goal_muscle = data.measurementInfo.muscle;
			// These locals look up the same four bars by id and shadow the fields of the same
			// names inside this method.
			HomeUserInfo bmi = (HomeUserInfo) view
					.findViewById(R.id.home_bmi_bar);
			HomeUserInfo weight = (HomeUserInfo) view
					.findViewById(R.id.home_weight_bar);
			HomeUserInfo fat = (HomeUserInfo) view
					.findViewById(R.id.home_bodyfat_bar);
			HomeUserInfo muscle = (HomeUserInfo) view
					.findViewById(R.id.home_muscle_bar);
			if (UserManager.getInstance(getActivity()).getUserGoal() != null) {
				UserGoal userGoal = UserManager.getInstance(getActivity())
						.getUserGoal().userGoal;
				if (userGoal != null) {
					goal_bmi = userGoal.goal_bmi;
					goal_weight = userGoal.goal_weight;
					goal_fat = userGoal.goal_fat;
					goal_muscle = userGoal.goal_muscle;
				}
			}

			if (data.measurementInfo.bmi > 0) {
				bmi.getValue().setText(
						"" + GeneralUtil.formatFloat(data.measurementInfo.bmi));
				// A goal of -1 skips the arrow. Otherwise a goal above the current value calls
				// setGrowUp and anything else setGrowDown: goal 22 against BMI 24.5 gives
				// setGrowDown.
				if (goal_bmi != -1) {
					if (goal_bmi > data.measurementInfo.bmi) {
						bmi.setGrowUp();
					} else {
						bmi.setGrowDown();
					}
				}
			}
			// The displayed weight is converted with UnitUtil, while the arrow compares the
			// unconverted goal and measured weights.
			if (data.measurementInfo.weight > 0) {
				weight.getValue()
						.setText(
								""
										+ GeneralUtil.formatFloat(UnitUtil
												.getInstant(getActivity())
												.convertUnit(UnitUtil.WEIGHT,
														data.measurementInfo.weight)));
				if (goal_weight != -1) {
					if (goal_weight > data.measurementInfo.weight) {
						weight.setGrowUp();
					} else {
						weight.setGrowDown();
					}
				}
			}
			// The bar is filled when fat is positive, and both the displayed number and the arrow
			// comparison use fat_percent.
			if (data.measurementInfo.fat > 0) {
				fat.getValue().setText(
						""
								+ GeneralUtil
										.formatFloat(data.measurementInfo.fat_percent));
				if (goal_fat != -1) {
					if (goal_fat > data.measurementInfo.fat_percent) {
						fat.setGrowUp();
					} else {
						fat.setGrowDown();
					}
				}
			}
			// As with weight, the display is converted and the arrow compares raw values.
			if (data.measurementInfo.muscle > 0) {
				muscle.getValue().setText(
						""
								+ GeneralUtil.formatFloat(UnitUtil
										.getInstant(getActivity()).convertUnit(
												UnitUtil.WEIGHT,
												data.measurementInfo.muscle)));
				if (goal_muscle != -1) {
					if (goal_muscle > data.measurementInfo.muscle) {
						muscle.setGrowUp();
					} else {
						muscle.setGrowDown();
					}
				}
			}
			((TextView) view.findViewById(R.id.user_ffm)).setText(""
					+ (int) ((21.6f * data.measurementInfo.ffm) + 370));
		}
	}

	@Override
	protected void initAction() {
		// Static controls share this fragment's onClick; the four bars get their own listeners
		// that open TrendFragment in the matching mode.
		view.findViewById(R.id.home_temp_hum_area).setOnClickListener(this);
		view.findViewById(R.id.home_balance_setting_id).setOnClickListener(this);
		view.findViewById(R.id.home_tips_expand).setOnClickListener(this);
		view.findViewById(R.id.home_tips_close).setOnClickListener(this);
		view.findViewById(R.id.home_tips_get_more).setOnClickListener(this);
		view.findViewById(R.id.home_measure_id).setOnClickListener(this);
		bmi.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View clicked) {
				// The mode travels as a fragment argument under KEY_TREND_MODE; the other three
				// bar listeners differ only in the mode constant.
				BaseFragment trendFragment = new TrendFragment();

				Bundle args = new Bundle();
				args.putInt(TrendFragment.KEY_TREND_MODE, TrendFragment.BMI_MODE);
				trendFragment.setArguments(args);
				setFragment(getActivity(), trendFragment);

			}
		});

		weight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View clicked) {
				BaseFragment trendFragment = new TrendFragment();

				Bundle args = new Bundle();
				args.putInt(TrendFragment.KEY_TREND_MODE, TrendFragment.WEIGHT_MODE);
				trendFragment.setArguments(args);
				setFragment(getActivity(), trendFragment);

			}
		});

		bodyFat.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View clicked) {
				BaseFragment trendFragment = new TrendFragment();

				Bundle args = new Bundle();
				args.putInt(TrendFragment.KEY_TREND_MODE, TrendFragment.FAT_MODE);
				trendFragment.setArguments(args);
				setFragment(getActivity(), trendFragment);

			}
		});

		muscle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View clicked) {
				BaseFragment trendFragment = new TrendFragment();

				Bundle args = new Bundle();
				args.putInt(TrendFragment.KEY_TREND_MODE, TrendFragment.MUSCLE_MODE);
				trendFragment.setArguments(args);
				setFragment(getActivity(), trendFragment);

			}
		});
	}

	/**
	 * Set by the body-info, measurement and user-info success callbacks; calculateGraph runs only
	 * after all three are true. callAPI does not clear them, so after one full round any later
	 * success of these three recomputes the graph at once.
	 */
	boolean flag_body = false;
	boolean flag_measure = false;
	boolean flag_user = false;

	/**
	 * Shows progress, zeroes totalRequest, then queues body info, measurement, user info, goal and
	 * environment requests, each counted in totalRequest, plus the notice and health message
	 * requests. Responses can arrive in any order, so each callback re-renders only its own
	 * section from UserManager; most error callbacks re-render from the cache too, so a failed
	 * refresh still shows the previous values.
	 */
	private void callAPI() {
		showProgressImeadiatly(true);
		totalRequest = 0;
		// USER_SEQ defaults to 1 when nothing is stored.
		long user_seq = WelletApplication.getApplication()
				.getSharedPreferencesHelper()
				.getLong("USER_SEQ", 1);
		String rawDeviceCode = WelletApplication.getApplication()
				.getSharedPreferencesHelper()
				.getString("USER_DEVICE_CODE", "");
		String device_code = "";
		// The device code is formatted into the endpoint, so it is percent-encoded as UTF-8; if
		// encoding throws, the empty string is kept.
		try {
			device_code = URLEncoder.encode(rawDeviceCode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		SimpleJSONRequest<?> bodyInfoRequest = new SimpleJSONRequest<UserBodyInfoEntity>(
				String.format(ServerConfig.API_GET_BODY_INFO, user_seq + ""),
				UserBodyInfoEntity.class, null,
				new Listener<UserBodyInfoEntity>() {

					@Override
					public void onResponse(UserBodyInfoEntity response) {

						// Responses for a detached fragment are dropped without touching
						// totalRequest or the flags.
						if (isAdded() && getActivity() != null) {
							LogUtil.d("Tavi", "onResponse");
							totalRequest--;
							showProgressImeadiatly(false);
							if (response != null
									&& "200".equals(response.result_code)) {
								// Body info is only stored, not rendered here; calculateGraph and
								// the balance-setting checks in onClick read it from UserManager.
								UserManager.getInstance(getActivity())
										.setUserBodyInfo(response);
								flag_body = true;
								if (flag_measure && flag_user) {
									calculateGraph();
								}

							}
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.d("Tavi", "onErrorResponse");
						totalRequest--;
						showProgressImeadiatly(false);

					}
				});
		// Each counted request decrements totalRequest in both its success and error callbacks.
		totalRequest++;
		WelletApplication.getApplication().getRequestQueue()
				.add(bodyInfoRequest);

		// call API getMeasurementInfo
		SimpleJSONRequest<?> measurementRequest = new SimpleJSONRequest<MeasurementInfoEntity>(
				String.format(ServerConfig.API_GET_MEASUREMENT_INFO, user_seq
						+ ""), MeasurementInfoEntity.class, null,
				new Listener<MeasurementInfoEntity>() {

					@Override
					public void onResponse(MeasurementInfoEntity response) {

						if (isAdded() && getActivity() != null) {
							LogUtil.d("Tavi", "onResponse");
							totalRequest--;
							showProgressImeadiatly(false);
							if (response != null
									&& "200".equals(response.result_code)) {
								UserManager.getInstance(getActivity())
										.setMeasurementInfo(response);
								flag_measure = true;
								if (flag_user && flag_body) {
									calculateGraph();
								}
							}
							// Runs even on a non-200 answer so the bars show whatever is cached.
							setMeasurementInfo();
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.d("Tavi", "onErrorResponse");
						totalRequest--;
						showProgressImeadiatly(false);
						setMeasurementInfo();

					}
				});
		totalRequest++;
		WelletApplication.getApplication().getRequestQueue()
				.add(measurementRequest);

		// call API getUserInfo
		SimpleJSONRequest<?> userInfoRequest = new SimpleJSONRequest<UserInfoEntity>(
				String.format(ServerConfig.API_GET_USER_INFO, user_seq + ""),
				UserInfoEntity.class, null, new Listener<UserInfoEntity>() {

					@Override
					public void onResponse(UserInfoEntity response) {

						if (isAdded() && getActivity() != null) {
							LogUtil.d("Tavi", "onResponse");
							totalRequest--;
							showProgressImeadiatly(false);
							if (response != null
									&& "200".equals(response.result_code)) {
								UserManager.getInstance(getActivity())
										.setUserInfo(response);
								flag_user = true;
								if (flag_measure && flag_body) {
									calculateGraph();
								}
							}
							// Runs even on a non-200 answer so the profile shows the cached user.
							setUserInfo();
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.d("Tavi", "onErrorResponse");
						totalRequest--;
						showProgressImeadiatly(false);
						setUserInfo();
					}
				});
		totalRequest++;
		WelletApplication.getApplication().getRequestQueue()
				.add(userInfoRequest);

		// call API getUserGoal
		SimpleJSONRequest<?> goalRequest = new SimpleJSONRequest<UserGoalEntity>(
				String.format(ServerConfig.API_GET_USER_GOAL, user_seq + ""),
				UserGoalEntity.class, null, new Listener<UserGoalEntity>() {

					@Override
					public void onResponse(UserGoalEntity response) {

						if (isAdded() && getActivity() != null) {
							LogUtil.d("Tavi", "onResponse");
							totalRequest--;
							showProgressImeadiatly(false);
							if (response != null
									&& "200".equals(response.result_code)) {
								UserManager.getInstance(getActivity())
										.setUserGoal(response);
							}
							// The goal affects both the goal section and the measurement arrows,
							// so both are redrawn.
							setUserGoalInfor();
							setMeasurementInfo();
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.d("Tavi", "onErrorResponse");
						totalRequest--;
						showProgressImeadiatly(false);
						setUserGoalInfor();
						setMeasurementInfo();
					}
				});
		totalRequest++;
		WelletApplication.getApplication().getRequestQueue().add(goalRequest);

		// call API getUserEnvironment
		SimpleJSONRequest<?> environmentRequest = new SimpleJSONRequest<UserEnvironmentEntity>(
				String.format(ServerConfig.API_GET_USER_ENVIRONMENT,
						device_code), UserEnvironmentEntity.class, null,
				new Listener<UserEnvironmentEntity>() {

					@Override
					public void onResponse(UserEnvironmentEntity response) {

						if (isAdded() && getActivity() != null) {
							LogUtil.d("Tavi", "onResponse");
							totalRequest--;
							showProgressImeadiatly(false);
							if (response != null
									&& "200".equals(response.result_code)) {
								UserManager.getInstance(getActivity())
										.setUserEnvironment(response);
							}
							// Renders fresh or cached environment data either way.
							setEnvironmentInfo();
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.d("Tavi", "onErrorResponse");
						totalRequest--;
						showProgressImeadiatly(false);
						setEnvironmentInfo();
					}
				});
		totalRequest++;
		WelletApplication.getApplication().getRequestQueue()
				.add(environmentRequest);

		// call for last notice
		String url = String.format(ServerConfig.GET_LAST_NOTICE, "2",
				getLanguage());
		// The notice endpoint gets "2" and the language id from getLanguage; this request is not
		// counted in totalRequest.
		SimpleJSONRequest<?> noticeRequest = new SimpleJSONRequest<NoticeInfoEntity>(
				url, NoticeInfoEntity.class, null,
				new Listener<NoticeInfoEntity>() {

					@Override
					public void onResponse(NoticeInfoEntity response) {
						// Like the other answers here: none for a Home already left.
						if (!isAdded() || getActivity() == null) {
							return;
						}
						showProgressImeadiatly(false);
						if (response != null
								&& "200".equals(response.result_code)) {
							String title = response.last_notice.getTitle();
							int serverSeq = response.last_notice.getSeq();
							int localSeq = WelletApplication.getApplication()
									.getSharedPreferencesHelper()
									.getInt(LAST_NOTICE_SEQ, 0);

							// show only notices newer than the last one seen
							if (serverSeq > localSeq) {
								// Example: server seq 7 with stored seq 5 shows the dialog and
								// stores 7, so the same notice does not appear again; the default
								// of 0 lets a first notice with any positive seq through.
								callNoticeDialog(title);
								WelletApplication.getApplication()
										.getSharedPreferencesHelper()
										.setInt(LAST_NOTICE_SEQ, serverSeq);

							}
						} else {
							// Handle Error
							showNetworkErroDialog();
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// Handle Error
						showProgressImeadiatly(false);
						showNetworkErroDialog();
					}
				});

		WelletApplication.getApplication().getRequestQueue().add(noticeRequest);

		// Sent last and outside the counter; its listener hides progress and updates the summary.
		callHealthMessage();

	}

	/**
	 * Shows the notice title followed by a check prompt; Yes opens VersionFragment one level
	 * deeper, No passes no listener.
	 */
	private void callNoticeDialog(String title) {
		showDialog(
				getResources().getString(R.string.announcement_title),
				title
						+ "\n\n"
						+ getResources().getString(
								R.string.announcement_check),
				getResources().getString(R.string.announcement_yes),
				getResources().getString(R.string.announcement_no),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						BaseFragment fragment = new VersionFragment();
						fragment.setFragmentLevel(fragmentLevel + 1);
						setFragment(getActivity(), fragment);
					}
				}, null);
	}

	/**
	 * Maps the app locale's language code to the server's numeric language id: en gives 2, ko 1,
	 * zh 3, ja 4; any other language falls back to "1", the same as Korean.
	 */
	private String getLanguage() {
		String currentLanguage = WelletApplication.getApplication()
				.getLocale();
		String lang = "1";
		if (Locale.ENGLISH.getLanguage().equals(currentLanguage)) {
			lang = "2";
		} else if (Locale.KOREAN.getLanguage().equals(currentLanguage)) {
			lang = "1";
		} else if (Locale.CHINESE.getLanguage().equals(currentLanguage)) {
			lang = "3";
		} else if (Locale.JAPANESE.getLanguage().equals(currentLanguage)) {
			lang = "4";
		}
		return lang;
	}

	/**
	 * Derives age from the yyyyMMdd birthday and feeds height, age, gender, weight, fat percent,
	 * BMI and muscle to PositionSet, whose four positions go to the bars. It reads cached user,
	 * body and measurement info, which callAPI calls it for only after all three were stored by
	 * successful responses.
	 */
	private void calculateGraph() {
		UserManager userData = UserManager.getInstance(getActivity());
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		Date dateOfBirth = null;
		try {
			dateOfBirth = df.parse(userData.getUserInfo().results.user_birthday);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Calendar dob = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
		// An unparsable birthday makes dob equal today, so age comes out 0.
		if (dateOfBirth == null)
			dob = today;
		else
			dob.setTime(dateOfBirth);

		// Year difference, reduced by one while this year's birthday is still ahead: years
		// differing by 34, today in month 5 day 10 and birthday in month 5 day 20, gives 33.
		int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
		if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
			age--;
		} else if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
				&& today.get(Calendar.DAY_OF_MONTH) < dob
						.get(Calendar.DAY_OF_MONTH)) {
			age--;
		}
		PositionSet set = new PositionSet(
				userData.getUserBodyInfo().userBody.user_height,
				age,
				userData.getUserInfo().results.user_gender,
				userData.getMeasurementInfo().measurementInfo.weight,
				userData.getMeasurementInfo().measurementInfo.fat_percent,
				userData.getMeasurementInfo().measurementInfo.bmi,
				userData.getMeasurementInfo().measurementInfo.muscle);
		bmi.setPosition(set.getBmi_pos());
		weight.setPosition(set.getW_pos());
		bodyFat.setPosition(set.getFat_pos());
		muscle.setPosition(set.getMuscle_pos());
	}

	/**
	 * Shows temperature converted to the chosen unit with its unit name, and humidity as stored;
	 * leaves the texts unchanged when no environment data is cached.
	 */
	protected void setEnvironmentInfo() {
		UserEnvironmentEntity data = UserManager.getInstance(getActivity())
				.getUserEnvironment();
		if (data != null)

		{
			((TextView) view.findViewById(R.id.home_user_temp_id)).setText(""
					+ GeneralUtil.formatFloat(UnitUtil.getInstant(
							getActivity()).convertUnit(UnitUtil.TEMPERATURE,
							data.info.temperature)));
			((TextView) view.findViewById(R.id.home_user_temp_unit_id))
					.setText(UnitUtil.getInstant(getActivity()).getUnitName(
							UnitUtil.TEMPERATURE));
			((TextView) view.findViewById(R.id.home_user_hum_id)).setText(""
					+ GeneralUtil.formatFloat(data.info.humidity));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Holds the latest DisplaySyncImage so setUserInfo can cancel it before starting another.
	 */
	private AsyncTask<Void, Void, Void> task;

	@Override
	public void onPause() {
		if (!isCallUnknown)
			isFirstCall = false;
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for LAUNCH_MEASUREMENT_ACTIVITY, cancellation included, reloads every home
		// section; other codes go to the base class.
		switch (requestCode) {
		case LAUNCH_MEASUREMENT_ACTIVITY:
			callAPI();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}

	/**
	 * Loads the profile picture synchronously off the UI thread, then hands it to BlurBehind with
	 * the stored "dATE" value, default -1. The completion Runnable writes the processed image, at
	 * full alpha with a white filter, into the profile background view; exceptions there are
	 * caught and ignored. Nothing happens when the URL or the bitmap is null.
	 */
	class DisplaySyncImage extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			String profileLink = UserManager.getInstance(getActivity())
					.getUserInfo().results.user_picture_url;
			if (profileLink != null) {
				final Bitmap bitmap = WelletApplication.getApplication()
						.loadImageSync(profileLink);
				if (bitmap != null) {
					
					long dateValue = WelletApplication.getApplication()
							.getSharedPreferencesHelper()
							.getLong("dATE", -1);
					BlurBehind.getInstance(WelletApplication.getApplication(), dateValue).execute(
							bitmap, new Runnable() {
								public void run() {
									try {

										BlurBehind
												.getInstance(WelletApplication.getApplication(), dateValue)
												.withAlpha(255)
												.withFilterColor(
														Color.parseColor("#ffffff"))

												.setImageDrawable(
														getActivity(),
														(ImageView) view
																.findViewById(R.id.home_user_profile_bg_id));
									} catch (Exception e) {

									}
								}
							}, getActivity());

				}
			}
			return null;
		}

	}

	/**
	 * Dispatches clicks by view id, then calls the base class onClick, except on the paths that
	 * show a missing-data dialog and return early.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_temp_hum_area:
			BaseFragment fragment = new TempHumFragment();
			fragment.setFragmentLevel(fragmentLevel + 1);
			setFragment(getActivity(), fragment);
			break;
		// Expands the tip frame from 50dp to 130dp over 400 ms, allows up to 10 lines at once, and
		// swaps the expand button for close and get-more.
		case R.id.home_tips_expand: {
			final int collapsedHeight = Convert.convertDpToPixel(50,
					getActivity());
			final int expandHeight = Convert.convertDpToPixel(130,
					getActivity());
			ExpandAnimation anim = new ExpandAnimation(collapsedHeight,
					expandHeight, view.findViewById(R.id.home_tips_frame));
			anim.setDuration(400);
			view.findViewById(R.id.home_tips_frame).startAnimation(anim);
			((TextView) view.findViewById(R.id.home_tips_text_collapse))
					.setMaxLines(10);
			view.findViewById(R.id.home_tips_expand).setVisibility(View.GONE);
			view.findViewById(R.id.home_tips_close).setVisibility(View.VISIBLE);
			view.findViewById(R.id.home_tips_get_more).setVisibility(
					View.VISIBLE);
			break;
		}
		case R.id.home_tips_close: {
			final int collapsedHeight = Convert.convertDpToPixel(50,
					getActivity());
			final int expandHeight = Convert.convertDpToPixel(130,
					getActivity());
			ExpandAnimation anim = new ExpandAnimation(expandHeight,
					collapsedHeight, view.findViewById(R.id.home_tips_frame));
			anim.setDuration(400);
			view.findViewById(R.id.home_tips_frame).startAnimation(anim);
			// delay set MaxLine
			Handler handler = new Handler();
			// The delay matches the 400 ms animation, so the text drops to one line and the
			// buttons swap only after the frame has shrunk.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					((TextView) view
							.findViewById(R.id.home_tips_text_collapse))
							.setMaxLines(1);
					view.findViewById(R.id.home_tips_expand).setVisibility(
							View.VISIBLE);
					view.findViewById(R.id.home_tips_close).setVisibility(
							View.GONE);
					view.findViewById(R.id.home_tips_get_more).setVisibility(
							View.GONE);
				}
			}, 400);
			break;
		}
		// Opens the tips in HEALTH_MODE at the same fragment level as home, while the other
		// destinations here go one level deeper.
		case R.id.home_tips_get_more: {
			BaseFragment tipsFragment = new BalanceTipFragment();
			Bundle arg = new Bundle();
			arg.putInt(BalanceTipFragment.KEY_TIPS_MODE, BalanceTipFragment.HEALTH_MODE);
			tipsFragment.setArguments(arg);
			tipsFragment.setFragmentLevel(fragmentLevel);
			setFragment(getActivity(), tipsFragment);
			break;
		}
		case R.id.home_balance_setting_id: {
			BaseFragment nextFragment = null;
			MeasurementInfoEntity data = UserManager.getInstance(getActivity())
					.getMeasurementInfo();
			// All four measurements must be non-zero to start the balance setting; otherwise
			// UnknowVerifyFragment opens. Missing body or user info instead shows a dialog whose
			// OK reloads everything through callAPI.
			if (data != null && data.measurementInfo != null
					&& data.measurementInfo.bmi != 0
					&& data.measurementInfo.weight != 0
					&& data.measurementInfo.muscle != 0
					&& data.measurementInfo.fat != 0) {
				if (UserManager.getInstance(getActivity()).getUserBodyInfo() == null) {
					showDialog(
							"Error",
							"Have missing User Body information. Do you want try to refresh.",
							"OK", "Cancel", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									callAPI();
								}
							}, null);
					return;
				}
				if (UserManager.getInstance(getActivity()).getUserInfo() == null) {
					showDialog(
							"Error",
							"Have missing User information. Do you want try to refresh.",
							"OK", "Cancel", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									callAPI();
								}
							}, null);
					return;
				}
				nextFragment = new BalanceSettingFragmentStep1();
			} else {
				nextFragment = new UnknowVerifyFragment();
			}

			nextFragment.setFragmentLevel(fragmentLevel + 1);
			setFragment(getActivity(), nextFragment);

			break;
		}
		// Same body-info and user-info checks as the balance setting case, without the measurement
		// requirement; reached from the goal-week label.
		case R.id.home_goal_week: {
			if (UserManager.getInstance(getActivity()).getUserBodyInfo() == null) {
				showDialog(
						"Error",
						"Have missing User Body information. Do you want try to refresh.",
						"OK", "Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								callAPI();
							}
						}, null);
				return;
			}
			if (UserManager.getInstance(getActivity()).getUserInfo() == null) {
				showDialog(
						"Error",
						"Have missing User information. Do you want try to refresh.",
						"OK", "Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								callAPI();
							}
						}, null);
				return;
			}

			BaseFragment nextFragment = new BalanceSettingFragmentStep1();
			nextFragment.setFragmentLevel(fragmentLevel + 1);
			setFragment(getActivity(), nextFragment);
			break;
		}
		case R.id.home_measure_id: {
			Intent intent = new Intent(getActivity(),
					MeasurementActivity.class);
			// The result returns through onActivityResult under this request code, which reloads
			// the home data.
			startActivityForResult(intent, LAUNCH_MEASUREMENT_ACTIVITY);
		}
		default:
			break;
		}
		super.onClick(v);

	}

	/**
	 * Applies one info mode to all four bars together.
	 */
	private void changeMode(int mode) {
		bmi.setInfoMode(mode);
		weight.setInfoMode(mode);
		bodyFat.setInfoMode(mode);
		muscle.setInfoMode(mode);
	}

	/**
	 * Asks for confirmation to leave; Yes finishes the host activity, No passes no listener.
	 */
	public void showConfirmDialog() {
		showDialog(getString(R.string.dialog_show_exit_title), getString(R.string.dialog_show_exit_comment), getString(R.string.announcement_yes), getString(R.string.announcement_no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
			}
		}, null);
	}

}
