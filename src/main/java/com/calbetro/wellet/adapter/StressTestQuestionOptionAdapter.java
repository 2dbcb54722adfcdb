/*
 * Lists one question's options as checkboxes. A toggle does not change the option entity here; it
 * sends a local broadcast with the UPDATE_QUESTION action carrying the question index, the option
 * position and the new checked state, and the model is updated only by whoever receives that
 * broadcast. The checked-change listener is detached while the stored state is applied, so binding
 * a row sends no broadcast.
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

import com.calbetro.wellet.entities.StressTestQuestionOptionEntity;
import com.calbetro.welletbluetooth.R;

import java.util.ArrayList;

public class StressTestQuestionOptionAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<StressTestQuestionOptionEntity> mOptions;

    /**
     * Action of the broadcast sent on every checkbox toggle; the three strings below are the keys
     * of its extras.
     */
    public static final String UPDATE_QUESTION = "com.calbetro.wellet.adapter.StressTestQuestionOptionAdapter.UPDATE_QUESTION";

    public static String QUESTION_INDEX = "question_index";
    public static String LIST_VIEW_ID_POSITION = "list_view_id_position";
    public static String SELECTED_STATE = "selected_state";

    /**
     * Set once in the constructor and sent with each broadcast, so the receiver knows which
     * question the option belongs to.
     */
    private int mQuestionIndex;
    private LocalBroadcastManager mBroadcaster;

    public StressTestQuestionOptionAdapter(Context context, int questionIndex, ArrayList<StressTestQuestionOptionEntity> questionOptions) {
        mContext = context;
        mOptions = questionOptions;

        mQuestionIndex = questionIndex;

        // LocalBroadcastManager delivers the intent only to receivers registered in the same app
        // process.
        mBroadcaster = LocalBroadcastManager.getInstance(mContext);
    }

    public ArrayList<StressTestQuestionOptionEntity> getData() {
        return mOptions;
    }

    @Override
    public int getCount() {
        return mOptions == null ? 0 : mOptions.size();
    }

    @Override
    public StressTestQuestionOptionEntity getItem(int position) {
        return mOptions == null ? null : mOptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.item_medical_stress_question_option, parent, false);

            holder = new ViewHolder();

            holder.cbQuestionOption = (CheckBox) convertView.findViewById(R.id.cb_question_option);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        StressTestQuestionOptionEntity item = getItem(position);
        if (item != null) {
            holder.cbQuestionOption.setText(item.getText());
            // Detaching first keeps setChecked from firing the previous listener, which would send
            // a broadcast for a state that is only being restored.
            holder.cbQuestionOption.setOnCheckedChangeListener(null);
            holder.cbQuestionOption.setChecked(item.isSelected());
            holder.cbQuestionOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // position is the one captured for this bind; the question index is fixed for
                    // the whole adapter.
                    updateQuestion(mQuestionIndex, position, isChecked);
                }
            });
        }

        return convertView;
    }

    private class ViewHolder {
        public CheckBox cbQuestionOption;
    }

    /**
     * For example, checking option 2 of question 0 sends question_index 0, list_view_id_position 2
     * and selected_state true.
     */
    private void updateQuestion(int questionId, int lvIdPosition, boolean selectState) {
        Intent intent = new Intent(UPDATE_QUESTION);
        intent.putExtra(QUESTION_INDEX, questionId);
        intent.putExtra(LIST_VIEW_ID_POSITION, lvIdPosition);
        intent.putExtra(SELECTED_STATE, selectState);
        mBroadcaster.sendBroadcast(intent);
    }

}
