package com.soltenia.speedx.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.norlania.speedx3d.R;

/**
 * Draws one circle per page of its ViewFlow and the active circle at the flow's scroll position.
 * With fadeOut (ms) set it fades away that long after the last scroll.
 */
public class CircleFlowIndicator extends View implements FlowIndicator {

    /** Value of the activeType/inactiveType enum "stroke"; "fill" is 1. */
    private static final int STYLE_STROKE = 0;

    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final boolean centered;
    private final int fadeOut;
    private ViewFlow viewFlow;

    private final Runnable fader = new Runnable() {
        public void run() {
            animate().alpha(0).setDuration(500);
        }
    };

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);
        setup(activePaint, a.getColor(R.styleable.CircleFlowIndicator_activeColor, 0xFFFFFFFF),
                a.getInt(R.styleable.CircleFlowIndicator_activeType, 1));
        setup(inactivePaint, a.getColor(R.styleable.CircleFlowIndicator_inactiveColor, 0x44FFFFFF),
                a.getInt(R.styleable.CircleFlowIndicator_inactiveType, STYLE_STROKE));
        radius = a.getDimension(R.styleable.CircleFlowIndicator_radius, 4 * getResources().getDisplayMetrics().density);
        centered = a.getBoolean(R.styleable.CircleFlowIndicator_centered, false);
        fadeOut = a.getInt(R.styleable.CircleFlowIndicator_fadeOut, 0);
        a.recycle();
    }

    private static void setup(Paint paint, int color, int type) {
        paint.setColor(color);
        paint.setStyle(type == STYLE_STROKE ? Paint.Style.STROKE : Paint.Style.FILL);
    }

    public void setViewFlow(ViewFlow view) {
        viewFlow = view;
        invalidate();
    }

    public void onSwitched(View view, int position) {
        invalidate();
    }

    public void onScrolled(int h, int v, int oldh, int oldv) {
        invalidate();
        if (fadeOut > 0) {
            animate().cancel();
            setAlpha(1);
            removeCallbacks(fader);
            postDelayed(fader, fadeOut);
        }
    }

    private int pageCount() {
        return viewFlow == null || viewFlow.getAdapter() == null ? 0 : viewFlow.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                resolveSize(getPaddingLeft() + getPaddingRight() + (int) Math.ceil(pageCount() * 3 * radius), widthMeasureSpec),
                resolveSize(getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * radius) + 1, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = pageCount();
        if (count == 0) return;
        // Circles are 2 radii wide with one radius between them.
        float step = 3 * radius;
        float x = (centered ? (getWidth() - count * step + radius) / 2 : getPaddingLeft()) + radius;
        float y = getPaddingTop() + radius;
        for (int i = 0; i < count; i++) canvas.drawCircle(x + i * step, y, radius, inactivePaint);
        float page = viewFlow.getWidth() > 0 ? (float) viewFlow.getScrollX() / viewFlow.getWidth() : 0;
        canvas.drawCircle(x + page * step, y, radius, activePaint);
    }
}
