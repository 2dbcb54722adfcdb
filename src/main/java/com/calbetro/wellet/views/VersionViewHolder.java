/*
 * RecyclerView row holder with two kinds of row chosen by viewType. An item row shows a notice's
 * order number, title, date and a collapsible detail, and a header row shows a fixed "V." label.
 * assignData binds a notice and also stores the context and row view that the expand and collapse
 * animations use, so it must run before the trigger is tapped. The toggle flag records whether the
 * detail is open, and assignData does not reset it.
 */
package com.calbetro.wellet.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calbetro.wellet.entities.NoticeInfoEntity;
import com.calbetro.wellet.utils.Convert;
import com.calbetro.welletbluetooth.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VersionViewHolder extends RecyclerView.ViewHolder {
	
	/**
	 * viewType is compared with these ordinals: HEADER is 0 and ITEM is 1.
	 */
	private enum type {
		HEADER,
		ITEM
	};
	private boolean toggle = false;
	TextView seq;
	TextView title;
	TextView time;
	TextView detail;
	ImageView arrow;
	LinearLayout trigger;
	ScrollView container;
	TextView version_name;
	View view;
	private Context context;

	public VersionViewHolder(View itemView, int viewType) {
		super(itemView);
		// Only item rows look up these views, so assignData must not be called on a header holder.
		if(viewType == type.ITEM.ordinal()) {
			trigger = (LinearLayout) itemView.findViewById(R.id.version_view_trigger);
			seq = (TextView)itemView.findViewById(R.id.version_view_seq);
			title = (TextView)itemView.findViewById(R.id.version_view_title);
			time = (TextView)itemView.findViewById(R.id.version_view_modified_time);
			detail = (TextView)itemView.findViewById(R.id.version_view_detail);
			arrow = (ImageView)itemView.findViewById(R.id.version_view_arrow);
			container = (ScrollView) itemView.findViewById(R.id.version_view_detail_container);
			trigger.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opening animates the container from 0 up to the detail's current height;
					// closing goes from that height back to 0.
					if(!toggle) {
						expandView(container, detail);
						arrow.setImageResource(R.drawable.home_ico_less);
					} else {
						collapseView(container, detail);
						arrow.setImageResource(R.drawable.home_ico_more);
					}
					toggle = !toggle;
				}
			});
		} else {
			version_name = (TextView)itemView.findViewById(R.id.version_view_version_name);
			String versionName = "1.6.6";
			version_name.setText("V." + versionName);
		}
		
	}

	public void assignData(NoticeInfoEntity.NoticeInfo object, Context context, View view, int order) {
		this.context = context;
		this.view = view;
		title.setText(object.getTitle());
		detail.setText(object.getDetail());
		// Uses the default locale and time zone, and reads createTimeStamp as milliseconds since
		// the epoch.
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		String dateString = df.format(new Date(object.getCreateTimeStamp()));
		time.setText(dateString);
		seq.setText(order+"");
	}
	
	/**
	 * function use to collapse the detail container
	 */
	private void collapseView(View resizeview, View staticView) {
		// This is 0 dp converted to pixels, which is 0.
		int targetHeight = Convert.convertDpToPixel(0.0f, context);
		int staticHeight = staticView.getHeight();
		ExpandAnimation animation = new ExpandAnimation(staticHeight, targetHeight, resizeview);
		animation.setDuration(500l);
		// The animation is started on the row view passed to assignData, resizes the container and
		// runs 500 ms; the tag records the new open state.
		this.view.startAnimation(animation);
		resizeview.setTag(Boolean.FALSE);
	}

	/**
	 * function use to expand
	 */
	private void expandView(View resizeview, View staticView) {
		int targetHeight = Convert.convertDpToPixel(0.0f, context);
		int staticHeight = staticView.getHeight();
		ExpandAnimation animation = new ExpandAnimation(targetHeight, staticHeight, resizeview);
		animation.setDuration(500l);
		this.view.startAnimation(animation);
		resizeview.setTag(Boolean.TRUE);
	}

}
