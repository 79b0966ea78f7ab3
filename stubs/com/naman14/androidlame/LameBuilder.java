// Stands in for the builder of the native LAME encoder com.naman14.androidlame (not served by any
// registry), under the shrunk setter names RecordService calls:
// new LameBuilder().b(inRate).e(channels).d(kbps).c(outRate).g(kbps).build().
package com.naman14.androidlame;

public class LameBuilder {
    int inSampleRate = 44100;
    int outChannels = 2;
    int outBitrate = 128;
    int outSampleRate;
    int quality = 5;

    /** Input sample rate in Hz. */
    public LameBuilder b(int inSampleRate) {
        this.inSampleRate = inSampleRate;
        return this;
    }

    /** Output channels: 1 mono, 2 stereo. */
    public LameBuilder e(int outChannels) {
        this.outChannels = outChannels;
        return this;
    }

    /** Output bitrate in kbps. */
    public LameBuilder d(int outBitrate) {
        this.outBitrate = outBitrate;
        return this;
    }

    /** Output sample rate in Hz; 0 keeps the input rate. */
    public LameBuilder c(int outSampleRate) {
        this.outSampleRate = outSampleRate;
        return this;
    }

    /** ABR mean bitrate in kbps: not used, the encoder runs at the constant bitrate set by d. */
    public LameBuilder g(int abrMeanBitrate) {
        return this;
    }

    public AndroidLame build() {
        return new AndroidLame(this);
    }
}
