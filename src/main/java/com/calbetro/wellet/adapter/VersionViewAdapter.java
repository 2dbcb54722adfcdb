/*
 * Feeds a RecyclerView with one header row at position 0 and one row for each notice after it.
 * View types are the ordinals of a private enum, and onCreateViewHolder inflates the header or
 * item layout for each. Item rows map position p to notice p-1 and also get a number counted down
 * from the list size. The list is empty, header included, until assignData supplies a notice list.
 */
package com.calbetro.wellet.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbetro.wellet.entities.NoticeInfoEntity;
import com.calbetro.wellet.views.VersionViewHolder;
import com.calbetro.welletbluetooth.R;

import java.util.List;

public class VersionViewAdapter extends RecyclerView.Adapter<VersionViewHolder> {

    private List<NoticeInfoEntity.NoticeInfo> noticeList = null;
    private Context context;
    private View view;

    /**
     * Ordinals serve as view type ints: HEADER is 0 and ITEM is 1.
     */
    private enum type {HEADER, ITEM}

    public VersionViewAdapter(Context context, View view){
        this.context = context;
        this.view = view;
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //assigning view based on type

        View v;
        if(viewType==type.ITEM.ordinal()){
            v = LayoutInflater.from(context).inflate(R.layout.item_version_view_holder, parent, false);
        }
        else{
            v = LayoutInflater.from(context).inflate(R.layout.item_version_view_header, parent, false);
        }

        return new VersionViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {

        //binding data on the basis of type of data

        if(getItemViewType(position) == type.ITEM.ordinal()){
            // With 3 notices, position 1 binds notice 0 with number 3 and position 3 binds notice
            // 2 with number 1; header rows are not bound with data.
            holder.assignData(noticeList.get(position-1), context, view,noticeList.size()+1-position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows at all, while an empty list gives the header alone, a count of
        // 1.
        return noticeList != null ? noticeList.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0){
            return type.HEADER.ordinal();
        }
        else{
            return type.ITEM.ordinal();
        }
    }

    /**
     * Replaces the list reference and redraws every row, header included.
     */
    public void assignData(List<NoticeInfoEntity.NoticeInfo> noticeList) {
        this.noticeList = noticeList;
        notifyDataSetChanged();
    }
}
