// Stands in for the builder of the native LAME encoder com.naman14.androidlame (not served by any
// registry): the settings that AndroidLame reads.
package com.naman14.androidlame;

public class LameBuilder {
    int inSampleRate = 44100;
    int outChannels = 2;
    int outBitrate = 128;
    int outSampleRate;
    int quality = 5;

    /** Input sample rate in Hz. */
    public LameBuilder setInSampleRate(int inSampleRate) {
        this.inSampleRate = inSampleRate;
        return this;
    }

    /** Output channels: 1 mono, 2 stereo. */
    public LameBuilder setOutChannels(int outChannels) {
        this.outChannels = outChannels;
        return this;
    }

    /** Output bitrate in kbps. */
    public LameBuilder setOutBitrate(int outBitrate) {
        this.outBitrate = outBitrate;
        return this;
    }

    /** Output sample rate in Hz; 0 keeps the input rate. */
    public LameBuilder setOutSampleRate(int outSampleRate) {
        this.outSampleRate = outSampleRate;
        return this;
    }

    /** ABR mean bitrate in kbps: not used, the encoder runs at the constant bitrate set by setOutBitrate. */
    public LameBuilder setAbrMeanBitrate(int abrMeanBitrate) {
        return this;
    }

    public AndroidLame build() {
        return new AndroidLame(this);
    }
}
