package com.evrivel.lsg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items. The row in the middle is the selection; offset empty rows pad
 * the list above and below so that the first and last items can reach the middle. The selection
 * changes when a scroll comes to rest (it snaps to the nearest item), when an item is tapped and
 * through setSeletion. Indices count the items only, 0 for the first, not the padding rows.
 */
public class WheelView extends ScrollView {

    /** Told the index of the selected item in the list given to setItems, and the item. */
    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    private LinearLayout column;
    private int itemHeight;
    private int offset;
    private List<String> items = new ArrayList<String>();
    private int selected;
    private OnWheelViewListener listener;
    /** Finger down; a scroll started by a touch and not yet settled; that scroll has moved. */
    private boolean dragging, userScroll, moved;

    /** Runs once a touch scroll or its fling has stopped: snaps to the nearest item and selects it. */
    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            // Cleared first, so the scroll changes caused by smoothScrollTo below do not post
            // settle again.
            userScroll = false;
            // Scroll 0 puts item 0 in the middle, because the padding rows sit above it. With
            // itemHeight 120, scrollY 190 gives 1.58, which rounds to 2.
            int index = Math.round((float) getScrollY() / itemHeight);
            // Keeps an over-scroll past either end on the first or last item.
            index = Math.max(0, Math.min(items.size() - 1, index));
            smoothScrollTo(0, index * itemHeight);
            choose(index);
        }
    };

    public WheelView(Context context) {
        super(context);
        init();
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // 40dp per row, which is 120px at density 3.
        itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
        setVerticalScrollBarEnabled(false);
        column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column);
    }

    /** How many rows are shown above and below the selected one. */
    public void setOffset(int offset) {
        this.offset = offset;
        // Both setters rebuild every row, so setOffset and setItems may be called in either order.
        fill();
    }

    public void setItems(List<String> items) {
        this.items = items;
        fill();
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.listener = listener;
    }

    /** Selects items[index], scrolls it to the middle and tells the listener. */
    public void setSeletion(int index) {
        // Drops a pending snap, so it cannot replace this choice with the item under an unfinished
        // scroll.
        removeCallbacks(settle);
        userScroll = false;
        // Item index reaches the middle at index * itemHeight, because offset padding rows come
        // before it.
        smoothScrollTo(0, index * itemHeight);
        choose(index);
    }

    private void fill() {
        column.removeAllViews();
        // Makes items.size() + 2 * offset rows: offset 2 and 5 items give 9 rows. Rows outside the
        // items stay blank and cannot be tapped.
        for (int i = -offset; i < items.size() + offset; i++) {
            TextView tv = new TextView(getContext());
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(18);
            if (i >= 0 && i < items.size()) {
                tv.setText(items.get(i));
                final int index = i;
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSeletion(index);
                    }
                });
            }
            column.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        }
        // Colours against the current selected index, which a rebuild does not reset.
        recolor();
    }

    private void choose(int index) {
        selected = index;
        recolor();
        if (listener != null) {
            listener.onSelected(index, items.get(index));
        }
    }

    private void recolor() {
        for (int i = 0; i < column.getChildCount(); i++) {
            ((TextView) column.getChildAt(i)).setTextColor(i == selected + offset ? 0xff333333 : 0xffbbbbbb);
        }
    }

    /** Exactly 2 * offset + 1 rows high. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height from the parent is ignored. With itemHeight 120 and offset 2, the view is
        // 600px high.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
    }

    /** A selection made before the first layout could not scroll yet, so scroll to it now. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            scrollTo(0, selected * itemHeight);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new touch cancels a pending snap, so the wheel does not jump under the finger.
            removeCallbacks(settle);
            dragging = true;
            userScroll = true;
            moved = false;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            // A tap that did not scroll posts nothing. The item's click listener makes the choice
            // instead.
            if (moved) {
                postDelayed(settle, 100);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (userScroll) {
            moved = true;
            // After the finger lifts, each fling step posts settle again, so it runs 100ms after
            // the last movement.
            if (!dragging) {
                removeCallbacks(settle);
                postDelayed(settle, 100);
            }
        }
    }
}
