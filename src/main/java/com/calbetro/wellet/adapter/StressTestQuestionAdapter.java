/*
 * Shows stress test questions, each with a title and a nested expanded list of checkbox options.
 * The constructor builds one option adapter per question, in question order, and getView reuses
 * the one at the row's position, so the nested list keeps its adapter when the outer row is
 * recycled. Before each bind it copies every option's selected state from the question entity into
 * the option adapter's items and refreshes that adapter. The constructor needs a non-null list,
 * though getCount and getItem accept null.
 */
package com.calbetro.wellet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbetro.wellet.entities.StressTestQuestionEntity;
import com.calbetro.wellet.utils.LogUtil;
import com.calbetro.wellet.utils.PrefsUtils;
import com.calbetro.wellet.views.ExpandedListView;
import com.calbetro.welletbluetooth.R;

import java.util.ArrayList;

public class StressTestQuestionAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<StressTestQuestionEntity> mQuestions;

    /**
     * Index i belongs to question i; i is also given to that adapter as its question index for the
     * broadcasts it sends.
     */
    private ArrayList<StressTestQuestionOptionAdapter> mStressTestQuestionOptionAdapterList;

    public StressTestQuestionAdapter(Context context, ArrayList<StressTestQuestionEntity> stressTestQuestions) {
        mContext = context;
        mQuestions = stressTestQuestions;

        mStressTestQuestionOptionAdapterList = new ArrayList<>();
        // Calls size() on the list directly, so a null list throws here.
        if (mQuestions.size() > 0) {
            for (int i = 0;i < mQuestions.size();i++) {
                StressTestQuestionOptionAdapter stressTestQuestionOptionAdapter = new StressTestQuestionOptionAdapter(mContext, i, mQuestions.get(i).getOptions());
                mStressTestQuestionOptionAdapterList.add(stressTestQuestionOptionAdapter);
            }
        }
    }

    public ArrayList<StressTestQuestionEntity> getData() {
        return mQuestions;
    }

    @Override
    public int getCount() {
        return mQuestions == null ? 0 : mQuestions.size();
    }

    @Override
    public StressTestQuestionEntity getItem(int position) {
        return mQuestions == null ? null : mQuestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final StressTestQuestionEntity item = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.item_medical_stress_question, parent, false);

            holder = new ViewHolder();

            holder.tvQuestionTitle = (TextView) convertView.findViewById(R.id.tv_stress_test_question_title);
            holder.lvQuestionOption = (ExpandedListView) convertView.findViewById(R.id.lv_stress_test_question_option);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (item != null) {
            holder.tvQuestionTitle.setText(item.getTitle());
            
            // A recycled row may hold another question's option adapter, so the one for this
            // position is set on every bind.
            holder.lvQuestionOption.setAdapter(mStressTestQuestionOptionAdapterList.get(position));
            for (int i = 0;i < mStressTestQuestionOptionAdapterList.get(position).getCount();i++) {
                // Requires the question to have at least as many options as its option adapter;
                // both lists come from getOptions() of the same entity.
                mStressTestQuestionOptionAdapterList.get(position).getItem(i).setSelected(item.getOptions().get(i).isSelected());
            }
            mStressTestQuestionOptionAdapterList.get(position).notifyDataSetChanged();

            LogUtil.d("getOptions", PrefsUtils.toJson(item.getOptions()));

            if (holder.lvQuestionOption instanceof ExpandedListView) {
                holder.lvQuestionOption.invalidateCount();
            }
        }

        return convertView;
    }

    private class ViewHolder {
        public TextView tvQuestionTitle;
        public ExpandedListView lvQuestionOption;
    }

}
