// Stand-in for ExoPlayer 2.9 written from this app's calls; not the library.
package com.google.android.exoplayer2.ext.mediasession;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.util.Util;

/**
 * Routes the session's transport controls to a Player and publishes the player's state, the
 * current window's metadata and (through the queue navigator) the queue to the session. Changes
 * are published once per looper turn: metadata first, then the playback state.
 */
public final class MediaSessionConnector {

    public interface PlaybackPreparer {
        long getSupportedPrepareActions();
        void onPrepare();
        void onPrepareFromMediaId(String mediaId, Bundle extras);
        void onPrepareFromSearch(String query, Bundle extras);
        void onPrepareFromUri(Uri uri, Bundle extras);
        void onCommand(Player player, String command, Bundle extras, ResultReceiver cb);
        String[] getCommands();
    }

    public interface QueueNavigator {
        long getSupportedQueueNavigatorActions(Player player);
        void onTimelineChanged(Player player);
        void onCurrentWindowIndexChanged(Player player);
        long getActiveQueueItemId(Player player);
        void onSkipToPrevious(Player player);
        void onSkipToQueueItem(Player player, long id);
        void onSkipToNext(Player player);
    }

    private static final long PLAYBACK_ACTIONS = PlaybackStateCompat.ACTION_PLAY_PAUSE
            | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SEEK_TO;

    private final MediaSessionCompat mediaSession;
    private final Handler handler = new Handler(Util.getLooper());
    private final SessionCallback sessionCallback = new SessionCallback();
    private final Runnable update = this::update;
    private final Player.EventListener playerListener = new Player.EventListener() {
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            invalidate();
        }

        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            invalidate();
        }

        public void onPositionDiscontinuity(int reason) {
            invalidate();
        }
    };

    private Player player;
    private PlaybackPreparer playbackPreparer;
    private QueueNavigator queueNavigator;
    private Timeline timeline;
    private int windowIndex = C.INDEX_UNSET;
    private MediaDescriptionCompat description;
    private long durationMs = C.TIME_UNSET;

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    }

    public void setPlayer(Player player, PlaybackPreparer playbackPreparer) {
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        this.playbackPreparer = playbackPreparer;
        if (player != null) {
            mediaSession.setCallback(sessionCallback, handler);
            player.addListener(playerListener);
        } else {
            mediaSession.setCallback(null);
        }
        invalidate();
    }

    public void setQueueNavigator(QueueNavigator queueNavigator) {
        this.queueNavigator = queueNavigator;
        timeline = null;
        invalidate();
    }

    private void invalidate() {
        // Coalesces changes into one posted update, so the session sees them a looper turn later,
        // while the library updates the session directly from each player event.
        handler.removeCallbacks(update);
        handler.post(update);
    }

    private void update() {
        if (player == null) return;
        Timeline currentTimeline = player.getCurrentTimeline();
        int currentWindowIndex = player.getCurrentWindowIndex();
        if (queueNavigator != null && currentTimeline != timeline) {
            queueNavigator.onTimelineChanged(player);
        } else if (queueNavigator != null && currentWindowIndex != windowIndex) {
            queueNavigator.onCurrentWindowIndexChanged(player);
        }
        timeline = currentTimeline;
        windowIndex = currentWindowIndex;

        MediaDescriptionCompat currentDescription = currentTimeline.isEmpty()
                || !(queueNavigator instanceof TimelineQueueNavigator) ? null
                : ((TimelineQueueNavigator) queueNavigator).getMediaDescription(player, currentWindowIndex);
        long currentDurationMs = player.getDuration();
        if (currentDescription != description || currentDurationMs != durationMs) {
            description = currentDescription;
            durationMs = currentDurationMs;
            mediaSession.setMetadata(currentDescription == null ? null : buildMetadata(currentDescription, currentDurationMs));
        }

        int state;
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                state = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case Player.STATE_READY:
                state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                break;
            case Player.STATE_ENDED:
                state = PlaybackStateCompat.STATE_STOPPED;
                break;
            default:
                state = PlaybackStateCompat.STATE_NONE;
        }
        long actions = PLAYBACK_ACTIONS
                | (playbackPreparer != null ? playbackPreparer.getSupportedPrepareActions() : 0)
                | (queueNavigator != null ? queueNavigator.getSupportedQueueNavigatorActions(player) : 0);
        // Reports speed 1 while playing and ignores the player's playback parameters, which the
        // library uses as the session's playback speed.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setActiveQueueItemId(queueNavigator != null ? queueNavigator.getActiveQueueItemId(player)
                        : MediaSessionCompat.QueueItem.UNKNOWN_ID)
                .setState(state, player.getCurrentPosition(), state == PlaybackStateCompat.STATE_PLAYING ? 1f : 0f,
                        SystemClock.elapsedRealtime())
                .build());
    }

    private static MediaMetadataCompat buildMetadata(MediaDescriptionCompat description, long durationMs) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.getMediaId())
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, description.getTitle())
                .putText(MediaMetadataCompat.METADATA_KEY_TITLE, description.getTitle())
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description.getSubtitle())
                .putText(MediaMetadataCompat.METADATA_KEY_ARTIST, description.getSubtitle());
        if (description.getIconUri() != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, description.getIconUri().toString())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, description.getIconUri().toString());
        }
        if (description.getMediaUri() != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, description.getMediaUri().toString());
        }
        if (durationMs != C.TIME_UNSET) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);
        }
        return builder.build();
    }

    /**
     * Only these callbacks are overridden, so onCommand, onPrepare, onPrepareFromSearch,
     * onPrepareFromUri, onPlayFromSearch and onPlayFromUri do nothing here, while the library
     * forwards them to the preparer.
     */
    private final class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlay() {
            if (player.getPlaybackState() == Player.STATE_IDLE && playbackPreparer != null) {
                playbackPreparer.onPrepare();
            }
            player.setPlayWhenReady(true);
        }

        @Override
        public void onPause() {
            player.setPlayWhenReady(false);
        }

        @Override
        public void onStop() {
            player.stop(true);
        }

        @Override
        public void onSeekTo(long positionMs) {
            player.seekTo(player.getCurrentWindowIndex(), positionMs);
        }

        @Override
        public void onSkipToNext() {
            if (queueNavigator != null) queueNavigator.onSkipToNext(player);
        }

        @Override
        public void onSkipToPrevious() {
            if (queueNavigator != null) queueNavigator.onSkipToPrevious(player);
        }

        @Override
        public void onSkipToQueueItem(long id) {
            if (queueNavigator != null) queueNavigator.onSkipToQueueItem(player, id);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            if (playbackPreparer != null) {
                playbackPreparer.onPrepareFromMediaId(mediaId, extras);
                player.setPlayWhenReady(true);
            }
        }

        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            if (playbackPreparer != null) {
                player.setPlayWhenReady(false);
                playbackPreparer.onPrepareFromMediaId(mediaId, extras);
            }
        }
    }
}
