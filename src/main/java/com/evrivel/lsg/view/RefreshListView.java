package com.evrivel.lsg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks its listener to refresh when pulled down from the top and to load more
 * when scrolled to its last item. One request runs at a time, until onRefreshCompleted.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void pullDownRefresh(RefreshListView refreshListView);

        void loadMore(RefreshListView refreshListView);
    }

    private OnRefreshListener listener;
    private boolean busy;
    private float downY;
    /** How far (px) the finger must pull down to refresh: 50dp. */
    private final int pullDistance;

    public RefreshListView(Context context) {
        this(context, null);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // At density 2 this is 100px.
        pullDistance = (int) (50 * getResources().getDisplayMetrics().density);
        setOnScrollListener(this);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Ends the refresh or load that is under way. */
    public void onRefreshCompleted() {
        busy = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Set only on DOWN, so the pull is measured from where the finger first landed, not
            // from the last move.
            downY = ev.getY();
        } else if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)
                && ev.getY() - downY > pullDistance && atTop() && !busy && listener != null) {
            // Set before calling out and kept until onRefreshCompleted. Without it, every later
            // MOVE past the distance would ask again.
            busy = true;
            listener.pullDownRefresh(this);
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean atTop() {
        // An empty list counts as at the top. Otherwise the first item must be shown and not
        // scrolled above the top padding.
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Asks only once the scroll is at rest with the last item showing. An empty list never
        // asks to load more.
        if (scrollState == SCROLL_STATE_IDLE && getCount() > 0 && getLastVisiblePosition() == getCount() - 1
                && !busy && listener != null) {
            busy = true;
            listener.loadMore(this);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
