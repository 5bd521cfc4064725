package com.valrotia.android.stock.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Pie chart of PieSlices. Each slice is filled with the colour held in its id, clockwise from the
 * top, with its share printed at the middle of its arc. A slice without an id is drawn grey. When
 * animated, the slices open out from nothing over ANIMATION_MILLIS.
 */
public class PieView extends View {

    private static final long ANIMATION_MILLIS = 600;

    private ArrayList<PieSlice> slices = new ArrayList<PieSlice>();
    private boolean animated;
    private long animationStart;
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public PieView(Context context) {
        this(context, null);
    }

    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slicePaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setData(ArrayList<PieSlice> data) {
        slices = data;
        animationStart = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0 || slices == null) {
            return;
        }
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        bounds.set(left, top, left + size, top + size);

        float progress = 1f;
        if (animated) {
            progress = Math.min(1f, (SystemClock.uptimeMillis() - animationStart) / (float) ANIMATION_MILLIS);
        }

        float radius = size / 2;
        float startAngle = -90;
        for (PieSlice slice : slices) {
            float sweep = slice.getSweepAngle() * progress;
            slicePaint.setColor(slice.hasId() ? slice.getId() : Color.GRAY);
            canvas.drawArc(bounds, startAngle, sweep, true, slicePaint);

            // The label sits at two thirds of the radius on the middle of the arc.
            double middle = Math.toRadians(startAngle + sweep / 2);
            slice.setPosition(bounds.centerX() + (float) (Math.cos(middle) * radius * 2 / 3),
                    bounds.centerY() + (float) (Math.sin(middle) * radius * 2 / 3));
            if (progress == 1f && sweep > 0) {
                canvas.drawText(slice.formatPercent(), slice.getX(), slice.getY(), labelPaint);
            }
            startAngle += sweep;
        }

        if (progress < 1f) {
            postInvalidateOnAnimation();
        }
    }
}
