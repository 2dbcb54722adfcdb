/*
 * Compound view for one home-screen metric row: it inflates item_home_info_bar into itself and
 * keeps the title, value, unit, grow, attendValue, attendIcon, goal and a 12-step bar, most of
 * which callers fill through the getters. setInfoType picks the unit label, taking the weight unit
 * from UnitUtil for both weight and muscle. setInfoMode switches between showing grow with
 * attendValue and showing attendIcon. Every constructor ends in initView, which leaves the row in
 * non-setting mode showing BMI with an empty unit, and setGoal later swaps the icon for the goal
 * text.
 */
package com.calbetro.wellet.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calbetro.wellet.utils.GeneralUtil;
import com.calbetro.wellet.utils.UnitUtil;
import com.calbetro.welletbluetooth.R;

public class HomeUserInfo extends RelativeLayout{

	/**
	 * Codes for setInfoType. Each one sets the text of the unit label.
	 */
	public static class InfoType {
		public static final int INFO_TYPE_BMI 		= 0;
		public static final int INFO_TYPE_WEIGHT 	= 1;
		public static final int INFO_TYPE_BODYFAT 	= 2;
		public static final int INFO_TYPE_MUSCLE 	= 3;
	}
	
	/**
	 * Codes for setInfoMode. SETTING shows grow and attendValue; NON_SETTING shows attendIcon
	 * instead.
	 */
	public static class InfoMode {
		public static final int INFO_MODE_SETTING = 0;
		public static final int INFO_MODE_NON_SETTING = 1;
	}
	
	private ImageView grow;
	private TextView title;
	private TextView value;
	private TextView attendValue;
	private SeekBar percent;
	private TextView unit;
	private int infoType = InfoType.INFO_TYPE_BMI;
	private int infoMode = InfoMode.INFO_MODE_SETTING;
	private ImageView attendIcon;
	private View tap;
	private TextView goal;
	
	public HomeUserInfo(Context context) {
		super(context);
		this.initView();
	}
	
	public HomeUserInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView();
	}
	
	public HomeUserInfo(Context context,AttributeSet attrs,int defStyle)  {
		super(context,attrs,defStyle);
		this.initView();
	}

	/**
	 * Makes grow visible even in non-setting mode, where setInfoMode hides it.
	 */
	public void setGrowDown() {
		this.grow.setVisibility(View.VISIBLE);
		this.grow.setBackgroundResource(R.drawable.home_ico_down);
	}

	public void setGrowUp() {
		this.grow.setVisibility(View.VISIBLE);
		this.grow.setBackgroundResource(R.drawable.home_ico_up);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initView(){
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.item_home_info_bar,this);
		this.grow = (ImageView) view.findViewById(R.id.home_info_bar_grow_id);
		this.title = (TextView) view.findViewById(R.id.home_info_bar_title_id);
		this.value = (TextView) view.findViewById(R.id.home_info_bar_value_id);
		this.unit = (TextView) view.findViewById(R.id.home_info_bar_unit_id);
		this.attendValue = (TextView) view.findViewById(R.id.home_info_attend_value_id);
		this.attendIcon = (ImageView) view.findViewById(R.id.home_info_attend_icon_id);
		this.percent = (SeekBar) view.findViewById(R.id.home_info_bar_percent_id);
		this.tap = view.findViewById(R.id.home_info_tap_id);
		this.goal = (TextView) view.findViewById(R.id.home_info_goal_id);
		
		// SeekBar clamps progress to 0..12, so setPosition(15) shows a full bar.
		this.percent.setMax(12);
		// the bar only displays a value; swallow touches so the user can't drag it
		this.percent.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// Both setters use the views looked up above, so they must run after those lookups.
		this.setInfoMode(InfoMode.INFO_MODE_NON_SETTING);
		this.setInfoType(InfoType.INFO_TYPE_BMI);
	}

	public TextView getTitle() {
		return this.title;
	}

	public TextView getValue() {
		return this.value;
	}

	public SeekBar getPercent() {
		return this.percent;
	}

	public void setPosition(int position) {
		if(this.percent !=null) {
			this.percent.setProgress(position);
		}
	}

	public ImageView getGrow() {
		return this.grow;
	}

	public TextView getAttendValue() {
		return this.attendValue;
	}

	public TextView getUnit() {
		return this.unit;
	}

	public int getInfoType() {
		return this.infoType;
	}

	/**
	 * A type outside the four codes is stored, but the unit label keeps its old text.
	 */
	public void setInfoType(int type) {
		this.infoType = type;
		switch(this.infoType) {
		case InfoType.INFO_TYPE_BMI:
			this.unit.setText("");
			break;
		case InfoType.INFO_TYPE_BODYFAT:
			this.unit.setText("%");
			break;
		case InfoType.INFO_TYPE_WEIGHT:
			// The label reflects the user's weight setting at the time of this call and is not
			// refreshed if the setting changes later.
			this.unit.setText(UnitUtil.getInstant(getContext()).getUnitName(UnitUtil.WEIGHT));
			break;
		case InfoType.INFO_TYPE_MUSCLE:
			this.unit.setText(UnitUtil.getInstant(getContext()).getUnitName(UnitUtil.WEIGHT));
			break;
		}
	}

	public int getInfoMode() {
		return this.infoMode;
	}

	/**
	 * A mode outside the two codes is stored without changing any visibility.
	 */
	public void setInfoMode(int infoMode) {
		this.infoMode = infoMode;
		switch(this.infoMode) {
		case InfoMode.INFO_MODE_NON_SETTING:
			this.grow.setVisibility(View.GONE);
			this.attendValue.setVisibility(View.GONE);
			this.attendIcon.setVisibility(View.VISIBLE);
			break;
		case InfoMode.INFO_MODE_SETTING:
			this.grow.setVisibility(View.VISIBLE);
			this.attendValue.setVisibility(View.VISIBLE);
			this.attendIcon.setVisibility(View.GONE);
			break;
		}
	}

	public ImageView getAttendIcon() {
		return this.attendIcon;
	}

	/**
	 * A later setInfoMode(NON_SETTING) shows attendIcon again but leaves goal visible.
	 */
	public void setGoal(float goal) {
		this.attendIcon.setVisibility(View.GONE);
		this.goal.setVisibility(View.VISIBLE);
		this.goal.setText("" + GeneralUtil.formatFloat(goal));
	}
}
