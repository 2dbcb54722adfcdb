/*
 * Shows skin test questions, each as a segmented group of three radio options whose answers are
 * stored on the question and option entities. On each bind the row clears its check and restores
 * the stored choice with its change listener detached, then attaches a listener that writes the
 * user's next choice back to that position's entity. getData returns the same list the adapter was
 * built with, so the answers can be read from it.
 */
package com.calbetro.wellet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calbetro.wellet.entities.SkinTestQuestionEntity;
import com.calbetro.wellet.entities.SkinTestQuestionOptionEntity;
import com.calbetro.wellet.utils.LogUtil;
import com.calbetro.wellet.views.SegmentedRadioGroup;
import com.calbetro.welletbluetooth.R;

import java.util.ArrayList;

public class SkinTestQuestionAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<SkinTestQuestionEntity> mQuestions;

    public SkinTestQuestionAdapter(Context context, ArrayList<SkinTestQuestionEntity> skinTestQuestions) {
        mContext = context;
        mQuestions = skinTestQuestions;
    }

    public ArrayList<SkinTestQuestionEntity> getData() {
        return mQuestions;
    }

    @Override
    public int getCount() {
        return mQuestions == null ? 0 : mQuestions.size();
    }

    @Override
    public SkinTestQuestionEntity getItem(int position) {
        return mQuestions == null ? null : mQuestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 for every position.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.item_medical_skin_question, parent, false);

            holder = new ViewHolder();

            holder.radioGroup = (SegmentedRadioGroup) convertView.findViewById(R.id.rg_skin_options);
            holder.option1 = (RadioButton) convertView.findViewById(R.id.option_1);
            holder.option2 = (RadioButton) convertView.findViewById(R.id.option_2);
            holder.option3 = (RadioButton) convertView.findViewById(R.id.option_3);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SkinTestQuestionEntity item = getItem(position);

        if (item != null) {
            // Reads option indexes 0 to 2 directly, so every question needs at least three options
            // or get throws.
            holder.option1.setText(item.getOptions().get(0).getText());
            holder.option2.setText(item.getOptions().get(1).getText());
            holder.option3.setText(item.getOptions().get(2).getText());

            // The listener is removed before clearing and restoring the check, so a recycled row's
            // old listener does not write this restore into the entity of the position it showed
            // before.
            holder.radioGroup.setOnCheckedChangeListener(null);
            holder.radioGroup.clearCheck();
            if (item.isSelected()) {
                // Only the first selected option is restored; the loop stops at it.
                for (int i = 0; i < item.getOptions().size(); i++) {
                    if (item.getOptions().get(i).isSelected()) {
                        LogUtil.d("onCheckedChanged","perform: "+position);
                        if (i == 0) {
                            // performClick checks this button inside the group, which unchecks the
                            // others.
                            holder.option1.performClick();
                        } else if (i == 1) {
                            holder.option2.performClick();
                        } else {
                            holder.option3.performClick();
                        }
                        break;
                    }
                }
            }

            holder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    LogUtil.d("onCheckedChanged","change:"+position);
                    // Resets every option and then selects the one that matches the checked
                    // button; any id other than option_1 or option_2 falls through to the third
                    // option.
                    for (int i = 0; i < item.getOptions().size(); i++) {
                        item.getOptions().get(i).setSelected(false);
                    }
                    if (R.id.option_1 == checkedId) {
                        item.getOptions().get(0).setSelected(true);
                    }else if (R.id.option_2 == checkedId){
                        item.getOptions().get(1).setSelected(true);
                    }else {
                        item.getOptions().get(2).setSelected(true);
                    }

                    // The question-level flag is what getView checks before restoring a choice.
                    item.setSelected(true);
                }
            });
        }

        return convertView;
    }

    private class ViewHolder {
        public TextView title;

        public SegmentedRadioGroup radioGroup;
        public RadioButton option1;
        public RadioButton option2;
        public RadioButton option3;

        public TextView content;
    }

}
