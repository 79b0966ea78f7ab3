// Stands in for the native LAME encoder com.naman14.androidlame.AndroidLame (not served by any
// registry): it hands 16-bit PCM on to jump3r's pure-Java LAME (de.sciss.jump3r), which writes
// real MP3 frames. Note that jump3r takes javax.sound.sampled formats.
package com.naman14.androidlame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

public class AndroidLame {
    private final LameEncoder encoder;
    private final int channels;

    AndroidLame(LameBuilder builder) {
        channels = builder.outChannels == 1 ? 1 : 2;
        int outRate = builder.outSampleRate > 0 ? builder.outSampleRate : builder.inSampleRate;
        Map<String, Object> properties = new HashMap<>();
        properties.put(LameEncoder.P_BITRATE, builder.outBitrate);
        properties.put(LameEncoder.P_QUALITY, builder.quality);
        properties.put(LameEncoder.P_CHMODE, channels == 1 ? "mono" : "jointstereo");
        properties.put(LameEncoder.P_VBR, Boolean.FALSE);
        AudioFormat source = new AudioFormat(builder.inSampleRate, 16, channels, true, false);
        AudioFormat target = new AudioFormat(LameEncoder.MPEG1L3, outRate,
                AudioSystem.NOT_SPECIFIED, channels, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, false, properties);
        encoder = new LameEncoder(source, target);
    }

    /**
     * Encodes samples samples of each channel (mono uses left only) and returns the number of MP3
     * bytes written to mp3buf.
     */
    public int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        byte[] pcm = new byte[samples * channels * 2];
        int i = 0;
        for (int s = 0; s < samples; s++) {
            i = put(pcm, i, left[s]);
            if (channels == 2) {
                i = put(pcm, i, right[s]);
            }
        }
        return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
    }

    /** Writes the frames still held by the encoder and returns their byte count. */
    public int flush(byte[] mp3buf) {
        return encoder.encodeFinish(mp3buf);
    }

    public void close() {
        encoder.close();
    }

    /** Puts one sample as 16-bit little-endian. */
    private static int put(byte[] pcm, int i, short sample) {
        pcm[i] = (byte) sample;
        pcm[i + 1] = (byte) (sample >> 8);
        return i + 2;
    }
}
