/*
 * Shows obesity-age records as list rows: goal length in whole weeks, user age, the size of the
 * obesity age with its sign in a separate view, and the completion date. setData only swaps the
 * list reference, so the caller must notify the adapter for the list to redraw. Rows are recycled
 * through a ViewHolder stored in the view tag.
 */
package com.calbetro.wellet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.ObesityAgeRecord;
import com.calbetro.welletbluetooth.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ObecisyAgeRecordAdapter extends BaseAdapter {

    ArrayList<ObesityAgeRecord.Info> obesicyData;

    /**
     * Stores the given list as is, null included, and does not call notifyDataSetChanged.
     */
    public void setData(ArrayList<ObesityAgeRecord.Info> ebesicyData) {
        this.obesicyData = ebesicyData;
    }

    @Override
    public int getCount() {
        return obesicyData != null ? obesicyData.size() : 0;
    }

    @Override
    public ObesityAgeRecord.Info getItem(int i) {
        return obesicyData != null ? obesicyData.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.item_obesicy_age_record_row, null);
            holder = new ViewHolder();
            holder.week = (TextView) view.findViewById(R.id.obesity_record_week_id);
            holder.userAge = (TextView) view.findViewById(R.id.obesity_record_user_age_id);
            holder.obesityAge = (TextView) view.findViewById(R.id.obesity_record_obesity_age_id);
            holder.obesityAgeSign = (TextView) view.findViewById(R.id.obesity_record_obesity_age_sign_id);
            holder.goalEnd = (TextView) view.findViewById(R.id.obesity_record_goal_end_id);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (getItem(position) != null) {
            ObesityAgeRecord.Info item = getItem(position);
            holder.userAge.setText(item.user_age + "");
            // goal_start and goal_end are milliseconds: dividing by 604800 seconds per week and
            // then by 1000 gives weeks, e.g. a 14-day span of 1,209,600,000 ms gives 2000 and then
            // 2. Long division truncates, so a 10-day span shows 1.
            int week = (int)( (item.goal_end - item.goal_start)/604800/1000);
            holder.week.setText(week+" Week");
            // One date formatter from the application object is used for every row.
            SimpleDateFormat sdf = WelletApplication.getApplication().getSdf();
            holder.goalEnd.setText("Completion "+sdf.format(new Date(item.goal_end)));
            holder.userAge.setText(item.user_age + "");
            // Only the magnitude goes here, and the sign view shows "+" for zero or above and "-"
            // below, e.g. -3 shows as "-" and "3".
            holder.obesityAge.setText(Math.abs(item.obesity_age) + "");
            if(item.obesity_age>=0) {
                holder.obesityAgeSign.setText("+");
            }else {
                holder.obesityAgeSign.setText("-");
            }

        }

        return view;
    }

    class ViewHolder {

        public TextView week;
        public TextView userAge;
        public TextView obesityAge;
        public TextView obesityAgeSign;
        public TextView goalEnd;


    }
}
