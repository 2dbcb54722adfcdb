/*
 * Binds one question's options as checkboxes. Each user toggle is reported as a local broadcast,
 * and the adapter changes no option state itself. The broadcast carries the UPDATE_QUESTION action
 * with extras for the question index, the option position and the new checked state. It is sent
 * through LocalBroadcastManager, so it stays within the app's process.
 */
package com.calbetro.wellet.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.calbetro.wellet.entities.HairTestQuestionOptionEntity;
import com.calbetro.welletbluetooth.R;

import java.util.ArrayList;

public class HairTestQuestionOptionAdapter extends BaseAdapter {
    /**
     * Action string a receiver must register for to learn of option toggles.
     */
    public final static String UPDATE_QUESTION = "com.calbetro.wellet.adapter.HairTestQuestionOptionAdapter.UPDATE_QUESTION";
    /**
     * Extra keys paired with the values sent by updateQuestion.
     */
    public static String QUESTION_INDEX = "question_index";
    public static String LIST_VIEW_ID_POSITION = "list_view_id_position";
    public static String SELECTED_STATE = "selected_state";
    private Context mContext;
    private ArrayList<HairTestQuestionOptionEntity> mOptions;
    private int mQuestionIndex;
    private LocalBroadcastManager mBroadcaster;


    public HairTestQuestionOptionAdapter(Context context, int questionIndex, ArrayList<HairTestQuestionOptionEntity> options) {
        this.mContext = context;
        this.mOptions = options;
        this.mQuestionIndex = questionIndex;
        // Fetches the process-wide LocalBroadcastManager once, for use by every toggle.
        this.mBroadcaster = LocalBroadcastManager.getInstance(this.mContext);
    }

    public ArrayList<HairTestQuestionOptionEntity> getData() {
        return this.mOptions;
    }

    /**
     * listViewIdPosition is the option's row position within this adapter.
     */
    private void updateQuestion(int questionIndex, int listViewIdPosition, boolean isSelected) {
        Intent i = new Intent(UPDATE_QUESTION);
        i.putExtra(QUESTION_INDEX, questionIndex);
        i.putExtra(LIST_VIEW_ID_POSITION, listViewIdPosition);
        i.putExtra(SELECTED_STATE, isSelected);
        mBroadcaster.sendBroadcast(i);
    }

    @Override
    public int getCount() {
        return mOptions == null ? 0 : mOptions.size();
    }

    @Override
    public HairTestQuestionOptionEntity getItem(int position) {
        return mOptions == null ? null : mOptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent
                    .getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_medical_hair_question_option, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.cbQuestionOption = (CheckBox) convertView.findViewById(R.id.rb_question_option);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final HairTestQuestionOptionEntity item = getItem(position);

        if (item != null) {
            viewHolder.cbQuestionOption.setText(item.getText());
            // The listener is cleared before setChecked so that restoring a recycled checkbox's
            // state fires no broadcast. Without this, binding a row would report a change the user
            // never made.
            viewHolder.cbQuestionOption.setOnCheckedChangeListener(null);
            viewHolder.cbQuestionOption.setChecked(item.isSelected());

            // The new listener captures this bind's position, so a recycled checkbox reports the
            // option it now shows. It does not set the item's selected flag, which changes only if
            // something acting on the broadcast does so.
            viewHolder.cbQuestionOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateQuestion(mQuestionIndex, position, isChecked);
                }
            });
        }
        return convertView;
    }

    private class ViewHolder {
        public CheckBox cbQuestionOption;
    }
}
