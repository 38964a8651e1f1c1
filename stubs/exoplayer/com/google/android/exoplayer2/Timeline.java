// Stand-in for ExoPlayer 2.9 written from this app's calls; not the library.
package com.google.android.exoplayer2;

public abstract class Timeline {

    public static final class Window {
        public Object tag;
        public long durationUs;
    }

    public abstract int getWindowCount();

    public abstract Window getWindow(int windowIndex, Window window, boolean setTag);

    public final boolean isEmpty() {
        return getWindowCount() == 0;
    }
}
