package com.example.vutha.audiorecord.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the magnitudes of the latest FFT block as bars, lowest frequencies on the left.
 */
public class VisualizerView extends View {
    private static final int BAR_COUNT = 32;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] levels = new float[BAR_COUNT];

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize() {
        paint.setColor(Color.parseColor("#FF4081"));
        for (int i = 0; i < BAR_COUNT; i++) {
            levels[i] = 0;
        }
        invalidate();
    }

    /**
     * fft holds real and imaginary parts in pairs; each bar takes the mean magnitude of its
     * share of the lower half.
     */
    void setData(double[] fft) {
        int pairs = fft.length / 2;
        int perBar = Math.max(1, pairs / BAR_COUNT);
        for (int bar = 0; bar < BAR_COUNT; bar++) {
            double sum = 0;
            for (int k = bar * perBar; k < (bar + 1) * perBar && k < pairs; k++) {
                sum += Math.hypot(fft[2 * k], fft[2 * k + 1]);
            }
            levels[bar] = (float) Math.min(1.0, sum / perBar / 16.0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barWidth = getWidth() / (float) BAR_COUNT;
        for (int i = 0; i < BAR_COUNT; i++) {
            float height = Math.max(2, levels[i] * getHeight());
            canvas.drawRect(i * barWidth + 1, getHeight() - height, (i + 1) * barWidth - 1, getHeight(), paint);
        }
    }
}
