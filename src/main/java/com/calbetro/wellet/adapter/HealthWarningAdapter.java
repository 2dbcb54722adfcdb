/*
 * Lists health warnings. Each row shows an icon chosen by the warning's category, plus a title and
 * a content line split from one colon-separated string. Rows reuse inflated views through a tagged
 * holder.
 */
package com.calbetro.wellet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbetro.wellet.entities.HealthMessageEntity;
import com.calbetro.welletbluetooth.R;

import java.util.ArrayList;

public class HealthWarningAdapter extends BaseAdapter {
	
	ArrayList<HealthMessageEntity.HealthWarn> healthWarns ;
	
	/**
	 * Stores the list by reference; a null list shows no rows.
	 */
	public void setHealthWarns(ArrayList<HealthMessageEntity.HealthWarn> healthWarns){
		this.healthWarns = healthWarns ;
	}
	
	@Override
	public int getCount() {
		return healthWarns == null ? 0 : healthWarns.size();
	}

	@Override
	public HealthMessageEntity.HealthWarn getItem(int position) {
		return healthWarns == null ? null : healthWarns.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) parent
	                   .getContext()
	                   .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	       
	        convertView = inflater.inflate(R.layout.balance_tip_warning_item, null);
	        
	        viewHolder = new ViewHolder();
	        viewHolder.icon = convertView.findViewById(R.id.warning_ico);
	        viewHolder.title = (TextView) convertView.findViewById(R.id.warning_title);
	        viewHolder.content = (TextView) convertView.findViewById(R.id.warning_content);
	        convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();            
		}
		if(this.getItem(position) != null){
			// title is "title:content"
			String[] text = this.getItem(position).title.split(":");
			// String.split drops trailing empty strings, so "A:" yields only ["A"] and the content
			// is cleared. "A:B:C" shows "B" and drops "C". A title made only of colons, such as
			// ":", splits to an empty array and leaves the title text unchanged.
			if(text.length > 0)
			{
				viewHolder.title.setText(text[0]);
			}
			if(text.length > 1){
				viewHolder.content.setText(text[1]);
			}else{
				// Cleared so a recycled row does not keep the previous warning's content.
				viewHolder.content.setText("");
			}
				
				// Category 1 gets the high-risk icon. Category 2 and every other value get the
				// medium icon.
				if(this.getItem(position).category == 1){
					viewHolder.icon.setBackgroundResource(R.drawable.balance_tip_health_risk_high_ico);
				}else if(this.getItem(position).category == 2){
					viewHolder.icon.setBackgroundResource(R.drawable.balance_tip_health_risk_medium_ico);
				}else{
					viewHolder.icon.setBackgroundResource(R.drawable.balance_tip_health_risk_medium_ico);
				}
		}
	
		return convertView;
	}
	
	private class ViewHolder {  
		public View icon;
		public TextView title;
		public TextView content;
	}
}
