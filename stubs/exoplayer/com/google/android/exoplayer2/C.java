// Stand-in for ExoPlayer 2.9 written from this app's calls; not the library.
package com.google.android.exoplayer2;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int INDEX_UNSET = -1;
    public static final int TRACK_TYPE_AUDIO = 1;

    private C() {}
}
