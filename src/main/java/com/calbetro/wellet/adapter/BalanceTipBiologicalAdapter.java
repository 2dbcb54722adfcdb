/*
 * Backs a list of biological tips. Each row shows a week number, an image, a title, an expandable
 * detail and a start-to-end date range. Only tips that have already started are counted, so the
 * list never asks for later ones. Rows reuse inflated views through a holder stored in the view's
 * tag.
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
import com.calbetro.wellet.entities.BiologicalEntity;
import com.calbetro.wellet.views.ExpandableTextView;
import com.calbetro.wellet.views.RoundedImageView;
import com.calbetro.welletbluetooth.R;

import java.util.ArrayList;
import java.util.Date;

public class BalanceTipBiologicalAdapter extends BaseAdapter {

	ArrayList<BiologicalEntity.Biological> data;

	/**
	 * Stores the caller's list by reference and does not call notifyDataSetChanged itself.
	 */
	public void setData(ArrayList<BiologicalEntity.Biological> data){
		this.data = data;
	}

	@Override
	public int getCount() {
		// Counts the leading run of items whose startTime is at or before now, so the list must be
		// ordered by start time. For example, with start times of two days ago, yesterday and
		// tomorrow, the loop stops at index 2 and the count is 2. A future item at index 0 would
		// hide every item behind it.
		int count = 0;
		if(data != null){
			count = data.size();

			// 按照时间向前寻找，现在时间之后的不显示
			int i = 0;

			while(i != count && System.currentTimeMillis() >= data.get(i).startTime){
				i++;
			}

			count = i;
		}

		return count;

	}

	@Override
	public BiologicalEntity.Biological getItem(int position) {
		return data != null ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A fresh row is inflated and its child views are cached in a ViewHolder set as the tag. A
		// recycled row reads the holder back, so every field below must be rebound on each call.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent
					   .getContext()
					   .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_balance_tip_biological_row, null);
			viewHolder = new ViewHolder();
			viewHolder.week = (TextView) convertView.findViewById(R.id.bio_week);
			viewHolder.userImage = (RoundedImageView) convertView.findViewById(R.id.bio_item_image);
			viewHolder.title = (TextView) convertView.findViewById(R.id.bio_title);
			viewHolder.detail = (ExpandableTextView) convertView.findViewById(R.id.bio_content);
			viewHolder.range = (TextView) convertView.findViewById(R.id.bio_item_range);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if (this.getItem(position) != null) {
			String dateRange = "";
			// Builds "yyyy.MM.dd ~ yyyy.MM.dd" from the millisecond start and end times, formatted
			// in the device's default time zone.
			dateRange += DateFormat.format("yyyy.MM.dd", new Date(getItem(position).startTime)) ;
			dateRange += (" ~ " + DateFormat.format("yyyy.MM.dd", new Date(getItem(position).endTime)));
			viewHolder.range.setText(dateRange);
			viewHolder.week.setText(""+getItem(position).weeklyNumber);
			viewHolder.title.setText(getItem(position).title);
			viewHolder.detail.setText(getItem(position).detail);
			WelletApplication.getApplication().displayImage(getItem(position).imageUrl, viewHolder.userImage);
		}

		return convertView;
	}

    class ViewHolder{
    	TextView week ;
    	RoundedImageView userImage ;
    	TextView title ;
    	ExpandableTextView detail ;
        TextView range ;
    }

}
