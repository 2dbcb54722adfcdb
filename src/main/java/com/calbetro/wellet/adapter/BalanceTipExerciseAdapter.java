/*
 * Backs a list of exercise tips. Each row shows the tip's week, date range, image, title and
 * detail, plus up or down icons for the tip's effect on weight, body fat and muscle. The same rows
 * also show the user's current weight, body-fat percent and muscle from one measurement object.
 * That object is set apart from the tip list and applies to every row. Weight and muscle are
 * converted and labelled through UnitUtil, using the context given at construction.
 */
package com.calbetro.wellet.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.ExerciseEntity;
import com.calbetro.wellet.entities.MeasurementInfoEntity;
import com.calbetro.wellet.entities.UserInfoEntity;
import com.calbetro.wellet.utils.GeneralUtil;
import com.calbetro.wellet.utils.UnitUtil;
import com.calbetro.wellet.views.ExpandableTextView;
import com.calbetro.wellet.views.RoundedImageView;
import com.calbetro.welletbluetooth.R;

import java.util.ArrayList;
import java.util.Date;

public class BalanceTipExerciseAdapter extends BaseAdapter {

	/**
	 * Used only for the UnitUtil lookups while binding rows.
	 */
	private Context context ;

	ArrayList<ExerciseEntity.Info> data ;

	/**
	 * Shared by all rows. When it is null, or its inner measurement is null, the three body-value
	 * fields are left untouched.
	 */
	MeasurementInfoEntity measurementInfo ;

	UserInfoEntity userInfo ;

	public BalanceTipExerciseAdapter(Context context){
		this.context = context ;
	}

	public void setData(ArrayList<ExerciseEntity.Info> data){
		this.data = data ;
	}

	public void setMeasurementInfo(MeasurementInfoEntity measurementInfo){
		this.measurementInfo = measurementInfo ;
	}

	public void setUserInfo(UserInfoEntity userInfo){
		this.userInfo = userInfo ;
	}

	@Override
	public int getCount() {
		// Counts every item regardless of start time, unlike the biological tip list.
		return data != null ? data.size() : 0;
	}

	@Override
	public ExerciseEntity.Info getItem(int position) {
		return data != null ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Inflates a new row and caches its views in a tagged holder, or reuses the holder of a
		// recycled row.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent
					   .getContext()
					   .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_balance_tip_exercise_row, null);
			viewHolder = new ViewHolder();
			viewHolder.week = (TextView) convertView.findViewById(R.id.exercise_item_week);
			viewHolder.userWeight = (TextView) convertView.findViewById(R.id.exercise_item_user_weight);
			viewHolder.userBodyFat = (TextView) convertView.findViewById(R.id.exercise_item_user_fat);
			viewHolder.userMuscle = (TextView) convertView.findViewById(R.id.exercise_item_user_muscle);
			viewHolder.userImage = (RoundedImageView) convertView.findViewById(R.id.exercise_item_image);
			viewHolder.title = (TextView) convertView.findViewById(R.id.exercise_item_title);
			viewHolder.detail = (ExpandableTextView) convertView.findViewById(R.id.exercise_item_detail);
			viewHolder.weightEffect = convertView.findViewById(R.id.exercise_item_weight_effect);
			viewHolder.fatEffect = convertView.findViewById(R.id.exercise_item_fat_effect);
			viewHolder.muscleEffect = convertView.findViewById(R.id.exercise_item_muscle_effect);
			viewHolder.range = (TextView) convertView.findViewById(R.id.exercise_item_range);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (this.getItem(position) != null) {
			String dateRange = "";
			dateRange += DateFormat.format("yyyy.MM.dd", new Date(getItem(position).startTime)) ;
			dateRange += (" ~ " + DateFormat.format("yyyy.MM.dd", new Date(getItem(position).endTime)));
			viewHolder.range.setText(dateRange);
			viewHolder.week.setText(""+getItem(position).weeklyNumber);
			// Both the wrapper and its nested measurementInfo must be non-null. Otherwise the
			// weight, fat and muscle TextViews keep whatever a recycled row last showed.
			if(measurementInfo != null && measurementInfo.measurementInfo != null){
				// unit type 0: weight
				viewHolder.userWeight.setText(GeneralUtil.formatFloat(UnitUtil.getInstant(context).convertUnit(UnitUtil.WEIGHT, measurementInfo.measurementInfo.weight)) + " " + UnitUtil.getInstant(context).getUnitName(UnitUtil.WEIGHT));
				// Fat is printed as a raw percentage with " %" appended and no unit conversion.
				// Weight and muscle both use the WEIGHT unit type for the value and the label.
				viewHolder.userBodyFat.setText(GeneralUtil.formatFloat(measurementInfo.measurementInfo.fat_percent) + " %");
				viewHolder.userMuscle.setText(GeneralUtil.formatFloat(UnitUtil.getInstant(context).convertUnit(UnitUtil.WEIGHT, measurementInfo.measurementInfo.muscle)) + " " + UnitUtil.getInstant(context).getUnitName(UnitUtil.WEIGHT));
			}

			WelletApplication.getApplication().displayImage(getItem(position).imageUrl,viewHolder.userImage);
			viewHolder.title.setText(getItem(position).title);
			viewHolder.detail.setText(getItem(position).detail);

			// effect 1: up, 3: down, anything else hides the icon
			viewHolder.weightEffect.setVisibility(View.VISIBLE);
			// The icon is set visible just before this because a recycled row may have been hidden
			// by the default branch on an earlier bind. For example, an effect of 2 hides the
			// icon, and a later row with effect 1 needs it shown again.
			switch (getItem(position).weightEffect)
			{
			case 1:
				viewHolder.weightEffect.setBackgroundResource(R.drawable.home_ico_up);
				break;
			case 3:
				viewHolder.weightEffect.setBackgroundResource(R.drawable.home_ico_down);
				break;
			default:
				viewHolder.weightEffect.setVisibility(View.INVISIBLE);
				break;
			}

			viewHolder.fatEffect.setVisibility(View.VISIBLE);
			// Fat uses the same reset-then-switch pattern and the same codes as weight.
			switch (getItem(position).fatEffect)
			{
			case 1:
				viewHolder.fatEffect.setBackgroundResource(R.drawable.home_ico_up);
				break;
			case 3:
				viewHolder.fatEffect.setBackgroundResource(R.drawable.home_ico_down);
				break;
			default:
				viewHolder.fatEffect.setVisibility(View.INVISIBLE);
				break;
			}

			viewHolder.muscleEffect.setVisibility(View.VISIBLE);
			// Muscle follows the same pattern as weight and fat.
			switch (getItem(position).muscleEffect)
			{
			case 1:
				viewHolder.muscleEffect.setBackgroundResource(R.drawable.home_ico_up);
				break;
			case 3:
				viewHolder.muscleEffect.setBackgroundResource(R.drawable.home_ico_down);
				break;
			default:
				viewHolder.muscleEffect.setVisibility(View.INVISIBLE);
				break;
			}
		}

		return convertView;
	}

    class ViewHolder{
    	TextView week ;
    	TextView userWeight ;
    	TextView userBodyFat ;
    	TextView userMuscle ;
    	RoundedImageView userImage ;
    	TextView title ;
    	ExpandableTextView detail ;
    	View weightEffect ;
    	View fatEffect ;
    	View muscleEffect ;
    	TextView range ;
    }

}
