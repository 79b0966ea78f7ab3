/*
 * A four-bar indicator that animates itself. While playing, each onDraw takes bar heights from the
 * uptime clock and schedules another draw 100 ms later. setPlaying(false) ends the loop, because
 * the next frame skips that reschedule and draws every bar at 30% height.
 */
package com.example.vutha.audiorecord.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The small bars on the playing row of the list; they move while playing and rest otherwise.
 */
public class WaveBar extends View {
    private static final int BAR_COUNT = 4;
    private static final long FRAME_MILLIS = 100;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean playing = false;

    public WaveBar(Context context) {
        this(context, null);
    }

    public WaveBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#FF4081"));
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The width is split into eight slots, and bar i fills slot 2i shifted half a slot right;
        // an 80 px view gives 10 px bars starting at 5, 25, 45 and 65.
        float barWidth = getWidth() / (BAR_COUNT * 2f);
        // frame counts 100 ms steps of uptime. At frame 4, bar 0 gets (4 % 7)/6 = 0.67 and level
        // 0.73, while bar 1 gets 7 % 7 = 0 and the lowest level, 0.2.
        long frame = SystemClock.uptimeMillis() / FRAME_MILLIS;
        for (int i = 0; i < BAR_COUNT; i++) {
            // Each bar's height steps through a different phase while playing.
            float level = playing ? 0.2f + 0.8f * (((frame + i * 3) % 7) / 6f) : 0.3f;
            float left = barWidth * (2 * i) + barWidth / 2;
            canvas.drawRect(left, getHeight() * (1 - level), left + barWidth, getHeight(), paint);
        }
        if (playing) {
            postInvalidateDelayed(FRAME_MILLIS);
        }
    }
}
