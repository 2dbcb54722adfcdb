package com.calbetro.wellet.swipelistview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calbetro.welletbluetooth.R;

/**
 * ListView whose rows slide sideways. Each row holds a back view (id swipelist_backview) under a
 * front view (id swipelist_frontview). A horizontal drag moves the front view and uncovers the back
 * view: dragged to the right it opens as wide as the back view's first child, dragged to the left as
 * wide as its last child. One row is open at a time. The front view should be clickable, so that
 * taps on a closed row do not reach the back view's buttons.
 */
public class SwipeListView extends ListView {
    /** Rows slide both ways: both sides of the back view can be uncovered. */
    public static final int SWIPE_MODE_BOTH = 1;
    /** Rows slide to the right only: only the left side of the back view can be uncovered. */
    public static final int SWIPE_MODE_RIGHT = 2;
    /** Rows slide to the left only: only the right side of the back view can be uncovered. */
    public static final int SWIPE_MODE_LEFT = 3;

    private static final long ANIMATION_TIME = 200;

    private int swipeMode = SWIPE_MODE_BOTH;
    private final int touchSlop;

    private float downX, downY;
    private int downPosition = INVALID_POSITION;
    private View downRow;
    private View downFront;
    private float startOffset;
    private boolean swiping;
    private boolean scrolled;

    private int openedPosition = INVALID_POSITION;
    private float openedOffset;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * 0 (no sliding), SWIPE_MODE_BOTH, SWIPE_MODE_RIGHT or SWIPE_MODE_LEFT. Rows already
     * open stay open.
     */
    public void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }

    /**
     * Slides the open row back over its back view.
     */
    public void closeOpenedItems() {
        if (openedPosition == INVALID_POSITION) {
            return;
        }
        View front = frontView(rowAt(openedPosition));
        openedPosition = INVALID_POSITION;
        openedOffset = 0;
        if (front != null) {
            slide(front, 0);
        }
    }

    /**
     * Forgets the open row and any drag, and puts every front view back in place at once. Call it
     * after rows were removed, since positions have moved.
     */
    public void reset() {
        openedPosition = INVALID_POSITION;
        openedOffset = 0;
        swiping = false;
        downPosition = INVALID_POSITION;
        downRow = null;
        downFront = null;
        for (int i = 0; i < getChildCount(); i++) {
            View front = frontView(getChildAt(i));
            if (front != null) {
                front.animate().cancel();
                front.setTranslationX(0);
            }
        }
    }

    /**
     * Rows are recycled while the list scrolls, so every front view is put where its position
     * wants it: the open row's slid, the others closed.
     */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            View front = frontView(getChildAt(i));
            if (front == null || (swiping && front == downFront)) {
                continue;
            }
            float offset = (first + i == openedPosition) ? openedOffset : 0;
            if (front.getTranslationX() != offset) {
                front.animate().cancel();
                front.setTranslationX(offset);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downY = ev.getY();
            swiping = false;
            scrolled = false;
            downPosition = pointToPosition((int) downX, (int) downY);
            downRow = rowAt(downPosition);
            downFront = frontView(downRow);
            // A touch on another row closes the open one.
            if (openedPosition != INVALID_POSITION && downPosition != openedPosition) {
                closeOpenedItems();
            }
            startOffset = downFront == null ? 0 : downFront.getTranslationX();
            break;
        case MotionEvent.ACTION_MOVE:
            if (startSwipe(ev)) {
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (!swiping && !scrolled && downFront != null) {
                tap(ev);
            }
            break;
        default:
            break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (!swiping && action == MotionEvent.ACTION_MOVE) {
            startSwipe(ev);
        }
        if (!swiping) {
            return super.onTouchEvent(ev);
        }
        switch (action) {
        case MotionEvent.ACTION_MOVE:
            drag(ev.getX() - downX);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            finishSwipe();
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Starts a swipe once the finger has moved sideways more than the touch slop, and more sideways
     * than up or down. A gesture that has begun as a vertical scroll never becomes a swipe.
     */
    private boolean startSwipe(MotionEvent ev) {
        if (swiping) {
            return true;
        }
        if (scrolled || downFront == null) {
            return false;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
            scrolled = true;
            return false;
        }
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        boolean right = dx > 0;
        // A closed row opens only the ways its mode allows; an open row can always be closed.
        if (startOffset == 0 && !allows(swipeMode, right)) {
            return false;
        }
        swiping = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The list's own tap and scroll tracking ends here.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        return true;
    }

    private void drag(float dx) {
        float max = (allows(swipeMode, true) || startOffset > 0) ? openDistance(true) : 0;
        float min = (allows(swipeMode, false) || startOffset < 0) ? -openDistance(false) : 0;
        float offset = Math.max(min, Math.min(max, startOffset + dx));
        downFront.setTranslationX(offset);
    }

    /**
     * On release a row dragged at least half its open distance opens; any other slides back.
     */
    private void finishSwipe() {
        swiping = false;
        float offset = downFront.getTranslationX();
        boolean right = offset > 0;
        float distance = openDistance(right);
        if (offset != 0 && Math.abs(offset) >= distance / 2) {
            openedPosition = downPosition;
            openedOffset = right ? distance : -distance;
        } else if (openedPosition == downPosition) {
            openedPosition = INVALID_POSITION;
            openedOffset = 0;
        }
        slide(downFront, openedPosition == downPosition ? openedOffset : 0);
    }

    /**
     * A tap that was no swipe: on the front view of the open row it closes the row.
     */
    private void tap(MotionEvent ev) {
        if (downPosition == openedPosition && isOnView(downFront, ev.getX(), ev.getY())) {
            closeOpenedItems();
        }
    }

    private void slide(View front, float target) {
        front.animate().cancel();
        front.animate().translationX(target).setDuration(ANIMATION_TIME);
    }

    private static boolean allows(int mode, boolean right) {
        return mode == SWIPE_MODE_BOTH || (right ? mode == SWIPE_MODE_RIGHT : mode == SWIPE_MODE_LEFT);
    }

    /**
     * How far the dragged row opens to one side: the width of the back view's child on that side,
     * or half the row when the back view has none.
     */
    private float openDistance(boolean right) {
        if (downRow == null) {
            return 0;
        }
        View back = downRow.findViewById(R.id.swipelist_backview);
        if (back instanceof ViewGroup && ((ViewGroup) back).getChildCount() > 0) {
            ViewGroup group = (ViewGroup) back;
            View side = group.getChildAt(right ? 0 : group.getChildCount() - 1);
            if (side.getWidth() > 0) {
                return side.getWidth();
            }
        }
        return downRow.getWidth() / 2f;
    }

    private View rowAt(int position) {
        if (position == INVALID_POSITION) {
            return null;
        }
        return getChildAt(position - getFirstVisiblePosition());
    }

    private static View frontView(View row) {
        return row == null ? null : row.findViewById(R.id.swipelist_frontview);
    }

    /**
     * Whether the point, in this list's coordinates, lies on the view as it is drawn (slid).
     */
    private boolean isOnView(View child, float x, float y) {
        Rect rect = new Rect();
        child.getHitRect(rect);
        View parent = (View) child.getParent();
        while (parent != null && parent != this) {
            rect.offset(parent.getLeft(), parent.getTop());
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        return rect.contains((int) x, (int) y);
    }
}
