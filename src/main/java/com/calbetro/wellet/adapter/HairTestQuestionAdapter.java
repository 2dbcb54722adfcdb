/*
 * Shows hair-test questions. Each row has a title and a nested, fully expanded list of that
 * question's options as checkboxes. One option adapter is built per question at construction and
 * kept for the adapter's lifetime. Each is indexed by question position and told that index, so
 * its checkbox broadcasts name the right question. On every bind, the question's option selection
 * flags are copied into that option adapter before it is refreshed.
 */
package com.calbetro.wellet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbetro.wellet.entities.HairTestQuestionEntity;
import com.calbetro.wellet.utils.LogUtil;
import com.calbetro.wellet.utils.PrefsUtils;
import com.calbetro.wellet.views.ExpandedListView;
import com.calbetro.welletbluetooth.R;

import java.util.ArrayList;

public class HairTestQuestionAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<HairTestQuestionEntity> mQuestions;
    private ArrayList<HairTestQuestionOptionAdapter> mHairTestQuestionOptionAdapterList;

    /**
     * mQuestions must be non-null, since size() is read here. The option adapter list is built
     * only once, so the question list must keep the same length and order afterwards.
     */
    public HairTestQuestionAdapter(Context mContext, ArrayList<HairTestQuestionEntity> mQuestions) {
        this.mContext = mContext;
        this.mQuestions = mQuestions;


        this.mHairTestQuestionOptionAdapterList = new ArrayList<>();


        if (this.mQuestions.size() > 0) {
            for (int i = 0; i < this.mQuestions.size(); i++) {


                // i becomes the option adapter's question index, which every broadcast from that
                // adapter carries.
                HairTestQuestionOptionAdapter adapter = new HairTestQuestionOptionAdapter(this.mContext, i, mQuestions.get(i).getOptions());
                this.mHairTestQuestionOptionAdapterList.add(adapter);
            }
        }
    }

    public ArrayList<HairTestQuestionEntity> getData() {
        return this.mQuestions;
    }

    @Override
    public int getCount() {
        return mQuestions == null ? 0 : mQuestions.size();
    }

    @Override
    public HairTestQuestionEntity getItem(int position) {
        return mQuestions == null ? null : mQuestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        HairTestQuestionEntity item = getItem(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent
                    .getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_medical_hair_question, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tvQuestionTitle = (TextView) convertView.findViewById(R.id.tv_hair_test_question_title);
            viewHolder.lvQuestionOption = (ExpandedListView) convertView.findViewById(R.id.lv_hair_test_question_option);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (item != null) {
            viewHolder.tvQuestionTitle.setText(item.getTitle());
            // Reattaches this question's own option adapter, because a recycled row's nested list
            // may have been showing another question's options.
            viewHolder.lvQuestionOption.setAdapter(mHairTestQuestionOptionAdapterList.get(position));

            // sync the option adapter's selection state with the question's options
            for (int i = 0; i < mHairTestQuestionOptionAdapterList.get(position).getCount(); i++) {
                // Indexes item.getOptions() with the option adapter's count, so that options list
                // must have at least that many entries.
                mHairTestQuestionOptionAdapterList.get(position).getItem(i).setSelected(item.getOptions().get(i).isSelected());
            }
            mHairTestQuestionOptionAdapterList.get(position).notifyDataSetChanged();
            // Logs the bound options as JSON for debugging.
            LogUtil.d("getOptions", PrefsUtils.toJson(item.getOptions()));

            if (viewHolder.lvQuestionOption instanceof ExpandedListView) {
                viewHolder.lvQuestionOption.invalidateCount();
            }
        }


        return convertView;
    }

    private class ViewHolder {
        public TextView tvQuestionTitle;
        public ExpandedListView lvQuestionOption;
    }
}
