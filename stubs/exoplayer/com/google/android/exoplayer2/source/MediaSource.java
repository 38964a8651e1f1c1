// Stand-in for ExoPlayer 2.9 written from this app's calls; not the library.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;

import java.util.List;

public interface MediaSource {

    /** Appends this source's windows (tag and duration) to the player's timeline. */
    void addWindows(List<Timeline.Window> windows);
}
