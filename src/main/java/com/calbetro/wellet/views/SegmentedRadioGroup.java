package com.calbetro.wellet.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.calbetro.welletbluetooth.R;

/**
 * RadioGroup drawn as a segmented control: its radio buttons lose their circle and show the
 * segment background, filled when checked.
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof RadioButton) {
				RadioButton button = (RadioButton) child;
				button.setButtonDrawable(android.R.color.transparent);
				button.setBackgroundResource(R.drawable.segment_button);
				button.setTextColor(getResources().getColorStateList(R.color.segment_text));
				button.setGravity(Gravity.CENTER);
			}
		}
	}
}
