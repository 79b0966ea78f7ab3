// Stand-in for the SoundTouch library's playback listener (com.smp.soundtouchandroid.j).
package com.smp.soundtouchandroid;

public interface j {

    /** Progress of player id: the fraction played and the position in microseconds. */
    void a(int id, double currentPercent, long position);

    /** Player id reached the end. */
    void a(int id);

    /** A playback error. */
    void a(String message);
}
