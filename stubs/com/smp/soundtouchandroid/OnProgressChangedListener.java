// Stand-in for the SoundTouch library's playback listener, OnProgressChangedListener.
package com.smp.soundtouchandroid;

public interface OnProgressChangedListener {

    /** Progress of player id: the fraction played and the position in microseconds. */
    void onProgressChanged(int id, double currentPercentage, long position);

    /** Player id reached the end. */
    void onTrackEnd(int id);

    /** A playback error. */
    void onExceptionThrown(String message);
}
