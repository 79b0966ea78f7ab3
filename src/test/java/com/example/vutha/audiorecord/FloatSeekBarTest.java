/*
 * Checks how FloatSeekBar maps its integer progress onto a float value range, which comes from the
 * maxValue and minValue XML attributes when they are given and from the bar's own defaults
 * otherwise.
 */
package com.example.vutha.audiorecord;

import android.util.AttributeSet;

import com.example.vutha.audiorecord.utils.FloatSeekBar;
import com.recorder.music.soundrecorder.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class FloatSeekBarTest extends AppTestCase {

    @Test
    public void theValueRangeComesFromTheXmlAttributes() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.maxValue, "4").addAttribute(R.attr.minValue, "-4").build();
        FloatSeekBar fromXml = new FloatSeekBar(app, attrs);
        FloatSeekBar plain = new FloatSeekBar(app);
        // Both bars get max 100 and progress 0, so each value below reads as the low end of that
        // bar's range.
        for (FloatSeekBar bar : new FloatSeekBar[]{fromXml, plain}) {
            bar.setMax(100);
            bar.setProgress(0);
        }
        assertEquals(-4f, fromXml.getValue(), 0f);
        // Without attributes the low end is -12.
        assertEquals(-12f, plain.getValue(), 0f);
        fromXml.setValue(4f);
        plain.setValue(4f);
        assertEquals(100, fromXml.getProgress());
        assertEquals(66, plain.getProgress());
        fromXml.setValue(2f);
        // A value of 2 in the range -4 to 4 is (2 + 4) / 8 of the way along, and that fraction of
        // 100 is 75.
        assertEquals(75, fromXml.getProgress());
        assertEquals(2f, fromXml.getValue(), 0f);
    }
}
