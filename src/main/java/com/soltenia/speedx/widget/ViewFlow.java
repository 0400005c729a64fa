package com.soltenia.speedx.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.norlania.speedx3d.R;

/**
 * Shows an adapter's views side by side, one page per view width. A drag or fling snaps to a
 * page; moving focus to another page scrolls there. Only the pages within sidebuffer of the
 * current one are attached.
 */
public class ViewFlow extends AdapterView<Adapter> {

    public interface ViewSwitchListener {
        void onSwitched(View view, int position);
    }

    private static final int SNAP_VELOCITY = 600;

    private final int sideBuffer;
    private final int touchSlop;
    private Adapter adapter;
    private FlowIndicator indicator;
    private VelocityTracker tracker;
    private ObjectAnimator snap;
    private int current;
    private int first;
    private float lastX;
    private boolean dragging;

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewFlow);
        sideBuffer = a.getInt(R.styleable.ViewFlow_sidebuffer, 3);
        a.recycle();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setFlowIndicator(FlowIndicator indicator) {
        this.indicator = indicator;
        indicator.setViewFlow(this);
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        first = -1;
        setSelection(0);
    }

    @Override
    public View getSelectedView() {
        return getChildAt(current - first);
    }

    @Override
    public void setSelection(int position) {
        current = position;
        fill();
        scrollTo(position * getWidth(), 0);
        switched();
    }

    /** Attaches the pages within sideBuffer of the current one, if they are not attached yet. */
    private void fill() {
        int from = Math.max(0, current - sideBuffer);
        int to = Math.min(adapter.getCount(), current + sideBuffer + 1);
        if (from == first && to == first + getChildCount()) return;
        removeAllViewsInLayout();
        for (int i = from; i < to; i++) {
            addViewInLayout(adapter.getView(i, null, this), -1,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
        }
        first = from;
        requestLayout();
    }

    private void switched() {
        if (indicator != null) indicator.onSwitched(getSelectedView(), current);
    }

    private void snapTo(int page) {
        snap = ObjectAnimator.ofInt(this, "scrollX", page * getWidth());
        snap.setDuration(Math.abs(page * getWidth() - getScrollX()));
        snap.start();
        if (page != current) {
            current = page;
            fill();
            switched();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = (first + i) * (r - l);
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scrollTo(current * w, 0);
    }

    @Override
    protected void onScrollChanged(int h, int v, int oldh, int oldv) {
        super.onScrollChanged(h, v, oldh, oldv);
        if (indicator != null) indicator.onScrolled(h, v, oldh, oldv);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        int page = first + indexOfChild(child);
        if (page != current) snapTo(page);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return drag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        drag(ev);
        return true;
    }

    /** Follows a horizontal drag; on release snaps to the nearest page, or the next one on a fling. */
    private boolean drag(MotionEvent ev) {
        if (tracker == null) tracker = VelocityTracker.obtain();
        tracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastX = x;
            dragging = snap != null && snap.isRunning();
            if (dragging) snap.cancel();
            break;
        case MotionEvent.ACTION_MOVE:
            if (!dragging && Math.abs(x - lastX) > touchSlop) {
                dragging = true;
                lastX = x;
            }
            if (dragging) {
                int max = (adapter.getCount() - 1) * getWidth();
                scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) (lastX - x))), 0);
                lastX = x;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (dragging) {
                tracker.computeCurrentVelocity(1000);
                float velocity = tracker.getXVelocity();
                int page = (getScrollX() + getWidth() / 2) / getWidth();
                if (velocity > SNAP_VELOCITY && current > 0) page = current - 1;
                else if (velocity < -SNAP_VELOCITY && current < adapter.getCount() - 1) page = current + 1;
                snapTo(page);
            }
            dragging = false;
            tracker.recycle();
            tracker = null;
            break;
        }
        return dragging;
    }
}
