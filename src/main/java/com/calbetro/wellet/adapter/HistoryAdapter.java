/*
 * Adapts a list of scale measurements into rows showing the measurement time, the converted
 * weight, a unit label and a "new" marker. setData first asks ReadHistory for a read count for
 * every measurement and only then records each one as read, so the marker appears only for moments
 * with no read record before that load. The delete and "is your data" buttons pass the row
 * position and a flag to the OnChange listener. data and dataRead are parallel lists, and setData
 * and removeData keep them the same length and order.
 */
package com.calbetro.wellet.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbetro.wellet.database.ReadHistory;
import com.calbetro.wellet.entities.UnknownKnownEntity;
import com.calbetro.wellet.utils.UnitUtil;
import com.calbetro.welletbluetooth.R;

import java.util.ArrayList;

public class HistoryAdapter extends BaseAdapter {
    private ReadHistory readHistory;

    /**
     * Label shown next to every value, "kg" by default; setUnit changes only this text, not the
     * conversion UnitUtil applies to the weight.
     */
    String unit = "kg";
    private Context context;

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public HistoryAdapter(ReadHistory readHistory, Context context) {
        this.readHistory = readHistory;
        this.context = context;
    }

    OnChange onChangeListener;
    ArrayList<UnknownKnownEntity.ScaleMeasurement> data;
    /**
     * Parallel to data: index i holds the count getAllEventByDay returned for data[i] before this
     * load marked it as read; a value above zero hides the row's new marker.
     */
    ArrayList<Integer> dataRead;

    public ArrayList<UnknownKnownEntity.ScaleMeasurement> getData() {
        return data;
    }

    /**
     * Rebuilds the display list and the parallel read-count list. Every entry is shown, and every
     * entry is then recorded as read. Null input leaves both lists empty.
     */
    public void setData(ArrayList<UnknownKnownEntity.ScaleMeasurement> data) {
        ArrayList<UnknownKnownEntity.ScaleMeasurement> tmpData = new ArrayList<>();
        this.dataRead = new ArrayList<>();
        if (data != null) {
            int i = 0;
            for (; i < data.size(); i++) {
                // Counts are all read before any entry is marked read, so duplicate moments behave
                // alike: two entries with the same unread moment both get 0 and both show as new,
                // where marking inside this loop would give the second a nonzero count.
                dataRead.add(readHistory.getAllEventByDay("" + data.get(i).measure_moment));
                tmpData.add(data.get(i));
            }

            // Marks every loaded moment as read, so the same measurements lose their new marker on
            // the next setData call.
            for (i = 0; i < data.size(); i++) {
                readHistory.addReadHistory("" + data.get(i).measure_moment);
            }
        }
        this.data = tmpData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    public void setOnChangeListener(OnChange onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    @Override
    public UnknownKnownEntity.ScaleMeasurement getItem(int i) {
        return data != null ? data.get(i) : null;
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
            view = vi.inflate(R.layout.item_history_row, null);

            holder = new ViewHolder();
            holder.historyDelete = view.findViewById(R.id.history_delete_btn);
            holder.isYourData = view.findViewById(R.id.is_your_data_btn);
            holder.historyUpdateAt = (TextView) view.findViewById(R.id.history_update_at);
            holder.history_value = (TextView) view.findViewById(R.id.history_value);
            holder.history_new_record = view.findViewById(R.id.history_new_record);
            holder.history_value_unit = (TextView) view.findViewById(R.id.history_value_unit);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Click listeners are set on every bind because rows are recycled, and the captured
        // position must be the one this view shows now.
        holder.historyDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onChangeListener != null) {
                    // true tells the listener this is a delete request for the row; the other
                    // button sends false.
                    onChangeListener.onChange(true, position);
                }
            }
        });

        holder.isYourData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onChangeListener != null) {
                    onChangeListener.onChange(false, position);
                }
            }
        });

        // getItem returns null only when no data was ever set, and then the recycled row keeps its
        // old texts.
        UnknownKnownEntity.ScaleMeasurement item = getItem(position);

        if (item != null) {
            holder.historyUpdateAt.setText(DateFormat.format("yyyy.MM.dd hh:mm A", item.measure_moment));
            holder.history_value.setText("" + UnitUtil.getInstant(context).convertUnitStr(UnitUtil.WEIGHT,item.weight));
            holder.history_value_unit.setText(unit);

            // dataRead has the same indexes as data, so position reads this row's count taken
            // before the load marked it read.
            if (dataRead.get(position) > 0) {
                holder.history_new_record.setVisibility(View.GONE);
            } else {
                holder.history_new_record.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    /**
     * Delete data
     */
    public void removeData(int pos) {
        // Removes the same index from both parallel lists to keep them aligned; pos must be a
        // valid index, or remove throws.
        data.remove(pos);
        dataRead.remove(pos);
        notifyDataSetChanged();
    }

    /**
     * isDeleted is true for the delete button and false for the "is your data" button; pos is the
     * adapter position of the row.
     */
    public interface OnChange {
        public void onChange(boolean isDeleted, int pos);
    }

    private class ViewHolder {

        public TextView historyUpdateAt,
                history_value,
                history_value_unit;
        public View historyDelete,
                isYourData,
                history_new_record;

    }
}
