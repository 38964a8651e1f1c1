// Stand-in for ExoPlayer 2.9 written from this app's calls; not the library.
package com.google.android.exoplayer2;

import android.os.Looper;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {

    interface AudioComponent {
        void setVolume(float audioVolume);
        float getVolume();
    }

    interface VideoComponent {
    }

    interface TextComponent {
    }

    interface EventListener {
        default void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}
        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}
        default void onLoadingChanged(boolean isLoading) {}
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}
        default void onRepeatModeChanged(int repeatMode) {}
        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}
        default void onPlayerError(ExoPlaybackException error) {}
        default void onPositionDiscontinuity(int reason) {}
        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
        default void onSeekProcessed() {}
    }

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;

    /**
     * Only two reasons are declared in this stub; ExoPlayer 2.9 also defines
     * DISCONTINUITY_REASON_SEEK_ADJUSTMENT, AD_INSERTION and INTERNAL as 2, 3 and 4.
     */
    int DISCONTINUITY_REASON_PERIOD_TRANSITION = 0;
    int DISCONTINUITY_REASON_SEEK = 1;

    /**
     * ExoPlayer 2.9 also has TIMELINE_CHANGE_REASON_DYNAMIC as 2, which this stub leaves out.
     */
    int TIMELINE_CHANGE_REASON_PREPARED = 0;
    int TIMELINE_CHANGE_REASON_RESET = 1;

    AudioComponent getAudioComponent();
    VideoComponent getVideoComponent();
    TextComponent getTextComponent();
    Looper getApplicationLooper();
    void addListener(EventListener listener);
    void removeListener(EventListener listener);
    int getPlaybackState();
    ExoPlaybackException getPlaybackError();
    void setPlayWhenReady(boolean playWhenReady);
    boolean getPlayWhenReady();
    void setRepeatMode(int repeatMode);
    int getRepeatMode();
    void setShuffleModeEnabled(boolean shuffleModeEnabled);
    boolean getShuffleModeEnabled();
    boolean isLoading();
    void seekToDefaultPosition();
    void seekToDefaultPosition(int windowIndex);
    void seekTo(long positionMs);
    void seekTo(int windowIndex, long positionMs);
    boolean hasPrevious();
    void previous();
    boolean hasNext();
    void next();
    void setPlaybackParameters(PlaybackParameters playbackParameters);
    PlaybackParameters getPlaybackParameters();
    void stop();
    void stop(boolean reset);
    void release();
    int getRendererCount();
    int getRendererType(int index);
    TrackGroupArray getCurrentTrackGroups();
    TrackSelectionArray getCurrentTrackSelections();
    Object getCurrentManifest();
    Timeline getCurrentTimeline();
    int getCurrentPeriodIndex();
    int getCurrentWindowIndex();
    int getNextWindowIndex();
    int getPreviousWindowIndex();
    Object getCurrentTag();
    long getDuration();
    long getCurrentPosition();
    long getBufferedPosition();
    int getBufferedPercentage();
    long getTotalBufferedDuration();
    boolean isCurrentWindowDynamic();
    boolean isCurrentWindowSeekable();
    boolean isPlayingAd();
    int getCurrentAdGroupIndex();
    int getCurrentAdIndexInAdGroup();
    long getContentDuration();
    long getContentPosition();
    long getContentBufferedPosition();
}
