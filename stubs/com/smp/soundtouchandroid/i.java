// Stand-in for the SoundTouch library's settings holder (com.smp.soundtouchandroid.i).
package com.smp.soundtouchandroid;

public class i {

    /** When set, a finished export is taken to be at path b instead of the requested output. */
    public static boolean a = false;

    /** The export path used when a is set. */
    public static String b = null;
}
