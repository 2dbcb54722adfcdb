package com.calbetro.wellet.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * TextView that shows its first few lines, ending in an ellipsis, and all of its text after a tap;
 * another tap folds it again. New text starts folded, so a recycled list row does not stay open.
 */
public class ExpandableTextView extends TextView implements View.OnClickListener {

	private static final int COLLAPSED_LINES = 3;

	private boolean expanded;
	/** False while TextView's constructor runs, which already sets the text. */
	private boolean ready;

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		ready = true;
		setEllipsize(TextUtils.TruncateAt.END);
		setOnClickListener(this);
		applyState();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		expanded = false;
		super.setText(text, type);
		if (ready) {
			applyState();
		}
	}

	@Override
	public void onClick(View v) {
		expanded = !expanded;
		applyState();
	}

	private void applyState() {
		setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
	}
}
