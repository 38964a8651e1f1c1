// Stand-in for ExoPlayer 2.9 written from this app's calls; not the library.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;

import java.util.ArrayList;
import java.util.List;

public class ConcatenatingMediaSource implements MediaSource {
    private final List<MediaSource> mediaSources = new ArrayList<>();

    public final synchronized void addMediaSource(MediaSource mediaSource) {
        mediaSources.add(mediaSource);
    }

    public final synchronized int getSize() {
        return mediaSources.size();
    }

    public final synchronized MediaSource getMediaSource(int index) {
        return mediaSources.get(index);
    }

    @Override
    public synchronized void addWindows(List<Timeline.Window> windows) {
        // Children give their windows at once here; the library's timeline appears only after
        // preparation.
        for (MediaSource mediaSource : mediaSources) {
            mediaSource.addWindows(windows);
        }
    }
}
