package com.calbetro.wellet.views;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the target view's height from one pixel value to another. It may be started on any
 * view: it resizes its own target.
 */
public class ExpandAnimation extends Animation {

	private final int fromHeight;
	private final int toHeight;
	private final View target;

	public ExpandAnimation(int fromHeight, int toHeight, View target) {
		this.fromHeight = fromHeight;
		this.toHeight = toHeight;
		this.target = target;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		target.getLayoutParams().height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
		target.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
