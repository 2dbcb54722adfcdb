/*
 * Callbacks a swipeable list sends about its items by position: opening and closing in each
 * direction, swipe movement and progress, clicks on front and back views, dismissal, choice mode
 * and reaching either end of the list.
 */
package com.calbetro.wellet.swipelistview;

public interface SwipeListViewListener {
    void onOpened(int position, boolean toRight);

    void onClosed(int position, boolean fromRight);

    void onListChanged();

    void onMove(int position, float x);

    void onStartOpen(int position, int action, boolean right);

    void onStartClose(int position, boolean right);

    void onClickFrontView(int position);

    void onClickBackView(int position);

    void onDismiss(int[] reverseSortedPositions);

    void onChoiceStarted();

    void onChoiceEnded();

    void onFirstListItem();

    void onLastListItem();

    void onChoiceChanged(int position, boolean selected);

    /**
     * The only callback that returns a value, an int swipe mode for that position.
     */
    int onChangeSwipeMode(int position);

    void onSwipe(boolean swiping);

    void onChange(float fraction, boolean isUp);
}
