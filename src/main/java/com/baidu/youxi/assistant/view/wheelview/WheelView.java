/*
 * A vertical picker that draws five adapter items, the current one between two lines, and turns
 * vertical drags into moves of the current index. Touch events feed scroll, which adds pixels to
 * mScrollingOffset and converts each full item height into a step through moveBy; on release the
 * leftover offset is rounded to the nearest item. onDraw places items from mCurrentItem and
 * mScrollingOffset alone, so those two fields are the whole scroll state. Listeners hear when a
 * drag starts and ends; setViewAdapter resets the position and moves the data observer.
 */
package com.baidu.youxi.assistant.view.wheelview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.youxi.assistant.R;

import java.util.LinkedList;
import java.util.List;

/**
 * 竖向滚轮：显示适配器中当前项及其上下各两项，拖动滚动，松手后停在最近的一项上。
 * 循环模式下首尾相接。
 */
public class WheelView extends View {
    /** 可见项数 */
    private static final int VISIBLE_ITEMS = 5;

    private WheelViewAdapter mViewAdapter;
    private boolean mCyclic;
    private int mCurrentItem;
    /** 拖动产生的偏移（像素），向下为正，绝对值小于一项的高度 */
    private int mScrollingOffset;
    private float mLastTouchY;
    private boolean mScrolling;
    /** 各可见位置上回收复用的项目视图 */
    private final View[] mItemViews = new View[VISIBLE_ITEMS + 2];
    private final Paint mLinePaint = new Paint();
    private final List<OnWheelScrollListener> mScrollingListeners = new LinkedList<OnWheelScrollListener>();

    /**
     * Any adapter notification just redraws; the current index is not re-clamped to a changed
     * count.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidate();
        }

        @Override
        public void onInvalidated() {
            invalidate();
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setColor(getResources().getColor(R.color.color_green_1ab750));
        mLinePaint.setStrokeWidth(2);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        // Unregistering from the old adapter first keeps it from invalidating this view once
        // replaced.
        if (mViewAdapter != null) {
            mViewAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mViewAdapter = viewAdapter;
        if (mViewAdapter != null) {
            mViewAdapter.registerDataSetObserver(mDataObserver);
        }
        mCurrentItem = 0;
        mScrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean isCyclic) {
        mCyclic = isCyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // In cyclic mode any index wraps, e.g. -1 with 10 items becomes (-1 % 10 + 10) % 10 = 9;
        // otherwise an out-of-range index is ignored and the position stays.
        if (mCyclic) {
            index = (index % count + count) % count;
        } else if (index < 0 || index >= count) {
            return;
        }
        mCurrentItem = index;
        mScrollingOffset = 0;
        invalidate();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    private int getItemsCount() {
        return mViewAdapter == null ? 0 : mViewAdapter.getItemsCount();
    }

    /** 取第 slot 个可见位置上显示第 index 项的视图；非循环模式下越界处为空白项 */
    private View getItemView(int slot, int index) {
        int count = getItemsCount();
        View view;
        if (mCyclic) {
            // Each slot hands back its previous view so the adapter can rebind it rather than
            // build a new one; the parent is null because item views are never attached.
            view = mViewAdapter.getItem((index % count + count) % count, mItemViews[slot], null);
        } else if (index < 0 || index >= count) {
            view = mViewAdapter.getEmptyItem(mItemViews[slot], null);
        } else {
            view = mViewAdapter.getItem(index, mItemViews[slot], null);
        }
        if (view != null && view.getLayoutParams() == null) {
            // 项目视图不加入父视图，没有布局参数时 TextView.setText 重新布局会出错
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Storing the returned view lets the next draw of this slot reuse it.
        mItemViews[slot] = view;
        return view;
    }

    private int getItemHeight() {
        // Once laid out, the height is split into five equal rows, 500 px giving 100 px per item;
        // before layout it falls back to one measured item, and the minimum of 1 keeps the
        // divisions in scroll and onTouchEvent off zero.
        if (getHeight() > 0) {
            return Math.max(1, getHeight() / VISIBLE_ITEMS);
        }
        View view = getItemsCount() == 0 ? null : getItemView(0, mCurrentItem);
        if (view == null) {
            return 1;
        }
        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        return Math.max(1, view.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int itemWidth = 0;
        int itemHeight = 1;
        // Width and one row's height come from the current item alone; the wanted height is five
        // rows, so a 40 px item asks for 200 px before resolveSize fits both to the parent's
        // specs.
        View view = getItemsCount() == 0 ? null : getItemView(0, mCurrentItem);
        if (view != null) {
            view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            itemWidth = view.getMeasuredWidth();
            itemHeight = view.getMeasuredHeight();
        }
        setMeasuredDimension(resolveSize(Math.max(itemWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(itemHeight * VISIBLE_ITEMS, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getItemsCount() == 0) {
            return;
        }
        int width = getWidth();
        int itemHeight = getItemHeight();
        // centerTop is the top of the middle row: height 500 with item height 100 gives 200.
        int centerTop = (getHeight() - itemHeight) / 2;
        // half is 3, so the loop draws seven rows from mCurrentItem - 3 to mCurrentItem + 3, one
        // beyond the visible five on each side for items entering during a drag.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            View view = getItemView(i + half, mCurrentItem + i);
            if (view == null) {
                continue;
            }
            // 项目按自身高度绘制并居中于它的位置，项目比位置高时文字也不被裁切
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int viewHeight = view.getMeasuredHeight();
            view.layout(0, 0, width, viewHeight);
            canvas.save();
            // Row i sits i item heights from the center row, shifted by the drag offset and by
            // half the gap between row and view height: with centerTop 200, itemHeight 100, offset
            // 30 and a 60 px view, row -1 lands at 200 - 100 + 30 + 20 = 150.
            canvas.translate(0, centerTop + i * itemHeight + mScrollingOffset + (itemHeight - viewHeight) / 2);
            view.draw(canvas);
            canvas.restore();
        }
        // 选中项上下的分隔线
        canvas.drawLine(0, centerTop, width, centerTop, mLinePaint);
        // The lines are drawn after the items so they stay visible over them.
        canvas.drawLine(0, centerTop + itemHeight, width, centerTop + itemHeight, mLinePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true even when disabled or empty consumes the whole gesture so it does not
        // reach views underneath.
        if (!isEnabled() || getItemsCount() == 0) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchY = event.getY();
                if (getParent() != null) {
                    // The parent, such as a scrolling container, is told not to intercept the
                    // following MOVE events.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // mScrolling is set on the first MOVE, so a tap without movement fires no
                // listeners and changes nothing on UP.
                if (!mScrolling) {
                    mScrolling = true;
                    for (OnWheelScrollListener listener : mScrollingListeners) {
                        listener.onScrollingStarted(this);
                    }
                }
                // 不足一像素的部分留到下次移动
                int delta = (int) (event.getY() - mLastTouchY);
                // Moving from y 100.0 to 103.7 scrolls 3 px and advances mLastTouchY to 103.0, so
                // the remaining 0.7 px counts toward the next move.
                scroll(delta);
                mLastTouchY += delta;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mScrolling) {
                    // 停在离中心最近的一项上
                    moveBy(Math.round((float) mScrollingOffset / getItemHeight()));
                    // The offset is cleared after moveBy because the wheel now rests exactly on a
                    // row.
                    mScrollingOffset = 0;
                    mScrolling = false;
                    invalidate();
                    for (OnWheelScrollListener listener : mScrollingListeners) {
                        listener.onScrollingFinished(this);
                    }
                }
                break;
        }
        return true;
    }

    /** 拖动 delta 像素，每满一项高度当前项就移动一项 */
    private void scroll(int delta) {
        int itemHeight = getItemHeight();
        mScrollingOffset += delta;
        if (!mCyclic) {
            // 非循环时不能越过首项和末项
            int max = mCurrentItem * itemHeight;
            int min = (mCurrentItem - getItemsCount() + 1) * itemHeight;
            mScrollingOffset = Math.max(min, Math.min(max, mScrollingOffset));
        }
        // Integer division truncates toward zero, so steps counts whole rows passed in either
        // direction: 250 gives 2 steps and leaves 50, -130 gives -1 and leaves -30.
        int steps = mScrollingOffset / itemHeight;
        if (steps != 0) {
            moveBy(steps);
            mScrollingOffset -= steps * itemHeight;
        }
        invalidate();
    }

    /** 向下拖动 steps 项，即当前项前移 steps 项 */
    private void moveBy(int steps) {
        int count = getItemsCount();
        int index = mCurrentItem - steps;
        // Cyclic mode wraps with the double modulo; otherwise the index clamps to 0..count-1.
        mCurrentItem = mCyclic ? (index % count + count) % count : Math.max(0, Math.min(count - 1, index));
    }
}
