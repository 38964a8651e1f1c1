// Stand-in for ExoPlayer 2.9 written from this app's calls; not the library.
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;

import java.util.ArrayList;
import java.util.List;

/** Publishes one queue item per timeline window (queue id = window index). */
public abstract class TimelineQueueNavigator implements MediaSessionConnector.QueueNavigator {
    private static final long MAX_POSITION_FOR_SEEK_TO_PREVIOUS = 3000;

    private final MediaSessionCompat mediaSession;
    private long activeQueueItemId = MediaSessionCompat.QueueItem.UNKNOWN_ID;

    public TimelineQueueNavigator(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    public abstract MediaDescriptionCompat getMediaDescription(Player player, int windowIndex);

    @Override
    public long getSupportedQueueNavigatorActions(Player player) {
        int windowCount = player.getCurrentTimeline().getWindowCount();
        if (windowCount == 0) return 0;
        return PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | (player.hasNext() ? PlaybackStateCompat.ACTION_SKIP_TO_NEXT : 0)
                | (windowCount > 1 ? PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM : 0);
    }

    @Override
    public void onTimelineChanged(Player player) {
        // Every window becomes a queue item here, while the library's navigator publishes at most
        // maxQueueSize items (10 by default) in a range around the current window.
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        for (int i = 0; i < player.getCurrentTimeline().getWindowCount(); i++) {
            queue.add(new MediaSessionCompat.QueueItem(getMediaDescription(player, i), i));
        }
        mediaSession.setQueue(queue);
        onCurrentWindowIndexChanged(player);
    }

    @Override
    public void onCurrentWindowIndexChanged(Player player) {
        activeQueueItemId = player.getCurrentTimeline().isEmpty() ? MediaSessionCompat.QueueItem.UNKNOWN_ID
                : player.getCurrentWindowIndex();
    }

    @Override
    public long getActiveQueueItemId(Player player) {
        return activeQueueItemId;
    }

    @Override
    public void onSkipToPrevious(Player player) {
        int previous = player.getPreviousWindowIndex();
        if (previous == C.INDEX_UNSET || player.getCurrentPosition() > MAX_POSITION_FOR_SEEK_TO_PREVIOUS) {
            player.seekTo(player.getCurrentWindowIndex(), 0);
        } else {
            player.seekTo(previous, C.TIME_UNSET);
        }
    }

    @Override
    public void onSkipToQueueItem(Player player, long id) {
        if (id >= 0 && id < player.getCurrentTimeline().getWindowCount()) {
            player.seekTo((int) id, C.TIME_UNSET);
        }
    }

    @Override
    public void onSkipToNext(Player player) {
        int next = player.getNextWindowIndex();
        if (next != C.INDEX_UNSET) {
            player.seekTo(next, C.TIME_UNSET);
        }
    }
}
