// Stand-in for the Croller rotary dial library's Croller: a small working dial view.
package com.sdsmdg.harjot.crollerTest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A rotary dial. The arc starts startOffset degrees clockwise from the bottom (bottom-left), runs
 * clockwise over 360 - 2 * startOffset degrees and ends startOffset degrees before the bottom
 * (bottom-right). Progress is kept within min..max.
 */
public class Croller extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private int min = 0;
    private int max = 100;
    private int progress = 0;
    private int startOffset = 30;
    private boolean isContinuous = true;
    private String label = "";
    private int labelColor = Color.BLACK;
    private int backCircleColor = Color.LTGRAY;
    private int mainCircleColor = Color.WHITE;
    private int indicatorColor = Color.DKGRAY;
    private int progressPrimaryColor = Color.DKGRAY;
    private int progressSecondaryColor = Color.LTGRAY;
    private float indicatorWidth = 5f;
    private float progressPrimaryStrokeWidth = 8f;
    private float progressSecondaryStrokeWidth = 3f;
    private OnCrollerChangeListener listener;

    public Croller(Context context) {
        super(context);
    }

    public Croller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCrollerChangeListener(OnCrollerChangeListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }

    /** Clamps to min..max; tells the listener when the value changes. */
    public void setProgress(int value) {
        int clamped = Math.max(min, Math.min(max, value));
        if (clamped != progress) {
            progress = clamped;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, progress);
            }
        }
    }

    public void setMin(int min) {
        this.min = min;
        if (max < min) {
            max = min;
        }
        setProgress(progress);
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        if (min > max) {
            min = max;
        }
        setProgress(progress);
        invalidate();
    }

    public void setStartOffset(int degrees) {
        startOffset = Math.max(0, Math.min(179, degrees));
        invalidate();
    }

    public void setIsContinuous(boolean continuous) {
        // This stub stores isContinuous but never reads it, so the dial always draws one
        // continuous progress arc and touch gives any whole value in min..max; the Croller library
        // instead draws the progress as separate dots when isContinuous is false.
        isContinuous = continuous;
    }

    public void setLabel(String label) {
        this.label = label == null ? "" : label;
        invalidate();
    }

    public void setLabelColor(int color) {
        labelColor = color;
        invalidate();
    }

    public void setBackCircleColor(int color) {
        backCircleColor = color;
        invalidate();
    }

    public void setMainCircleColor(int color) {
        mainCircleColor = color;
        invalidate();
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setIndicatorWidth(float width) {
        indicatorWidth = width;
        invalidate();
    }

    public void setProgressPrimaryColor(int color) {
        progressPrimaryColor = color;
        invalidate();
    }

    public void setProgressSecondaryColor(int color) {
        progressSecondaryColor = color;
        invalidate();
    }

    public void setProgressPrimaryStrokeWidth(float width) {
        progressPrimaryStrokeWidth = width;
        invalidate();
    }

    public void setProgressSecondaryStrokeWidth(float width) {
        progressSecondaryStrokeWidth = width;
        invalidate();
    }

    private float startAngle() {
        return 90f + startOffset;
    }

    private float sweep() {
        return 360f - 2f * startOffset;
    }

    private float fraction() {
        return max == min ? 0f : (progress - min) / (float) (max - min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float stroke = Math.max(progressPrimaryStrokeWidth, progressSecondaryStrokeWidth);
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - stroke / 2f;
        if (radius <= 0) {
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backCircleColor);
        canvas.drawCircle(cx, cy, radius * 0.8f, paint);
        paint.setColor(mainCircleColor);
        canvas.drawCircle(cx, cy, radius * 0.65f, paint);

        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(progressSecondaryColor);
        paint.setStrokeWidth(progressSecondaryStrokeWidth);
        canvas.drawArc(arcBounds, startAngle(), sweep(), false, paint);
        paint.setColor(progressPrimaryColor);
        paint.setStrokeWidth(progressPrimaryStrokeWidth);
        canvas.drawArc(arcBounds, startAngle(), sweep() * fraction(), false, paint);

        double angle = Math.toRadians(startAngle() + sweep() * fraction());
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        paint.setColor(indicatorColor);
        paint.setStrokeWidth(indicatorWidth);
        canvas.drawLine(cx + cos * radius * 0.3f, cy + sin * radius * 0.3f,
                cx + cos * radius * 0.6f, cy + sin * radius * 0.6f, paint);

        if (!label.isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(labelColor);
            paint.setTextSize(radius * 0.2f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(label, cx, cy + radius * 0.9f + paint.getTextSize(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgress(progressAt(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** The progress for a touch at (x, y), from its angle around the centre. */
    private int progressAt(float x, float y) {
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        double degrees = Math.toDegrees(Math.atan2(y - cy, x - cx));
        double relative = ((degrees - startAngle()) % 360 + 720) % 360;
        float sweep = sweep();
        if (relative > sweep) {
            // In the gap at the bottom: snap to the nearer end.
            relative = relative - sweep < (360 - sweep) / 2 ? sweep : 0;
        }
        return min + (int) Math.round(relative / sweep * (max - min));
    }
}
